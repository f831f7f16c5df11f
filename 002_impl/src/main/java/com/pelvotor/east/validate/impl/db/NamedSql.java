/*
 * Holds immutably a name together with SQL text and optional named-parameter values. Implementing
 * SqlProvider lets it be passed wherever SQL text is expected, and toString omits params when they
 * are null.
 */
package com.pelvotor.east.validate.impl.db;

import com.pelvotor.east.validate.annotation.Nullable;
import com.google.common.base.MoreObjects;

import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.springframework.jdbc.core.SqlProvider;

public final class NamedSql implements SqlProvider {

	private final String name;
	private final String sql;
	/**
	 * Null when built with the two-argument factory, meaning no named parameters were supplied.
	 */
	@Nullable
	private final Map<String, ?> params;

	@Contract(value = "_, _ -> new", pure = true)
	public static NamedSql of(String name, String sql) {
		return new NamedSql(name, sql, null);
	}

	@Contract(value = "_, _, _ -> new", pure = true)
	public static NamedSql of(String name, String sql, @Nullable Map<String, ?> params) {
		return new NamedSql(name, sql, params);
	}

	@Contract(pure = true)
	private NamedSql(String name, String sql, @Nullable Map<String, ?> params) {
		this.name = name;
		this.sql = sql;
		this.params = params;
	}

	@Contract(pure = true)
	public String getName() {
		return name;
	}

	@Override
	@Contract(pure = true)
	public String getSql() {
		return sql;
	}

	@Nullable
	@Contract(pure = true)
	public Map<String, ?> getParams() {
		return params;
	}

	@Override
	public String toString() {
		// omitNullValues keeps null fields out of the text, so a NamedSql without params prints
		// only its name and sql.
		return MoreObjects.toStringHelper(this)
				.omitNullValues()
				.add("name", name)
				.add("sql", sql)
				.add("params", params)
				.toString();
	}
}
