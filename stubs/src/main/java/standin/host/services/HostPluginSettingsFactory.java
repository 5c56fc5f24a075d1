// Stand-in host service: PluginSettings kept in the table host_plugin_settings (survive a restart).
package standin.host.services;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.jdbc.core.JdbcTemplate;

import standin.host.Host;

@Named
public class HostPluginSettingsFactory implements PluginSettingsFactory {
    private static final Gson GSON = new Gson();
    private final JdbcTemplate jdbc;

    @Inject
    public HostPluginSettingsFactory(Host host) {
        this.jdbc = host.getDatabase().jdbc();
    }

    public PluginSettings createGlobalSettings() {
        return new DbSettings("global:");
    }

    public PluginSettings createSettingsForKey(String key) {
        return key == null ? createGlobalSettings() : new DbSettings("key:" + key + ":");
    }

    private class DbSettings implements PluginSettings {
        private final String prefix;

        DbSettings(String prefix) {
            this.prefix = prefix;
        }

        public Object get(String key) {
            List<Map<String, Object>> rows = jdbc.queryForList(
                    "SELECT value_type, setting_value FROM host_plugin_settings WHERE setting_key = ?", prefix + key);
            if (rows.isEmpty()) {
                return null;
            }
            String type = (String) rows.get(0).get("value_type");
            String value = (String) rows.get(0).get("setting_value");
            switch (type) {
            case "L":
                return GSON.fromJson(value, new TypeToken<List<String>>() { }.getType());
            case "M":
                return GSON.fromJson(value, new TypeToken<LinkedHashMap<String, String>>() { }.getType());
            case "P":
                Properties p = new Properties();
                Map<String, String> m = GSON.fromJson(value, new TypeToken<Map<String, String>>() { }.getType());
                p.putAll(m);
                return p;
            default:
                return value;
            }
        }

        public Object put(String key, Object value) {
            Object old = get(key);
            if (value == null) {
                remove(key);
                return old;
            }
            String type;
            String text;
            if (value instanceof String) {
                type = "S";
                text = (String) value;
            } else if (value instanceof List) {
                type = "L";
                text = GSON.toJson(value);
            } else if (value instanceof Properties) {
                type = "P";
                Map<String, String> m = new LinkedHashMap<>();
                ((Properties) value).forEach((k, v) -> m.put(String.valueOf(k), String.valueOf(v)));
                text = GSON.toJson(m);
            } else if (value instanceof Map) {
                type = "M";
                text = GSON.toJson(value);
            } else {
                throw new IllegalArgumentException("PluginSettings take String, List, Map or Properties, not " + value.getClass());
            }
            jdbc.update("INSERT INTO host_plugin_settings (setting_key, value_type, setting_value) VALUES (?,?,?)"
                    + " ON CONFLICT (setting_key) DO UPDATE SET value_type = EXCLUDED.value_type, setting_value = EXCLUDED.setting_value",
                    prefix + key, type, text);
            return old;
        }

        public Object remove(String key) {
            Object old = get(key);
            jdbc.update("DELETE FROM host_plugin_settings WHERE setting_key = ?", prefix + key);
            return old;
        }
    }
}
