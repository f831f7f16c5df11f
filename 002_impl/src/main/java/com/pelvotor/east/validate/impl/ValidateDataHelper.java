/*
 * Turns named SQL statements into named record streams by running each one through a
 * FluxJdbcTemplate built on the injected DataSource.
 */
package com.pelvotor.east.validate.impl;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.impl.db.FluxJdbcTemplate;
import com.pelvotor.east.validate.impl.db.NamedSql;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

@Component
public class ValidateDataHelper {
    private final FluxJdbcTemplate jdbcTemplate;

    public ValidateDataHelper(DataSource dataSource) {
        this.jdbcTemplate = new FluxJdbcTemplate(dataSource);
    }

    /**
     * Same as the two-argument form with no row limit.
     */
    public Flux<Pair<String, Flux<Map<String, Object>>>> convert(Flux<NamedSql> tableSqlList) {
        return convert(tableSqlList, null);
    }

    public Flux<Pair<String, Flux<Map<String, Object>>>> convert(Flux<NamedSql> tableSqlList, @Nullable Long limit) {
        return tableSqlList.map(namedSql -> {
            Flux<Map<String, Object>> flux;
            // Statements with null params are run with the plain query overload.
            if (namedSql.getParams() == null) {
                flux = jdbcTemplate.queryForMap(namedSql.getSql());
            } else {
                flux = jdbcTemplate.queryForMap(namedSql.getSql(), namedSql.getParams());
            }

            // limitRequest caps both the rows emitted and the demand sent upstream. For example, a
            // limit of 100 stops a query after 100 rows.
            if (limit != null) {
                flux = flux.limitRequest(limit);
            }

            return Pair.of(namedSql.getName(), flux);
        });
    }
}
