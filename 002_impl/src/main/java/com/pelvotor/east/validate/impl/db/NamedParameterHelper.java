/*
 * Turns SQL written with named parameters plus a parameter source into positional SQL and a
 * matching statement setter. One shared INSTANCE caches the parsed SQL per exact SQL text; each
 * build substitutes placeholders, collects the values and declared types in placeholder order, and
 * wraps them in a setter. Callers must prepare the setter's getSql() text rather than the
 * original, because collection values expand into several placeholders that setValues later fills
 * in the same order; cleanupParameters is meant to run after execution.
 */
package com.pelvotor.east.validate.impl.db;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.ParameterDisposer;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.SqlProvider;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * 参考 {@link org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate}
 */
public class NamedParameterHelper {

	/**
	 * The constructor is private, so every caller shares this instance and its parse cache.
	 */
	public static final NamedParameterHelper INSTANCE = new NamedParameterHelper();

	/**
	 * Keyed by the exact SQL string and bounded at 256 entries; a miss parses the statement and
	 * stores the result.
	 */
	private final LoadingCache<String, ParsedSql> cache = Caffeine.newBuilder()
			.maximumSize(256)
			.build(NamedParameterUtils::parseSqlStatement);

	private NamedParameterHelper() {
	}

	public NamedParameterStatementSetter buildStatementSetter(String sql, Map<String, ?> paramMap) {
		return buildStatementSetter(sql, new MapSqlParameterSource(paramMap));
	}

	public NamedParameterStatementSetter buildStatementSetter(String sql, SqlParameterSource paramSource) {
		ParsedSql parsedSql = cache.get(sql);
		// Each named parameter becomes "?", and a collection value becomes one "?" per element,
		// e.g. ":ids" bound to a 3-element list turns into "?, ?, ?".
		String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, paramSource);
		// Values come out in the order the names appear in the SQL; passing null supplies no
		// declared parameter list.
		Object[] params = NamedParameterUtils.buildValueArray(parsedSql, paramSource, null);
		List<SqlParameter> declaredParameters = NamedParameterUtils.buildSqlParameterList(parsedSql, paramSource);

		return new NamedParameterStatementSetter(sqlToUse, declaredParameters, params);
	}

	public static class NamedParameterStatementSetter implements PreparedStatementSetter, SqlProvider, ParameterDisposer {
		private final String sql;
		private final List<SqlParameter> declaredParameters;
		private final Object[] parameters;

		@Contract(pure = true)
		private NamedParameterStatementSetter(String sql, List<SqlParameter> declaredParameters, Object[] parameters) {
			this.sql = sql;
			this.declaredParameters = declaredParameters;
			this.parameters = parameters;
		}

		/**
		 * Binds each parameter; collections (unless declared as SQL arrays) are
		 * expanded into one placeholder per element.
		 */
		@SuppressWarnings("DuplicatedCode")
		@Override
		public void setValues(PreparedStatement ps) throws SQLException {
			// JDBC indexes start at 1 and move independently of i, since one collection value
			// fills several placeholders: values [listOf(a, b), x] bind to indexes 1, 2 and then
			// 3.
			int index = 1;
			for (int i = 0; i < this.parameters.length; i++) {
				Object value = this.parameters[i];
				SqlParameter declaredParameter;
				if (value instanceof SqlParameterValue) {
					SqlParameterValue paramValue = (SqlParameterValue) value;
					value = paramValue.getValue();
					declaredParameter = paramValue;
				} else {
					// A plain value needs a declared parameter at the same position i; having
					// fewer declarations than values is treated as a usage error.
					if (this.declaredParameters.size() <= i) {
						throw new InvalidDataAccessApiUsageException(
								"SQL [" + this.sql + "]: unable to access parameter number " + (i + 1) +
								" given only " + this.declaredParameters.size() + " parameters");
					}
					declaredParameter = this.declaredParameters.get(i);
				}
				// Non-ARRAY collections are spread over the expanded placeholders, and each
				// Object[] element counts as a tuple whose items bind one after another.
				if (value instanceof Collection && declaredParameter.getSqlType() != Types.ARRAY) {
					Collection<?> entries = (Collection<?>) value;
					for (Object entry : entries) {
						if (entry instanceof Object[]) {
							Object[] valueArray = (Object[]) entry;
							for (Object argValue : valueArray) {
								StatementCreatorUtils.setParameterValue(ps, index++, declaredParameter, argValue);
							}
						} else {
							StatementCreatorUtils.setParameterValue(ps, index++, declaredParameter, entry);
						}
					}
				} else {
					StatementCreatorUtils.setParameterValue(ps, index++, declaredParameter, value);
				}
			}
		}

		public String getSql() {
			return sql;
		}

		@Override
		public void cleanupParameters() {
			// Releases disposable parameter values once the statement has run; FluxJdbcTemplate
			// calls this when its Flux ends.
			StatementCreatorUtils.cleanupParameters(this.parameters);
		}
	}
}
