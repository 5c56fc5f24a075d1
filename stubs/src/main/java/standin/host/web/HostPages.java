// Stand-in host (javax web layer): the host's own pages: menu of web-items, login/logout, the Jira issue
// page with custom fields, the outbox as JSON; the head of decorated pages.
package standin.host.web;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import standin.host.Descriptor;
import standin.host.Host;
import standin.host.HostContext;
import standin.host.HostLogoutEvent;
import standin.host.HostVelocity;
import standin.host.services.HostI18nFactory;
import standin.host.services.JiraFields;
import standin.host.services.Outbox;

final class HostPages {
    private static final Pattern DECORATOR = Pattern.compile("<meta name=\"decorator\" content=\"(atl\\.admin|admin|atl\\.general)\"[^>]*>");

    private HostPages() {
    }

    static String esc(Object o) {
        String s = o == null ? "" : String.valueOf(o);
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static PrintWriter page(HttpServletResponse resp, String title) throws IOException {
        resp.setContentType("text/html;charset=utf-8");
        PrintWriter w = resp.getWriter();
        String user = HostContext.currentUserName();
        w.println("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>");
        w.println("<div id=\"host-header\">Stand-in host &middot; " + (user == null ? "<a href=\"/login.jsp\">Log in</a>"
                : "signed in as <b id=\"host-user\">" + esc(user) + "</b> &middot; <a href=\"/logout\">Log out</a>")
                + " &middot; <a href=\"/plugins/menu\">Menu</a></div><h1>" + esc(title) + "</h1>");
        return w;
    }

    /**
     * What a decorated page carries in its head: the signed-in user (as the product's ajs-remote-user meta) and the links of
     * the web-resources of the page's contexts whose conditions pass for that user.
     */
    static String head(Host host, List<String> contexts) {
        StringBuilder b = new StringBuilder("<meta name=\"ajs-remote-user\" content=\"" + esc(HostContext.currentUserName()) + "\">\n");
        for (Descriptor.Module m : WebResources.modules(host)) {
            if (!Collections.disjoint(m.childTexts("context"), contexts) && host.getConditions().passes(m.getElement(), new HashMap<>())) {
                for (String url : WebResources.urls(host, m).values()) {
                    b.append(url.endsWith(".css") ? "<link rel=\"stylesheet\" href=\"" + esc(url) + "\">"
                            : "<script src=\"" + esc(url) + "\"></script>").append('\n');
                }
            }
        }
        return b.toString();
    }

    /** A plug-in page whose HTML names a decorator gets the decorated head (see head) after that meta. */
    static String decorate(Host host, String html) {
        Matcher m = DECORATOR.matcher(html);
        // Only the head links are inserted after the decorator meta. Unlike the product's
        // decorators, nothing wraps the page: no header, navigation or footer is added. Decorator
        // names other than the three in the pattern leave the page exactly as written.
        return !m.find() ? html : html.substring(0, m.end())
                + head(host, m.group(1).equals("atl.general") ? List.of("atl.general") : List.of("atl.admin", "atl.general")) + html.substring(m.end());
    }

    /** /plugins/menu: the web-items whose conditions pass for the signed-in user, and the web-resources. */
    static class Menu extends HttpServlet {
        private final Host host;

        Menu(Host host) {
            this.host = host;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            PrintWriter w = page(resp, host.getDescriptor().getPluginName() + " (" + host.getDescriptor().getPluginKey() + ")");
            HostI18nFactory i18n = host.getComponent(HostI18nFactory.class);
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("user", HostContext.currentUserName());
            w.println("<h2>Menu</h2><ul id=\"web-items\">");
            for (Descriptor.Module m : host.getDescriptor().getModules("web-item")) {
                if (!host.getConditions().passes(m.getElement(), ctx)) {
                    continue;
                }
                String label = m.childText("label");
                Element l = m.children("label").isEmpty() ? null : m.children("label").get(0);
                if (l != null && !l.getAttribute("key").isEmpty()) {
                    label = i18n.current().getText(l.getAttribute("key"));
                }
                Element link = m.children("link").isEmpty() ? null : m.children("link").get(0);
                String href = link == null ? "#" : link.getTextContent().trim();
                if (href.startsWith("/")) {
                    href = host.getBaseUrl() + href;
                }
                String id = link == null || link.getAttribute("linkId").isEmpty() ? m.getKey() : link.getAttribute("linkId");
                w.println("<li><a id=\"" + esc(id) + "\" data-section=\"" + esc(m.attr("section")) + "\" href=\"" + esc(href) + "\">"
                        + esc(label) + "</a></li>");
            }
            w.println("</ul><h2>Web resources</h2><ul id=\"web-resources\">");
            for (Descriptor.Module m : WebResources.modules(host)) {
                if (host.getConditions().passes(m.getElement(), ctx)) {
                    for (Map.Entry<String, String> e : WebResources.urls(host, m).entrySet()) {
                        w.println("<li><a href=\"" + esc(e.getValue()) + "\">" + esc(m.getKey() + "/" + e.getKey()) + "</a></li>");
                    }
                }
            }
            w.println("</ul>");
            if (!host.getSeed().issues.isEmpty() && "jira".equals(host.getSeed().product)) {
                w.println("<h2>Issues</h2><ul id=\"issues\">");
                host.getSeed().issues.forEach(i -> w.println("<li><a href=\"/secure/issue?id=" + i.id + "\">" + esc(i.key) + "</a> "
                        + esc(i.summary) + "</li>"));
                w.println("</ul>");
            }
            w.println("</body></html>");
        }
    }

    /** /login.jsp: form sign-in against the host's users (os_username, os_password, os_destination). */
    static class Login extends HttpServlet {
        private final Host host;

        Login(Host host) {
            this.host = host;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            form(req, resp, null);
        }

        private void form(HttpServletRequest req, HttpServletResponse resp, String error) throws IOException {
            PrintWriter w = page(resp, "Log in");
            if (error != null) {
                w.println("<p id=\"login-error\">" + esc(error) + "</p>");
            }
            w.println("<form method=\"post\" action=\"/login.jsp\"><input type=\"hidden\" name=\"os_destination\" value=\""
                    + esc(req.getParameter("os_destination")) + "\"><label>User <input name=\"os_username\"></label>"
                    + " <label>Password <input type=\"password\" name=\"os_password\"></label> <input type=\"submit\" value=\"Log in\"></form>");
            w.println("</body></html>");
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String name = req.getParameter("os_username");
            if (name == null || !host.getUsers().checkPassword(name, req.getParameter("os_password"))) {
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                form(req, resp, "Wrong user name or password.");
                return;
            }
            req.getSession(true).setAttribute(AuthFilter.SESSION_USER, host.getUsers().byName(name).name);
            host.getUsers().recordLogin(name);
            String dest = req.getParameter("os_destination");
            resp.sendRedirect(dest == null || dest.isEmpty() ? host.getBaseUrl() + "/plugins/menu" : dest);
        }
    }

    /** /logout: ends the session and publishes the product's logout event (see HostLogoutEvent). */
    static class Logout extends HttpServlet {
        private final Host host;

        Logout(Host host) {
            this.host = host;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String user = HostContext.currentUserName();
            if (user != null) { // published before the session ends, with the request in Struts' ActionContext
                StrutsContext.setRequest(req);
                try {
                    for (HostLogoutEvent f : host.getContext().getBeansOfType(HostLogoutEvent.class).values()) {
                        host.publish(f.create(user));
                    }
                } finally {
                    StrutsContext.clear();
                }
            }
            if (req.getSession(false) != null) {
                req.getSession(false).invalidate();
            }
            resp.sendRedirect(host.getBaseUrl() + "/login.jsp");
        }
    }

    /** /host/outbox: the mails and notifications written so far, as JSON. */
    static class OutboxPage extends HttpServlet {
        private final Host host;

        OutboxPage(Host host) {
            this.host = host;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("application/json;charset=utf-8");
            new ObjectMapper().writeValue(resp.getWriter(), host.getComponent(Outbox.class).entries());
        }
    }

    /**
     * /secure/issue?id=N: the issue with its custom fields; a part's field type renders its "view"
     * velocity resource (with ?edit=1 its "edit" resource) from getVelocityParameters. POST saves values.
     */
    static class IssuePage extends HttpServlet {
        private final Host host;

        IssuePage(Host host) {
            this.host = host;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            JiraFields fields = host.getComponent(JiraFields.class);
            Issue issue = req.getParameter("id") == null ? null : fields.getIssue(Long.parseLong(req.getParameter("id")));
            if (issue == null) {
                resp.sendError(404, "no such issue");
                return;
            }
            boolean edit = req.getParameter("edit") != null;
            PrintWriter w = page(resp, issue.getKey() + " " + issue.getSummary());
            w.print(head(host, List.of(edit ? "jira.edit.issue" : "jira.view.issue")));
            if (edit) {
                w.println("<form method=\"post\" action=\"/secure/issue?id=" + issue.getId() + "\">");
            }
            w.println("<dl id=\"custom-fields\">");
            for (CustomField f : fields.getCustomFieldObjects()) {
                w.println("<dt>" + esc(f.getName()) + "</dt><dd id=\"" + esc(f.getId()) + "-val\">" + renderField(f, issue, edit) + "</dd>");
            }
            w.println("</dl>");
            if (edit) {
                w.println("<input type=\"submit\" name=\"Update\" value=\"Update\"></form>");
            } else {
                w.println("<a id=\"edit-issue\" href=\"/secure/issue?id=" + issue.getId() + "&amp;edit=1\">Edit</a>");
            }
            w.println("</body></html>");
        }

        private String renderField(CustomField f, Issue issue, boolean edit) {
            JiraFields.Field field = (JiraFields.Field) f;
            CustomFieldType<?, ?> type = f.getCustomFieldType();
            Object value;
            try {
                value = type.getValueFromIssue(f, issue);
            } catch (RuntimeException e) {
                value = null;
            }
            String typeKey = field.getTypeKey();
            if (typeKey.contains(":")) {
                Descriptor.Module m = host.getDescriptor().getModule(typeKey.substring(typeKey.indexOf(':') + 1));
                String location = null;
                for (Element r : m.children("resource")) {
                    if ("velocity".equals(r.getAttribute("type")) && r.getAttribute("name").equals(edit ? "edit" : "view")) {
                        location = r.getAttribute("location");
                    }
                }
                if (location != null) {
                    Map<String, Object> ctx = new HashMap<>(host.defaultTemplateContext());
                    ctx.put("i18n", host.getComponent(HostI18nFactory.class).current());
                    ctx.put("customField", f);
                    ctx.put("issue", issue);
                    ctx.put("value", value);
                    // The field layout item is always passed as null here, whereas the product
                    // passes the field's layout item when it renders a custom field.
                    ctx.putAll(type.getVelocityParameters(issue, f, null));
                    return HostVelocity.render(location, ctx);
                }
            }
            String shown = value instanceof Option ? ((Option) value).getValue() : value == null ? "" : String.valueOf(value);
            if (edit && "number".equals(typeKey)) {
                return "<input name=\"" + esc(f.getId()) + "\" value=\"" + esc(shown) + "\">";
            }
            return esc(shown);
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            JiraFields fields = host.getComponent(JiraFields.class);
            Issue issue = fields.getIssue(Long.parseLong(req.getParameter("id")));
            if (issue == null || HostContext.currentUserName() == null) {
                resp.sendError(issue == null ? 404 : 401);
                return;
            }
            for (CustomField f : fields.getCustomFieldObjects()) {
                String v = req.getParameter(f.getId());
                if (v == null) {
                    continue;
                }
                List<Object> values = new ArrayList<>();
                if ("number".equals(((JiraFields.Field) f).getTypeKey())) {
                    Double d = fields.getDouble(v);
                    if (d != null) {
                        values.add(d);
                    }
                } else if (!v.isEmpty()) {
                    values.add(v);
                }
                fields.updateValues(f, issue.getId(), values);
            }
            resp.sendRedirect(host.getBaseUrl() + "/secure/issue?id=" + issue.getId());
        }
    }

    static String stackTrace(Throwable t) {
        StringWriter s = new StringWriter();
        t.printStackTrace(new PrintWriter(s));
        return s.toString();
    }
}
