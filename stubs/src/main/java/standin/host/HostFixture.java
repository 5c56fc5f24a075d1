// Stand-in host: test fixture. Starts the host in-process with the part on the test classpath, on a free
// port and a fresh schema, and calls it over HTTP as a seeded user (HTTP Basic, password from the seed).
//
//   try (HostFixture h = HostFixture.schema("storypoints_test")
//           .replace(PluginLicenseManager.class, licensed)   // test code only
//           .start()) {
//       HostFixture.Response r = h.get("/plugins/servlet/storypoints/admin", "admin");
//   }
package standin.host;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HostFixture implements AutoCloseable {
    private final Host host;
    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private HostFixture(Host host) {
        this.host = host;
    }

    public static Builder schema(String schema) {
        return new Builder(schema);
    }

    public static class Builder {
        private final HostSettings settings = new HostSettings();
        private final Map<Class<?>, Object> replacements = new LinkedHashMap<>();

        Builder(String schema) {
            settings.set("schema", schema).set("port", "0").set("fresh", "true");
        }

        /** Registers the instance as the primary bean of this type, in place of the host's own. */
        public <T> Builder replace(Class<T> type, T instance) {
            replacements.put(type, instance);
            return this;
        }

        /** A seed file (path, or classpath:...) instead of the default one. */
        public Builder seed(String location) {
            settings.set("seed", location);
            return this;
        }

        public Builder setting(String name, String value) {
            settings.set(name, value);
            return this;
        }

        public HostFixture start() throws Exception {
            return new HostFixture(Host.start(settings, replacements));
        }
    }

    /** A response: status, body, headers (lower-case names). */
    public static class Response {
        public final int status;
        public final String body;
        public final Map<String, List<String>> headers;

        Response(HttpResponse<String> r) {
            status = r.statusCode();
            body = r.body();
            headers = r.headers().map();
        }

        public String header(String name) {
            List<String> v = headers.get(name.toLowerCase());
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    public Host host() {
        return host;
    }

    public String baseUrl() {
        return host.getBaseUrl();
    }

    public <T> T component(Class<T> type) {
        return host.getComponent(type);
    }

    /** GET as the seeded user (null = anonymous). */
    public Response get(String path, String user) throws Exception {
        return send(builder(path, user).GET());
    }

    /** POST of a form as the seeded user. */
    public Response post(String path, String user, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(builder(path, user).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /** Any method with a body (e.g. JSON) as the seeded user. */
    public Response send(String method, String path, String user, String contentType, String body) throws Exception {
        HttpRequest.Builder b = builder(path, user);
        if (contentType != null) {
            b.header("Content-Type", contentType);
        }
        return send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    private HttpRequest.Builder builder(String path, String user) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path));
        if (user != null) {
            Seed.User u = host.getSeed().user(user);
            String password = u == null ? "" : u.password;
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return b;
    }

    private Response send(HttpRequest.Builder b) throws Exception {
        return new Response(client.send(b.build(), HttpResponse.BodyHandlers.ofString()));
    }

    @Override
    public void close() throws Exception {
        host.close();
    }
}
