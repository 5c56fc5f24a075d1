/*
 * Runs a search for the query in the "cql" request parameter and writes the hits back as plain
 * text. doGet passes the query to the search plugin's Searcher, limited to the pluggable content
 * type "userinfo" and the first ten results. It copies the outcome into a SearchResultList and
 * writes it out. Any exception is caught and only its message is written after "Results:". The
 * private doGet1 writes the members of the group "ium_disable", then runs the same query through
 * CQLSearchService with a "user" expansion.
 */
package de.landevex.apps.confluence.ium.servlet;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchContext;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.plugins.search.api.Searcher;
import com.atlassian.confluence.plugins.search.api.model.SearchQueryParameters;
import com.atlassian.confluence.plugins.search.api.model.SearchResultList;
import com.atlassian.confluence.plugins.search.api.model.SearchResults;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public class TestSearchServlet extends HttpServlet {
    private static final long serialVersionUID = 3133173070139987213L;

    /**
     * Each imported service is assigned once in the constructor; only pluginLicenseManager is not
     * final.
     */
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private PluginLicenseManager pluginLicenseManager;
    @ComponentImport
    private final PluginController pluginController;
    @ComponentImport
    private final CQLSearchService cqlSearchService;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final Searcher searcher;
    @ComponentImport
    private final SearchManager searchManager;
    @ComponentImport
    private final GroupManager groupManager;
    @ComponentImport
    private final PluginAccessor pluginAccessor;

    /**
     * The container supplies all eleven services. Parameter order differs from field order, so
     * each assignment matches by name, not by position.
     */
    @Inject
    public TestSearchServlet(PluginController pluginController, UserManager userManager,
            LoginUriProvider loginUriProvider, TemplateRenderer renderer, PluginLicenseManager pluginLicenseManager,
            CQLSearchService cqlSearchService, UserAccessor userAccessor, GroupManager groupManager, Searcher searcher,
            SearchManager searchManager,
            PluginAccessor pluginAccessor) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginController = pluginController;
        this.cqlSearchService = cqlSearchService;
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
        this.searcher = searcher;
        this.searchManager = searchManager;
        this.pluginAccessor = pluginAccessor;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {

        // The whole handler sits in one try, so an exception from building or running the query
        // ends in the catch below instead of escaping the servlet.
        try {

            String cql = request.getParameter("cql");

            // Asks for one page of ten hits from index 0, restricted to the "userinfo" content
            // type found through the plugin accessor, with highlighting on.
            SearchQueryParameters.Builder builder = new SearchQueryParameters.Builder(cql).startIndex(0).pageSize(10)
                    .pluggableContentType(pluginAccessor, "userinfo").highlight(true);

            SearchQueryParameters searchQueryParameters = builder.build();

            SearchResults searchResults = searcher.search(searchQueryParameters, false);

            // Copies the results, both totals, the search UUID as a string and the time spent into
            // a list object; only getResults is read from it below.
            SearchResultList searchResultList = new SearchResultList(searchResults.getResults(),
                    searchResults.getTotalSize(), searchResults.getExtendedTotalSize(),
                    searchResults.getUuid().toString(), searchResults.getTimeSpent());

            // The charset must be set before the first getWriter call, or the writer keeps the
            // container's default encoding.
            response.setContentType("text/plain;charset=utf-8");

            // Each result's toString is written with no separator, so entries run together. The
            // lambda cannot throw a checked IOException, so a write failure is printed and the
            // loop goes on with the next entry.
            searchResultList.getResults().stream().forEach(sr -> {
                try {
                    response.getWriter().write(sr.toString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            });
            // The list's own toString is then appended, so every hit appears a second time in
            // bracketed, comma-separated form.
            response.getWriter().write("Results:" + searchResultList.getResults());

        } catch (Exception e) {
            response.getWriter().write("Results:" + e.getMessage());

        }

    }

    /**
     * Private and not an HTTP override: it builds the same kind of reply from group members and a
     * CQL content search.
     */
    private void doGet1(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {

        try {
            String cql = request.getParameter("cql");

            Group groupDisable = groupManager.getGroup("ium_disable");

            List<ConfluenceUser> result = new ArrayList<>();

            Iterable<ConfluenceUser> iterable = userAccessor.getMembers(groupDisable);

            // Copies the members into a list so they print as one bracketed List.toString.
            iterable.forEach(result::add);

            SearchOptions.builder().excerptStrategy(SearchOptions.Excerpt.HIGHLIGHT).fireSearchPerformed(true).build();

            final Expansion expansion = new Expansion("user");

            // Searches with an empty context, offset 0 and limit 10, expanding "user" on each
            // returned Content.
            PageResponse<Content> page = this.cqlSearchService.searchContent(cql, SearchContext.EMPTY,
                    new SimplePageRequest(0, 10), expansion);

            response.setContentType("text/plain;charset=utf-8");
            // The member list and the page of content are written one after the other, each after
            // its own "Results:" label.
            response.getWriter().write("Results:" + result);
            response.getWriter().write("Results:" + page.getResults());

        } catch (Exception e) {
            response.getWriter().write("Results:" + e.getMessage());

        }

    }

}
