/*
 * Inserts each batch of validation errors into an error table with one JDBC batch update per
 * accept call, using a JdbcTemplate built over the injected DataSource. The table name is
 * formatted into the INSERT statement once, at construction. Each row receives a new 32-character
 * uppercase UUID as its key. getChunkSize reports the configured size, and any non-positive
 * argument is replaced by DEFAULT_CHUNK_SIZE.
 */
package com.pelvotor.east.validate.impl.consumer;

import com.pelvotor.east.validate.annotation.Nullable;
import com.pelvotor.east.validate.api.Rule;
import com.pelvotor.east.validate.api.ValidateError;
import com.pelvotor.east.validate.api.ValidateErrorBatchConsumer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;
import java.util.UUID;

import javax.sql.DataSource;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 将校验错误批量保存到数据库表
 */
@Component
public class BatchInsertConsumer implements ValidateErrorBatchConsumer {

    public static final String DEFAULT_ERROR_TABLE = "EAST_CBRC_CHECK_ERRORS";
    /**
     * The %s is filled with the table name by sql(), and the seven ? placeholders are bound per
     * row in accept.
     */
    @Language("SQL")    // 当前查询语句是 SQL，帮忙做语法高亮和占位符检查
    private static final String SQL = "INSERT INTO %s (DATA_ID, ORG_ID, CJRQ_DATE, TABLE_NAME, FIELD_NAME, RULE_ID, RECORD_ID) VALUES (?, ?, ?, ?, ?, ?, ?)";

    private final JdbcTemplate jdbcTemplate;

    private final int chunkSize;

    private final String sql;

    @Autowired
    @Contract(pure = true)
    public BatchInsertConsumer(DataSource dataSource) {
        // Spring uses this constructor; the chunk size of 0 selects DEFAULT_CHUNK_SIZE below.
        this(dataSource, DEFAULT_ERROR_TABLE, 0);
    }

    public BatchInsertConsumer(DataSource dataSource, String table, int chunkSize) {
        jdbcTemplate = new JdbcTemplate(dataSource);
        sql = sql(table);
        // Any value of zero or below, for example -5, falls back to the default.
        if (chunkSize <= 0) {
            chunkSize = DEFAULT_CHUNK_SIZE;
        }
        this.chunkSize = chunkSize;
    }

    @Override
    public int getChunkSize() {
        return this.chunkSize;
    }

    @Override
    public void accept(List<ValidateError> validateErrors) {
        List<ValidateError> errors;
        // setValues reads errors by index, so a list without random access, such as a LinkedList,
        // is first copied into an ArrayList to avoid a linear get for every row.
        if (validateErrors instanceof RandomAccess) {
            errors = validateErrors;
        } else {
            errors = new ArrayList<>(validateErrors);
        }

        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                ValidateError error = errors.get(i);
                Rule rule = error.getRule();
                // Bindings follow the SQL column order: DATA_ID receives a generated UUID, ORG_ID
                // the partition id, CJRQ_DATE the batch id, then TABLE_NAME, FIELD_NAME and
                // RULE_ID, and RECORD_ID receives the record's own DATA_ID value.
                ps.setString(1, uuid());
                ps.setString(2, error.getPartitionId());
                ps.setString(3, error.getBatchId());
                ps.setString(4, error.getTable());
                ps.setString(5, rule.getFieldName());
                ps.setString(6, rule.getId());
                ps.setString(7, objectToString(error.getRecord().get("DATA_ID")));
            }

            @Override
            public int getBatchSize() {
                // The whole list is sent as a single batch; no splitting by chunkSize happens
                // here.
                return errors.size();
            }
        });
    }

    @Nullable
    @Contract("null -> null")
    private static String objectToString(@Nullable Object object) {
        // null stays null so that setString binds SQL NULL instead of the text "null".
        return object == null ? null : object.toString();
    }

    /**
     * 根据数据库表名，返回SQL预编译表达式
     *
     * @param table     表名
     * @return SQL预编译表达式
     */
    public static String sql(String table) {
        return String.format(SQL, table);
    }

    public static String uuid() {
        // The hyphens of a random UUID are removed and the letters upper-cased, leaving 32 hex
        // characters.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
