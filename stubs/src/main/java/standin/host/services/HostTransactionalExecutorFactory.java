// Stand-in host: SAL's TransactionalExecutorFactory over the host database.
package standin.host.services;

import com.atlassian.sal.api.rdbms.ConnectionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import io.atlassian.fugue.Option;
import standin.host.Host;

import javax.inject.Inject;
import javax.inject.Named;
import java.sql.Connection;
import java.sql.SQLException;

/** Each execute runs on its own connection in one transaction (committed, or rolled back on failure). */
@Named
public class HostTransactionalExecutorFactory implements TransactionalExecutorFactory {
    private final Host host;

    @Inject
    public HostTransactionalExecutorFactory(Host host) {
        this.host = host;
    }

    public TransactionalExecutor createExecutor() {
        return new Executor(false);
    }

    public TransactionalExecutor createExecutor(boolean readOnly, boolean requiresNew) {
        // requiresNew is ignored here because every execute already takes its own connection and
        // transaction. In SAL, a false value joins a transaction that is already running.
        return new Executor(readOnly);
    }

    public TransactionalExecutor createReadOnly() {
        return new Executor(true);
    }

    private final class Executor implements TransactionalExecutor {
        private final boolean readOnly;

        Executor(boolean readOnly) {
            this.readOnly = readOnly;
        }

        public <A> A execute(ConnectionCallback<A> callback) {
            try (Connection c = host.getDatabase().getDataSource().getConnection()) {
                c.setAutoCommit(false);
                c.setReadOnly(readOnly);
                try {
                    A result = callback.execute(c);
                    c.commit();
                    return result;
                } catch (RuntimeException e) {
                    c.rollback();
                    throw e;
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        public Option<String> getSchemaName() {
            return Option.option(host.getDatabase().getSchema());
        }

        public TransactionalExecutor readOnly() {
            return new Executor(true);
        }

        public TransactionalExecutor readWrite() {
            return new Executor(false);
        }

        /**
         * Both newTransaction and existingTransaction give back this executor unchanged, so even
         * existingTransaction never joins an outer transaction as SAL's does. It still opens a
         * fresh connection on each execute.
         */
        public TransactionalExecutor newTransaction() {
            return this;
        }

        public TransactionalExecutor existingTransaction() {
            return this;
        }
    }
}
