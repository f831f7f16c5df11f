package com.pelvotor.east.validate.impl.db;

import com.pelvotor.east.validate.annotation.Nullable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Map;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Contract;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.SQLWarningException;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.ParameterDisposer;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.JdbcAccessor;
import org.springframework.jdbc.support.JdbcUtils;

import reactor.core.publisher.Flux;

/**
 * 参考 {@link org.springframework.jdbc.core.JdbcTemplate}
 */
public class FluxJdbcTemplate extends JdbcAccessor {
	private static final Logger log = LoggerFactory.getLogger(FluxJdbcTemplate.class);

	/**
	 * Large default so big validation result sets are read in few round trips; lower it if memory
	 * per query matters.
	 */
	public static final int DEFAULT_FETCH_SIZE = 10_000;
	/**
	 * Shared across calls; ColumnMapRowMapper keeps no per-row state.
	 */
	private static ColumnMapRowMapper COLUMN_MAP_ROW_MAPPER = new ColumnMapRowMapper();

	private int fetchSize = DEFAULT_FETCH_SIZE;
	private int maxRows = -1;
	private int queryTimeout = -1;
	private boolean ignoreWarnings = true;

	/**
	 * Create a new FluxJdbcTemplate for the given DataSource.
	 * @param dataSource the JDBC DataSource to obtain connections from
	 */
	public FluxJdbcTemplate(DataSource dataSource) {
		setDataSource(dataSource);
		afterPropertiesSet();
	}

	/**
	 * The fetch size for this FluxJdbcTemplate. This is important for processing
	 * large result sets: Setting this higher than the default value will increase
	 * processing speed at the cost of memory consumption; setting this lower can
	 * avoid transferring row data that will never be read by the application.
	 * <p>Default is 10,000.
	 * @see java.sql.Statement#setFetchSize
	 */
	public int getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	/**
	 * The maximum number of rows for this FluxJdbcTemplate. This is important
	 * for processing subsets of large result sets, avoiding the overhead of
	 * transferring unnecessary row data from the database to the application.
	 * <p>Default is -1, indicating to use the JDBC driver's default configuration
	 * (i.e. to not pass a specific limit value to the driver).
	 * @see java.sql.Statement#setMaxRows
	 */
	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * The query timeout for statements that this FluxJdbcTemplate executes.
	 * <p>Default is -1, indicating to use the JDBC driver's default configuration
	 * (i.e. to not pass a specific query timeout setting to the driver).
	 * @see java.sql.Statement#setQueryTimeout
	 */
	public int getQueryTimeout() {
		return queryTimeout;
	}

	public void setQueryTimeout(int queryTimeout) {
		this.queryTimeout = queryTimeout;
	}

	/**
	 * Whether or not we should ignore SQLWarnings.
	 * <p>Default is "true", swallowing and logging all warnings. Switch this flag
	 * to "false" to make the FluxJdbcTemplate throw a SQLWarningException instead.
	 * @see java.sql.SQLWarning
	 * @see org.springframework.jdbc.SQLWarningException
	 */
	public boolean isIgnoreWarnings() {
		return ignoreWarnings;
	}

	public void setIgnoreWarnings(boolean ignoreWarnings) {
		this.ignoreWarnings = ignoreWarnings;
	}

	public Flux<Map<String, Object>> queryForMap(@Language("SQL") String sql) {
		return query(sql, COLUMN_MAP_ROW_MAPPER);
	}

	public Flux<Map<String, Object>> queryForMap(@Language("SQL") String sql, Object... args) {
		return query(sql, COLUMN_MAP_ROW_MAPPER, args);
	}

	public Flux<Map<String, Object>> queryForMap(@Language("SQL") String sql, Map<String, ?> paramMap) {
		return query(sql, COLUMN_MAP_ROW_MAPPER, paramMap);
	}

	public Flux<Map<String, Object>> queryForMap(@Language("SQL") String sql, SqlParameterSource paramSource) {
		return query(sql, COLUMN_MAP_ROW_MAPPER, paramSource);
	}

	public <T> Flux<T> queryForObject(@Language("SQL") String sql, Class<T> clazz) {
		return query(sql, new SingleColumnRowMapper<>(clazz));
	}

	public <T> Flux<T> queryForObject(@Language("SQL") String sql, Class<T> clazz, Object... args) {
		return query(sql, new SingleColumnRowMapper<>(clazz), args);
	}

	public <T> Flux<T> queryForObject(@Language("SQL") String sql, Class<T> clazz, Map<String, ?> paramMap) {
		return query(sql, new SingleColumnRowMapper<>(clazz), paramMap);
	}

	public <T> Flux<T> queryForObject(@Language("SQL") String sql, Class<T> clazz, SqlParameterSource paramSource) {
		return query(sql, new SingleColumnRowMapper<>(clazz), paramSource);
	}

	public <T> Flux<T> query(@Language("SQL") String sql, RowMapper<T> rowMapper) {
		// A null setter means the SQL is executed without binding any parameters.
		return query(sql, rowMapper, (PreparedStatementSetter) null);
	}

	public <T> Flux<T> query(@Language("SQL") String sql, RowMapper<T> rowMapper, Object... args) {
		return query(sql, rowMapper, new ArgumentPreparedStatementSetter(args));
	}

