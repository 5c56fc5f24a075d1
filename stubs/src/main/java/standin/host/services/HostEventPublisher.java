// Stand-in host service: calls the @EventListener / @PluginEventListener methods of registered listeners
// whose one parameter type fits the event (synchronously, in the publishing thread).
package standin.host.services;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class HostEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(HostEventPublisher.class);
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void publish(Object event) {
        if (event == null) {
            throw new NullPointerException("event");
        }
        for (Object listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if ((m.isAnnotationPresent(EventListener.class) || m.isAnnotationPresent(PluginEventListener.class))
                        && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("listener " + m + " failed on " + event.getClass().getSimpleName(), e.getCause());
                    } catch (IllegalAccessException e) {
                        log.error("listener " + m + " not callable", e);
                    }
                }
            }
        }
    }

    /**
     * This stub accepts any object, even one without listener methods, where the Atlassian event
     * publisher throws IllegalArgumentException for such a listener.
     */
    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void unregisterAll() {
        listeners.clear();
    }
}
