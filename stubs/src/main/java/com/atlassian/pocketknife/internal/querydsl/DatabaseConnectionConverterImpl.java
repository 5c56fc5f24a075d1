// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.internal.querydsl;

import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnectionConverter;
import com.atlassian.pocketknife.api.querydsl.schema.DialectProvider;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;

import java.sql.Connection;

public class DatabaseConnectionConverterImpl implements DatabaseConnectionConverter {
    private final DialectProvider dialectProvider;

    public DatabaseConnectionConverterImpl(DialectProvider dialectProvider) {
        this.dialectProvider = dialectProvider;
    }

    @Override
    public DatabaseConnection convertExternallyManaged(Connection connection) {
        Configuration configuration = dialectProvider.getDialectConfig(connection);
        return new DatabaseConnection() {
            @Override
            public <T> SQLQuery<T> select(Expression<T> expression) {
                return new SQLQuery<Void>(connection, configuration).select(expression);
            }

            @Override
            public SQLQuery<Tuple> select(Expression<?>... expressions) {
                return new SQLQuery<Void>(connection, configuration).select(expressions);
            }

            @Override
            public <T> SQLQuery<T> from(RelationalPath<T> table) {
                return new SQLQuery<Void>(connection, configuration).select(table).from(table);
            }

            @Override
            public Connection getJdbcConnection() {
                return connection;
            }
        };
    }
}
