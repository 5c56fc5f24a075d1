// Stand-in for the host's API (SAL): only the members the plug-ins call.
package com.atlassian.sal.api.rdbms;

import io.atlassian.fugue.Option;

/** Runs callbacks on a host JDBC connection inside a transaction; the builders return copies. */
public interface TransactionalExecutor {
    <A> A execute(ConnectionCallback<A> callback);

    /** The schema the host's tables are in, if the host uses one. */
    Option<String> getSchemaName();

    TransactionalExecutor readOnly();

    TransactionalExecutor readWrite();

    TransactionalExecutor newTransaction();

    TransactionalExecutor existingTransaction();
}
