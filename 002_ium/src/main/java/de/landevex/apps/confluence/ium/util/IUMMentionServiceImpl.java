/*
 * Publishes one ConfluenceMentionEvent per recipient when users are mentioned in Confluence
 * content. The name-based calls resolve names through UserAccessor and funnel into the set-based
 * sendMentions, which picks a rendering path by content type. Pages, blog posts and custom content
 * render each recipient's excerpt, and comments render the whole comment. Around the page path,
 * recipients are force-enabled through IUMHelperService and taken out of the shared
 * LandevexAccessMap, then put back. Each event is built by sendUserMention from the recipient's
 * SAL profile, with the currently authenticated user as author.
 */
package de.landevex.apps.confluence.ium.util;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.plugins.mentions.api.ConfluenceMentionEvent;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.landevex.apps.confluence.ium.job.access.LandevexAccessMap;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService({IUMMentionService.class})

public class IUMMentionServiceImpl implements IUMMentionService {
    private static final Logger LOG = LoggerFactory.getLogger(IUMMentionServiceImpl.class);

    @ComponentImport
    private final Renderer renderer;

    @ComponentImport
    private final UserManager userManager;

    @ConfluenceImport
    private EventPublisher eventPublisher;

    @ComponentImport
    private final UserAccessor userAccessor;
    // Supplies the per-recipient text that becomes the mention HTML on the page, blog and custom
    // path.
    private IUMMentionsExcerptor iumMentionsExcerptor;
    // Used only to force-enable each recipient before their mention is sent.
    private IUMHelperService iumHelperService;

    // Shared set of user names; this class removes recipients from it while a page, blog or custom
    // send runs and adds them back afterwards.
    private final LandevexAccessMap landevexAccessMap;
    @Inject
    public IUMMentionServiceImpl(final IUMMentionsExcerptor iumMentionsExcerptor, final IUMHelperService iumHelperService, final Renderer renderer, final UserManager userManager, final EventPublisher eventPublisher, final UserAccessor userAccessor, final LandevexAccessMap landevexAccessMap) {
        this.renderer = renderer;
        this.userManager = userManager;
        this.eventPublisher = eventPublisher;
        this.userAccessor = userAccessor;
        this.iumMentionsExcerptor = iumMentionsExcerptor;
        this.iumHelperService = iumHelperService;
        this.landevexAccessMap = landevexAccessMap;
    }

    @Override
    public void sendUserMentions(final String mentionedUser, final ContentEntityObject content) {
        // A name that matches no user sends nothing. Otherwise the found user becomes the single
        // recipient.
        final ConfluenceUser mentionedConfluenceUser = this.userAccessor.getUserByName(mentionedUser);
        if (mentionedConfluenceUser == null) {
            return;
        }
        this.sendMentions(mentionedConfluenceUser, content);
    }

    @Override
    public void sendUserMentions(final Set<String> mentionedUsers, final ContentEntityObject content) {
        // Names with no matching user are dropped and the rest are gathered into a set, so a set
        // holding only unknown names ends as an empty set and sendMentions sends nothing.
        final Set<ConfluenceUser> mentionedConfluenceUsers = mentionedUsers
                .stream()
                .map(mentionedUser -> userAccessor.getUserByName(mentionedUser))
                .filter(user -> user != null)
                .collect(Collectors.toSet());
        this.sendMentions(mentionedConfluenceUsers, content);
    }

    @Override
    public void sendMentions(final ConfluenceUser mentionedUser, final ContentEntityObject content) {
        // Wraps the single user in a one-element set so that both overloads share one sending
        // path.
        this.sendMentions(Collections.singleton(mentionedUser), content);
    }

