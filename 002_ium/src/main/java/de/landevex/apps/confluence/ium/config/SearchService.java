/*
 * Exposes REST endpoints under /search that look up users, and users plus groups, for a JSON
 * client. User lookups first query Confluence's search index for licensed and unlicensed users.
 * When that returns fewer hits than the requested limit, the first double-quoted term of the query
 * is used for a direct Crowd lookup, and UserSearchResults merges the two result sets. Group
 * lookups go straight to Crowd with a name-prefix restriction, and the combined endpoint lists
 * users before groups. Every endpoint calls createRequestContext before searching, and any
 * exception is logged and returned as 400 Bad Request.
 */
package de.landevex.apps.confluence.ium.config;

import com.atlassian.confluence.plugins.rest.jackson2.entities.ContentEntity;
import com.atlassian.confluence.plugins.rest.jackson2.entities.GroupSearchResultEntity;
import com.atlassian.confluence.plugins.rest.jackson2.entities.Link;
import com.atlassian.confluence.plugins.rest.jackson2.entities.SearchResultEntity;
import com.atlassian.confluence.plugins.rest.jackson2.entities.SearchResultEntityList;
import com.atlassian.confluence.plugins.rest.jackson2.service.SearchServiceException;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.UserSearchQueryParameters;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.model.group.GroupType;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import de.landevex.apps.confluence.ium.config.model.UserSearchResults;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/search")
@Component
public class SearchService extends AbstractResource {
    private static final Logger LOG = LoggerFactory.getLogger(SearchService.class);

    /**
     * Upper bound on how many Crowd users findUserStartingWith returns; the index searches size
     * their own limits separately.
     */
    public static final int LIMIT = 100;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final SpacePermissionManager spacePermissionManager;

    @ComponentImport
    private final SearchManager searchManager;

    @ComponentImport
    private final PredefinedSearchBuilder predefinedSearchBuilder;

    @ComponentImport
    private final CrowdService crowdService;

    @ComponentImport
    private final SettingsManager settingsManager;

    /**
     * The user accessor and space permission manager go to AbstractResource and are also kept
     * here; searchUser uses the user accessor directly to resolve Crowd users.
     */
    @Inject
    public SearchService(final UserAccessor userAccessor, final SpacePermissionManager spacePermissionManager, final SearchManager searchManager, final PredefinedSearchBuilder predefinedSearchBuilder, final CrowdService crowdService, final SettingsManager settingsManager) {
        super(userAccessor, spacePermissionManager);
        this.userAccessor = userAccessor;
        this.spacePermissionManager = spacePermissionManager;
        this.searchManager = searchManager;
        this.predefinedSearchBuilder = predefinedSearchBuilder;
        this.crowdService = crowdService;
        this.settingsManager = settingsManager;
    }

