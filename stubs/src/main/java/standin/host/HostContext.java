// Stand-in host: the running host's component context and the signed-in user of this thread.
package standin.host;

import org.springframework.context.ApplicationContext;

/** Static access used by the host API's static locators (ComponentAccessor, ComponentLocator ...). */
public final class HostContext {
    private static volatile ApplicationContext context;
    private static final ThreadLocal<String> remoteUser = new ThreadLocal<>();

    private HostContext() {
    }

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    /** The host or plug-in component of this type (the primary one if several), or null. */
    public static <T> T getComponent(Class<T> type) {
        ApplicationContext c = context;
        return c == null ? null : c.getBeanProvider(type).getIfAvailable();
    }

    /** Name of the user signed in for the request this thread serves, or null. */
    public static String currentUserName() {
        return remoteUser.get();
    }

    public static void setCurrentUserName(String userName) {
        if (userName == null) {
            remoteUser.remove();
        } else {
            remoteUser.set(userName);
        }
    }
}
