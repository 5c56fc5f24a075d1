// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.mail.notification.listeners;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.plugin.descriptor.mail.NotificationContext;
import com.atlassian.user.User;

/** What a notification mail says: subject, template and its context. */
public class NotificationData {
    private final User modifier;
    private final boolean shouldNotify;
    private final NotificationContext commonContext = new NotificationContext();
    private Object permissionEntity;
    private String subject;
    private String templateName;

    public NotificationData(User modifier, boolean shouldNotify, ConfluenceEntityObject permissionEntity) {
        this.modifier = modifier;
        this.shouldNotify = shouldNotify;
        this.permissionEntity = permissionEntity;
        commonContext.put("modifier", modifier);
    }

    public User getModifier() {
        return modifier;
    }

    public boolean doNotify() {
        return shouldNotify;
    }

    /** The entity whose view permission each receiver must hold (null: no check). */
    public Object getPermissionEntity() {
        return permissionEntity;
    }

    public NotificationContext getCommonContext() {
        return commonContext;
    }

    public void addToContext(String key, Object value) {
        commonContext.put(key, value);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
