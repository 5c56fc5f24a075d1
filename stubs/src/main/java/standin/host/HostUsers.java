// Stand-in host: users, groups and sign-in over the cwd_* tables; admin flags from the seed.
package standin.host;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.springframework.jdbc.core.JdbcTemplate;

public class HostUsers {
    private final JdbcTemplate jdbc;
    private final Seed seed;

    /** One row of cwd_user. */
    public static class User {
        public long id;
        public String name;
        public String displayName;
        public String email;
        public boolean active;

        public String key() {
            return name.toLowerCase(Locale.ROOT);
        }
    }

    public HostUsers(HostDatabase db, Seed seed) {
        this.jdbc = db.jdbc();
        this.seed = seed;
    }

    public User byName(String name) {
        if (name == null) {
            return null;
        }
        List<User> res = jdbc.query("SELECT id, user_name, display_name, email_address, active FROM cwd_user WHERE lower_user_name = ?",
                (rs, i) -> {
                    User u = new User();
                    u.id = rs.getLong(1);
                    u.name = rs.getString(2);
                    u.displayName = rs.getString(3);
                    u.email = rs.getString(4);
                    u.active = "T".equals(rs.getString(5));
                    return u;
                }, name.toLowerCase(Locale.ROOT));
        return res.isEmpty() ? null : res.get(0);
    }

    /** User keys are the lower-case user names. */
    public User byKey(String key) {
        return byName(key);
    }

    public boolean checkPassword(String name, String password) {
        List<String> res = jdbc.queryForList("SELECT credential FROM cwd_user WHERE lower_user_name = ? AND active = 'T'",
                String.class, name.toLowerCase(Locale.ROOT));
        // Compares the stored credential with the password as plain text, whereas the products
        // keep an encoded hash in this column.
        return !res.isEmpty() && res.get(0) != null && res.get(0).equals(password);
    }

    /** Records a sign-in as the product does (login.lastLoginMillis attribute). */
    public void recordLogin(String name) {
        User u = byName(name);
        if (u == null) {
            return;
        }
        String millis = String.valueOf(Instant.now().toEpochMilli());
        jdbc.update("DELETE FROM cwd_user_attributes WHERE user_id = ? AND attribute_name = 'login.lastLoginMillis'", u.id);
        jdbc.update("INSERT INTO cwd_user_attributes (user_id, attribute_name, attribute_value, lower_attribute_value) VALUES (?,?,?,?)",
                u.id, "login.lastLoginMillis", millis, millis);
    }

    public boolean isUserInGroup(String name, String group) {
        if (name == null || group == null) {
            return false;
        }
        Integer n = jdbc.queryForObject("SELECT count(*) FROM cwd_membership WHERE lower_child_name = ? AND lower_parent_name = ?",
                Integer.class, name.toLowerCase(Locale.ROOT), group.toLowerCase(Locale.ROOT));
        return n != null && n > 0;
    }

    public int countActiveUsers() {
        Integer n = jdbc.queryForObject("SELECT count(*) FROM cwd_user WHERE active = 'T'", Integer.class);
        return n == null ? 0 : n;
    }

    public boolean isAdmin(String name) {
        // Admin rights come only from the seed's admin and sysadmin lists, not from groups or
        // global permissions as in the products.
        return name != null && (seed.isAdmin(name) || seed.isAdmin(name.toLowerCase(Locale.ROOT)));
    }

    public boolean isSysadmin(String name) {
        return name != null && (seed.isSysadmin(name) || seed.isSysadmin(name.toLowerCase(Locale.ROOT)));
    }

    public Locale locale(String name) {
        Seed.User u = name == null ? null : seed.user(name);
        if (u == null || u.locale == null) {
            return Locale.US;
        }
        return Locale.forLanguageTag(u.locale.replace('_', '-'));
    }
}
