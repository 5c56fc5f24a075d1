// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.util.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/** A JSON object built by put calls; toString gives its JSON text. */
public class JSONObject {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        return this;
    }

    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
