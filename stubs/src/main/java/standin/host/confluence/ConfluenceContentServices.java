// Stand-in host services: mentions in storage-format bodies, page restrictions (none are kept) and mail avatars.
package standin.host.confluence;

import com.atlassian.confluence.content.datasource.DataSource;
import com.atlassian.confluence.content.datasource.DataSourceFactory;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.plugins.mentions.api.MentionFinder;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import javax.inject.Inject;
import javax.inject.Named;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Named
public class ConfluenceContentServices implements MentionFinder, ContentPermissionManager, DataSourceFactory {
    private static final Pattern MENTION = Pattern.compile("<ri:user\\b[^>]*\\bri:(username|userkey)\\s*=\\s*(['\"])([^'\"]+)\\2",
            Pattern.CASE_INSENSITIVE);
    private static final String AVATAR_SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\">"
            + "<circle cx=\"24\" cy=\"24\" r=\"24\" fill=\"#ccc\"/></svg>";

    private final UserAccessor userAccessor;

    @Inject
    public ConfluenceContentServices(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    // MentionFinder: user links by name or key (the stand-in's keys are lower-case names)
    public Set<String> getMentionedUsernames(BodyContent content) {
        Set<String> names = new LinkedHashSet<>();
        if (content == null || content.getBody() == null) {
            return names;
        }
        Matcher m = MENTION.matcher(content.getBody());
        while (m.find()) {
            ConfluenceUser user = userAccessor.getUserByName(m.group(3).trim());
            if (user != null) {
                names.add(user.getName());
            }
        }
        return names;
    }

    public Set<String> getNewMentionedUsernames(BodyContent oldContent, BodyContent newContent) {
        Set<String> names = getMentionedUsernames(newContent);
        names.removeAll(getMentionedUsernames(oldContent));
        return names;
    }

    // ContentPermissionManager: the stand-in keeps no page restrictions, so content is open to every user
    public boolean hasContentLevelPermission(User user, String permissionType, ContentEntityObject content) {
        // A null user always gets false here, and no permission type is checked. Confluence can
        // grant anonymous users access to content when anonymous access is enabled.
        return user != null && content != null;
    }

    // DataSourceFactory: every user gets the default avatar
    public DataSource getAvatar(User user) {
        String name = "avatar_" + (user == null ? "anonymous" : user.getName().toLowerCase());
        return new DataSource() {
            public InputStream getInputStream() {
                return new ByteArrayInputStream(AVATAR_SVG.getBytes(StandardCharsets.UTF_8));
            }

            public OutputStream getOutputStream() {
                throw new UnsupportedOperationException("read-only");
            }

            public String getContentType() {
                return "image/svg+xml";
            }

            public String getName() {
                return name;
            }
        };
    }
}
