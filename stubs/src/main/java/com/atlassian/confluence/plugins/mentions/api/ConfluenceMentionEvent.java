// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.plugins.mentions.api;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserProfile;

/** A user was mentioned in content; the mentions plug-in notifies them. */
public class ConfluenceMentionEvent extends ConfluenceEvent {
    private final ContentEntityObject content;
    private final UserProfile mentionedUserProfile;
    private final ConfluenceUser mentionAuthor;
    private final String mentionHtml;

    public ConfluenceMentionEvent(Object src, ContentEntityObject content, UserProfile mentionedUserProfile,
                                  ConfluenceUser mentionAuthor, String mentionHtml) {
        super(src);
        this.content = content;
        this.mentionedUserProfile = mentionedUserProfile;
        this.mentionAuthor = mentionAuthor;
        this.mentionHtml = mentionHtml;
    }

    public ContentEntityObject getContent() {
        return content;
    }

    public UserProfile getMentionedUserProfile() {
        return mentionedUserProfile;
    }

    public ConfluenceUser getMentionAuthor() {
        return mentionAuthor;
    }

    public String getMentionHtml() {
        return mentionHtml;
    }
}
