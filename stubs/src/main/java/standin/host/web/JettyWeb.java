// Stand-in host (javax web layer): Jetty 10 on 127.0.0.1 joining the part's web modules.
// A jakarta variant (Jetty 11/12 + Jersey 3) goes in its own module with the same HostWeb interface.
package standin.host.web;

import com.atlassian.event.api.EventPublisher;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import standin.host.ActionDispatcher;
import standin.host.Descriptor;
import standin.host.Host;
import standin.host.bitbucket.BitbucketEndpoints;
import standin.host.confluence.ContentEndpoint;
import standin.host.HostWeb;

public class JettyWeb implements HostWeb {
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
        // Only REQUEST dispatches pass through the plug-in filters here. The product's
        // servlet-filter modules can also run on FORWARD, INCLUDE and ERROR dispatches through
        // their dispatcher elements.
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
        }
        if ("bitbucket".equals(host.getSeed().product)) {
            ServletHolder bitbucket = new ServletHolder(new BitbucketEndpoints(host));
            context.addServlet(bitbucket, "/projects/*");
            context.addServlet(bitbucket, "/rest/api/*");
        }
        ActionDispatcher dispatcher = new ActionDispatcher(host.getContext(), Thread.currentThread().getContextClassLoader());
        for (Descriptor.Module m : host.getDescriptor().getModules()) {
            if (ActionDispatcher.handles(m.getType())) {
                dispatcher.register(m.getElement());
            }
        }
        ServletHolder actions = new ServletHolder("actions", dispatcher);
        context.addServlet(actions, "*.jspa");
        context.addServlet(actions, "*.action");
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
