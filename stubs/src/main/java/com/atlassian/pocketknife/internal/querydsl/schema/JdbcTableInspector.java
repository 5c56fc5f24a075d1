// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.internal.querydsl.schema;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

/** Finds the real (case-exact) names of tables and columns through the JDBC metadata. */
public class JdbcTableInspector {
    public Optional<String> findTable(Connection connection, String schema, String logicalTableName) {
        try {
            DatabaseMetaData md = connection.getMetaData();
            try (ResultSet rs = md.getTables(null, schema, null, new String[]{"TABLE", "VIEW"})) {
                while (rs.next()) {
                    String name = rs.getString("TABLE_NAME");
                    if (name.equalsIgnoreCase(logicalTableName)) {
                        return Optional.of(name);
                    }
                }
            }
            return Optional.empty();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public Optional<String> findColumn(Connection connection, String schema, String tableName, String logicalColumnName) {
        try {
            try (ResultSet rs = connection.getMetaData().getColumns(null, schema, tableName, null)) {
                while (rs.next()) {
                    String name = rs.getString("COLUMN_NAME");
                    if (name.equalsIgnoreCase(logicalColumnName)) {
                        return Optional.of(name);
                    }
                }
            }
            return Optional.empty();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
