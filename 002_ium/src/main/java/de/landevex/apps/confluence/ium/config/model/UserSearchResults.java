/*
 * Builds the user list a picker receives, either from hits of the host's search index or from
 * directory users, and merges two such lists. Each builder turns its source into UserEntry values
 * and wraps them. combineSearchResults keeps one entry per user name, taking a's entry first.
 * totalSize is computed from the list, so it counts only the entries that were kept.
 */
package de.landevex.apps.confluence.ium.config.model;

import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.crowd.embedded.api.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Users found for a picker: {"results":[{username,title,userKey,profilePicture,profileUrl}],"totalSize":n}. */
public class UserSearchResults {

    private final List<UserEntry> results;

    public UserSearchResults(List<UserEntry> results) {
        this.results = results;
    }

    public List<UserEntry> getResults() {
        return results;
    }

    public int getTotalSize() {
        // Derived, not stored: after merging a = [x] with b = [x, y], the size is 2.
        return results.size();
    }

    /** Entries of the host's user index hits. */
    public static UserSearchResults buildFrom(SearchResults searchResults) {
        List<UserEntry> entries = new ArrayList<>();
        for (SearchResult r : searchResults) {
            // Hits without a username field are skipped, so they do not appear in the list or in
            // totalSize.
            if (r.getField("username") != null) {
                entries.add(new UserEntry(r.getField("username"), r.getField("title"), r.getField("userKey"),
                        r.getField("profile-picture-url"), r.getField("urlPath")));
            }
        }
        return new UserSearchResults(entries);
    }

    public static UserSearchResults buildFrom(List<User> users, Map<String, ConfluenceUser> confluenceUsers) {
        // With no pictures given, every entry's profilePicture is null.
        return buildFrom(users, confluenceUsers, Map.of());
    }

    /** Entries of directory users; the key comes from the Confluence user, the picture from its profile. */
    public static UserSearchResults buildFrom(List<User> users, Map<String, ConfluenceUser> confluenceUsers,
                                              Map<String, ProfilePictureInfo> pictures) {
        List<UserEntry> entries = new ArrayList<>();
        for (User u : users) {
            // Null users in the list are skipped rather than failing on getName.
            if (u == null) {
                continue;
            }
            ConfluenceUser cu = confluenceUsers.get(u.getName());
            ProfilePictureInfo picture = pictures.get(u.getName());
            // The key is null when no Confluence user is mapped to the name or it has no key. The
            // profile URL is built from the name, for example "jdoe" gives "/display/~jdoe".
            entries.add(new UserEntry(u.getName(), u.getDisplayName(),
                    cu != null && cu.getKey() != null ? cu.getKey().getStringValue() : null,
                    picture != null ? picture.getDownloadPath() : null, "/display/~" + u.getName()));
        }
        return new UserSearchResults(entries);
    }

    /** The entries of a, then those of b whose user name a does not hold. */
    public static UserSearchResults combineSearchResults(UserSearchResults a, UserSearchResults b) {
        // Insertion order keeps a's entries before b's. putIfAbsent keeps the first entry for a
        // name, so a duplicate within a is dropped too.
        Map<String, UserEntry> byName = new LinkedHashMap<>();
        for (UserEntry e : a.getResults()) {
            byName.putIfAbsent(e.getUsername(), e);
        }
        for (UserEntry e : b.getResults()) {
            byName.putIfAbsent(e.getUsername(), e);
        }
        return new UserSearchResults(new ArrayList<>(byName.values()));
    }

    /**
     * Immutable row of the picker result; any field but username can be null, depending on the
     * builder.
     */
    public static class UserEntry {
        private final String username;
        private final String title;
        private final String userKey;
        private final String profilePicture;
        private final String profileUrl;

        public UserEntry(String username, String title, String userKey, String profilePicture, String profileUrl) {
            this.username = username;
            this.title = title;
            this.userKey = userKey;
            this.profilePicture = profilePicture;
            this.profileUrl = profileUrl;
        }

        public String getUsername() {
            return username;
        }

        public String getTitle() {
            return title;
        }

        public String getUserKey() {
            return userKey;
        }

        public String getProfilePicture() {
            return profilePicture;
        }

        public String getProfileUrl() {
            return profileUrl;
        }
    }
}
