// Stand-in host (jakarta web layer): Jetty 12 (ee10, jakarta servlet 6) and Jersey 3 on 127.0.0.1 joining the
// part's web modules, for parts written against the jakarta APIs. Taken instead of the javax layer when on the classpath.
package standin.host.jakarta;

import com.atlassian.event.api.EventPublisher;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;

import standin.host.Descriptor;
import standin.host.Host;

import standin.host.HostWeb;

public class JakartaWeb implements HostWeb {
    private Server server;
    private ServerConnector connector;

    @Override
    public int open(Host host) throws Exception {
        server = new Server();
        connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(host.getSettings().port());
        server.addConnector(connector);
        connector.open();
        return connector.getLocalPort();
    }

    @Override
    public void start(Host host) throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.setClassLoader(Thread.currentThread().getContextClassLoader());
        EnumSet<DispatcherType> types = EnumSet.of(DispatcherType.REQUEST);
        context.addFilter(new FilterHolder(new PluginFilters(host, context.getServletContext(), List.of("after-encoding", "before-login"))),
                "/*", types);
        context.addFilter(new FilterHolder(new AuthFilter(host)), "/*", types);
        context.addFilter(new FilterHolder(new PluginFilters(host, context.getServletContext(),
                List.of("before-decoration", "before-dispatch"))), "/*", types);
        context.addServlet(new ServletHolder("plugin-servlets", new PluginServlets(host)), "/plugins/servlet/*");
        RestModules.join(host, context);
        context.addServlet(new ServletHolder(new WebResources(host)), "/download/resources/*");
        context.addServlet(new ServletHolder(new HostPages.Menu(host)), "/plugins/menu");
        context.addServlet(new ServletHolder(new HostPages.Login(host)), "/login.jsp");
        context.addServlet(new ServletHolder(new HostPages.Logout(host)), "/logout");
        context.addServlet(new ServletHolder(new HostPages.OutboxPage(host)), "/host/outbox");
        context.addServlet(new ServletHolder(new HostPages.IssuePage(host)), "/secure/issue");
        if ("confluence".equals(host.getSeed().product)) {
            ContentEndpoint content = new ContentEndpoint(host.getComponent(EventPublisher.class));
            host.getSeed().spaces.forEach(content::addSpace);
            context.addServlet(new ServletHolder(content), "/host/confluence/*");
            ThirdPartyPages.join(host, context);
        }
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                if ("/".equals(req.getRequestURI())) {
                    resp.sendRedirect(host.getBaseUrl() + "/plugins/menu");
                } else {
                    resp.sendError(404);
                }
            }
        }), "/");
        server.setHandler(context);
        server.start();
    }

    @Override
    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }
}
