// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.executor;

import java.util.concurrent.ExecutorService;

/** Wraps executors so tasks run with the submitting thread's thread-local context. */
public interface ThreadLocalDelegateExecutorFactory {
    ExecutorService createExecutorService(ExecutorService delegate);
}
