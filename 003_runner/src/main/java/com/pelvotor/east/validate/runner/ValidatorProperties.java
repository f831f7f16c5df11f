/*
 * Binds settings under the east.validator prefix. These cover parallelism and cache tuning for the
 * batch service, the rules file, the output and import targets, the batch and partition to
 * validate, a row limit, a table name prefix and the list of tables. afterPropertiesSet checks the
 * import table, the batch id and every table name, but only when at least one table is listed.
 * Some accessors call Objects.requireNonNull, so reading a batchId or table name that was never
 * set throws NullPointerException instead of returning null.
 */
package com.pelvotor.east.validate.runner;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.impl.consumer.BatchInsertConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

@ConfigurationProperties("east.validator")
public class ValidatorProperties implements InitializingBean {
    /**
     * 表处理并行度
     */
    @Nullable
    private Integer tableParallelism;
    /**
     * 验证并行度
     */
    @Nullable
    private Integer validateParallelism;
    /**
     * 缓存文件目录名
     */
    @Nullable
    private String cachePath;
    /**
     * 缓存最大权重
     */
    @Nullable
    private Long cacheMaximumWeight;
    /**
     * 验证规则定义文件, 未指定时加载默认规则
     */
    @Nullable
    private Resource rules;
    /**
     * 输出文件名,指定空字符串,不生成验证文件
     */
    private String output = "errors.csv";
    /**
     * 导入的表名
     */
    private String importTable = BatchInsertConsumer.DEFAULT_ERROR_TABLE;
    /**
     * 验证批次
     */
    @Nullable
    private String batchId;
    /**
     * 验证机构代码
     */
    @Nullable
    private String partitionId;
    /**
     * 验证数据量,最多查询指定数量的数据进行验证
     */
    @Nullable
    private Long limit;
    /**
     * 表前缀, 默认 EAST_FILE_
     */
    @Nullable
    private String tablePrefix;
    /**
     * 验证表
     */
    private final List<Table> table = new ArrayList<>();

    @Nullable
    public Integer getTableParallelism() {
        return tableParallelism;
    }

    public void setTableParallelism(@Nullable Integer tableParallelism) {
        this.tableParallelism = tableParallelism;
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

    /**
     * Null is rejected, but an empty string is accepted; ValidatorRunner treats it as no output
     * file.
     */
    public void setOutput(String output) {
        this.output = Objects.requireNonNull(output);
    }

    public String getImportTable() {
        return importTable;
    }

    /**
     * Accepts null; afterPropertiesSet reports a null or empty value only when tables are listed.
     */
    public void setImportTable(String importTable) {
        this.importTable = importTable;
    }

    /**
     * Throws NullPointerException when no batch id was bound, even though the field is marked
     * nullable. Every validate run and delete reads it this way.
     */
    public String getBatchId() {
        return Objects.requireNonNull(batchId);
    }

    public void setBatchId(String batchId) {
        this.batchId = Objects.requireNonNull(batchId);
    }

    @Nullable
    public String getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(@Nullable String partitionId) {
        this.partitionId = partitionId;
    }

    @Nullable
    public Long getLimit() {
        return limit;
    }

    public void setLimit(@Nullable Long limit) {
        this.limit = limit;
    }

    @Nullable
    public String getTablePrefix() {
        return tablePrefix;
    }

    public void setTablePrefix(@Nullable String tablePrefix) {
        this.tablePrefix = tablePrefix;
    }

    /**
     * Returns the live list, so property binding adds Table entries to it directly and no setter
     * is needed.
     */
    public List<Table> getTable() {
        return table;
    }

    @Override
    public void afterPropertiesSet() {
        // With no tables listed, as in a plain import run, none of these checks happen, so a
        // missing batchId is only caught later when getBatchId is called.
        if (this.table.size() > 0) {
            Assert.hasLength(importTable, "{importTable} must not be null");
            Assert.hasLength(batchId, "{batchId} must not be null");

            Assert.notEmpty(this.table, "{table} must not be empty");
            for (Table table : this.table) {
                // Reads the field directly rather than through getName, so a missing name fails
                // with this assertion message instead of a NullPointerException.
                Assert.hasLength(table.name, "{name} must not be null");
            }

        }
    }

    /**
     * One table to validate. The name is required. When sql is null, ValidatorRunner builds a
     * default SELECT from the name.
     */
    public static class Table {
        /**
         * 验证的表名
         */
        @Nullable
        private String name;
        /**
         * 验证的SQL
         */
        @Nullable
        private String sql;

        public String getName() {
            return Objects.requireNonNull(name);
        }

        /**
         * Null is rejected, while an empty name passes here and is caught by the hasLength check
         * above.
         */
        public void setName(String name) {
            this.name = Objects.requireNonNull(name);
        }

        @Nullable
        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }
    }
}