    /**
     * Handles GET /search/user, where the cql parameter carries the query text for both the index
     * search and the quoted-term extraction.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/user")
    public Response searchUser(
            @QueryParam("cql") String query,
            @QueryParam("start") int start,
            @QueryParam("limit") int limit) {

        try {
            createRequestContext();
            // The index search always asks for at least 100 hits: for example, limit 20 gives max
            // 100, and limit 250 gives 250.
            Integer max = limit < 100 ? 100 : limit;

            SearchResults searchResults = userSearch(query, max);
            UserSearchResults userSearchResults = UserSearchResults.buildFrom(searchResults);

            // Supplement the index results with a direct Crowd lookup
            if (searchResults.size() < limit) {
                String startingWith = extractStartingWith(query);
                // Drops one trailing wildcard so Crowd gets a plain prefix: for example, cql `name
                // ~ "jo*"` yields "jo*", then "jo".
                if (startingWith.endsWith("*")){
                    startingWith = startingWith.substring(0, startingWith.length() - 1);
                }
                List<User> userList = findUserStartingWith(startingWith);
                // Keys each Crowd user by name and resolves it to its Confluence user; null users
                // are filtered out because findUserStartingWith may yield them. Collectors.toMap
                // throws on duplicate names or null values, and the catch below then answers 400.
                Map<String, ConfluenceUser> mapConfluenceUser = userList.stream()
                        .filter(u -> u != null && u.getName() != null)
                        .collect(Collectors.toMap(u -> u.getName(), u -> userAccessor.getUserByName(u.getName()) ));

                UserSearchResults userSearchResults2 = UserSearchResults.buildFrom(userList, mapConfluenceUser);
                // The index results come first, then the Crowd results;
                // UserSearchResults.combineSearchResults decides how overlaps are handled.
                userSearchResults = UserSearchResults.combineSearchResults(userSearchResults, userSearchResults2);
            }
            return Response.ok(userSearchResults).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Handles GET /search/userc with the same index search and Crowd supplement as searchUser, but
     * it also attaches each supplemented user's profile picture.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/userc")
    public Response searchUserContributor(
            @QueryParam("cql") String query,
            @QueryParam("start") int start,
            @QueryParam("limit") int limit) {

        try {
            createRequestContext();
            Integer max = limit < 100 ? 100 : limit;

            SearchResults searchResults = userSearch(query, max);
            UserSearchResults userSearchResults = UserSearchResults.buildFrom(searchResults);

            // Supplement the index results with a direct Crowd lookup
            if (searchResults.size() < limit) {
                String startingWith = extractStartingWith(query);
                if (startingWith.endsWith("*")){
                    startingWith = startingWith.substring(0, startingWith.length() - 1);
                }
                List<User> userList = findUserStartingWith(startingWith);
                Map<String, ConfluenceUser> mapConfluenceUser = userList.stream()
                        .filter(u -> u != null && u.getName() != null)
                        .collect(Collectors.toMap(u -> u.getName(), u -> userAccessor.getUserByName(u.getName()) ));
                // Profile pictures are keyed by the Confluence user's name, matching the keys of
                // mapConfluenceUser, so buildFrom can pair each Crowd user with its Confluence
                // user and picture.
                Map<String, ProfilePictureInfo> mapProfileConfluenceUser = mapConfluenceUser.values().stream()
                        .collect(Collectors.toMap(u -> u.getName(), u -> userAccessor.getUserProfilePicture(u) ));

                UserSearchResults userSearchResults2 = UserSearchResults.buildFrom(userList, mapConfluenceUser, mapProfileConfluenceUser);
                userSearchResults = UserSearchResults.combineSearchResults(userSearchResults, userSearchResults2);
            }
            return Response.ok(userSearchResults).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * Handles GET /search/user2 by delegating to searchUserOrGroup with start 0 and limit 100,
     * whatever max-results holds.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/user2")
    public Response searchUser(
            @QueryParam("query") String query,
            @QueryParam("max-results") int limit) {

        return searchUserOrGroup(query, 0, 100);

    }

    /**
     * Handles GET /search/user-or-group, returning index-found users followed by Crowd groups in a
     * single SearchResultEntityList.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/user-or-group")
    public Response searchUserOrGroup(@QueryParam("query") String query,
                                      @QueryParam("start") int start,
                                      @QueryParam("limit") int limit) {
        try
        {
            createRequestContext();
            // The same minimum of 100 applies, and it is passed to both the user search and the
            // group search.
            Integer max = limit < 100 ? 100 : limit;
            SearchResults searchResults = userSearch(query, max);
            List<SearchResultEntity> users = makeSearchResultsEntityList(searchResults).getResults();
            List<SearchResultEntity> groups = groupSearch(query, max).getResults();
            SearchResultEntityList combined = new SearchResultEntityList();
            // ImmutableList.copyOf materialises the lazy concatenation. The combined list's total
            // size is left unset, unlike the user-only list built in makeSearchResultsEntityList.
            combined.setResults(ImmutableList.copyOf(concatSearchResultEntity(users, groups)));
            return Response.ok(combined).build();
        }
        catch (Exception e)
        {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }


    /**
     * Wraps the converted index hits and reports the index's unfiltered count as the total, which
     * can exceed the number of entities actually returned.
     */
    private SearchResultEntityList makeSearchResultsEntityList(SearchResults searchResults)
    {
        List<SearchResultEntity> resultList = toSearchResultEntityList(searchResults);
        SearchResultEntityList list = new SearchResultEntityList();
        list.setResults(resultList);
        list.setTotalSize(searchResults.getUnfilteredResultsCount());
        return list;
    }

    /**
     * Converts index hits in iteration order, skipping any hit whose type is null; every hit that
     * is kept is rendered as a user entity.
     */
    private List<SearchResultEntity> toSearchResultEntityList(SearchResults searchResults)
    {
        List<SearchResultEntity> resultList = new ArrayList<SearchResultEntity>(searchResults.size());
        Iterator iSearchResults = searchResults.iterator();
        while (iSearchResults.hasNext()) {
            SearchResult r = (SearchResult)iSearchResults.next();
            if (r.getType() != null)
            {
                SearchResultEntity resultEntity = toSearchResultEntity(r);
                if (resultEntity != null)
                {
                    resultList.add(resultEntity);
                }
            }
        }
        return resultList;
    }

    /**
     * If a stored URL cannot form a URI, the error is logged and the partially built entity is
     * still returned: id, title, type, user key and username are set before the first URI is made.
     */
    private SearchResultEntity toSearchResultEntity(SearchResult result)
    {
        UserSearchResultEntity userSearchResultEntity = new UserSearchResultEntity();
        try {
            userSearchResultEntity = userSearchResultEntity.build(result);
        } catch (URISyntaxException e) {
            LOG.error("Exception " + e.getMessage(), e);
        }
        return userSearchResultEntity;
    }

    /**
     * Declared as an inner, non-static class so that build can read the base URL from the
     * enclosing service's settingsManager.
     */
    public class UserSearchResultEntity extends ContentEntity {
        SearchResult result;

