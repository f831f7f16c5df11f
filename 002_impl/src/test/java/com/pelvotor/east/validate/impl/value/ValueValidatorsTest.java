/*
 * Runs the single-value validators over one row of sample values with an empty column map, and
 * checks how the enumeration text is split.
 */
package com.pelvotor.east.validate.impl.value;

import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.MapValidateContext;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ValueValidatorsTest {

    private static final ValidateContext CONTEXT = MapValidateContext.of("20200710", null, "T");

    private static boolean[] validate(Validator validator, Object... values) {
        boolean[] results = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            results[i] = validator.validate(CONTEXT, Map.of(), values[i]);
        }
        return results;
    }

    @Test
    void emptyAndOtherValues() {
        Validator length = new LengthValidator(2);
        Validator enumeration = new EnumValidatorFactory().build("01,02");
        // The values are null, empty, blank, a listed code, a too-long string and an Integer. Only
        // "01" passes both length 2 and the enumeration; the Integer 1 fails both.
        Object[] values = {null, "", " ", "01", "abc", 1};

        assertThat(validate(NonNullValidator.INSTANCE, values)).containsExactly(false, false, true, true, true, true);
        assertThat(validate(length, values)).containsExactly(false, false, false, true, false, false);
        // The nullable wrapper turns only null and "" into passes; " " is still checked and fails
        // on length.
        assertThat(validate(new NullableValidator(length), values)).containsExactly(true, true, false, true, false, false);
        assertThat(validate(enumeration, values)).containsExactly(false, false, false, true, false, false);
    }

    @Test
    void enumerationSplitsOnAnySeparator() {
        EnumValidatorFactory factory = new EnumValidatorFactory();

        // Comma, full-width comma and 、 all separate values. Items are trimmed and empty items
        // vanish.
        assertThat(factory.parseValues(" A， B,,C、D ")).isEqualTo(Set.of("A", "B", "C", "D"));
        assertThat(factory.parseValues(",，、")).isEmpty();
    }
}
