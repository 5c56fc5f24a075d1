// Stand-in host (Bitbucket web layer): the product pages and REST calls the plug-ins' filters sit in
// front of. Creating or updating a pull request checks that every reviewer holds LICENSED_USER (as
// the product does); /rest/api/1.0/users lists users by name filter.
package standin.host.bitbucket;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.host.Host;

public class BitbucketEndpoints extends HttpServlet {
    private final Host host;

    public BitbucketEndpoints(Host host) {
        this.host = host;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String uri = req.getRequestURI();
        if (req.getRemoteUser() == null) {
            resp.sendError(401);
        } else if (uri.endsWith("/pull-requests") && "POST".equals(req.getMethod()) && "create".equals(req.getQueryString())) {
            String reviewers = req.getParameter("reviewers");
            // Nothing is stored here. The reply repeats the reviewer names with 201, or with 409
            // and an error when one lacks LICENSED_USER. Bitbucket instead creates or updates the
            // pull request and returns it.
            answer(resp, reviewers == null || reviewers.isEmpty() ? List.of() : List.of(reviewers.split("\\|!\\|")));
        } else if (uri.startsWith("/rest/api/") && uri.matches(".*/pull-requests(/\\d+)?")
                && ("POST".equals(req.getMethod()) || "PUT".equals(req.getMethod()))) {
            List<String> names = new ArrayList<>();
            JsonObject body = JsonParser.parseReader(req.getReader()).getAsJsonObject();
            if (body.has("reviewers")) {
                for (JsonElement r : body.getAsJsonArray("reviewers")) {
                    names.add(r.getAsJsonObject().getAsJsonObject("user").get("name").getAsString());
                }
            }
            answer(resp, names);
        } else if (uri.equals("/rest/api/1.0/users") && "GET".equals(req.getMethod())) {
            String filter = req.getParameter("filter") == null ? "" : req.getParameter("filter").toLowerCase(Locale.ROOT);
            List<Map<String, Object>> values = new ArrayList<>();
            for (Map<String, Object> row : host.getDatabase().jdbc().queryForList(
                    "SELECT user_name, display_name FROM cwd_user WHERE lower_user_name LIKE ? ORDER BY lower_user_name", "%" + filter + "%")) {
                values.add(Map.of("name", row.get("user_name"), "displayName", row.get("display_name")));
            }
            // All matches go in one page marked last, whatever start or limit the request carries,
            // unlike Bitbucket, which pages the users.
            json(resp, 200, Map.of("size", values.size(), "values", values, "isLastPage", true));
        } else {
            resp.sendError(404);
        }
    }

    private void answer(HttpServletResponse resp, List<String> reviewers) throws IOException {
        Set<String> licensed = host.getComponent(PermissionService.class).getUsersWithPermission(Permission.LICENSED_USER);
        List<String> notLicensed = new ArrayList<>();
        for (String r : reviewers) {
            if (licensed.stream().noneMatch(r::equalsIgnoreCase)) {
                notLicensed.add(r);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("reviewers", reviewers);
        if (!notLicensed.isEmpty()) {
            body.put("errors", List.of(Map.of("message", "Reviewers without a licence: " + String.join(", ", notLicensed))));
        }
        json(resp, notLicensed.isEmpty() ? 201 : 409, body);
    }

    private static void json(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().write(new Gson().toJson(body));
    }
}
