// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.plugins.rest.jackson2.entities;

import com.atlassian.sal.api.user.UserKey;

import java.util.ArrayList;
import java.util.List;

/** A content or user hit of the host's REST search, serialised as JSON by its getters. */
public class ContentEntity implements SearchResultEntity {
    private String id;
    private String title;
    private String type;
    private String username;
    private UserKey userKey;
    private Link thumbnailLink;
    private String wikiLink;
    private final List<Link> link = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserKey() {
        return userKey == null ? null : userKey.getStringValue();
    }

    public void setUserKey(UserKey userKey) {
        this.userKey = userKey;
    }

    public Link getThumbnailLink() {
        return thumbnailLink;
    }

    public void setThumbnailLink(Link thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    public String getWikiLink() {
        return wikiLink;
    }

    public void setWikiLink(String wikiLink) {
        this.wikiLink = wikiLink;
    }

    public List<Link> getLink() {
        return link;
    }

    public void addLink(Link l) {
        link.add(l);
    }
}
