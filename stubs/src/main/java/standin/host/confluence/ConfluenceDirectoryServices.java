// Stand-in host services: spaces of the seed, atlassian-user lookups, the user index search and picker queries over cwd_user.
package standin.host.confluence;

import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.UserSearchQueryParameters;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.SearchEntitiesManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import org.springframework.jdbc.core.JdbcTemplate;
import standin.host.Host;

import javax.inject.Inject;
import javax.inject.Named;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Named
public class ConfluenceDirectoryServices extends SearchEntitiesManager implements SpaceManager, UserManager, SearchManager,
        PredefinedSearchBuilder {
    private static final Pattern QUOTED = Pattern.compile("\"(.*?)\"");

    private final Host host;
    private final JdbcTemplate jdbc;
    private final UserAccessor userAccessor;

    @Inject
    public ConfluenceDirectoryServices(Host host, UserAccessor userAccessor) {
        this.host = host;
        this.jdbc = host.getDatabase().jdbc();
        this.userAccessor = userAccessor;
    }

    // SpaceManager: the seed's spaces (key -> name)
    public Space getSpace(String spaceKey) {
        if (spaceKey == null) {
            return null;
        }
        for (Map.Entry<String, String> e : host.getSeed().spaces.entrySet()) {
            if (e.getKey().equalsIgnoreCase(spaceKey)) {
                Space space = new Space(e.getKey());
                space.setName(e.getValue());
                return space;
            }
        }
        return null;
    }

    // atlassian-user UserManager
    public User getUser(String username) {
        return userAccessor.getUserByName(username);
    }

    public com.atlassian.user.search.page.Pager<User> getUsers() {
        List<User> users = jdbc.queryForList("select user_name from cwd_user order by lower_user_name", String.class).stream()
                .map(n -> (User) userAccessor.getUserByName(n)).toList();
        return new com.atlassian.user.search.page.DefaultPager<>(users);
    }

    public void removeUser(User user) {
        userAccessor.removeUser(user);
    }

    // PredefinedSearchBuilder: a user search for the quoted term of the query (or the whole query), "*" as wildcard
    public ISearch buildUsersSearch(UserSearchQueryParameters params, int startIndex, int numberOfResults) {
        String query = params.getQuery() == null ? "" : params.getQuery();
        Matcher m = QUOTED.matcher(query);
        // Every "*" is removed and only the first quoted part is kept. The term then matches as a
        // plain name prefix, not as a query against Confluence's search index.
        String term = (m.find() ? m.group(1) : query).replace("*", "").trim().toLowerCase();
        return new UserSearch(term, startIndex, numberOfResults);
    }

    record UserSearch(String term, int getStartOffset, int getLimit) implements ISearch {
    }

    // SearchManager: active users whose name or display name starts with the term
    public SearchResults search(ISearch search) {
        // Any ISearch other than UserSearch runs with an empty term, which returns every active
        // user. Confluence's SearchManager runs the search's own query.
        String term = search instanceof UserSearch s ? s.term() : "";
        List<Map<String, Object>> rows = jdbc.queryForList("select user_name, display_name from cwd_user where active = 'T'"
                + " and (lower_user_name like ? or lower_display_name like ?) order by lower_user_name", term + "%", term + "%");
        List<SearchResult> results = rows.stream().skip(search.getStartOffset()).limit(search.getLimit())
                .map(r -> (SearchResult) new UserHit((String) r.get("user_name"), (String) r.get("display_name"))).toList();
        return new SearchResults(results, rows.size());
    }

    record UserHit(String name, String displayName) implements SearchResult {
        public String getType() {
            return "userinfo";
        }

        public String getField(String field) {
            return switch (field) {
                case "handle", "username" -> name;
                case "title" -> displayName;
                case "userKey" -> name.toLowerCase();
                // Every hit gets the default profile picture path, not the user's own picture as
                // Confluence gives.
                case "profile-picture-url" -> ProfilePictureInfo.DEFAULT_PATH;
                case "urlPath" -> "/display/~" + name;
                default -> null;
            };
        }
    }
}
