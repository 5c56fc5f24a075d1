// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.user.search.query.EntityQueryException;
import com.atlassian.user.search.query.GroupNameTermQuery;
import com.atlassian.user.search.query.MultiTermBooleanQuery;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.search.query.TermQuery;

import java.util.List;

/** Builds directory queries for user and group pickers. */
public class SearchEntitiesManager {
    public static final String MATCH_ALL = "match all";
    public static final String MATCH_ANY = "match any";

    @SuppressWarnings("unchecked")
    public <T> TermQuery<T> getTermQuery(String term, Class<? extends TermQuery> termQueryClass) throws EntityQueryException {
        // Only GroupNameTermQuery is built in this stub, and every other term query class throws,
        // unlike Confluence, which also builds its user-name, full-name and e-mail term queries.
        if (termQueryClass == GroupNameTermQuery.class) {
            return (TermQuery<T>) new GroupNameTermQuery(term);
        }
        throw new EntityQueryException("Unsupported term query " + termQueryClass.getName());
    }

    public <T> Query<T> createUserQuery(List<TermQuery<T>> termQueries, String rule) throws EntityQueryException {
        if (termQueries == null || termQueries.isEmpty()) {
            throw new EntityQueryException("No terms");
        }
        return new MultiTermBooleanQuery<>(termQueries, !MATCH_ANY.equals(rule));
    }
}
