// Stand-in host (javax web layer): each rest module as a Jersey 2 application at /rest/<path>/<version>/
// and /rest/<path>/latest/, with Jackson JSON. Resources are built with constructor injection; a resource
// needs a signed-in user unless the class or method carries an annotation named AnonymousAllowed, AnonymousSiteAccess
// or UnrestrictedAccess.
package standin.host.web;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import standin.host.Descriptor;
import standin.host.Host;
import standin.host.HostContext;

final class RestModules {
    private RestModules() {
    }

    static void join(Host host, ServletContextHandler context) throws Exception {
        for (Descriptor.Module m : host.getDescriptor().getModules("rest")) {
            ResourceConfig rc = new ResourceConfig();
            rc.register(JacksonFeature.class);
            rc.register(SignInRequired.class);
            for (Class<?> c : resourceClasses(host, m)) {
                rc.register(host.createObject(c.getName()));
            }
            String path = m.attr("path").startsWith("/") ? m.attr("path") : "/" + m.attr("path");
            ServletHolder holder = new ServletHolder(m.getKey(), new ServletContainer(rc));
            context.addServlet(holder, "/rest" + path + "/" + m.attr("version") + "/*");
            context.addServlet(holder, "/rest" + path + "/latest/*");
        }
    }

    private static List<Class<?>> resourceClasses(Host host, Descriptor.Module m) throws ClassNotFoundException {
        Set<String> packages = new LinkedHashSet<>(m.childTexts("package"));
        if (packages.isEmpty()) {
            packages.addAll(host.partPackages());
        }
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        List<Class<?>> res = new ArrayList<>();
        for (String p : packages) {
            for (BeanDefinition bd : scanner.findCandidateComponents(p)) {
                res.add(Class.forName(bd.getBeanClassName(), true, Thread.currentThread().getContextClassLoader()));
            }
        }
        return res;
    }

    /** 401 for anonymous calls, unless the resource allows them. */
    public static class SignInRequired implements ContainerRequestFilter {
        @Context
        private ResourceInfo resourceInfo;

        @Override
        public void filter(ContainerRequestContext request) {
            if (HostContext.currentUserName() != null || resourceInfo == null || resourceInfo.getResourceMethod() == null) {
                return;
            }
            if (anonymous(resourceInfo.getResourceMethod()) || anonymous(resourceInfo.getResourceClass())) {
                return;
            }
            request.abortWith(Response.status(Response.Status.UNAUTHORIZED).entity("{\"message\":\"sign in first\"}")
                    .type("application/json").build());
        }

        private static boolean anonymous(AnnotatedElement e) {
            for (Annotation a : e.getAnnotations()) {
                String n = a.annotationType().getSimpleName();
                // Annotations are matched by simple name alone, so an annotation with one of these
                // names from any package allows anonymous calls. The product checks its own
                // annotation types.
                if (n.equals("AnonymousAllowed") || n.equals("AnonymousSiteAccess") || n.equals("UnrestrictedAccess")) {
                    return true;
                }
            }
            return false;
        }
    }
}
