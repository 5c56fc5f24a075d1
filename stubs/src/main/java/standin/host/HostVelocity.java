// Stand-in host: Velocity 1.7 over the classpath (the part's templates/ and the host's standin/templates).
package standin.host;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public final class HostVelocity {
    private static volatile VelocityEngine engine;

    private HostVelocity() {
    }

    private static VelocityEngine engine() {
        if (engine == null) {
            synchronized (HostVelocity.class) {
                if (engine == null) {
                    Properties p = new Properties();
                    p.setProperty("resource.loader", "class");
                    p.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
                    p.setProperty("class.resource.loader.cache", "true");
                    p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
                    p.setProperty("input.encoding", "UTF-8");
                    p.setProperty("output.encoding", "UTF-8");
                    VelocityEngine e = new VelocityEngine();
                    e.init(p);
                    engine = e;
                }
            }
        }
        return engine;
    }

    public static boolean exists(String path) {
        return Thread.currentThread().getContextClassLoader().getResource(strip(path)) != null;
    }

    public static void render(String path, Map<String, Object> context, Writer writer) {
        Template t = engine().getTemplate(strip(path), "UTF-8");
        t.merge(new VelocityContext(new java.util.HashMap<>(context)), writer);
    }

    public static String render(String path, Map<String, Object> context) {
        StringWriter w = new StringWriter();
        render(path, context, w);
        return w.toString();
    }

    public static String evaluate(String template, Map<String, Object> context) {
        StringWriter w = new StringWriter();
        engine().evaluate(new VelocityContext(new java.util.HashMap<>(context)), w, "fragment", template);
        return w.toString();
    }

    private static String strip(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
