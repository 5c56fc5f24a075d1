/*
 * Builds one QueryDSL connection converter in the constructor. Its dialect takes the schema from
 * the data source provider and resolves table names through LandevexDefaultSchemaProvider. run()
 * first primes schema creation. Inside an Active Objects transaction it then opens a new JDBC
 * connection, wraps it for the caller's function and closes it afterwards. Failures are logged and
 * passed on, and a failure to open the connection comes out as a RuntimeException.
 */
package de.landevex.apps.bitbucket.ium.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.spi.DataSourceProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnectionConverter;
import com.atlassian.pocketknife.api.querydsl.configuration.ConfigurationEnrichment;
import com.atlassian.pocketknife.api.querydsl.schema.DialectProvider;
import com.atlassian.pocketknife.internal.querydsl.DatabaseConnectionConverterImpl;
import com.atlassian.pocketknife.internal.querydsl.cache.PKQCacheClearer;
import com.atlassian.pocketknife.internal.querydsl.dialect.DefaultDialectConfiguration;
import com.atlassian.pocketknife.internal.querydsl.schema.DatabaseSchemaCreation;
import com.atlassian.pocketknife.internal.querydsl.schema.JdbcTableInspector;
import com.atlassian.pocketknife.internal.querydsl.schema.ProductSchemaProvider;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.function.Function;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Runs QueryDSL work on a fresh JDBC connection inside an Active Objects transaction, with table
 * names resolved by LandevexDefaultSchemaProvider.
 */
@BitbucketComponent
public class LandevexDatabaseAccessor {

  private static final Logger LOG = LoggerFactory.getLogger(LandevexDatabaseAccessor.class);

  @ComponentImport
  private final DataSourceProvider dataSourceProvider;
  @ComponentImport
  private final ActiveObjects activeObjects;

  /**
   * Built once in the constructor and shared by every call to run.
   */
  private final DatabaseConnectionConverter databaseConnectionConverter;
  private final DatabaseSchemaCreation databaseSchemaCreation;

  @Autowired
  public LandevexDatabaseAccessor(@Qualifier("dataSourceProvider") DataSourceProvider dataSourceProvider,
                                ConfigurationEnrichment configurationEnrichment, JdbcTableInspector tableInspector,
                                PKQCacheClearer cacheClearer, DatabaseSchemaCreation databaseSchemaCreation,
                                ProductSchemaProvider productSchemaProvider, ActiveObjects activeObjects) {
    this.dataSourceProvider = dataSourceProvider;
    this.activeObjects = activeObjects;
    this.databaseSchemaCreation = databaseSchemaCreation;

    // build a dialect configuration whose product schema comes from the data source provider
    DialectProvider dialectProvider = new DefaultDialectConfiguration(
        new LandevexDefaultSchemaProvider(new ProductSchemaProvider((TransactionalExecutorFactory) null) {
          // Passes a null executor factory to the base class and overrides getProductSchema, so
          // the schema always comes from dataSourceProvider; a null schema becomes an empty
          // Optional.
          @Override
          public Optional<String> getProductSchema() {
            return Optional.ofNullable(dataSourceProvider.getSchema());
          }
        }, tableInspector, cacheClearer), configurationEnrichment);

    databaseConnectionConverter = new DatabaseConnectionConverterImpl(dialectProvider);
  }

  /**
   * Returns whatever the function returns, handed back through executeInTransaction; the
   * connection the function receives is closed as soon as the function finishes.
   */
  public <T> T run(final Function<DatabaseConnection, T> function) {
    // Runs on every call and before the transaction opens, so table setup is done ahead of the
    // caller's queries.
    databaseSchemaCreation.prime();// create / update ddl
    return activeObjects.executeInTransaction(() -> {
      DataSource dataSource = this.dataSourceProvider.getDataSource();
      try {
      // An SQLException here skips the inner finally, and the outer catch wraps it in a
      // RuntimeException.
      Connection jdbcConnection = dataSource.getConnection();
        try {
        	// ALWAYS use fresh connection
		      // externally managed
          DatabaseConnection connection = this.databaseConnectionConverter.convertExternallyManaged(jdbcConnection);
          return function.apply(connection);
        } catch (Throwable e) {
          LOG.error("Exception " + e.getMessage(), e);
          throw e;
        } finally {
          if (jdbcConnection != null) {
            // A failing close is only logged, so it never replaces the function's result or its
            // original exception.
            try {
              jdbcConnection.close();
            } catch (Throwable e) {
              LOG.error("Exception " + e.getMessage(), e);
            }
          }
        }
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    });
  }
}
