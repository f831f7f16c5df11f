/*
 * Inserts validation errors into a database table, one row per error, through a JdbcTemplate built
 * on the given DataSource. The INSERT text is formatted once in the constructor from the table
 * name. A single error goes through update, a list goes through one batchUpdate, and both fill the
 * seven parameters through setParameters. The autowired constructor targets DEFAULT_ERROR_TABLE
 * and passes 0, which turns into the default chunk size.
 */
package com.pelvotor.east.validate.impl.consumer;

import com.pelvotor.data.qc.api.Rule;
import com.pelvotor.data.qc.api.ValidateError;
import com.pelvotor.data.qc.api.ValidateErrorBatchConsumer;
import com.pelvotor.data.qc.impl.util.StringHelper;
import com.pelvotor.east.validate.impl.EastValidatorConstants;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

import javax.sql.DataSource;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class EastBatchInsertConsumer implements ValidateErrorBatchConsumer {

    public static final String DEFAULT_ERROR_TABLE = "EAST_CBRC_CHECK_ERRORS";

    /**
     * The %s is replaced by the table name as plain text, because JDBC cannot bind identifiers as
     * parameters. The column order here must match the parameter indexes set in setParameters.
     */
    @Language("SQL")
    private static final String SQL =
            "INSERT INTO %s (DATA_ID, ORG_ID, CJRQ_DATE, TABLE_NAME, FIELD_NAME, RULE_ID, RECORD_ID) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)";

    private final JdbcTemplate jdbcTemplate;
    /**
     * Read only through getChunkSize. accept(List) sends the whole list as one batch whatever this
     * value is.
     */
    private final int chunkSize;
    private final String sql;

    @Autowired
    @Contract(pure = true)
    public EastBatchInsertConsumer(DataSource dataSource) {
        this(dataSource, DEFAULT_ERROR_TABLE, 0);
    }

    public EastBatchInsertConsumer(
            DataSource dataSource,
            String table,
            int chunkSize
    ) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.sql = sql(table);
        // Any value of zero or less becomes 10000. For example, the 0 from the one-argument
        // constructor and a -5 both give 10000, while 500 stays 500.
        this.chunkSize = chunkSize <= 0 ? 10000 : chunkSize;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    @Override
    public void accept(ValidateError validateError) {
        // Runs one INSERT per call, with the lambda acting as the statement's parameter setter.
        jdbcTemplate.update(
                sql,
                ps -> setParameters(ps, validateError)
        );
    }

    @Override
    public void accept(
            List<ValidateError> validateErrors
    ) {
        final List<ValidateError> errors;
        // The batch setter below fetches errors by index from 0 to size - 1. A list without fast
        // indexed access is copied into an ArrayList first, so each get is constant time.
        if (validateErrors instanceof RandomAccess) {
            errors = validateErrors;
        } else {
            errors = new ArrayList<>(validateErrors);
        }
        jdbcTemplate.batchUpdate(
                sql,
                new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        setParameters(ps, errors.get(i));
                    }

                    @Override
                    public int getBatchSize() {
                        // The whole list forms one batch, so an empty list yields a batch of size
                        // 0.
                        return errors.size();
                    }
                });
    }

    @Contract(pure = true)
    private static void setParameters(
            PreparedStatement ps,
            ValidateError error
    ) throws SQLException {
        // Parameter 1 takes a new value from StringHelper.uuid for every row. The record's own
        // DATA_ID goes into parameter 7, the RECORD_ID column, not into the DATA_ID column.
        final Rule rule = error.getRule();
        ps.setString(1, StringHelper.uuid());
        ps.setString(2, StringHelper.objectToString(error.get(EastValidatorConstants.CONTEXT_ORG_ID)));
        ps.setString(3, StringHelper.objectToString(error.get(EastValidatorConstants.CONTEXT_CJRQ_DATE)));
        ps.setString(4, StringHelper.objectToString(error.getRuleSet().getEntity()));
        ps.setString(5, rule.getField());
        ps.setString(6, rule.getId());
        ps.setString(7, StringHelper.objectToString(error.getRecord().get(EastValidatorConstants.DATA_ID)));
    }

    /**
     * For example, sql("ERRS") gives "INSERT INTO ERRS (DATA_ID, ORG_ID, ...) VALUES (?, ?, ?, ?,
     * ?, ?, ?)".
     */
    public static String sql(String table) {
        return String.format(SQL, table);
    }
}
