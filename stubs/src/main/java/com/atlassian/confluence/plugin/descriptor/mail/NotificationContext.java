// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.plugin.descriptor.mail;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.HashMap;
import java.util.Map;

/** The Velocity context of a notification mail. */
public class NotificationContext {
    private final Map<String, Object> map = new HashMap<>();

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void setContent(ContentEntityObject content) {
        map.put("content", content);
    }

    public ContentEntityObject getContent() {
        Object c = map.get("content");
        return c instanceof ContentEntityObject ce ? ce : null;
    }

    public void setEvent(Object event) {
        map.put("event", event);
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
