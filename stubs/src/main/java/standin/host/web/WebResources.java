// Stand-in host (javax web layer): web-resource files at /download/resources/<pluginKey>:<moduleKey>/<name>,
// served when the module's conditions pass, through the transformers of its <transformation> elements.
package standin.host.web;

import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.transformer.TransformableResource;
import com.atlassian.webresource.api.transformer.TransformerParameters;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.transformer.WebResourceTransformerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import standin.host.Descriptor;
import standin.host.Host;

class WebResources extends HttpServlet {
    private final Host host;

    WebResources(Host host) {
        this.host = host;
    }

    /** Download URLs (name -> URL) of a web-resource module's files. */
    static Map<String, String> urls(Host host, Descriptor.Module m) {
        Map<String, String> res = new LinkedHashMap<>();
        for (Element r : m.children("resource")) {
            if ("download".equals(r.getAttribute("type"))) {
                res.put(r.getAttribute("name"), host.getBaseUrl() + "/download/resources/" + host.getDescriptor().getPluginKey() + ":"
                        + m.getKey() + "/" + r.getAttribute("name"));
            }
        }
        return res;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        int slash = path.indexOf('/');
        int colon = path.indexOf(':');
        if (slash < 0 || colon < 0 || colon > slash || !path.substring(0, colon).equals(host.getDescriptor().getPluginKey())) {
            resp.sendError(404);
            return;
        }
        Descriptor.Module m = host.getDescriptor().getModule(path.substring(colon + 1, slash));
        String name = path.substring(slash + 1);
        if (m == null || !"web-resource".equals(m.getType()) || !host.isModuleEnabled(m.getKey()) || !host.getConditions().passes(m.getElement(), new HashMap<>())) {
            resp.sendError(404);
            return;
        }
        String location = null;
        for (Element r : m.children("resource")) {
            String rn = r.getAttribute("name");
            if (!"download".equals(r.getAttribute("type"))) {
                continue;
            }
            if (rn.equals(name)) {
                location = r.getAttribute("location");
            } else if (rn.endsWith("/") && name.startsWith(rn)) {
                location = r.getAttribute("location") + name.substring(rn.length());
            }
        }
        if (location == null) {
            resp.sendError(404);
            return;
        }
        String loc = location.startsWith("/") ? location.substring(1) : location;
        if (Thread.currentThread().getContextClassLoader().getResource(loc) == null) {
            resp.sendError(404);
            return;
        }
        DownloadableResource resource = new ClasspathResource(loc, contentType(name));
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        Map<String, String> query = new HashMap<>();
        req.getParameterMap().forEach((k, v) -> query.put(k, v[0]));
        for (Element t : m.children("transformation")) {
            if (!ext.equals(t.getAttribute("extension"))) {
                continue;
            }
            for (Element tr : Descriptor.children(t, "transformer")) {
                Descriptor.Module tm = host.getDescriptor().getModule(tr.getAttribute("key"));
                if (tm == null) {
                    continue;
                }
                WebResourceTransformerFactory factory = (WebResourceTransformerFactory) host.moduleObject(tm);
                TransformerParameters params = new TransformerParameters() {
                    public String getPluginKey() {
                        return host.getDescriptor().getPluginKey();
                    }

                    public String getModuleKey() {
                        return m.getKey();
                    }
                };
                factory.makeUrlBuilder(params).addToUrl(new UrlBuilder() {
                    public void addToQueryString(String key, String value) {
                        query.putIfAbsent(key, value);
                    }

                    // Hash contributions are dropped here, while the real web-resource manager
                    // folds them into the cache hash of the resource URL. Only query-string
                    // entries reach the transformers, through the query map.
                    public void addToHash(String n, Object value) {
                    }
                });
                DownloadableResource next = resource;
                final String fLoc = loc;
                resource = factory.makeResourceTransformer(params).transform(new TransformableResource() {
                    public DownloadableResource nextResource() {
                        return next;
                    }

                    public String location() {
                        return fLoc;
                    }

                    public String filePath() {
                        return name;
                    }
                }, QueryParams.of(query));
            }
        }
        resp.setContentType(resource.getContentType());
        try {
            resource.streamResource(resp.getOutputStream());
        } catch (DownloadException e) {
            throw new ServletException(e);
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".js")) {
            return "application/javascript;charset=utf-8";
        }
        if (name.endsWith(".css")) {
            return "text/css;charset=utf-8";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (name.endsWith(".html") || name.endsWith(".vm")) {
            return "text/html;charset=utf-8";
        }
        return "application/octet-stream";
    }

    /** A file of the part's resources. */
    static class ClasspathResource implements DownloadableResource {
        private final String location;
        private final String contentType;

        ClasspathResource(String location, String contentType) {
            this.location = location;
            this.contentType = contentType;
        }

        /**
         * Always reports the file as modified, so no conditional request ever gets a 304 Not
         * Modified answer. The plugin framework's own downloadable resources check the request's
         * last-modified headers instead.
         */
        public boolean isResourceModified(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) {
            return true;
        }

        public void serveResource(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
                throws DownloadException {
            try {
                response.setContentType(contentType);
                streamResource(response.getOutputStream());
            } catch (IOException e) {
                throw new DownloadException(e);
            }
        }

        public void streamResource(OutputStream out) throws DownloadException {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(location)) {
                in.transferTo(out);
            } catch (IOException e) {
                throw new DownloadException(e);
            }
        }

        public String getContentType() {
            return contentType;
        }
    }

    static List<Descriptor.Module> modules(Host host) {
        return host.getDescriptor().getModules("web-resource");
    }
}
