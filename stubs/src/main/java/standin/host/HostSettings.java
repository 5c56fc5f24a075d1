// Stand-in host: start settings (port, database, schema, seed). Defaults, then system properties "host.*", then code/args.
package standin.host;

import java.io.File;
import java.util.Properties;

public class HostSettings {
    private final Properties props = new Properties();

    public HostSettings() {
        props.setProperty("port", "2990");
        props.setProperty("jdbc.url", "jdbc:postgresql://127.0.0.1:5432/postgres");
        props.setProperty("jdbc.user", "postgres");
        props.setProperty("jdbc.password", "");
        props.setProperty("schema", "host");
        props.setProperty("seed", "classpath:standin/seed.json");
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("host.")) {
                props.setProperty(name.substring(5), System.getProperty(name));
            }
        }
    }

    public HostSettings set(String name, String value) {
        props.setProperty(name, value);
        return this;
    }

    public String get(String name) {
        return props.getProperty(name);
    }

    public String get(String name, String dflt) {
        return props.getProperty(name, dflt);
    }

    public int port() {
        return Integer.parseInt(get("port"));
    }

    public String schema() {
        return get("schema");
    }

    /** The product's home folder (setting "home", default {@code <tmp>/standin-home/<schema>}), made if missing. */
    public File home() {
        File home = new File(get("home", new File(System.getProperty("java.io.tmpdir"), "standin-home/" + schema()).getPath())).getAbsoluteFile();
        home.mkdirs();
        return home;
    }

    /** Drop the schema before start (the test fixture does, for a clean run). */
    public boolean fresh() {
        return Boolean.parseBoolean(get("fresh", "false"));
    }
}
