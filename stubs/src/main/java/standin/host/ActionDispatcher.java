// Stand-in host: runs the plug-in's XWork/Struts (Confluence) and webwork1 (Jira) actions.
package standin.host;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.opensymphony.xwork2.ActionContext;
import org.apache.struts2.ServletActionContext;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the actions of {@code xwork}/{@code struts} modules at {@code <namespace>/<name>.action}
 * and of {@code webwork1} modules at {@code .../<alias>.jspa} (a command at {@code <alias>!<command>.jspa}
 * or at its own alias). Per request it creates the action through the component context
 * (constructor injection, then host services through setters), binds request parameters to setters,
 * calls the method and renders the result: {@code velocity} (default) views with {@code $action},
 * {@code redirect} results, or a plain status for an unmapped result.
 */
public class ActionDispatcher extends HttpServlet {
    private final ApplicationContext context;
    private final ClassLoader classLoader;
    private final Map<String, Mapping> byPath = new ConcurrentHashMap<>();

    static final class Mapping {
        String className;
        String method;
        String roles;
        final Map<String, String[]> results = new HashMap<>(); // name -> {type, location}
    }

    public ActionDispatcher(ApplicationContext context, ClassLoader classLoader) {
        this.context = context;
        this.classLoader = classLoader;
    }

    /** Whether the descriptor element is a module this dispatcher serves. */
    public static boolean handles(String moduleType) {
        return "xwork".equals(moduleType) || "struts".equals(moduleType) || "webwork1".equals(moduleType);
    }

