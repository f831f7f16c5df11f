/*
 * Holds the settings bound from the east.validator prefix: tuning values for the batch service,
 * the rules resource, the error output file and import table, and the query inputs for each table
 * to validate. Nullable fields stay null when not configured, and the application's initializer
 * treats null as keeping the service default. afterPropertiesSet runs after binding and rejects an
 * incomplete setup only when at least one table is listed.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.data.qc.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.intellij.lang.annotations.Language;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

@ConfigurationProperties("east.validator")
public class EastValidatorProperties implements InitializingBean {

    @Nullable
    private Integer entityParallelism;
    @Nullable
    private Integer validateParallelism;
    @Nullable
    private String cachePath;
    @Nullable
    private Long cacheMaximumWeight;
    @Nullable
    private Resource rules;

    /**
     * Unless overridden, errors are written to errors.csv relative to the working directory and
     * imports go to EAST_CBRC_CHECK_ERRORS.
     */
    private String output = "errors.csv";
    private String importTable = "EAST_CBRC_CHECK_ERRORS";

    @Nullable
    private String cjrqDate;
    @Nullable
    private String orgId;
    @Nullable
    private Long limit;
    @Nullable
    private String tableFormat;
    @Nullable
    private String extraCondition;

    /**
     * Final and returned by getTable without copying, so binding fills this same list through the
     * getter; an unconfigured list stays empty.
     */
    private final List<Table> table = new ArrayList<>();

    @Nullable
    public Integer getEntityParallelism() {
        return entityParallelism;
    }

    public void setEntityParallelism(@Nullable Integer entityParallelism) {
        this.entityParallelism = entityParallelism;
    }

    @Nullable
    public Integer getValidateParallelism() {
        return validateParallelism;
    }

    public void setValidateParallelism(@Nullable Integer validateParallelism) {
        this.validateParallelism = validateParallelism;
    }

    @Nullable
    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    @Nullable
    public Long getCacheMaximumWeight() {
        return cacheMaximumWeight;
    }

    public void setCacheMaximumWeight(@Nullable Long cacheMaximumWeight) {
        this.cacheMaximumWeight = cacheMaximumWeight;
    }

    @Nullable
    public Resource getRules() {
        return rules;
    }

    public void setRules(@Nullable Resource rules) {
        this.rules = rules;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        // Null is rejected, so the runner's empty check can only ever see an empty string, which
        // turns CSV output off.
        this.output = Objects.requireNonNull(output);
    }

    public String getImportTable() {
        return importTable;
    }

    public void setImportTable(String importTable) {
        this.importTable = importTable;
    }

    /**
     * Throws NullPointerException while unset instead of returning null, so the date must be
     * configured before any caller reads it.
     */
    public String getCjrqDate() {
        return Objects.requireNonNull(cjrqDate);
    }

    public void setCjrqDate(String cjrqDate) {
        this.cjrqDate = Objects.requireNonNull(cjrqDate);
    }

    @Nullable
    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(@Nullable String orgId) {
        this.orgId = orgId;
    }

    @Nullable
    public Long getLimit() {
        return limit;
    }

    public void setLimit(@Nullable Long limit) {
        this.limit = limit;
    }

    @Nullable
    public String getTableFormat() {
        return tableFormat;
    }

    public void setTableFormat(@Nullable String tableFormat) {
        this.tableFormat = tableFormat;
    }

    @Nullable
    public String getExtraCondition() {
        return extraCondition;
    }

    public void setExtraCondition(@Nullable String extraCondition) {
        this.extraCondition = extraCondition;
    }

    public List<Table> getTable() {
        return table;
    }

    @Override
    public void afterPropertiesSet() {
        // With no tables nothing is checked, which lets runs that only import or convert start;
        // with tables, importTable and cjrqDate must be non-empty, so for example an empty
        // cjrqDate fails startup with the given message.
        if (this.table.size() > 0) {
            Assert.hasLength(importTable, "{importTable} must not be null");
            Assert.hasLength(cjrqDate, "{cjrqDate} must not be null");
            Assert.notEmpty(this.table, "{table} must not be empty");
        } else {
            return;
        }
        // Each table needs a non-empty name, since it becomes the entity name and, when no SQL is
        // given, the source of the default query.
        for (Table table : this.table) {
            Assert.hasLength(table.name, "{name} must not be null");
        }
    }

    /**
     * One table to validate: name is mandatory and sql optional; when sql is null the runner
     * builds a SELECT from the name.
     */
    public static class Table {
        @Nullable
        private String name;
        @Nullable
        @Language("SQL")
        private String sql;

        public String getName() {
            return Objects.requireNonNull(name);
        }

        public void setName(String name) {
            this.name = Objects.requireNonNull(name);
        }

        @Nullable
        @Language("SQL")
        public String getSql() {
            return sql;
        }

        public void setSql(@Language("SQL") String sql) {
            this.sql = sql;
        }
    }
}
