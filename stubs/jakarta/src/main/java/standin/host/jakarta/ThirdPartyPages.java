// Stand-in host (jakarta web layer): what other plug-ins and the host's own user-management actions answer at the
// URLs 002's filters guard: the Gatekeeper permission evaluator, Comala workflow assignments, the SSO (SAML)
// consumer, and the actions adding users to a group / removing one from it. Each answers JSON.
package standin.host.jakarta;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import standin.host.Host;
import standin.host.HostContext;

final class ThirdPartyPages {
    private static final ObjectMapper JSON = new ObjectMapper();

    private ThirdPartyPages() {
    }

    static void join(Host host, ServletContextHandler context) {
        context.addServlet(new ServletHolder(new Gatekeeper(host)), "/plugins/gatekeeper-plugin/*");
        context.addServlet(new ServletHolder(new Comala(host)), "/rest/cw/*");
        context.addServlet(new ServletHolder(new SamlConsumer(host)), "/plugins/servlet/samlconsumer");
        context.addServlet(new ServletHolder(new GroupActions(host)), "/admin/users/*");
    }

    static void json(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(JSON.writeValueAsString(body));
    }

    static Group group(Host host, String name) {
        try {
            return host.getComponent(GroupManager.class).getGroup(name);
        } catch (EntityException e) {
            return null;
        }
    }

    static Map<String, Object> userFacts(Host host, String name) {
        ConfluenceUser user = host.getComponent(UserAccessor.class).getUserByName(name);
        Map<String, Object> facts = new LinkedHashMap<>();
        facts.put("username", name);
        facts.put("groups", user == null ? List.of() : host.getComponent(UserAccessor.class).getGroupNamesForUserName(name));
        facts.put("canUseConfluence", user != null
                && host.getComponent(ConfluenceAccessManager.class).getUserAccessStatusNoExemptions(user).canUseConfluence());
        return facts;
    }

    /**
     * Gatekeeper: POST {space|global}/init-evaluator.action (userFilter, spaceFilter) evaluates who may view which space
     * now and answers {"jobId"}; GET permissions.action?jobId= gives that evaluation; GET explain.action?type=user&username=
     * &spaceKey= explains one user's view permission from their groups at that moment.
     */
    static class Gatekeeper extends HttpServlet {
        private final Host host;
        private final Map<String, Object> evaluations = new ConcurrentHashMap<>();

        Gatekeeper(Host host) {
            this.host = host;
        }

        boolean canView(String user, String spaceKey) {
            Space space = host.getComponent(SpaceManager.class).getSpace(spaceKey);
            if (space == null) {
                return false;
            }
            // Only group grants of VIEWSPACE count here. Confluence also lets a space grant view
            // permission to single users and to anonymous access, which this evaluation ignores.
            Map<String, Long> viewers = host.getComponent(SpacePermissionManager.class).getGroupsForPermissionType("VIEWSPACE", space);
            return host.getComponent(UserAccessor.class).getGroupNamesForUserName(user).stream().anyMatch(viewers::containsKey);
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String path = req.getPathInfo() == null ? "" : req.getPathInfo();
            if (HostContext.currentUserName() == null) {
                json(resp, 401, Map.of("error", "sign in"));
            } else if (path.endsWith("/init-evaluator.action") && "POST".equals(req.getMethod())) {
                Map<String, Map<String, Boolean>> result = new LinkedHashMap<>();
                String spaces = req.getParameter("spaceFilter") == null ? "" : req.getParameter("spaceFilter");
                for (String user : String.valueOf(req.getParameter("userFilter")).split(",")) {
                    Map<String, Boolean> perSpace = new LinkedHashMap<>();
                    for (String space : spaces.split(",")) {
                        perSpace.put(space, canView(user, space));
                    }
                    result.put(user, perSpace);
                }
                String jobId = UUID.randomUUID().toString();
                evaluations.put(jobId, result);
                json(resp, 200, Map.of("jobId", jobId));
            } else if (path.endsWith("/permissions.action")) {
                Object result = req.getParameter("jobId") == null ? null : evaluations.get(req.getParameter("jobId"));
                json(resp, result == null ? 404 : 200, result == null ? Map.of("error", "no such job") : Map.of("permissions", result));
            } else if (path.endsWith("/explain.action")) {
                Map<String, Object> facts = userFacts(host, String.valueOf(req.getParameter("username")));
                facts.put("spaceKey", req.getParameter("spaceKey"));
                facts.put("canView", canView(String.valueOf(req.getParameter("username")), String.valueOf(req.getParameter("spaceKey"))));
                json(resp, 200, facts);
            } else {
                json(resp, 404, Map.of("error", "unknown action"));
            }
        }
    }

