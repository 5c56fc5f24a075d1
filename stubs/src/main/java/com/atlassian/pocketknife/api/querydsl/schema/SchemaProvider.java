// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.api.querydsl.schema;

import java.sql.Connection;
import java.util.Optional;

/** Maps the logical table and column names of querydsl paths to the names in the database. */
public interface SchemaProvider {
    Optional<String> getProductSchema();

    Optional<String> getTableName(Connection connection, String logicalTableName);

    Optional<String> getColumnName(Connection connection, String logicalTableName, String logicalColumnName);
}
