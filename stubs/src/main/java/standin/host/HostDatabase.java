// Stand-in host: the PostgreSQL schema of one run (users, groups, memberships, settings, outbox ...).
package standin.host;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class HostDatabase {
    private final DataSource dataSource;
    private final JdbcTemplate jdbc;
    private final String schema;

    public HostDatabase(HostSettings settings) {
        this.schema = settings.schema();
        if (!schema.matches("[a-z_][a-z0-9_]*")) {
            throw new IllegalArgumentException("schema name must be lower-case letters, digits, _: " + schema);
        }
        String url = settings.get("jdbc.url");
        DriverManagerDataSource admin = new DriverManagerDataSource(url, settings.get("jdbc.user"), settings.get("jdbc.password"));
        JdbcTemplate adminJdbc = new JdbcTemplate(admin);
        if (settings.fresh()) {
            adminJdbc.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
        }
        adminJdbc.execute("CREATE SCHEMA IF NOT EXISTS " + schema);
        String sep = url.contains("?") ? "&" : "?";
        DriverManagerDataSource ds = new DriverManagerDataSource(url + sep + "currentSchema=" + schema,
                settings.get("jdbc.user"), settings.get("jdbc.password"));
        this.dataSource = ds;
        this.jdbc = new JdbcTemplate(ds);
        createTables();
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public JdbcTemplate jdbc() {
        return jdbc;
    }

    public String getSchema() {
        return schema;
    }

    private void createTables() {
        // cwd_* hold the columns the parts' querydsl table classes read (Bitbucket: is_active, Confluence: active ...)
        jdbc.execute("CREATE TABLE IF NOT EXISTS cwd_user (id BIGINT PRIMARY KEY, directory_id BIGINT DEFAULT 1,"
                + " user_name VARCHAR(255), lower_user_name VARCHAR(255) UNIQUE, first_name VARCHAR(255), lower_first_name VARCHAR(255),"
                + " last_name VARCHAR(255), lower_last_name VARCHAR(255), display_name VARCHAR(255), lower_display_name VARCHAR(255),"
                + " email_address VARCHAR(255), lower_email_address VARCHAR(255), active VARCHAR(1) DEFAULT 'T', is_active VARCHAR(1) DEFAULT 'T',"
                + " credential VARCHAR(255), external_id VARCHAR(255), created_date TIMESTAMP, updated_date TIMESTAMP)");
        jdbc.execute("CREATE TABLE IF NOT EXISTS cwd_user_attributes (id BIGSERIAL PRIMARY KEY, user_id BIGINT, directory_id BIGINT DEFAULT 1,"
                + " attribute_name VARCHAR(255), attribute_value VARCHAR(255), lower_attribute_value VARCHAR(255))");
        jdbc.execute("CREATE TABLE IF NOT EXISTS cwd_group (id BIGINT PRIMARY KEY, group_name VARCHAR(255), lower_group_name VARCHAR(255) UNIQUE,"
                + " active INTEGER DEFAULT 1, local INTEGER DEFAULT 0, created_date TIMESTAMP, updated_date TIMESTAMP, description VARCHAR(255),"
                + " lower_description VARCHAR(255), group_type VARCHAR(60) DEFAULT 'GROUP', directory_id BIGINT DEFAULT 1, external_id VARCHAR(255))");
        jdbc.execute("CREATE TABLE IF NOT EXISTS cwd_membership (id BIGINT PRIMARY KEY, parent_id BIGINT, child_id BIGINT, child_user_id BIGINT,"
                + " child_group_id BIGINT, membership_type VARCHAR(60) DEFAULT 'GROUP_USER', group_type VARCHAR(60) DEFAULT 'GROUP',"
                + " parent_name VARCHAR(255), lower_parent_name VARCHAR(255), child_name VARCHAR(255), lower_child_name VARCHAR(255),"
                + " directory_id BIGINT DEFAULT 1)");
        jdbc.execute("CREATE TABLE IF NOT EXISTS host_plugin_settings (setting_key VARCHAR(400) PRIMARY KEY, value_type VARCHAR(1), setting_value TEXT)");
        jdbc.execute("CREATE TABLE IF NOT EXISTS host_outbox (id BIGSERIAL PRIMARY KEY, kind VARCHAR(40), recipient VARCHAR(255),"
                + " subject TEXT, body TEXT, created TIMESTAMP DEFAULT now())");
        jdbc.execute("CREATE TABLE IF NOT EXISTS host_cf_value (issue_id BIGINT, field_id VARCHAR(255), value TEXT)");
    }

    /** Writes the seed's users, groups and memberships when the schema has no users yet. */
    public void seed(Seed seed) {
        Integer n = jdbc.queryForObject("SELECT count(*) FROM cwd_user", Integer.class);
        if (n != null && n > 0) {
            return;
        }
        Timestamp now = Timestamp.from(Instant.now());
        long id = 10000;
        for (Seed.User u : seed.users) {
            id++;
            String display = u.displayName == null ? u.name : u.displayName;
            String first = display.contains(" ") ? display.substring(0, display.indexOf(' ')) : display;
            String last = display.contains(" ") ? display.substring(display.indexOf(' ') + 1) : "";
            String email = u.email == null ? u.name + "@example.com" : u.email;
            String active = u.active ? "T" : "F";
            jdbc.update("INSERT INTO cwd_user (id, user_name, lower_user_name, first_name, lower_first_name, last_name, lower_last_name,"
                    + " display_name, lower_display_name, email_address, lower_email_address, active, is_active, credential, external_id,"
                    + " created_date, updated_date) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    id, u.name, u.name.toLowerCase(), first, first.toLowerCase(), last, last.toLowerCase(), display, display.toLowerCase(),
                    email, email.toLowerCase(), active, active, u.password, "ext-" + u.name, now, now);
            if (u.lastLogin != null) {
                String millis = String.valueOf(Instant.parse(u.lastLogin).toEpochMilli());
                jdbc.update("INSERT INTO cwd_user_attributes (user_id, attribute_name, attribute_value, lower_attribute_value) VALUES (?,?,?,?)",
                        id, "login.lastLoginMillis", millis, millis);
            }
        }
        long gid = 20000;
        for (String g : seed.groups) {
            gid++;
            jdbc.update("INSERT INTO cwd_group (id, group_name, lower_group_name, created_date, updated_date) VALUES (?,?,?,?,?)",
                    gid, g, g.toLowerCase(), now, now);
        }
        long mid = 30000;
        for (Map.Entry<String, List<String>> e : seed.memberships.entrySet()) {
            Long groupId = jdbc.queryForObject("SELECT id FROM cwd_group WHERE lower_group_name = ?", Long.class, e.getKey().toLowerCase());
            for (String user : e.getValue()) {
                mid++;
                Long userId = jdbc.queryForObject("SELECT id FROM cwd_user WHERE lower_user_name = ?", Long.class, user.toLowerCase());
                // Every membership is written as a user in a group: membership_type keeps its
                // default GROUP_USER and child_group_id stays null, so Crowd's group-in-group
                // memberships never occur in this schema.
                jdbc.update("INSERT INTO cwd_membership (id, parent_id, child_id, child_user_id, parent_name, lower_parent_name, child_name,"
                        + " lower_child_name) VALUES (?,?,?,?,?,?,?,?)",
                        mid, groupId, userId, userId, e.getKey(), e.getKey().toLowerCase(), user, user.toLowerCase());
            }
        }
    }
}
