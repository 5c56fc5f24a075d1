/*
 * Schema provider that keeps the logical names of the three crowd tables (cwd_user, cwd_group,
 * cwd_membership) and of their columns. Every other table or column lookup goes to
 * DefaultSchemaProvider. LandevexDatabaseAccessor builds its QueryDSL dialect on it.
 */
package de.landevex.apps.bitbucket.ium.repository;

import com.atlassian.pocketknife.internal.querydsl.cache.PKQCacheClearer;
import com.atlassian.pocketknife.internal.querydsl.schema.DefaultSchemaProvider;
import com.atlassian.pocketknife.internal.querydsl.schema.JdbcTableInspector;
import com.atlassian.pocketknife.internal.querydsl.schema.ProductSchemaProvider;

import java.sql.Connection;
import java.util.Optional;

public class LandevexDefaultSchemaProvider extends DefaultSchemaProvider {

  public LandevexDefaultSchemaProvider(ProductSchemaProvider productSchemaProvider, JdbcTableInspector tableInspector,
      PKQCacheClearer cacheClearer) {
    super(productSchemaProvider, tableInspector, cacheClearer);
  }

  @Override
  public Optional<String> getTableName(Connection connection, String logicalTableName) {
    // The match ignores case, so CWD_User also matches, and the name comes back exactly as passed
    // without consulting the connection.
    if (logicalTableName.equalsIgnoreCase("cwd_user") || logicalTableName.equalsIgnoreCase("cwd_group") || logicalTableName
        .equalsIgnoreCase("cwd_membership")) {
      return Optional.of(logicalTableName);// crowd tables keep their logical names
    }

    return super.getTableName(connection, logicalTableName);
  }

  @Override
  public Optional<String> getColumnName(Connection connection, String logicalTableName, String logicalColumnName) {
    // Same three-name check as getTableName; both lists must change together, or a table's name
    // and its column names resolve differently.
    if (logicalTableName.equalsIgnoreCase("cwd_user") || logicalTableName.equalsIgnoreCase("cwd_group") || logicalTableName
        .equalsIgnoreCase("cwd_membership")) {
      return Optional.of(logicalColumnName);// crowd tables keep their logical column names
    }
    return super.getColumnName(connection, logicalTableName, logicalColumnName);
  }
}
