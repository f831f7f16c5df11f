/*
 * Checks a value by running one fixed SQL query and counting any returned row as success. The
 * value, plus the batch id and partition id from the context, are bound as named parameters. The
 * SQL uses only the ones it needs. The cache key is exposed through Cached so a caller can choose
 * a result cache for it. Equality and hashing depend only on the SQL text.
 */
package com.pelvotor.east.validate.impl.value.exists;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.ValidateContext;
import com.pelvotor.east.validate.api.Validator;
import com.pelvotor.east.validate.impl.value.ValidatorConstants;
import com.pelvotor.east.validate.impl.value.cache.Cached;
import com.google.common.base.MoreObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Contract;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.Assert;

/**
 * A validator to check whether field value exists in the database.
 */
public final class JdbcExistsValidator implements Validator, Cached {

    private final NamedParameterJdbcTemplate jdbcTemplate;

    private final String sql;

    private final Object cacheKey;

    @Contract(pure = true)
    public JdbcExistsValidator(
            NamedParameterJdbcTemplate jdbcTemplate,
            String sql,
            Object cacheKey) {
        // hasLength rejects null and empty SQL with IllegalArgumentException.
        Assert.hasLength(sql, "{sql} must not be null");
        this.jdbcTemplate = jdbcTemplate;
        this.sql = sql;
        this.cacheKey = cacheKey;
    }

    @Contract(pure = true)
    @Override
    public Object getCacheKey() {
        return cacheKey;
    }

    @Override
    public boolean validate(ValidateContext context, Map<String, ?> record, @Nullable Object value) {
        // All three parameters are always bound; names the SQL does not mention are simply unused
        // by NamedParameterJdbcTemplate.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put(ValidatorConstants.PARAM_VALUE, value);
        paramMap.put(ValidatorConstants.PARAM_BATCH_ID, context.getBatchId());
        paramMap.put(ValidatorConstants.PARAM_PARTITION_ID, context.getPartitionId());

        // Only next() on the first row is checked, so the result is true when at least one row
        // comes back. The template turns SQL errors into Spring DataAccessException.
        return jdbcTemplate.execute(sql, paramMap, ps -> ps.executeQuery().next());
    }

    @Contract(value = "null -> false", pure = true)
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JdbcExistsValidator that = (JdbcExistsValidator) o;
        // Validators with the same SQL are equal even if their templates or cache keys differ.
        return sql.equals(that.sql);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sql);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("sql", sql)
                .toString();
    }

}
