// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.mywork.model;

public class NotificationBuilder {
    private long id;
    private String user;
    private String application;
    private String title;
    private String itemTitle;
    private String description;
    private String groupingId;

    public NotificationBuilder() {
    }

    public NotificationBuilder(Notification n) {
        id = n.getId();
        user = n.getUser();
        application = n.getApplication();
        title = n.getTitle();
        itemTitle = n.getItemTitle();
        description = n.getDescription();
        groupingId = n.getGroupingId();
    }

    public NotificationBuilder id(long id) { this.id = id; return this; }
    public NotificationBuilder user(String user) { this.user = user; return this; }
    public NotificationBuilder application(String application) { this.application = application; return this; }
    public NotificationBuilder title(String title) { this.title = title; return this; }
    public NotificationBuilder itemTitle(String itemTitle) { this.itemTitle = itemTitle; return this; }
    public NotificationBuilder description(String description) { this.description = description; return this; }
    public NotificationBuilder groupingId(String groupingId) { this.groupingId = groupingId; return this; }

    public Notification createNotification() {
        return new Notification(id, user, application, title, itemTitle, description, groupingId);
    }
}
