package de.landevex.apps.confluence.ium.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Cuts the paragraph that mentions a user out of a page's storage format, for the mention mail.
 */
@Component
public class IUMMentionsExcerptor {

    /** The storage-format block (&lt;p&gt;, &lt;li&gt;, …) holding the mention, or "" if none. */
    public String getExcerpt(ContentEntityObject content, ConfluenceUser recipient) {
        if (content == null || recipient == null) {
            return "";
        }
        String body = content.getBodyAsString();
        if (StringUtils.isBlank(body)) {
            return "";
        }
        int at = -1;
        for (String marker : new String[]{"ri:userkey=\"" + recipient.getKey() + "\"",
                "ri:username=\"" + recipient.getName() + "\"", "@" + recipient.getName()}) {
            at = body.indexOf(marker);
            if (at >= 0) {
                break;
            }
        }
        if (at < 0) {
            return "";
        }
        int start = Math.max(body.lastIndexOf("<p>", at), body.lastIndexOf("<li>", at));
        String close = start >= 0 && body.startsWith("<li>", start) ? "</li>" : "</p>";
        int end = body.indexOf(close, at);
        if (start < 0 || end < 0) {
            return "";
        }
        return body.substring(start, end + close.length());
    }
}
