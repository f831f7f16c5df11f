/*
 * Builds JdbcExistsValidator instances that test whether a value occurs in a column of a table
 * reached through a Spring DataSource. Validators are kept per table and column pair in a bounded
 * Caffeine LoadingCache, so repeated build calls return the same instance until it is evicted. The
 * table prefix and the batch and partition column names fall back to ValidatorConstants values
 * when null. They are appended as text into each query.
 */
package com.pelvotor.east.validate.impl.value.exists;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.impl.value.ValidatorConstants;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.jetbrains.annotations.Contract;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class JdbcExistsValidatorFactory implements ExistsValidatorFactory {

    /**
     * The loader reads the prefix and column-name fields only when build is first called for a
     * pair, which is after the constructor has set them.
     */
    private final LoadingCache<ImmutablePair<String, String>, JdbcExistsValidator> cache = Caffeine.newBuilder()
            .maximumSize(ValidatorConstants.FACTORY_CACHE_SIZE)
            .build(this::buildInternal);

    private final NamedParameterJdbcTemplate jdbcTemplate;

    // jdbc property
    private final String tablePrefix;
    private final String batchId;
    private final String partitionId;

    @Autowired
    public JdbcExistsValidatorFactory(DataSource dataSource) {
        this(dataSource, null, null, null);
    }

    public JdbcExistsValidatorFactory(
            DataSource dataSource,
            @Nullable String tablePrefix,
            @Nullable String batchId,
            @Nullable String partitionId) {
        jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        ((JdbcTemplate) jdbcTemplate.getJdbcOperations()).setFetchSize(1);

        this.tablePrefix = tablePrefix == null ? ValidatorConstants.DEFAULT_TABLE_PREFIX : tablePrefix;
        this.batchId = batchId == null ? ValidatorConstants.DEFAULT_BATCH_ID : batchId;
        this.partitionId = partitionId == null ? ValidatorConstants.DEFAULT_PARTITION_ID : partitionId;
    }

    @Override
    public JdbcExistsValidator build(String table, String column) {
        return cache.get(ImmutablePair.of(table, column));
    }

    @Contract("_ -> new")
    private JdbcExistsValidator buildInternal(ImmutablePair<String, String> tableAndColumn) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT /*+ FIRST_ROWS(1) */ 1 FROM ")
                .append(tablePrefix)
                .append(tableAndColumn.getLeft())
                .append(" WHERE ")
                .append(tableAndColumn.getRight())
                .append(" = :value")
                .append(" AND ")
                .append(batchId).append(" = :batchId");

        // An empty partition column name swaps the partition filter for a fixed DATA_FLAG = 'O'
        // condition, so the bound :partitionId goes unused.
        if (partitionId.isEmpty()) {
            builder.append(" AND DATA_FLAG = 'O'");
        } else {
            builder.append(" AND ")
                    .append(partitionId).append(" = :partitionId");
        }

        // The table and column pair becomes the validator's cache key, so validators for the same
        // target report equal keys.
        return new JdbcExistsValidator(jdbcTemplate, builder.toString(), tableAndColumn);
    }
}
