// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.api.querydsl;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;

import java.sql.Connection;

/** A querydsl view of a host JDBC connection, with the host database's dialect. */
public interface DatabaseConnection {
    <T> SQLQuery<T> select(Expression<T> expression);

    SQLQuery<Tuple> select(Expression<?>... expressions);

    <T> SQLQuery<T> from(RelationalPath<T> table);

    /** The underlying connection; not to be closed or committed by the caller. */
    Connection getJdbcConnection();
}
