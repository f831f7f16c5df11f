/*
 * Builds a GroovyValidator whose script reads the KIND column and $value and calls exists. It runs
 * under a context whose VALIDATOR_WRAPPER entry is a CachedValidatorWrapper, so the exists lookup
 * goes through a cache kept per table and column.
 */
package com.pelvotor.east.validate.impl.value.script;

import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.impl.MapValidateContext;
import com.pelvotor.east.validate.impl.value.cache.CacheManager;
import com.pelvotor.east.validate.impl.value.exists.JdbcExistsValidatorFactory;
import com.pelvotor.east.validate.impl.value.wrapper.CachedValidatorWrapper;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.assertj.core.api.Assertions.assertThat;

class GroovyValidatorTest {

    @Test
    void scriptSeesColumnsAndValueAndExistsGoesThroughTheContextWrapper() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:groovy;DB_CLOSE_DELAY=-1");
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        jdbcTemplate.execute("CREATE TABLE EAST_FILE_T (CJRQ_DATE VARCHAR(8), ORG_ID VARCHAR(8), ID VARCHAR(8))");
        // The only row: ID x in partition A of batch 20200710, the one value exists can find.
        jdbcTemplate.update("INSERT INTO EAST_FILE_T VALUES ('20200710', 'A', 'x')");

        GroovyValidator validator = new GroovyValidatorFactory(new JdbcExistsValidatorFactory(dataSource))
                .build("KIND == 'k' && exists(\"T\", \"ID\", $value)");
        CacheManager cacheManager = new CacheManager(0, true);
        ValidateContext context = MapValidateContext.of("20200710", "A", "U",
                Map.of("VALIDATOR_WRAPPER", new CachedValidatorWrapper(cacheManager)));

        // x is in EAST_FILE_T for batch 20200710 and partition A, so it passes. y is missing. KIND
        // j fails the first condition before exists is reached.
        assertThat(validator.validate(context, Map.of("KIND", "k"), "x")).isTrue();
        // Repeating the lookup for x is what produces the single cache hit counted below.
        assertThat(validator.validate(context, Map.of("KIND", "k"), "x")).isTrue();
        assertThat(validator.validate(context, Map.of("KIND", "k"), "y")).isFalse();
        assertThat(validator.validate(context, Map.of("KIND", "j"), "x")).isFalse();
        // The second "x" was answered by the cache that the wrapper put around exists().
        assertThat(cacheManager.getCache(Pair.of("T", "ID")).stats().hitCount()).isEqualTo(1);
    }
}
