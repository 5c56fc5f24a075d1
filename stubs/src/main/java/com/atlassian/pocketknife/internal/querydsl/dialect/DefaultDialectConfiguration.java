// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.internal.querydsl.dialect;

import com.atlassian.pocketknife.api.querydsl.configuration.ConfigurationEnrichment;
import com.atlassian.pocketknife.api.querydsl.schema.DialectProvider;
import com.atlassian.pocketknife.api.querydsl.schema.SchemaProvider;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.H2Templates;
import com.querydsl.sql.MySQLTemplates;
import com.querydsl.sql.namemapping.NameMapping;
import com.querydsl.sql.OracleTemplates;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.SQLServer2012Templates;
import com.querydsl.sql.SQLTemplates;
import com.querydsl.sql.SchemaAndTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

/**
 * Picks the querydsl templates from the connection's database and maps logical table and column
 * names to the real ones through the schema provider; identifiers are quoted.
 */
public class DefaultDialectConfiguration implements DialectProvider {
    private final SchemaProvider schemaProvider;
    private final ConfigurationEnrichment configurationEnrichment;

    public DefaultDialectConfiguration(SchemaProvider schemaProvider, ConfigurationEnrichment configurationEnrichment) {
        this.schemaProvider = schemaProvider;
        this.configurationEnrichment = configurationEnrichment;
    }

    @Override
    public Configuration getDialectConfig(Connection connection) {
        Configuration configuration = new Configuration(templates(connection));
        configuration.setDynamicNameMapping(new NameMapping() {
            @Override
            public Optional<SchemaAndTable> getOverride(SchemaAndTable key) {
                return schemaProvider.getTableName(connection, key.getTable()).map(t -> new SchemaAndTable(key.getSchema(), t));
            }

            @Override
            public Optional<String> getColumnOverride(SchemaAndTable key, String column) {
                return schemaProvider.getColumnName(connection, key.getTable(), column);
            }
        });
        return configurationEnrichment == null ? configuration : configurationEnrichment.enrich(configuration);
    }

    private static SQLTemplates templates(Connection connection) {
        String product;
        try {
            product = connection.getMetaData().getDatabaseProductName().toLowerCase();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (product.contains("postgres")) {
            return PostgreSQLTemplates.builder().quote().build();
        } else if (product.contains("h2")) {
            return H2Templates.builder().quote().build();
        } else if (product.contains("mysql")) {
            return MySQLTemplates.builder().quote().build();
        } else if (product.contains("oracle")) {
            return OracleTemplates.builder().quote().build();
        } else if (product.contains("microsoft")) {
            return SQLServer2012Templates.builder().quote().build();
        }
        return SQLTemplates.DEFAULT;
    }
}
