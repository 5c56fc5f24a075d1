// Stand-in host: the seed file (JSON) with users, groups, admins, host licence, custom fields and issues.
// Parts add fields here for what their product needs (spaces, pages ...); unknown keys are ignored.
package standin.host;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Seed {
    /** "jira", "confluence" or "bitbucket". */
    public String product = "jira";
    public Licence licence = new Licence();
    public List<User> users = new ArrayList<>();
    public List<String> groups = new ArrayList<>();
    /** group name -> user names */
    public Map<String, List<String>> memberships = new LinkedHashMap<>();
    /** user names with admin rights */
    public List<String> admins = new ArrayList<>();
    /** user names with system-admin rights (also admins) */
    public List<String> sysadmins = new ArrayList<>();
    /** application properties (e.g. "jira.sid.key" is filled from licence.serverId when absent) */
    public Map<String, String> properties = new LinkedHashMap<>();
    public List<CustomFieldSeed> customFields = new ArrayList<>();
    public List<IssueSeed> issues = new ArrayList<>();
    /** Bitbucket: global permission (e.g. LICENSED_USER) -> groups granted it */
    public Map<String, List<String>> globalPermissions = new LinkedHashMap<>();
    /** Jira: application key (e.g. jira-software) -> groups whose members may use it */
    public Map<String, List<String>> applications = new LinkedHashMap<>();
    /** Confluence space key -> space name */
    public Map<String, String> spaces = new LinkedHashMap<>();

    public static class Licence {
        public int userLimit = 50;
        public String serverId = "BSTD-1234-5678-9ABC";
    }

    public static class User {
        public String name;
        public String password;
        public String displayName;
        public String email;
        public boolean active = true;
        /** ISO-8601 instant of the last login, or null for never */
        public String lastLogin;
        /** e.g. "en_US", "de_DE"; null = host default */
        public String locale;
    }

    public static class CustomFieldSeed {
        public String id;
        public String name;
        /** "number", "select", or the "pluginKey:moduleKey" of a customfield-type module of the part */
        public String type;
        public List<String> options = new ArrayList<>();
    }

    public static class IssueSeed {
        public long id;
        public String key;
        public String summary;
        /** custom field id -> value (numbers, or option values for selects) */
        public Map<String, Object> values = new LinkedHashMap<>();
    }

    public static Seed load(String location) throws Exception {
        InputStream in;
        if (location.startsWith("classpath:")) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(location.substring(10));
            if (in == null) {
                throw new IllegalArgumentException("seed not found: " + location);
            }
        } else {
            in = Files.newInputStream(Path.of(location));
        }
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Seed seed = new Gson().fromJson(r, Seed.class);
            seed.properties.putIfAbsent("jira.sid.key", seed.licence.serverId);
            return seed;
        }
    }

    public boolean isSysadmin(String name) {
        return name != null && sysadmins.contains(name);
    }

    public boolean isAdmin(String name) {
        return name != null && (admins.contains(name) || sysadmins.contains(name));
    }

    public User user(String name) {
        for (User u : users) {
            if (u.name.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }
}