    /** Reads one {@code xwork}, {@code struts} or {@code webwork1} module of the descriptor. */
    public void register(Element module) {
        if ("webwork1".equals(module.getTagName())) {
            for (Element actions : children(module, "actions")) {
                for (Element action : children(actions, "action")) {
                    String alias = action.getAttribute("alias");
                    Mapping m = mapping(action.getAttribute("name"), "execute", action.getAttribute("roles-required"));
                    views(action, m);
                    byPath.put(alias + ".jspa", m);
                    for (Element command : children(action, "command")) {
                        String name = command.getAttribute("name");
                        Mapping c = mapping(m.className, "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                                command.hasAttribute("roles-required") ? command.getAttribute("roles-required") : m.roles);
                        c.results.putAll(m.results);
                        views(command, c);
                        byPath.put(alias + "!" + name + ".jspa", c);
                        if (!command.getAttribute("alias").isEmpty()) {
                            byPath.put(command.getAttribute("alias") + ".jspa", c);
                        }
                    }
                }
            }
            return;
        }
        for (Element pkg : children(module, "package")) {
            String namespace = pkg.getAttribute("namespace");
            for (Element action : children(pkg, "action")) {
                String method = action.getAttribute("method");
                Mapping m = mapping(action.getAttribute("class"), method.isEmpty() ? "execute" : method, "");
                for (Element result : children(action, "result")) {
                    String name = result.getAttribute("name").isEmpty() ? "success" : result.getAttribute("name");
                    String type = result.getAttribute("type").isEmpty() ? "velocity" : result.getAttribute("type");
                    m.results.put(name, new String[] {type, result.getTextContent().trim()});
                }
                byPath.put((namespace.endsWith("/") ? namespace : namespace + "/") + action.getAttribute("name") + ".action", m);
            }
        }
    }

    /** The paths served, e.g. for the host's menu and logs. */
    public List<String> paths() {
        return new ArrayList<>(byPath.keySet());
    }

    private static Mapping mapping(String className, String method, String roles) {
        Mapping m = new Mapping();
        m.className = className;
        m.method = method;
        m.roles = roles == null ? "" : roles;
        return m;
    }

    private static void views(Element action, Mapping m) {
        for (Element view : children(action, "view")) {
            String location = view.getTextContent().trim();
            m.results.put(view.getAttribute("name"), new String[] {location.endsWith(".vm") ? "velocity" : "redirect", location});
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * Looks up the exact servlet path, and for .jspa paths also the last segment alone; unlike
     * Struts, an action missing from its namespace is not looked up again in the default
     * namespace.
     */
    private Mapping find(HttpServletRequest req) {
        String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
        Mapping m = byPath.get(path);
        if (m == null && path.endsWith(".jspa")) {
            m = byPath.get(path.substring(path.lastIndexOf('/') + 1));
        }
        return m;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Mapping m = find(req);
        if (m == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No action at " + req.getRequestURI());
            return;
        }
        ActionContext previous = ActionContext.getContext();
        ActionContext.setContext(new ActionContext());
        ServletActionContext.setRequest(req);
        try {
            if (m.roles.contains("admin") && !isAdmin(req)) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Administrators only");
                return;
            }
            Class<?> type = Class.forName(m.className, true, classLoader);
            Method method = type.getMethod(m.method);
            if (type.isAnnotationPresent(WebSudoRequired.class) || method.isAnnotationPresent(WebSudoRequired.class)) {
                WebSudoManager webSudo = context.getBeanProvider(WebSudoManager.class).getIfAvailable();
                if (webSudo != null) {
                    try {
                        webSudo.willExecuteWebSudoRequest(req);
                    } catch (WebSudoSessionException e) {
                        webSudo.enforceWebSudoProtection(req, resp);
                        return;
                    }
                }
            }
            Object action = context.getAutowireCapableBeanFactory().createBean(type);
            injectServices(action);
            bindParameters(action, req);
            // The method is invoked directly after injection and parameter binding, with no
            // interceptor stack, so validation, workflow and the other interceptors Struts would
            // run around the action do not run here.
            String result = String.valueOf(method.invoke(action));
            render(req, resp, m, result, action);
        } catch (InvocationTargetException e) {
            throw new IOException("Action failed: " + m.className + "." + m.method, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IOException("Action cannot be run: " + m.className + "." + m.method, e);
        } finally {
            ActionContext.setContext(previous);
        }
    }

    private boolean isAdmin(HttpServletRequest req) {
        UserManager users = context.getBeanProvider(UserManager.class).getIfAvailable();
        UserProfile user = users == null ? null : users.getRemoteUser(req);
        return user != null && users.isAdmin(user.getUserKey());
    }

    /** Host services the action base classes take through setters (e.g. setPermissionManager). */
    private void injectServices(Object action) throws ReflectiveOperationException {
        for (Method setter : action.getClass().getMethods()) {
            Class<?>[] params = setter.getParameterTypes();
            if (setter.getName().startsWith("set") && params.length == 1 && params[0].isInterface()
                    && !params[0].getName().startsWith("java.")) {
                Object service = context.getBeanProvider(params[0]).getIfUnique();
                if (service != null) {
                    setter.invoke(action, service);
                }
            }
        }
    }

    /**
     * Only flat parameter names are bound, one setter per name; XWork's OGNL binding also fills
     * nested properties such as "a.b".
     */
    private static void bindParameters(Object action, HttpServletRequest req) throws ReflectiveOperationException {
        for (Method setter : action.getClass().getMethods()) {
            Class<?>[] params = setter.getParameterTypes();
            if (!setter.getName().startsWith("set") || setter.getName().length() < 4 || params.length != 1
                    || Modifier.isStatic(setter.getModifiers())) {
                continue;
            }
            String name = Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4);
            String[] values = req.getParameterValues(name);
            if (values == null) {
                continue;
            }
            Object value = convert(params[0], values);
            if (value != null) {
                setter.invoke(action, value);
            }
        }
    }

    /**
     * Only String, String[], int, long and boolean setters are filled, and a number that fails to
     * parse leaves the setter uncalled; XWork converts many more types and records a conversion
     * error for bad input.
     */
    private static Object convert(Class<?> type, String[] values) {
        String v = values[0];
        try {
            if (type == String.class) return v;
            if (type == String[].class) return values;
            if (type == int.class || type == Integer.class) return Integer.valueOf(v.trim());
            if (type == long.class || type == Long.class) return Long.valueOf(v.trim());
            if (type == boolean.class || type == Boolean.class) return Boolean.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    private void render(HttpServletRequest req, HttpServletResponse resp, Mapping m, String result, Object action) throws IOException {
        String[] target = m.results.get(result);
        // Struts throws a configuration error when no result is mapped for the returned name; this
        // stub sends a login redirect, a 403 or a 500 instead.
        if (target == null) {
            if ("login".equals(result)) {
                LoginUriProvider login = context.getBeanProvider(LoginUriProvider.class).getIfAvailable();
                String back = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
                if (login == null) {
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign in first");
                } else {
                    resp.sendRedirect(login.getLoginUri(java.net.URI.create(back)).toString());
                }
            } else {
                resp.sendError("unauthorized".equals(result) || "permissionviolation".equals(result)
                        ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Action result: " + result);
            }
            return;
        }
        // redirectAction is handled like redirect, so its text is used as a URL; Struts reads it
        // as an action name and builds the .action URL from it.
        if ("redirect".equals(target[0]) || "redirectAction".equals(target[0])) {
            resp.sendRedirect(target[1].startsWith("/") ? req.getContextPath() + target[1] : target[1]);
            return;
        }
        Map<String, Object> model = new HashMap<>();
        model.put("action", action);
        model.put("req", req);
        TemplateRenderer renderer = context.getBeanProvider(TemplateRenderer.class).getObject();
        resp.setContentType("text/html;charset=utf-8");
        renderer.render(target[1], model, resp.getWriter());
    }
}
