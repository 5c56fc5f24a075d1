// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.plugins.mentions.api;

import com.atlassian.confluence.core.BodyContent;

import java.util.Set;

/** User names mentioned (`<ri:user ri:username=..>` or `ri:userkey`) in storage-format bodies. */
public interface MentionFinder {
    Set<String> getMentionedUsernames(BodyContent content);

    /** Names mentioned in the new body but not in the old one. */
    Set<String> getNewMentionedUsernames(BodyContent oldContent, BodyContent newContent);
}
