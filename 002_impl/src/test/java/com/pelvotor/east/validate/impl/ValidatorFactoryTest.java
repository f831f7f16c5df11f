/*
 * Checks how ValidatorFactory turns a definition into a Validator. Nullability either wraps the
 * other checks or puts a non-null check in front of them, and the checks are combined in a fixed
 * order. A definition with no usable setting yields the TrueValidator singleton. RulesHolderTest
 * reuses FACTORY.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.value.AndValidator;
import com.pelvotor.east.validate.impl.value.EnumValidator;
import com.pelvotor.east.validate.impl.value.EnumValidatorFactory;
import com.pelvotor.east.validate.impl.value.LengthValidator;
import com.pelvotor.east.validate.impl.value.LengthValidatorFactory;
import com.pelvotor.east.validate.impl.value.NonNullValidator;
import com.pelvotor.east.validate.impl.value.NullableValidator;
import com.pelvotor.east.validate.impl.value.TrueValidator;
import com.pelvotor.east.validate.impl.value.exists.ExistsValidatorFactory;
import com.pelvotor.east.validate.impl.value.exists.JdbcExistsValidator;
import com.pelvotor.east.validate.impl.value.exists.JdbcExistsValidatorFactory;
import com.pelvotor.east.validate.impl.value.script.GroovyValidator;
import com.pelvotor.east.validate.impl.value.script.GroovyValidatorFactory;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.assertj.core.api.Assertions.assertThat;

class ValidatorFactoryTest {

    /**
     * Shared factory whose exists factory reads an in-memory H2 database. The same exists factory
     * is given both to ValidatorFactory and to the Groovy factory, so scripts look up through it
     * too.
     */
    static final ValidatorFactory FACTORY;

    static {
        ExistsValidatorFactory existsFactory = new JdbcExistsValidatorFactory(new DriverManagerDataSource("jdbc:h2:mem:factory"));
        FACTORY = new ValidatorFactory(new LengthValidatorFactory(), new EnumValidatorFactory(), existsFactory,
                new GroovyValidatorFactory(existsFactory));
    }

    /**
     * Context used by every call here; no validate call in this class reaches the database.
     */
    private static final ValidateContext CONTEXT = MapValidateContext.of("20200710", null, "T");

    /**
     * Shortcut that leaves the definition's fourth argument null.
     */
    private static Validator build(Boolean nullable, Integer length, String enumeration, String inTable, String inColumn, String script) {
        return FACTORY.build(SimpleValidatorDefinition.of(nullable, length, enumeration, null, inTable, inColumn, script));
    }

    @Test
    void nullableWrapsTheChecksAndNotNullableAddsNonNull() {
        // Length 2 with nullability unset, true and false. Unset gives the bare LengthValidator,
        // true wraps it in NullableValidator, and false puts NonNullValidator before it in an
        // AndValidator.
        Validator unset = build(null, 2, null, null, null, null);
        Validator nullable = build(true, 2, null, null, null, null);
        Validator notNullable = build(false, 2, null, null, null, null);

        assertThat(unset).isInstanceOf(LengthValidator.class);
        assertThat(nullable).isEqualTo(new NullableValidator(unset));
        assertThat(notNullable).isEqualTo(new AndValidator(List.of(NonNullValidator.INSTANCE, unset)));

        // null fails the bare length check but passes once it is wrapped as nullable. "abc" still
        // fails on length, and "" fails the not-nullable chain.
        assertThat(unset.validate(CONTEXT, Map.of(), null)).isFalse();
        assertThat(nullable.validate(CONTEXT, Map.of(), null)).isTrue();
        assertThat(nullable.validate(CONTEXT, Map.of(), "abc")).isFalse();
        assertThat(notNullable.validate(CONTEXT, Map.of(), "ab")).isTrue();
        assertThat(notNullable.validate(CONTEXT, Map.of(), "")).isFalse();
    }

    @Test
    void combinesTheChecksInOrderAndGivesTrueValidatorForNone() {
        // Every setting is filled, so the AndValidator holds one check per setting, in the order
        // asserted below.
        Validator all = build(false, 2, "ab,cd", "T", "C", "true");

        assertThat(((AndValidator) all).getValidators()).extracting(Object::getClass).containsExactly(
                NonNullValidator.class, LengthValidator.class, EnumValidator.class, JdbcExistsValidator.class, GroovyValidator.class);
        // A half-filled InTable/InColumn and blank settings add no check.
        assertThat(build(null, null, " ", "T", null, " ")).isSameAs(TrueValidator.INSTANCE);
    }
}
