// Stand-in host: the executor behind SAL's ThreadLocalDelegateExecutorFactory in the product host services.
package standin.host;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** Runs each task on the delegate as the user signed in on the submitting thread. */
public class UserCarryingExecutor extends AbstractExecutorService {
    private final ExecutorService delegate;

    public UserCarryingExecutor(ExecutorService delegate) {
        this.delegate = delegate;
    }

    public void execute(Runnable task) {
        String user = HostContext.currentUserName();
        delegate.execute(() -> {
            HostContext.setCurrentUserName(user);
            try {
                task.run();
            } finally {
                HostContext.setCurrentUserName(null);
            }
        });
    }

    public void shutdown() {
        delegate.shutdown();
    }

    public List<Runnable> shutdownNow() {
        return delegate.shutdownNow();
    }

    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }
}
