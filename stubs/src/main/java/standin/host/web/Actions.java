// Stand-in host (javax web layer): webwork1 / xwork / struts actions at their alias (.../Alias.jspa,
// .../alias.action, "Alias!command.jspa" calls doCommand()). The action is built per request with
// constructor injection, request parameters go to its String/number/boolean setters, the method's result
// names the view (velocity template) rendered with $action, $i18n, $req and $baseurl.
package standin.host.web;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.host.Descriptor;
import standin.host.Host;
import standin.host.HostVelocity;
import standin.host.services.HostI18nFactory;

class Actions extends HttpServlet {
    private final Host host;
    private final Map<String, Element> actions = new HashMap<>();

    Actions(Host host) {
        this.host = host;
        for (Descriptor.Module m : host.getDescriptor().getModules()) {
            if (!m.getType().equals("webwork1") && !m.getType().equals("xwork") && !m.getType().equals("struts")) {
                continue;
            }
            NodeList list = m.getElement().getElementsByTagName("action");
            for (int i = 0; i < list.getLength(); i++) {
                Element a = (Element) list.item(i);
                String alias = a.getAttribute("alias").isEmpty() ? a.getAttribute("name") : a.getAttribute("alias");
                actions.put(alias, a);
            }
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String uri = req.getRequestURI();
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        last = last.contains(".") ? last.substring(0, last.lastIndexOf('.')) : last;
        String command = null;
        if (last.contains("!")) {
            command = last.substring(last.indexOf('!') + 1);
            last = last.substring(0, last.indexOf('!'));
        }
        Element a = actions.get(last);
        if (a == null) {
            resp.sendError(404, "no action " + last);
            return;
        }
        String className = a.getAttribute("class").isEmpty() ? a.getAttribute("name") : a.getAttribute("class");
        Object action = host.createObject(className);
        for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) {
            setProperty(action, p.getKey(), p.getValue()[0]);
        }
        String methodName = command != null ? "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1)
                : a.getAttribute("method").isEmpty() ? "execute" : a.getAttribute("method");
        Object result;
        try {
            Method m = findMethod(action.getClass(), methodName);
            if (m == null) {
                resp.sendError(404, "no method " + methodName + " on " + className);
                return;
            }
            m.setAccessible(true);
            result = m.invoke(action);
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        }
        if (result == null || resp.isCommitted()) {
            return;
        }
        String view = null;
        for (Element v : Descriptor.children(a, null)) {
            if ((v.getTagName().equals("view") || v.getTagName().equals("result")) && v.getAttribute("name").equals(result)) {
                view = v.getTextContent().trim();
            }
        }
        if (view == null) {
            resp.sendError(500, "action result " + result + " has no view");
            return;
        }
        Map<String, Object> ctx = new HashMap<>(host.defaultTemplateContext());
        ctx.put("action", action);
        ctx.put("i18n", host.getComponent(HostI18nFactory.class).current());
        ctx.put("req", req);
        resp.setContentType("text/html;charset=utf-8");
        HostVelocity.render(view, ctx, resp.getWriter());
    }

    private static Method findMethod(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    return m;
                }
            }
        }
        return null;
    }

    private static void setProperty(Object target, String name, String value) {
        if (name.isEmpty()) {
            return;
        }
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(setter) || m.getParameterCount() != 1) {
                continue;
            }
            Class<?> t = m.getParameterTypes()[0];
            try {
                if (t == String.class) {
                    m.invoke(target, value);
                } else if (t == int.class || t == Integer.class) {
                    m.invoke(target, Integer.valueOf(value));
                } else if (t == long.class || t == Long.class) {
                    m.invoke(target, Long.valueOf(value));
                } else if (t == boolean.class || t == Boolean.class) {
                    m.invoke(target, Boolean.valueOf(value));
                } else {
                    continue;
                }
                return;
            } catch (Exception e) {
                return; // a value that doesn't fit is left unset, as the product's parameter binding does
            }
        }
    }
}
