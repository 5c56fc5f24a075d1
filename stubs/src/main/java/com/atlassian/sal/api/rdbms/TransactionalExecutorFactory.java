// Stand-in for the host's API (SAL): only the members the plug-ins call.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutorFactory {
    /** Read-write, in the existing transaction if any. */
    TransactionalExecutor createExecutor();

    TransactionalExecutor createExecutor(boolean readOnly, boolean requiresNew);

    TransactionalExecutor createReadOnly();
}