        /**
         * Copies the user fields stored in the index hit onto a ContentEntity and returns this
         * same instance. Both links are formed by appending the stored relative path to the global
         * base URL.
         */
        public UserSearchResultEntity build(SearchResult result) throws URISyntaxException {
            setId(result.getField("handle"));
            setTitle(result.getField("title"));
            setType("user");
            setUserKey(new UserKey(result.getField("userKey")));
            setUsername(result.getField("username"));
            String url = result.getField("profile-picture-url");
            setThumbnailLink(Link.link(new URI(settingsManager.getGlobalSettings().getBaseUrl() + url), "thumbnail", MediaType.TEXT_HTML));
            String urlPath = result.getField("urlPath");
            addLink(Link.link(new URI(settingsManager.getGlobalSettings().getBaseUrl() + urlPath), "alternate", MediaType.TEXT_HTML));
            // Produces wiki user-mention markup from the username, for example [~jo].
            setWikiLink("[~" + result.getField("username") + "]");
            return this;
        }
    }

    /**
     * Returns a lazy view that yields every user first, then every group, without copying either
     * list.
     */
    private <E> Iterable<E> concatSearchResultEntity(final Iterable<E> users, final List<E> groups) {
        return Iterables.concat(users, groups);
    }

    /**
     * Asks the predefined user search for both unlicensed and licensed users, starting at offset 0
     * and returning up to maxResults hits.
     */
    private SearchResults userSearch(String query, Integer maxResults) throws InvalidSearchException {
        UserSearchQueryParameters.Builder params = UserSearchQueryParameters.builder().query(query);
        params.addUserCategory(UserSearchQueryParameters.UserCategory.UNLICENSED);
        params.addUserCategory(UserSearchQueryParameters.UserCategory.LICENSED);

        final ISearch usersSearch = predefinedSearchBuilder.buildUsersSearch(params.build(), 0, maxResults);
        SearchResults searchResults = searchManager.search(usersSearch);
        return searchResults;
    }

    public SearchResultEntityList groupSearch(String query, Integer maxResults) throws SearchServiceException {
        // Enforces a floor of 100: for example, null or 50 becomes 100, and 150 stays 150.
        Integer maxim = (maxResults != null && maxResults >= 100) ? maxResults : 100;

        SearchRestriction restriction = NullRestrictionImpl.INSTANCE;
        // With a blank query the null restriction applies, so neither the name prefix nor the
        // active-flag filter is used.
        if (!StringUtils.isBlank(query)) {
            restriction = Combine.allOf(Restriction.on(GroupTermKeys.NAME).startingWith(query), Restriction.on(GroupTermKeys.ACTIVE).exactlyMatching(Boolean.valueOf(true)));
        }

        // Searches only groups of type GROUP, from index 0 up to maxim results, and each is
        // reduced to a GroupSearchResultEntity carrying just its name.
        Query<Group> crowdQuery = new GroupQuery(Group.class, GroupType.GROUP, restriction, 0, maxim);
        Iterable<Group> result = this.crowdService.search(crowdQuery);

        List<SearchResultEntity> resultList = new ArrayList();
        for (Iterator localIterator = result.iterator(); localIterator.hasNext(); ) {
            Group group = (Group) localIterator.next();
            resultList.add(new GroupSearchResultEntity(group.getName()));
        }

        SearchResultEntityList resultEntities = new SearchResultEntityList();
        resultEntities.setResults(resultList);
        return resultEntities;
    }

    private List<User> findUserStartingWith(String startingWith) {
        // A user matches if its username or display name starts with the term, or its first or
        // last name contains it, and it must also be active.
        BooleanRestriction booleanRestriction = Combine.allOf(
                Combine.anyOf(
                        Restriction.on(UserTermKeys.USERNAME).startingWith(startingWith),
                        Restriction.on(UserTermKeys.DISPLAY_NAME).startingWith(startingWith),
                        Restriction.on(UserTermKeys.FIRST_NAME).containing(startingWith),
                        Restriction.on(UserTermKeys.LAST_NAME).containing(startingWith)
                ),
                Restriction.on(UserTermKeys.ACTIVE).containing(true)
        );

        Query<User> findUsersQuery = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(booleanRestriction)
                .returningAtMost(LIMIT);

        // Re-fetches each matched user by name through CrowdService.getUser, which can yield null
        // entries, so callers filter nulls before use.
        return StreamSupport.stream(crowdService.search(findUsersQuery).spliterator(), false)
                .map(u -> crowdService.getUser(u.getName()))
                .collect(Collectors.toList());
    }

    // Returns the first double-quoted term of the query, or an empty string
    private String extractStartingWith(String query) {
        // The non-greedy group stops at the next quote, so `a "jo" b "x"` yields jo; the loop
        // returns on the first match.
        String regex = "\"(.*?)\"";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(query);

        while(matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

 }
