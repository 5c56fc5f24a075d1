// Stand-in host: pocketknife querydsl services (DatabaseAccessor and the parts it is built from).
package standin.host.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnectionConverter;
import com.atlassian.pocketknife.api.querydsl.configuration.ConfigurationEnrichment;
import com.atlassian.pocketknife.internal.querydsl.DatabaseConnectionConverterImpl;
import com.atlassian.pocketknife.internal.querydsl.cache.PKQCacheClearer;
import com.atlassian.pocketknife.internal.querydsl.dialect.DefaultDialectConfiguration;
import com.atlassian.pocketknife.internal.querydsl.schema.DatabaseSchemaCreation;
import com.atlassian.pocketknife.internal.querydsl.schema.DefaultSchemaProvider;
import com.atlassian.pocketknife.internal.querydsl.schema.JdbcTableInspector;
import com.atlassian.pocketknife.internal.querydsl.schema.ProductSchemaProvider;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** querydsl over the host database, with logical names mapped to the real tables and columns. */
@Configuration
public class HostPocketknife {
    @Bean
    public ConfigurationEnrichment configurationEnrichment() {
        return new ConfigurationEnrichment();
    }

    @Bean
    public JdbcTableInspector jdbcTableInspector() {
        return new JdbcTableInspector();
    }

    @Bean
    public PKQCacheClearer pkqCacheClearer() {
        return new PKQCacheClearer();
    }

    @Bean
    public ProductSchemaProvider productSchemaProvider(TransactionalExecutorFactory executorFactory) {
        return new ProductSchemaProvider(executorFactory);
    }

    /** AO makes the part's tables when it starts, so they exist before querydsl reads them. */
    @Bean
    public DatabaseSchemaCreation databaseSchemaCreation(ActiveObjects activeObjects) {
        // This stub's prime step is empty, where pocketknife's own DatabaseSchemaCreation waits
        // for ActiveObjects to finish initialising. Here the ActiveObjects parameter only makes
        // Spring create that bean first.
        return () -> {
        };
    }

    @Bean
    public DatabaseAccessor databaseAccessor(TransactionalExecutorFactory executorFactory, ProductSchemaProvider productSchemaProvider,
                                             JdbcTableInspector tableInspector, PKQCacheClearer cacheClearer,
                                             ConfigurationEnrichment enrichment) {
        DatabaseConnectionConverter converter = new DatabaseConnectionConverterImpl(new DefaultDialectConfiguration(
                new DefaultSchemaProvider(productSchemaProvider, tableInspector, cacheClearer), enrichment));
        return new DatabaseAccessor() {
            public <T> T run(java.util.function.Function<com.atlassian.pocketknife.api.querydsl.DatabaseConnection, T> function) {
                return executorFactory.createExecutor().execute(c -> function.apply(converter.convertExternallyManaged(c)));
            }
        };
    }
}
