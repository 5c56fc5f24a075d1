// Stand-in host (javax web layer): the part's servlet modules at /plugins/servlet/<url-pattern>; pages naming a decorator
// are decorated.
package standin.host.web;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import standin.host.Descriptor;
import standin.host.Host;

class PluginServlets extends HttpServlet {
    private final Host host;
    private final List<Object[]> servlets = new ArrayList<>(); // {Pattern, Servlet}

    PluginServlets(Host host) {
        this.host = host;
    }

    @Override
    public void init() throws ServletException {
        ServletContext ctx = getServletContext();
        for (Descriptor.Module m : host.getDescriptor().getModules("servlet")) {
            Servlet s = (Servlet) host.moduleObject(m);
            Map<String, String> params = m.params();
            s.init(new ServletConfig() {
                public String getServletName() {
                    return m.getKey();
                }

                public ServletContext getServletContext() {
                    return ctx;
                }

                public String getInitParameter(String name) {
                    return params.get(name);
                }

                public Enumeration<String> getInitParameterNames() {
                    return Collections.enumeration(params.keySet());
                }
            });
            for (String p : m.childTexts("url-pattern")) {
                // As with the filters, only * acts as a wildcard, unlike the plug-in framework's
                // url-pattern, which also gives ? a wildcard meaning.
                servlets.add(new Object[] {Pattern.compile(Pattern.quote(p).replace("*", "\\E.*\\Q")), s});
            }
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        for (Object[] e : servlets) {
            if (((Pattern) e[0]).matcher(path).matches()) { // what the servlet writes is decorated (HostPages.decorate)
                StringWriter page = new StringWriter();
                PrintWriter out = new PrintWriter(page);
                ((Servlet) e[1]).service(req, new HttpServletResponseWrapper(resp) {
                    @Override
                    public PrintWriter getWriter() {
                        return out;
                    }
                });
                out.flush();
                if (page.getBuffer().length() > 0) {
                    resp.getWriter().write(HostPages.decorate(host, page.toString()));
                }
                return;
            }
        }
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no plug-in servlet at " + path);
    }

    @Override
    public void destroy() {
        for (Object[] e : servlets) {
            ((Servlet) e[1]).destroy();
        }
    }
}
