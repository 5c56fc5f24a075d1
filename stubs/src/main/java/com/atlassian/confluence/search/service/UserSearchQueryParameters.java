// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.search.service;

import java.util.EnumSet;
import java.util.Set;

/** What a user search looks for: a query (plain words or CQL-like `name ~ "jo*"`) and user categories. */
public class UserSearchQueryParameters {
    public enum UserCategory { LICENSED, UNLICENSED, DEACTIVATED }

    private final String query;
    private final Set<UserCategory> userCategories;

    private UserSearchQueryParameters(String query, Set<UserCategory> userCategories) {
        this.query = query;
        this.userCategories = userCategories;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public Set<UserCategory> getUserCategories() {
        return userCategories;
    }

    public static class Builder {
        private String query;
        private final Set<UserCategory> categories = EnumSet.noneOf(UserCategory.class);

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder addUserCategory(UserCategory category) {
            categories.add(category);
            return this;
        }

        public UserSearchQueryParameters build() {
            return new UserSearchQueryParameters(query, EnumSet.copyOf(categories.isEmpty() ? EnumSet.of(UserCategory.LICENSED) : categories));
        }
    }
}
