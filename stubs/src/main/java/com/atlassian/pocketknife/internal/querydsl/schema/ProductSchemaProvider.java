// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.internal.querydsl.schema;

import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

import java.util.Optional;

/** The schema of the host's tables, as SAL reports it. */
public class ProductSchemaProvider {
    private final TransactionalExecutorFactory executorFactory;

    public ProductSchemaProvider(TransactionalExecutorFactory executorFactory) {
        this.executorFactory = executorFactory;
    }

    public Optional<String> getProductSchema() {
        return executorFactory == null ? Optional.empty()
                : Optional.ofNullable(executorFactory.createReadOnly().getSchemaName().getOrNull());
    }
}
