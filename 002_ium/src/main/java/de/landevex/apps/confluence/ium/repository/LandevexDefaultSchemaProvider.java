/*
 * Resolves table and column names for Querydsl. The user, group and membership tables cwd_user,
 * cwd_group and cwd_membership keep their names exactly as given. Every other table and column is
 * resolved by the inherited DefaultSchemaProvider through the connection. Table and column lookups
 * apply the same three-table check, so each of those tables is handled the same way in both. The
 * constructor queries the product schema once, only to log it.
 */
package de.landevex.apps.confluence.ium.repository;

import com.atlassian.pocketknife.internal.querydsl.cache.PKQCacheClearer;
import com.atlassian.pocketknife.internal.querydsl.schema.DefaultSchemaProvider;
import com.atlassian.pocketknife.internal.querydsl.schema.JdbcTableInspector;
import com.atlassian.pocketknife.internal.querydsl.schema.ProductSchemaProvider;

import java.sql.Connection;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LandevexDefaultSchemaProvider  extends DefaultSchemaProvider {


    private static final Logger LOG = LoggerFactory.getLogger(LandevexDefaultSchemaProvider.class);
    public LandevexDefaultSchemaProvider(ProductSchemaProvider productSchemaProvider, JdbcTableInspector tableInspector, PKQCacheClearer cacheClearer) {
        super(productSchemaProvider, tableInspector, cacheClearer);
        // When no schema is reported, orElse("") keeps the Optional wrapper out of the logged
        // text.
        LOG.debug("getProductSchema"+productSchemaProvider.getProductSchema().orElse(""));
    }

    @Override
    public Optional<String> getTableName(final Connection connection, final String logicalTableName) {

        // Matching ignores case, but the name comes back exactly as passed. For example,
        // "CWD_USER" yields Optional.of("CWD_USER"), with no lookup through the connection.
        if (logicalTableName.equalsIgnoreCase("cwd_user")
            || logicalTableName.equalsIgnoreCase("cwd_group")
            || logicalTableName.equalsIgnoreCase("cwd_membership")
            ) {
            return Optional.of(logicalTableName);
        } else {
            return super.getTableName(connection, logicalTableName);
        }
    }

    @Override
    public Optional<String> getColumnName(final Connection connection, final String logicalTableName, final String logicalColumnName) {

        if (logicalTableName.equalsIgnoreCase("cwd_user")
            || logicalTableName.equalsIgnoreCase("cwd_group")
            || logicalTableName.equalsIgnoreCase("cwd_membership")
        ) {
            // For these three tables the column name is also returned as given, so callers must
            // pass the real column name.
            return Optional.of(logicalColumnName);
        } else {
            return super.getColumnName(connection, logicalTableName, logicalColumnName);
        }
    }
}
