// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.mywork.model;

/** An in-app notification of a user's work box. */
public class Notification {
    /**
     * Only seven fields are kept, while the mywork Notification also carries more, such as its
     * URL.
     */
    private final long id;
    private final String user;
    private final String application;
    private final String title;
    private final String itemTitle;
    private final String description;
    private final String groupingId;

    public Notification(long id, String user, String application, String title, String itemTitle, String description, String groupingId) {
        this.id = id;
        this.user = user;
        this.application = application;
        this.title = title;
        this.itemTitle = itemTitle;
        this.description = description;
        this.groupingId = groupingId;
    }

    public long getId() { return id; }
    public String getUser() { return user; }
    public String getApplication() { return application; }
    public String getTitle() { return title; }
    public String getItemTitle() { return itemTitle; }
    public String getDescription() { return description; }
    public String getGroupingId() { return groupingId; }
}
