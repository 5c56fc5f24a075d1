// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.internal.querydsl.schema;

import com.atlassian.pocketknife.api.querydsl.schema.SchemaProvider;
import com.atlassian.pocketknife.internal.querydsl.cache.PKQCacheClearer;

import java.sql.Connection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Logical names are matched case-insensitively against the database; answers are cached. */
public class DefaultSchemaProvider implements SchemaProvider {
    private final ProductSchemaProvider productSchemaProvider;
    private final JdbcTableInspector tableInspector;
    private final Map<String, Optional<String>> names = new ConcurrentHashMap<>();

    public DefaultSchemaProvider(ProductSchemaProvider productSchemaProvider, JdbcTableInspector tableInspector, PKQCacheClearer cacheClearer) {
        this.productSchemaProvider = productSchemaProvider;
        this.tableInspector = tableInspector;
        if (cacheClearer != null) {
            cacheClearer.register(names::clear);
        }
    }

    private String schema(Connection connection) {
        return productSchemaProvider.getProductSchema().orElseGet(() -> {
            try {
                return connection.getSchema();
            } catch (Exception e) {
                return null;
            }
        });
    }

    @Override
    public Optional<String> getProductSchema() {
        return productSchemaProvider.getProductSchema();
    }

    @Override
    public Optional<String> getTableName(Connection connection, String logicalTableName) {
        Optional<String> found = names.computeIfAbsent("T:" + logicalTableName.toLowerCase(),
                k -> tableInspector.findTable(connection, schema(connection), logicalTableName));
        if (found.isEmpty()) {
            names.remove("T:" + logicalTableName.toLowerCase());
        }
        return found;
    }

    @Override
    public Optional<String> getColumnName(Connection connection, String logicalTableName, String logicalColumnName) {
        Optional<String> table = getTableName(connection, logicalTableName);
        if (table.isEmpty()) {
            return Optional.empty();
        }
        return names.computeIfAbsent("C:" + logicalTableName.toLowerCase() + "." + logicalColumnName.toLowerCase(),
                k -> tableInspector.findColumn(connection, schema(connection), table.get(), logicalColumnName));
    }
}
