/*
 * Checks WebHookListener.matches against WebHook2 objects built as dynamic proxies. A hook is
 * expected to match only when it is enabled, when the event's bit (1L shifted by the event
 * ordinal) is set in its event mask, and when its space key list is empty or names the space. The
 * space key comparison is expected to ignore case and spaces after commas.
 */
package de.landevex.apps.confluence.webhookgen.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.apps.confluence.webhookgen.ao.MyEvents;
import de.landevex.apps.confluence.webhookgen.ao.WebHook2;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Which webhooks an event goes to: enabled, event bit selected, space listed (or none listed). */
class WebHookMatchTest {

    /**
     * Builds a WebHook2 whose getters answer from a map keyed by method name; any other method
     * gets null back, so only getEnabled, getEvents and getSpaceKeys are served.
     */
    private static WebHook2 hook(boolean enabled, long events, String spaceKeys) {
        Map<String, Object> values = Map.of("getEnabled", enabled, "getEvents", events, "getSpaceKeys", spaceKeys);
        return (WebHook2) Proxy.newProxyInstance(WebHook2.class.getClassLoader(), new Class<?>[] {WebHook2.class},
                (proxy, method, args) -> values.get(method.getName()));
    }

    @Test
    void eventSpaceAndEnabledDecide() {
        // One bit per MyEvents constant: for example, an ordinal of 3 gives the mask 8.
        long pageCreated = 1L << MyEvents.PageCreateEvent.ordinal();
        assertTrue(WebHookListener.matches(hook(true, pageCreated, ""), MyEvents.PageCreateEvent, "DS"));
        // The list "ABC, ds" still matches "DS", despite the blank after the comma and the lower
        // case.
        assertTrue(WebHookListener.matches(hook(true, pageCreated, "ABC, ds"), MyEvents.PageCreateEvent, "DS"));
        assertFalse(WebHookListener.matches(hook(true, pageCreated, "ABC"), MyEvents.PageCreateEvent, "DS"));
        assertFalse(WebHookListener.matches(hook(false, pageCreated, ""), MyEvents.PageCreateEvent, "DS"));
        // Same mask but a different event: PageUpdateEvent's bit is clear, so there is no match.
        assertFalse(WebHookListener.matches(hook(true, pageCreated, ""), MyEvents.PageUpdateEvent, "DS"));
        // With an empty key list, any space matches.
        assertTrue(WebHookListener.matches(hook(true, 1L << MyEvents.CommentUpdateEvent.ordinal(), ""), MyEvents.CommentUpdateEvent, "X"));
    }
}
