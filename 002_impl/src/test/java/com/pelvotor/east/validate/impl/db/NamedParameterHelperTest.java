/*
 * Checks that NamedParameterHelper expands a collection parameter into one placeholder per element
 * and still binds the named parameter after it. Both the rewritten SQL and a FluxJdbcTemplate
 * query on H2 are checked.
 */
package com.pelvotor.east.validate.impl.db;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.assertj.core.api.Assertions.assertThat;

class NamedParameterHelperTest {

    @Test
    void expandsCollectionAndBindsTheNextParameterAfterIt() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:named;DB_CLOSE_DELAY=-1");
        new JdbcTemplate(dataSource).execute("CREATE TABLE T (ID INT, NAME VARCHAR(8));"
                + "INSERT INTO T VALUES (1, 'a'), (2, 'b'), (3, 'a'), (4, 'a')");
        String sql = "SELECT ID FROM T WHERE ID IN (:ids) AND NAME = :name ORDER BY ID";
        Map<String, Object> params = Map.of("ids", List.of(1, 2, 3), "name", "a");

        assertThat(NamedParameterHelper.INSTANCE.buildStatementSetter(sql, params).getSql())
                .isEqualTo("SELECT ID FROM T WHERE ID IN (?, ?, ?) AND NAME = ? ORDER BY ID");
        // With ids 1, 2, 3 and name 'a', row 2 fails on the name and row 4 on the id list, which
        // leaves 1 and 3.
        assertThat(new FluxJdbcTemplate(dataSource).queryForObject(sql, Integer.class, params).collectList().block())
                .containsExactly(1, 3);
    }
}