    @Override
    public void sendMentions(final Set<ConfluenceUser> mentionedUsers, final ContentEntityObject content) {
        // An empty set sends nothing and touches neither the access map nor any user.
        if (!mentionedUsers.isEmpty()) {
            // The render context is taken from the content and switched to email output, and the
            // one conversion context built from it is reused for every recipient below.
            final RenderContext renderContext = content.toPageContext();
            renderContext.setOutputType("email");
            ConversionContext conversionContext = new DefaultConversionContext(renderContext);
            final ContentTypeEnum contentType = content.getTypeEnum();
            // The author is read once, before any asUser switch, and goes into every event and
            // every error log line.
            final ConfluenceUser author = AuthenticatedUserThreadLocal.get();

            switch (contentType) {
                case PAGE:
                case BLOG:
                case CUSTOM:
                    // Mentioned users are enabled and taken out of the access map while the mentions are sent;
                    // the finally block puts them back into the map.
                    try {
                        for (final ConfluenceUser user : mentionedUsers) {

                                // All recipients are enabled and removed from the map before the
                                // first event is published; if enabling one throws, the later
                                // recipients are skipped and the finally block still runs.
                                this.iumHelperService.forceEnableUserFromGroup(user.getName());
                                this.landevexAccessMap.remove(user.getName());
                        }
                        for (final ConfluenceUser recipientUser : mentionedUsers) {
                            // The excerpt is fetched outside the try below, so an exception here
                            // leaves the loop and skips the remaining recipients instead of being
                            // logged per recipient.
                            String excerpt = iumMentionsExcerptor.getExcerpt(content, recipientUser);
                            // asUser is given the user already on the thread, so rendering runs as
                            // the current user rather than as the recipient.
                            try (AutoCloseable asUserCloseable = AuthenticatedUserThreadLocal.asUser(AuthenticatedUserThreadLocal.get())) {
                                try {
                                    // A null or blank excerpt yields a null mention HTML, and the
                                    // event is still published.
                                    String mentionHtml = org.apache.commons.lang3.StringUtils.isNotBlank(excerpt) ? this.renderer.render(excerpt, conversionContext) : null;
                                    this.sendUserMention(recipientUser, author, content, mentionHtml);
                                } catch (final Throwable e) {
                                    LOG.error("Exception:" + e.getMessage(), e);
                                    // The inner handler logs and rethrows; the outer catch logs
                                    // again and moves on to the next recipient, so one failing
                                    // recipient does not stop the others, while an Error is not
                                    // caught there and leaves the loop.
                                    throw e;
                                }
                            } catch (final Exception ex) {
                                LOG.error("Exception:" + ex.getMessage(), ex);
                                LOG.error("Error sending custom mention. recipient: {}, author:{}, content id: {}", recipientUser.getKey(), author.getKey(), content.getId(), ex);
                            }
                        }
                    } finally {
                        // Runs even when enabling, excerpting or an Error ends the loop above;
                        // every mentioned user name is added back, whether or not it was in the
                        // map before.
                        for (final ConfluenceUser user : mentionedUsers) {

                                this.landevexAccessMap.add(user.getName());
                        }


                    }
                    break;

                case COMMENT:
                    for (final ConfluenceUser recipient : mentionedUsers) {
                        // Unlike the page path, each comment mention is rendered as the recipient.
                        try (AutoCloseable asUserCloseable = AuthenticatedUserThreadLocal.asUser(recipient)) {
                            try {
                                // Only XHTML bodies are rendered, and the whole comment is
                                // rendered rather than an excerpt; any other body type sends a
                                // null mention HTML.
                                String commentMention = content.getBodyContent().getBodyType() == BodyType.XHTML ?
                                        this.renderer.render(content, conversionContext) : null;
                                this.sendUserMention(recipient, author, content, commentMention);
                            } catch (final Throwable e) {
                                LOG.error("Exception:" + e.getMessage(), e);
                                throw e;
                            }
                        } catch (final Exception ex) {
                            LOG.error("Exception:" + ex.getMessage(), ex);
                            LOG.error("Error sending comment mention. recipient: {}, author:{}, content id: {}", recipient.getKey(), author.getKey(), content.getId(), ex);
                        }
                    }
                    break;

                // Any other content type publishes nothing.
                default:
                    break;
            }
        }
    }

    private void sendUserMention(final ConfluenceUser recipient, final ConfluenceUser author, final ContentEntityObject content, final String mentionHtml) {
        // The recipient's profile is looked up by user key; the event carries this service as its
        // source, the content, that profile, the author and the possibly null HTML.
        final UserProfile recipientProfile = this.userManager.getUserProfile(recipient.getKey());
        final ConfluenceMentionEvent event = new ConfluenceMentionEvent(this, content, recipientProfile, author, mentionHtml);
        this.eventPublisher.publish(event);
    }
}
