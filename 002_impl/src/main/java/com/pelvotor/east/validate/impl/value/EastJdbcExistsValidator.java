/*
 * Checks whether a value occurs in one field of an entity's table, by running an exists-style SQL
 * query through ValidateJdbcHelper. The SQL is built lazily for each ValidateContext, from the
 * table format and extra condition stored in that context, and kept in a Caffeine cache. Each
 * context therefore builds its SQL once and then reuses it. The cache key, equals and hashCode all
 * depend only on the entity and field pair.
 */
package com.pelvotor.east.validate.impl.value;

import com.pelvotor.data.qc.api.Record;
import com.pelvotor.data.qc.api.ValidateContext;
import com.pelvotor.data.qc.api.Validator;
import com.pelvotor.data.qc.impl.ValidateJdbcHelper;
import com.pelvotor.data.qc.impl.value.cache.Cached;
import com.pelvotor.east.validate.impl.EastValidatorConstants;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 校验值是否存在于指定实体表的指定字段中
 */
public final class EastJdbcExistsValidator implements Validator, Cached<Pair<String, String>> {
    private static final Logger log = LoggerFactory.getLogger(EastJdbcExistsValidator.class);

    private final ValidateJdbcHelper jdbcHelper;
    private final String entity;
    private final String field;
    /**
     * Weak keys make Caffeine compare contexts by identity and let an entry go once its context is
     * garbage-collected, so SQL is shared per context instance, not per equal-looking context.
     */
    private final LoadingCache<ValidateContext, String> cache = Caffeine
            .newBuilder().weakKeys()
            .build(key -> buildSql(key));

    @Contract(pure = true)
    public EastJdbcExistsValidator(ValidateJdbcHelper jdbcHelper, String entity, String field) {
        this.jdbcHelper = jdbcHelper;
        this.entity = entity;
        this.field = field;
    }

    @Override
    public boolean validate(ValidateContext context, Record record, @Nullable String value) {
        // The first call for a context triggers buildSql through the cache loader, and later calls
        // reuse the stored string.
        return jdbcHelper.validate(cache.get(context), context, value);
    }

    private String buildSql(ValidateContext context) {
        final String tableFormat = context.get(EastValidatorConstants.EAST_TABLE_FORMAT, String.class);
        final String extraCond = context.get(EastValidatorConstants.EAST_EXTRA_CONDITION, String.class);
        final Pair<String, String> res = buildTableAndCondition(entity, tableFormat, extraCond);

        final String sql = ValidateJdbcHelper.buildExistsSql(res.getLeft(), field, res.getRight());
        log.debug("Use SQL {{}} for {{}:{}}", sql, entity, field);
        return sql;
    }

    /**
     * Returns the table name on the left and the WHERE condition on the right; public static so it
     * can be called without a validator instance.
     */
    public static Pair<String, String> buildTableAndCondition(String name, @Nullable String tableFormat, @Nullable String condition) {
        // A null or empty condition, or the PM abbreviation, becomes the PM condition, and the
        // FILE abbreviation becomes the file condition. Any other text is used verbatim.
        if (StringUtils.isEmpty(condition) || condition.equals(EastValidatorConstants.ABBR_FOR_PM))
            condition = EastValidatorConstants.CONDITION_FOR_PM;
        else if (condition.equals(EastValidatorConstants.ABBR_FOR_FILE))
            condition = EastValidatorConstants.CONDITION_FOR_FILE;
        // With no explicit format, the file table format is chosen only when the resolved
        // condition is exactly the file condition; every other condition, custom ones included,
        // gets the PM format.
        if (StringUtils.isEmpty(tableFormat)) {
            if (condition.equals(EastValidatorConstants.CONDITION_FOR_FILE))
                tableFormat = EastValidatorConstants.TABLE_FORMAT_FOR_FILE;
            else
                tableFormat = EastValidatorConstants.TABLE_FORMAT_FOR_PM;
        }
        // The format takes the entity name as its argument, e.g. a format "T_%s" with name "ACCT"
        // gives "T_ACCT".
        final String table = String.format(tableFormat, name);
        return Pair.of(table, condition);
    }

    @Override
    public Pair<String, String> getCacheKey() {
        return Pair.of(entity, field);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EastJdbcExistsValidator that = (EastJdbcExistsValidator) o;
        // No null checks are needed here because the package marks fields non-null.
        return entity.equals(that.entity) &&
                field.equals(that.field);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entity, field);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("entity", entity).add("field", field).toString();
    }
}