    /** Comala workflows: a POST naming "assignees":[{"username"}] answers whether each can use Confluence while it runs. */
    static class Comala extends HttpServlet {
        private final Host host;

        Comala(Host host) {
            this.host = host;
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            if (HostContext.currentUserName() == null) {
                json(resp, 401, Map.of("error", "sign in"));
                return;
            }
            JsonNode body = JSON.readTree(req.getInputStream());
            List<Object> assignees = new ArrayList<>();
            for (JsonNode a : body == null ? JSON.createArrayNode() : body.path("assignees")) {
                assignees.add(userFacts(host, a.path("username").asText()));
            }
            json(resp, 200, Map.of("assignees", assignees));
        }
    }

    /**
     * The SSO plug-in's consumer: the user named by the posted SAMLResponse's NameID is created when unknown (in the
     * groups of the seed property "sso.newUserGroups", default confluence-users) and signed in; redirect to RelayState or the base URL. Checks no signature (the tests' IdP).
     */
    static class SamlConsumer extends HttpServlet {
        private final Host host;

        SamlConsumer(Host host) {
            this.host = host;
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String name;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                String xml = new String(Base64.getMimeDecoder().decode(req.getParameter("SAMLResponse")), StandardCharsets.UTF_8);
                NodeList ids = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                        .getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:assertion", "NameID");
                name = ids.getLength() == 0 ? null : ids.item(0).getTextContent().trim();
            } catch (Exception e) {
                name = null;
            }
            if (name == null || name.isEmpty()) {
                json(resp, 400, Map.of("error", "no user in the SAMLResponse"));
                return;
            }
            UserAccessor users = host.getComponent(UserAccessor.class);
            if (users.getUserByName(name) == null) {
                String newName = name;
                users.createUser(() -> newName, null);
                for (String g : host.getSeed().properties.getOrDefault("sso.newUserGroups", "confluence-users").split(",")) {
                    users.addMembership(group(host, g.trim()), users.getUserByName(name));
                }
            }
            req.getSession().setAttribute(AuthFilter.SESSION_USER, users.getUserByName(name).getName());
            String relay = req.getParameter("RelayState");
            resp.sendRedirect(relay != null && relay.startsWith("/") ? relay : host.getBaseUrl() + "/");
        }
    }

    /**
     * Admin actions: POST adduserstogroup.action (membersOfGroupTerm, usersToAdd comma list) and
     * removeuserfromgroup.action (membersOfGroupTerm, username); answer the group's members.
     */
    static class GroupActions extends HttpServlet {
        private final Host host;

        GroupActions(Host host) {
            this.host = host;
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String admin = HostContext.currentUserName();
            if (admin == null || !host.getUsers().isAdmin(admin)) {
                json(resp, 403, Map.of("error", "administrators only"));
                return;
            }
            UserAccessor users = host.getComponent(UserAccessor.class);
            Group group = group(host, req.getParameter("membersOfGroupTerm"));
            String path = req.getPathInfo() == null ? "" : req.getPathInfo();
            if (group == null || !(path.equals("/adduserstogroup.action") || path.equals("/removeuserfromgroup.action"))) {
                json(resp, 404, Map.of("error", "no such group or action"));
                return;
            }
            if (path.equals("/adduserstogroup.action")) {
                for (String name : String.valueOf(req.getParameter("usersToAdd")).split(",")) {
                    User user = users.getUserByName(name.trim());
                    if (user != null) {
                        users.addMembership(group, user);
                    }
                }
            } else {
                users.removeMembership(group, users.getUserByName(req.getParameter("username")));
            }
            json(resp, 200, Map.of("group", group.getName(), "members", users.getMemberNamesAsList(group)));
        }
    }
}