	public <T> Flux<T> query(@Language("SQL") String sql, RowMapper<T> rowMapper, Map<String, ?> paramMap) {
		return query(sql, rowMapper, new MapSqlParameterSource(paramMap));
	}

	public <T> Flux<T> query(@Language("SQL") String sql, RowMapper<T> rowMapper, SqlParameterSource paramSource) {
		// Named parameters are rewritten to "?" placeholders, and the rewritten SQL must be the
		// one prepared, since the setter binds by position.
		NamedParameterHelper.NamedParameterStatementSetter setter = NamedParameterHelper.INSTANCE.buildStatementSetter(sql, paramSource);
		return query(setter.getSql(), rowMapper, setter);
	}

	public <T> Flux<T> query(@Language("SQL") String sql, RowMapper<T> rowMapper, @Nullable PreparedStatementSetter setter) throws DataAccessException {
		Consumer<State> stateConsumer;

		// Named-parameter setters must release their bound values as well, so cleanup for them
		// runs cleanupParameters before closing the JDBC resources.
		if (setter instanceof ParameterDisposer) {
			stateConsumer = state -> {
				((ParameterDisposer) setter).cleanupParameters();
				state.close();
			};
		} else {
			stateConsumer = State::close;
		}

		// Rows are pulled lazily: the statement is opened only when a subscriber subscribes, each
		// downstream request advances the cursor by one row, and the cleanup consumer runs on
		// completion, error or cancel, so the connection stays held until the Flux terminates.
		return Flux.generate(
				() -> open(sql, setter),
				(state, sink) -> {
					try {
						if (state.resultSet.next()) {
							// rowNum is zero-based and advanced only after a row is mapped,
							// matching the row index JdbcTemplate passes to a RowMapper.
							sink.next(rowMapper.mapRow(state.resultSet, state.rowNum++));
						} else {
							sink.complete();
						}
					} catch (SQLException e) {
						// The state is still returned after an error so the generator's cleanup
						// consumer receives it and closes the cursor.
						sink.error(getExceptionTranslator().translate("Fetch", sql, e));
					}
					return state;
				},
				stateConsumer
		);
	}

	@Contract("_, _ -> new")
	private State open(@Language("SQL") String sql, @Nullable PreparedStatementSetter setter) throws DataAccessException {
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try {
			connection = getDataSource().getConnection();
			// Forward-only, read-only cursors let drivers stream rows with the fetch size instead
			// of materialising the whole result.
			statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			applyStatementSettings(statement);

			if (setter != null) {
				setter.setValues(statement);
			}

			resultSet = statement.executeQuery();
			handleWarnings(statement);
		} catch (SQLException e) {
			// Any of the three may still be null here; State.close relies on JdbcUtils accepting
			// nulls, so a failure partway through never leaks what was already opened.
			new State(connection, statement, resultSet).close();
			throw getExceptionTranslator().translate("Open", sql, e);
		} catch (RuntimeException e) {
			// Runtime failures from the setter or from handleWarnings must close resources too,
			// because the Flux cleanup only runs once open has returned a State.
			new State(connection, statement, resultSet).close();
			throw e;
		}

		return new State(connection, statement, resultSet);
	}

	private void applyStatementSettings(PreparedStatement stmt) throws SQLException {
		// A negative value means the driver default is kept; the forward fetch direction is set
		// only alongside an explicit fetch size.
		if (this.fetchSize >= 0) {
			stmt.setFetchSize(this.fetchSize);
			stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
		}
		if (this.maxRows >= 0) {
			stmt.setMaxRows(this.maxRows);
		}
		if (this.queryTimeout >= 0) {
			stmt.setQueryTimeout(this.queryTimeout);
		}
	}

	private void handleWarnings(Statement statement) throws SQLWarningException, SQLException {
		if (this.ignoreWarnings) {
			// Warnings are only read when debug logging is on, which avoids the getWarnings call
			// otherwise.
			if (log.isDebugEnabled()) {
				SQLWarning warnings = statement.getWarnings();
				while (warnings != null) {
					log.debug("SQLWarning ignored: SQL state '{}', error code '{}', message [{}]",
							warnings.getSQLState(), warnings.getErrorCode(), warnings.getMessage());
					warnings = warnings.getNextWarning();
				}
			}
		} else {
			SQLWarning warnings = statement.getWarnings();
			if (warnings != null) {
				// Only the head of the warning chain is wrapped; the remaining warnings stay
				// reachable through it.
				throw new SQLWarningException("Warning not ignored", warnings);
			}
		}
	}


	/**
	 * Owns one query's connection, statement and cursor; close releases them in reverse order of
	 * opening.
	 */
	private static class State implements AutoCloseable {

		private final Connection connection;
		private final PreparedStatement statement;
		private final ResultSet resultSet;
		private int rowNum = 0;

		@Contract(pure = true)
		private State(Connection connection, PreparedStatement statement, ResultSet resultSet) {
			this.connection = connection;
			this.statement = statement;
			this.resultSet = resultSet;
		}

		@Override
		public void close() {
			JdbcUtils.closeResultSet(resultSet);
			JdbcUtils.closeStatement(statement);
			JdbcUtils.closeConnection(connection);
		}
	}
}
