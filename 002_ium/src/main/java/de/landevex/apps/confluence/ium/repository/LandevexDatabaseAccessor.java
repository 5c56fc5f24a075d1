/*
 * Runs caller-supplied Querydsl work against the product database. For each call, it converts a
 * JDBC connection from the platform into a DatabaseConnection. The constructor wires a converter
 * whose dialect resolves names through the Landevex schema providers. run and run2 differ in where
 * the JDBC connection and the transaction come from. run borrows a connection from a new read-only
 * SAL transaction. run2 opens its own connection from the data source inside an Active Objects
 * transaction and closes it itself. Both methods prime schema creation first and return the
 * function's result unchanged.
 */
package de.landevex.apps.confluence.ium.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.spi.DataSourceProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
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
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.function.Function;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Hands out Querydsl DatabaseConnections over JDBC connections that this class does not own. The
 * dialect behind every conversion uses LandevexDefaultSchemaProvider for table and column names.
 */
@ConfluenceComponent
@SuppressWarnings( { "all" })
public class LandevexDatabaseAccessor
{
    private static final Logger LOG = LoggerFactory.getLogger(LandevexDatabaseAccessor.class);
    @ComponentImport
    private final DataSourceProvider        dataSourceProvider;

    @ComponentImport
    private final ActiveObjects activeObjects;

    private final DatabaseConnectionConverter databaseConnectionConverter;
    private final DatabaseSchemaCreation       databaseSchemaCreation;
    private final TransactionalExecutorFactory         transactionalExecutorFactory;



    @Inject
    public LandevexDatabaseAccessor(
            @Qualifier("dataSourceProvider") DataSourceProvider dataSourceProvider,
            final ConfigurationEnrichment configurationEnrichment,
            final JdbcTableInspector tableInspector,
            final PKQCacheClearer cacheClearer,
            final DatabaseSchemaCreation databaseSchemaCreation,
            final ProductSchemaProvider productSchemaProvider,
            ActiveObjects activeObjects,
            TransactionalExecutorFactory transactionalExecutorFactory

    )
    {
        this.dataSourceProvider = dataSourceProvider;
        this.activeObjects = activeObjects;
        this.databaseSchemaCreation = databaseSchemaCreation;
        this.transactionalExecutorFactory = transactionalExecutorFactory;
        // The dialect is built once, here, so all later conversions resolve names through
        // LandevexDefaultSchemaProvider. That provider reads the product schema from a read-only
        // executor.
        final DialectProvider dialectProvider = new DefaultDialectConfiguration(new LandevexDefaultSchemaProvider(new LandevexProductSchemaProvider(transactionalExecutorFactory), tableInspector, cacheClearer), configurationEnrichment);
        // The converter is final and built once, so run and run2 share a single dialect
        // configuration for every call.
        this.databaseConnectionConverter = new DatabaseConnectionConverterImpl(dialectProvider);
    }

    // Replaces the inherited schema lookup: on every call it asks a new read-only executor for its
    // schema name.
    class LandevexProductSchemaProvider extends ProductSchemaProvider {
        private final TransactionalExecutorFactory executorFactory;
        public LandevexProductSchemaProvider(TransactionalExecutorFactory executorFactory) {
            super(executorFactory);
            this.executorFactory = executorFactory;
        }

        @Override
        public Optional<String> getProductSchema()
        {
            // getOrNull turns an absent schema name into null, which ofNullable maps to an empty
            // Optional instead of an exception.
            return Optional.ofNullable(executorFactory.createReadOnly().getSchemaName().getOrNull());
        }
    }

    public <T> T run(Function<DatabaseConnection, T> function)
    {
        // Schema creation is primed on every call, before any connection is taken.
        databaseSchemaCreation.prime();
        // The chained calls make the executor read-only and have it start its own new transaction.
        // The JDBC connection it supplies is owned by the executor, not by this method.
        final TransactionalExecutor executor = transactionalExecutorFactory.createExecutor(false, true).readOnly().newTransaction();
        try
        {
            return executor.execute(jdbcConnection ->
            {
                DatabaseConnection connection = databaseConnectionConverter.convertExternallyManaged(jdbcConnection);
                return function.apply(connection);
            });
        }
        catch (Exception e)
        {
            // Any failure, checked or unchecked, is logged and then rethrown wrapped in a
            // RuntimeException, so callers deal with a single unchecked type.
            LOG.error("Exception " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public <T> T run2(final Function<DatabaseConnection, T> function)
    {
        databaseSchemaCreation.prime();
        // Unlike run, this work runs inside an Active Objects transaction. It uses a connection
        // taken straight from the data source, not one supplied by the transaction executor.
        return activeObjects.executeInTransaction(() ->
        {
            DataSource dataSource = dataSourceProvider.getDataSource();
            try {
                // This method opens the connection here, so it must close it; that happens in the
                // finally block below.
                Connection jdbcConnection = dataSource.getConnection();
                try
                {
                    DatabaseConnection connection = databaseConnectionConverter.convertExternallyManaged(jdbcConnection);
                    T retVal = function.apply(connection);
                    return retVal;
                }
                catch (Throwable e)
                {
                    LOG.error("Exception " + e.getMessage(), e);
                    // The error is logged and then rethrown unchanged, so the caller sees the
                    // original exception.
                    throw e;
                }
                finally
                {
                    if (jdbcConnection != null)
                    {
                        try
                        {
                            // A failure to close is only logged, so it never replaces the
                            // function's result or the exception it threw.
                            jdbcConnection.close();
                        }
                        catch (Throwable e)
                        {
                            LOG.error("Exception " + e.getMessage(), e);
                        }
                    }
                }
            }
            catch (SQLException e)
            {
                // An SQLException, such as one from getConnection, is wrapped in an unchecked
                // exception because the transaction callback cannot declare it.
                throw new RuntimeException(e);
            }
        });
    }


}
