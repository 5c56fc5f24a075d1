package de.landevex.apps.confluence.webhookgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.internal.JdbcActiveObjects;

import de.landevex.apps.confluence.webhookgen.ao.AoServiceImpl;
import de.landevex.apps.confluence.webhookgen.ao.WebHook2;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.apache.velocity.VelocityContext;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/** Webhook rows in AO_..._WEB_HOOK2 and the payload templates keyed by webhook name. */
class AoServiceTest {

    @Test
    void addUpdateDeleteAndRender() throws Exception {
        // The process ID in the schema name keeps concurrent runs on one database apart.
        String schema = "webhookgen_ao_test_" + ProcessHandle.current().pid();
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setUrl("jdbc:postgresql://127.0.0.1:5432/postgres?currentSchema=" + schema);
        ds.setUser("postgres");
        try (Connection c = ds.getConnection()) {
            // Dropping first removes a schema left under the same name; the driver runs both
            // statements in one execute.
            c.createStatement().execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE; CREATE SCHEMA " + schema);
        }
        // The prefix "AO_TEST" and the entity WebHook2 give the table AO_TEST_WEB_HOOK2 that the
        // query below reads.
        JdbcActiveObjects ao = new JdbcActiveObjects(ds, "AO_TEST", List.of(WebHook2.class));
        AoServiceImpl service = new AoServiceImpl(ao);

        // The ID "-1" asks for a new row; the last argument is the saving user, which lands in the
        // USER column.
        WebHook2 created = service.add("-1", "hook", "d", "DS", "Hello $message.title", "http://127.0.0.1/x", 5L, "0,2", "pw", "bob", true, false, "admin");
        String id = String.valueOf(created.getID());
        assertEquals("hook", service.getById(id).getName());
        assertTrue(service.getById(id).getUpdated().matches("\\d{4}-\\d\\d-\\d\\d .*"));
        try (Connection c = ds.getConnection(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT \"EVENTS\", \"USER\", \"ENABLED\" FROM \"AO_TEST_WEB_HOOK2\"")) {
            assertTrue(rs.next());
            assertEquals(5L, rs.getLong(1));
            assertEquals("admin", rs.getString(2));
            assertTrue(rs.getBoolean(3));
        }

        // saving under the same ID updates; the payload text of the name is replaced
        service.add(id, "hook", "d2", "DS", "Bye $message.title", "http://127.0.0.1/x", 5L, "0,2", "pw", "bob", false, false, "admin");
        assertEquals(1, service.all().size());
        assertFalse(service.all().get(0).getEnabled());
        StringWriter out = new StringWriter();
        VelocityContext context = new VelocityContext();
        context.put("message", java.util.Map.of("title", "T"));
        // The second argument is "ignored": the template for "hook" is the one stored by the
        // update, and it renders $message.title from the map as "Bye T".
        service.getVelocityTemplate("hook", "ignored").merge(context, out);
        assertEquals("Bye T", out.toString());

        // an unknown numeric ID creates a new row with a new ID
        WebHook2 other = service.add("99999", "other", "", "", "$class.x", "u", 0L, "", "", "", true, false, "admin");
        assertNotEquals(99999, other.getID());
        assertEquals(2, service.all().size());

        // delete reports whether a row was removed, so a repeated delete returns false.
        assertTrue(service.delete(id));
        assertFalse(service.delete(id));
        assertNull(service.getById(id));
        assertEquals(1, service.all().size());
        try (Connection c = ds.getConnection()) {
            c.createStatement().execute("DROP SCHEMA " + schema + " CASCADE");
        }
    }
}
