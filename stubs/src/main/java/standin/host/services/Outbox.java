// Stand-in host service: mail and in-app notifications the parts send land in the table host_outbox
// (readable at /host/outbox as JSON). Mail stand-ins of the products write here.
package standin.host.services;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.jdbc.core.JdbcTemplate;

import standin.host.Host;

@Named
public class Outbox {
    private final JdbcTemplate jdbc;

    @Inject
    public Outbox(Host host) {
        this.jdbc = host.getDatabase().jdbc();
    }

    /** kind: "mail" or "notification". */
    public void write(String kind, String recipient, String subject, String body) {
        jdbc.update("INSERT INTO host_outbox (kind, recipient, subject, body) VALUES (?,?,?,?)", kind, recipient, subject, body);
    }

    public List<Map<String, Object>> entries() {
        return jdbc.queryForList("SELECT id, kind, recipient, subject, body, created FROM host_outbox ORDER BY id");
    }
}
