/*
 * Declares the calls that send mention notifications for a piece of content, either to Confluence
 * user objects or to user names, each for a single recipient or a set.
 */
package de.landevex.apps.confluence.ium.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Set;

public interface IUMMentionService {
    void sendMentions(final ConfluenceUser mentionedUser, final ContentEntityObject content);
    void sendMentions(final Set<ConfluenceUser> recipients, ContentEntityObject content);
    void sendUserMentions(final String mentionedUser, final ContentEntityObject content);
    void sendUserMentions(final Set<String> mentionedUsers, ContentEntityObject content);

}
