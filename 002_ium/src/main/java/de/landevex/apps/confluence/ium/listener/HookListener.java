/*
 * Sends Confluence notifications itself to users that helperService.getOnlyDisabledUsers()
 * reports, when pages, blog posts, comments and attachments change. HookListener registers with
 * the EventPublisher after Spring sets it up and unregisters on destroy. Every event handler first
 * checks ConditionEvaluatorIUMImpl.isLicenseValid(). It then reads the disabled user list once and
 * builds one list of watch notifications with findNotificationList. That list and the edit's
 * previous version are passed to the delivery steps: watcher mail, in-app mywork notifications,
 * mention notifications and, for new comments, mention mail. Group settings are read from DAO on
 * every call, so no mutable state is kept between events.
 */
package de.landevex.apps.confluence.ium.listener;

import com.atlassian.confluence.content.datasource.DataSource;
import com.atlassian.confluence.content.datasource.DataSourceFactory;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentRemoveEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentTrashedEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.event.events.content.comment.CommentRemoveEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.mail.notification.NotificationsSender;
import com.atlassian.confluence.mail.notification.listeners.NotificationData;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugin.descriptor.mail.NotificationContext;
import com.atlassian.confluence.plugins.mentions.api.MentionFinder;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.DeletedUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserPreferences;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.util.EmailUtil;
import de.landevex.apps.confluence.ium.util.IUMHelperService;
import de.landevex.apps.confluence.ium.util.IUMMentionService;

import jakarta.activation.DataHandler;
import jakarta.inject.Inject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class HookListener implements InitializingBean, DisposableBean {
    private static final Logger LOG = LoggerFactory.getLogger(HookListener.class);
    /**
     * Used as both the application key and the grouping id of every in-app notification built by
     * createNotification.
     */
    public static final String PLUGIN_KEY = "de.landevex.apps.confluence.IUM.IUM4Confluence";
    /**
     * Matches a self-closing ri:user element wrapped in ac:link, with only whitespace around it.
     * Group 1 captures the opening quote, and the backreference \1 makes the closing quote match
     * it. Group 2 is the user key with surrounding blanks trimmed by the lazy match. DOTALL and
     * CASE_INSENSITIVE let the tags span lines and differ in case. Example: <ac:link><ri:user
     * ri:userkey='k1'/></ac:link> gives group 2 = k1.
     */
    private static final Pattern AC_USER_LINK_PATTERN = Pattern.compile(
            "<ac:link\\b[^>]*>\\s*<ri:user\\b[^>]*\\bri:userkey\\s*=\\s*(['\"])\\s*([^'\"]+?)\\s*\\1[^>]*/>\\s*</ac:link>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    /**
     * Stores in-app notifications; sendInAppNotification waits on its createOrUpdate future.
     */
    @ConfluenceImport
    private final LocalNotificationService localNotificationService;
    /**
     * Not final, but it is set only in the constructor and then used to register and unregister
     * this listener.
     */
    @ConfluenceImport
    private EventPublisher eventPublisher;

    @ComponentImport
    private final NotificationManager notificationManager;

    @ComponentImport
    private final MentionFinder mentionFinder;

    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final CrowdService crowdService;
    @ComponentImport
    private final PermissionManager permissionManager;

    @ComponentImport
    private final ContentPermissionManager contentPermissionManager;
    @ComponentImport
    private final DataSourceFactory dataSourceFactory;

    private final IUMHelperService helperService;

    private final IUMMentionService iumMentionService;

    /**
     * The first six dependencies go through Objects.requireNonNull, so a missing one fails bean
     * creation with a NullPointerException. The helper services, mention finder, content
     * permission manager and data source factory are stored as given.
     */
    @Inject
    public HookListener(EventPublisher eventPublisher, UserAccessor userAccessor, LocalNotificationService localNotificationService,
                        NotificationManager notificationManager,
                        MentionFinder mentionFinder,
                        CrowdService crowdService,
                        PermissionManager permissionManager, IUMHelperService helperService, IUMMentionService iumMentionService, ContentPermissionManager contentPermissionManager, DataSourceFactory dataSourceFactory) {
        this.eventPublisher = Objects.requireNonNull(eventPublisher);
        this.userAccessor = Objects.requireNonNull(userAccessor);
        this.crowdService = Objects.requireNonNull(crowdService);
        this.notificationManager = Objects.requireNonNull(notificationManager);
        this.localNotificationService = Objects.requireNonNull(localNotificationService);
        this.permissionManager = Objects.requireNonNull(permissionManager);
        this.helperService = helperService;
        this.iumMentionService = iumMentionService;
        this.mentionFinder = mentionFinder;
        this.contentPermissionManager = contentPermissionManager;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * Event methods receive events only between this registration and the unregister in destroy.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    /**
     * A new blog post has no previous version, so original stays null and every mention in its
     * body counts as new.
     */
    @EventListener
    public void blogPostEvents(BlogPostCreateEvent event) {
        doBlogPostEvents(event, null);
    }

    /**
     * Passes the blog post as it was before the edit, so the mention steps only react to mentions
     * added by this edit.
     */
    @EventListener
    public void blogPostEvents(BlogPostUpdateEvent event) {
        doBlogPostEvents(event, event.getOriginalBlogPost());
    }

    /**
     * With a trashed blog post the in-app and mention steps return at once, so only watcher mail
     * can be sent.
     */
    @EventListener
    public void blogPostEvents(BlogPostTrashedEvent event) {
        doBlogPostEvents(event, null);
    }

    /**
     * The three delivery steps share the notification list computed once here. Each step then
     * applies its own permission and membership checks.
     */
    public void doBlogPostEvents(BlogPostEvent event, ContentEntityObject original) {
        if (!ConditionEvaluatorIUMImpl.isLicenseValid()) return;
        if (LOG.isDebugEnabled()) LOG.debug("BlogPostEvents " + event.getBlogPost().getType() + " " + event.toString());

        // Read once per event and passed to every step, so all steps judge against the same set of
        // user names.
        List<String> disabledUsers = helperService.getOnlyDisabledUsers();
        // Suppressed events still cost the lookup of disabled users, but nothing is gathered or
        // sent.
        if (!event.isSuppressNotifications()) {
            List<Notification> notificationGlobalList = findNotificationList(disabledUsers, event);
            tryToNotifyInAppUser4DisableGroup(disabledUsers, notificationGlobalList, event, original);
            tryToNotifyMailsUser4DisableGroup(disabledUsers, notificationGlobalList, event, original);
            tryToMentionsUser4DisableGroup(disabledUsers, notificationGlobalList, event, original);
        }
    }


    /**
     * Receives every AttachmentEvent subtype. Only create, update and trashed events go on;
     * removal events end here after the debug log.
     */
    @EventListener
    public void allAttachmentEvent(AttachmentEvent event) {
        if (LOG.isDebugEnabled())
            LOG.debug("AttachmentEvent " + event.getAttachedTo() + " " + event.toString());
        if ((event instanceof AttachmentCreateEvent || event instanceof AttachmentUpdateEvent || event instanceof AttachmentTrashedEvent)) {
            doAttachmentEvent(event);
        }
    }

    /**
     * Attachments only get watcher mail: no mention or in-app step runs and original is null, so
     * the attachment itself is the working content.
     */
    private void doAttachmentEvent(AttachmentEvent event) {
        if (!ConditionEvaluatorIUMImpl.isLicenseValid()) return;
        if (LOG.isDebugEnabled())
            LOG.debug("AttachmentEvent " + event.getAttachment().getType() + " " + event.toString());

        // An empty or null list makes findNotificationList return an empty list, and the mail step
        // returns on both.
        List<String> disabledUsers = helperService.getOnlyDisabledUsers();
        if (!event.isSuppressNotifications()) {
            List<Notification> notificationGlobalList = findNotificationList(disabledUsers, event);
            tryToNotifyMailsUser4DisableGroup(disabledUsers, notificationGlobalList, event, null);
        }
    }

    @EventListener
    public void pageEvents(PageCreateEvent event) {
        doPageEvents(event, null);
    }

    @EventListener
    public void pageEvents(PageUpdateEvent event) {
        // Passing the page before the edit lets getNewMentionedUsernames report only mentions that
        // are new in this edit.
        doPageEvents(event, event.getOriginalPage());
    }

    @EventListener
    public void pageEvents(PageTrashedEvent event) {
        // For trashed pages the in-app and mention steps return at once, so only watcher mail is
        // possible.
        doPageEvents(event, null);
    }

    /**
     * Same order as the blog path: license, disabled users, suppression check, then mail, in-app
     * and mention delivery over one shared notification list.
     */
    private void doPageEvents(PageEvent event, ContentEntityObject original) {
        if (!ConditionEvaluatorIUMImpl.isLicenseValid()) return;
        if (LOG.isDebugEnabled()) LOG.debug("PageEvents " + event.getPage().getType() + " " + event.toString());

        List<String> disabledUsers = helperService.getOnlyDisabledUsers();
        if (!event.isSuppressNotifications()) {
            List<Notification> notificationGlobalList = findNotificationList(disabledUsers, event);
            tryToNotifyInAppUser4DisableGroup(disabledUsers, notificationGlobalList, event, original);
            tryToNotifyMailsUser4DisableGroup(disabledUsers, notificationGlobalList, event, original);
            tryToMentionsUser4DisableGroup(disabledUsers, notificationGlobalList, event, original);
        }
    }

    @EventListener
    public void commentEvents(CommentCreateEvent event) {
        doCommentEvents(event, null);
    }

    @EventListener
    public void commentEvents(CommentUpdateEvent event) {
        // The original comment lets the mention steps skip users who were already mentioned before
        // the edit.
        doCommentEvents(event, event.getOriginalComment());
    }

    @EventListener
    public void commentEvents(CommentRemoveEvent event) {
        // Removal passes no original. The in-app and mention steps return for CommentRemoveEvent,
        // so only watcher mail runs.
        doCommentEvents(event, null);
    }

    /**
     * Suppression is checked together with the license here, so a suppressed comment event does
     * not even read the disabled users.
     */
    private void doCommentEvents(CommentEvent event, ContentEntityObject original) {
        if (!ConditionEvaluatorIUMImpl.isLicenseValid() || event.isSuppressNotifications()) return;
        if (LOG.isDebugEnabled())
            LOG.debug("CommentEvents " + event.getComment().getType() + " " + event.getComment().getCreator().getName());

        List<String> disabledUsers = helperService.getOnlyDisabledUsers();
        List<Notification> notificationGlobalList = findNotificationList(disabledUsers, event);

        tryToNotifyInAppUser4DisableGroup(disabledUsers, notificationGlobalList, event, original);
        tryToNotifyMailsUser4DisableGroup(disabledUsers, notificationGlobalList, event, original);

        //When creating comment with a mention
        tryToMentionsUser4DisableGroup(disabledUsers, notificationGlobalList, event, original);

        //Add mention on email by user
        if (event instanceof CommentCreateEvent) {
            // Only newly created comments get mention mail. That method casts the content to
            // Comment and addresses the comment's container page.
            tryToEmailMentionsUser4DisableGroup(disabledUsers, notificationGlobalList, event, original);
        }
    }

    /**
     * In-app notifications for mentioned disabled users. It stops at once for an empty disabled
     * list, for trashed or removed content and when nobody is mentioned. Otherwise it narrows the
     * mentions with filterNotificationFromExisting and pushes one mywork notification per
     * remaining user.
     */
    private void tryToNotifyInAppUser4DisableGroup(List<String> disabledUsers, List<Notification> notificationGlobalList, ContentEvent event, ContentEntityObject original) {
        if (disabledUsers == null || disabledUsers.size() == 0) return;
        if (event instanceof PageTrashedEvent || event instanceof BlogPostTrashedEvent || event instanceof CommentRemoveEvent) return;

        // With a previous version only mentions missing from the old body are returned; otherwise
        // all mentions in the current body count.
        Set<String> mentionedUsernames = (original != null)
                ? mentionFinder.getNewMentionedUsernames(original.getBodyContent(), event.getContent().getBodyContent())
                : mentionFinder.getMentionedUsernames(event.getContent().getBodyContent());

        if (mentionedUsernames == null || mentionedUsernames.size() == 0) return;

        // Keeps only mentions that relate to the space and the collected watches; see
        // filterNotificationFromExisting.
        Set<String> filterMentionedUsernames = filterNotificationFromExisting(disabledUsers, notificationGlobalList, event, mentionedUsernames);

        /*Mywork API*/
        filterMentionedUsernames.forEach(userName -> {
            try {
                // Built anew for each user inside the try, so one failing user is logged and the
                // loop continues. createNotification yields null for attachment content, which
                // blocks sending.
                com.atlassian.mywork.model.Notification myworkNotification = createNotification(event);
                ConfluenceUser mentionedUser = userAccessor.getUserByName(userName);
                // A user must resolve, be active in Crowd, not be a deleted user and appear in the
                // disabled list. List.contains compares names exactly, with case.
                if (myworkNotification != null && mentionedUser != null && mentionedUser.getName() != null && !isInactiveUser(mentionedUser.getName()) && !DeletedUser.isDeletedUser(mentionedUser) && disabledUsers.contains(mentionedUser.getName())) {
                    sendInAppNotification(mentionedUser, myworkNotification);
                }
            } catch (Exception e) {
                LOG.error("Exception " + e.getMessage(), e);
            }
        });
    }

    /**
     * Mention notifications through iumMentionService for disabled users that are newly mentioned.
     * It has the same early exits and filtering as the in-app step, but sends with permission
     * checks suspended.
     */
    private void tryToMentionsUser4DisableGroup(List<String> disabledUsers, List<Notification> notificationGlobalList, ContentEvent event, ContentEntityObject original) {
        if (disabledUsers == null || disabledUsers.size() == 0) return;
        if (event instanceof PageTrashedEvent || event instanceof BlogPostTrashedEvent || event instanceof CommentRemoveEvent) return;

        Set<String> mentionedUsernames = (original != null)
                ? mentionFinder.getNewMentionedUsernames(original.getBodyContent(), event.getContent().getBodyContent())
                : mentionFinder.getMentionedUsernames(event.getContent().getBodyContent());

        if (mentionedUsernames == null || mentionedUsernames.size() == 0) return;

        Set<String> filterMentionedUsernames = filterNotificationFromExisting(disabledUsers, notificationGlobalList, event, mentionedUsernames);

        // withExemption runs the block with permission checks lifted, so delivery does not depend
        // on the rights of the user who triggered the event.
        permissionManager.withExemption(() -> {
            filterMentionedUsernames.forEach(userName -> {
                ConfluenceUser mentionedUser = userAccessor.getUserByName(userName);
                if (mentionedUser != null && mentionedUser.getName() != null && !isInactiveUser(mentionedUser.getName()) && !DeletedUser.isDeletedUser(mentionedUser) && disabledUsers.contains(mentionedUser.getName())) {
                    try {
                        // Each user is wrapped in its own try, so one failure is logged without
                        // stopping mentions to the others.
                        iumMentionService.sendMentions(mentionedUser, event.getContent());
                        if (LOG.isDebugEnabled())
                            LOG.debug("InApp Notification send to mention user=" + mentionedUser.getName());
                    } catch (Exception e) {
                        LOG.error("Exception " + e.getMessage(), e);
                    }
                }
            });
        });

    }

    /**
     * Mention mail for a new comment. It only runs from doCommentEvents for CommentCreateEvent, so
     * original is null and the event content is a Comment. It builds one email conversion context
     * and sends one mail per qualifying mentioned disabled user.
     */
    private void tryToEmailMentionsUser4DisableGroup(List<String> disabledUsers, List<Notification> notificationGlobalList, ContentEvent event, ContentEntityObject original) {
        if (disabledUsers == null || disabledUsers.size() == 0) return;

        Set<String> mentionedUsernames = (original != null)
                ? mentionFinder.getNewMentionedUsernames(original.getBodyContent(), event.getContent().getBodyContent())
                : mentionFinder.getMentionedUsernames(event.getContent().getBodyContent());


        if (LOG.isDebugEnabled())
            LOG.debug("Email Notification mention users=" + String.join(", ", mentionedUsernames));

        if (mentionedUsernames == null || mentionedUsernames.size() == 0) return;

        // The sender is looked up by bean name from the container at call time rather than
        // injected.
        NotificationsSender notificationsSender = (NotificationsSender) ContainerManager.getComponent("notificationsSender");

        //Prepare context
        RenderContext renderContext = (original == null) ? event.getContent().toPageContext() : original.toPageContext();
        // Switching the output type to email makes the content render as email markup instead of
        // web view markup.
        renderContext.setOutputType(ConversionContextOutputType.EMAIL.value());
        ConversionContext conversionContext = new DefaultConversionContext(renderContext);
        // Shared by every mail sent in this call, so the property holds for all recipients.
        conversionContext.setProperty("renderForWorkBox", true);

        String actionDescription = " mentioned you in ";

        Comment comment = (Comment) event.getContent();
        // Used for the mail subject and for the watch lookup, so the mail names the page or blog
        // post the comment sits on.
        ContentEntityObject page = comment.getContainer();

        // May be null for anonymous actions; the subject then says Anonymous.
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();

        Set<String> filterMentionedUsernames = filterNotificationFromExisting(disabledUsers, notificationGlobalList, event, mentionedUsernames);

        permissionManager.withExemption(() -> {
            filterMentionedUsernames.stream().forEach(userName -> {
                try {
                    ConfluenceUser toUser = userAccessor.getUserByName(userName);
                    if (toUser != null && toUser.getName() != null && !DeletedUser.isDeletedUser(toUser) && !isInactiveUser(toUser.getName()) && disabledUsers.contains(userName)) {
                        // Reuses the user's existing watch of the container. If none exists,
                        // addContentNotification registers one on the comment, and that object is
                        // what the sender is handed.
                        Notification notification = notificationManager.getNotificationByUserAndContent(toUser, page);
                        if (notification == null) {
                            notification = notificationManager.addContentNotification(toUser, original == null ? event.getContent() : original);
                        }

                        if (notification != null) {
                            // Example: a current user named A mentioning in a page titled Plan
                            // gives the subject: A mentioned you in "Plan".
                            String fullName = (currentUser != null) ? currentUser.getFullName() : "Anonymous";
                            String title = fullName + actionDescription + "\"" + page.getTitle() + "\"";

                            NotificationData notificationData = prepareNotificationData(currentUser, event, original, title, notification);
                            // prepareNotificationData already set this subject from title; both
                            // strings are built the same way.
                            notificationData.setSubject(fullName + actionDescription + "\"" + page.getTitle() + "\"");

                            // Clears permissionEntity before sending; see setPermissionEntity.
                            setPermissionEntity(notificationData);

                            notificationsSender.sendNotification(notification, notificationData, conversionContext);
                            if (LOG.isDebugEnabled())
                                LOG.debug("Mail Notification send to mention author=" + toUser.getName() + " ==> " + ((notification.getReceiver() != null) ? notification.getReceiver().getName() : "N/A") + " with email=" + ((notification.getReceiver() != null) ? notification.getReceiver().getEmail() : "N/A"));
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Exception " + e.getMessage(), e);
                }
            });
        });

    }

    /**
     * Watcher mail to disabled users. It needs a non-empty disabled list, collected watches and a
     * working mail server. It keeps watches whose receiver is disabled, keeps one per receiver,
     * then sends in two passes. The first pass covers receivers with content view or edit rights
     * plus space VIEW permission. The second pass covers the rest, matched through userPermission.
     */
    private void tryToNotifyMailsUser4DisableGroup(List<String> disabledUsers, List<Notification> notificationGlobalList, ContentEvent event, ContentEntityObject original) {
        if (disabledUsers == null || disabledUsers.size() == 0) return;
        // Without any collected watch no mail goes out, even when disabled users exist.
        if (notificationGlobalList == null || notificationGlobalList.size() == 0) return;

        // Null for content that is not a page, comment, blog post or attachment. Such receivers
        // then fail both permission passes.
        final Space space = extractSpaceFromEvent(event);
        Map<String, String> groups = createGroupMaps();

        // Nothing is prepared or sent unless EmailUtil.checkMailServer() returns true.
        if (EmailUtil.checkMailServer()) {
            List<Notification> collected = new ArrayList<>();
            notificationGlobalList.forEach(notif -> {
                // Assumes every watch has a receiver; a disabled receiver name must match exactly,
                // case included.
                if (disabledUsers.contains(notif.getReceiver().getName()))
                    collected.add(notif);
            });
            // A user who watches both the page and its space is kept once, with the first watch
            // found.
            List<Notification> remainingNotificationList = removeDuplicateNotification(collected);

            if (LOG.isDebugEnabled()) {
                for (var notification : remainingNotificationList)
                    LOG.debug("Receiver# " + notification.getReceiver());
            }
            // Captured before the loops so every mail names the same acting user, which may be
            // null when anonymous.
            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            if (remainingNotificationList != null && remainingNotificationList.size() > 0) {
                NotificationsSender notificationsSender = (NotificationsSender) ContainerManager.getComponent("notificationsSender");

                //Prepare context
                RenderContext renderContext = (original == null) ? event.getContent().toPageContext() : original.toPageContext();
                ConversionContext conversionContext = new DefaultConversionContext(renderContext);
                String title = buildTitle(event, original);
                // The previous version when there is one, else the event content. It is checked
                // for permissions and passed on as the original content of every mail.
                ContentEntityObject workingContentEntityObject = (original == null) ? event.getContent() : original;
                try {
                    // An explicit iterator is needed so receivers served in this pass can be
                    // removed; without it.remove() the second pass would mail them again.
                    Iterator<Notification> it = remainingNotificationList.iterator();
                    while (it.hasNext()) {
                        Notification notif = it.next();
                        // The receiver needs content-level View or Edit permission on the working
                        // content and the platform VIEW permission on the space.
                        if (((contentPermissionManager.hasContentLevelPermission(notif.getReceiver(), "View", workingContentEntityObject)) ||
                                (contentPermissionManager.hasContentLevelPermission(notif.getReceiver(), "Edit", workingContentEntityObject))) &&
                                (space != null && permissionManager.hasPermission(notif.getReceiver(), Permission.VIEW, space))) {

                            permissionManager.withExemption(() -> {
                                sendMailNotification(currentUser, event, workingContentEntityObject, title, notif, notificationsSender, conversionContext);
                            });
                            it.remove();
                        }
                    }

                    // The second pass uses userPermission with null user groups. Only a space
                    // permission granted to the receiver by name, or to any group named in
                    // createGroupMaps, qualifies. With a null space the permission list is empty
                    // and nobody qualifies.
                    remainingNotificationList.forEach(notif -> {
                        boolean valid = ((contentPermissionManager.hasContentLevelPermission(notif.getReceiver(), "View", workingContentEntityObject)) ||
                                (contentPermissionManager.hasContentLevelPermission(notif.getReceiver(), "Edit", workingContentEntityObject))) &&
                                userPermission(notif.getReceiver(), null, groups, space);

                        if (LOG.isDebugEnabled())
                            LOG.debug("contentPermissionSet user  " + notif.getReceiver().getName() + " valid = " + valid);

                        if (valid) {
                            permissionManager.withExemption(() -> {
                                sendMailNotification(currentUser, event, workingContentEntityObject, title, notif, notificationsSender, conversionContext);
                            });
                        }
                    });
                } catch (Exception e) {
                    LOG.error("Exception " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Removes duplicate Notification entries, keeping the first one per receiver.
     */
    private List<Notification> removeDuplicateNotification(List<Notification> notifications) {
        // Null or empty input gives a new empty list, never null.
        if (notifications == null || notifications.isEmpty()) return new ArrayList<>();

        final java.util.Set<String> seenReceivers = new java.util.HashSet<>();
        final java.util.List<Notification> unique = new java.util.ArrayList<>(notifications.size());

        for (final Notification notif : notifications) {
            if (notif == null) continue;
            final ConfluenceUser receiver = notif.getReceiver();
            if (receiver == null) continue;

            // Stable identity for the final recipient.
            String key = receiver.getName();
            if (key == null || key.isEmpty()) {
                key = (receiver.getKey() != null) ? receiver.getKey().getStringValue() : null;
            }
            if (key == null || key.isEmpty()) {
                key = "@" + System.identityHashCode(receiver);
            }

            // Lowercasing with Locale.ROOT makes "Bob" and "bob" one receiver; Set.add returns
            // false on a repeat, so later ones are dropped.
            if (seenReceivers.add(key.toLowerCase(Locale.ROOT))) {
                unique.add(notif);
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("removeDuplicateNotification: in={} out={}", notifications.size(), unique.size());
        }
        return unique;
    }

    /**
     * Collects the watches that may lead to mail. Direct watches on the content are always
     * included. Space-level watches are added by content type and only kept when
     * filterNotificationBySpace accepts the receiver. No disabled users means an empty list and no
     * lookups. The result can hold the same receiver several times; the mail step removes repeats.
     */
    private List<Notification> findNotificationList(List<String> disabledUsers, ContentEvent event) {
        List<Notification> notificationGlobalList = new ArrayList<>();
        if (disabledUsers == null || disabledUsers.size() == 0) return notificationGlobalList;

        List<Notification> notificationList = notificationManager.getNotificationsByContent(event.getContent());
        // Direct watchers are added without the space filter applied to the space-level lists
        // below.
        notificationGlobalList.addAll(notificationList);

        if (event instanceof PageEvent) {
            Page page = ((PageEvent) event).getPage();
            // A null type asks for space watches of any content type; pages query only that one.
            List<Notification> pageNotification = notificationManager.getNotificationsBySpaceAndType(page.getSpace(), null);
            List<Notification> filterPageNotification = filterNotificationBySpace(pageNotification, page.getSpace());
            notificationGlobalList.addAll(filterPageNotification);
        }

        if (event instanceof CommentEvent) {
            Comment comment = ((CommentEvent) event).getComment();
            List<Notification> pageNotification = new ArrayList<>();
            // Comments gather space watches for the comment type and for any type, plus direct
            // watches on the comment's container page or blog post.
            pageNotification.addAll(notificationManager.getNotificationsBySpaceAndType(comment.getSpace(), event.getContent().getTypeEnum()));
            pageNotification.addAll(notificationManager.getNotificationsBySpaceAndType(comment.getSpace(), null));
            if (comment.getContainer() != null) {
                pageNotification.addAll(notificationManager.getNotificationsByContent(comment.getContainer()));
            }
            List<Notification> filterPageNotification = filterNotificationBySpace(pageNotification, comment.getSpace());
            notificationGlobalList.addAll(filterPageNotification);
        }
        if (event instanceof BlogPostEvent) {
            BlogPost blogPost = ((BlogPostEvent) event).getBlogPost();
            List<Notification> pageNotification = new ArrayList<>();
            pageNotification.addAll(notificationManager.getNotificationsBySpaceAndType(blogPost.getSpace(), event.getContent().getTypeEnum()));
            pageNotification.addAll(notificationManager.getNotificationsBySpaceAndType(blogPost.getSpace(), null));
            List<Notification> filterPageNotification = filterNotificationBySpace(pageNotification, blogPost.getSpace());
            notificationGlobalList.addAll(filterPageNotification);
        }
        // Only attachments on a Page add space watches; attachments elsewhere keep just their
        // direct watchers.
        if (event instanceof AttachmentEvent && ((AttachmentEvent) event).getAttachedTo() instanceof Page) {
            Page page = (Page)((AttachmentEvent) event).getAttachedTo();
            List<Notification> pageNotification = new ArrayList<>();
            pageNotification.addAll(notificationManager.getNotificationsBySpaceAndType(page.getSpace(), event.getContent().getTypeEnum()));
            pageNotification.addAll(notificationManager.getNotificationsBySpaceAndType(page.getSpace(), null));
            List<Notification> filterPageNotification = filterNotificationBySpace(pageNotification, page.getSpace());
            notificationGlobalList.addAll(filterPageNotification);
        }


        return notificationGlobalList;
    }

    /**
     * Keeps a watch only if its receiver belongs to the disabled groups configured in DAO and
     * userPermission finds a matching space permission for the user, one of their groups or a
     * configured group.
     */
    private List<Notification> filterNotificationBySpace(List<Notification> pageNotification, Space space) {
        List<Notification> filterPageNotification = new ArrayList<>();
        Map<String, String> groups = createGroupMaps();

        pageNotification.forEach(notification -> {
            if (helperService.isUserInGroups(notification.getReceiver(), DAO.getIUMGroupsDisabled())) {
                List<String> userGroups = helperService.getGroupsForUser(notification.getReceiver());
                boolean hasUserPermission = userPermission(notification.getReceiver(), userGroups, groups, space);
                if (hasUserPermission) filterPageNotification.add(notification);
            }
        });

        return filterPageNotification;
    }

    /**
     * Pairs enabled and disabled group names by position from their comma lists. Example: "a,b"
     * with "x" gives {a=x}; b has no partner and is ignored. Names are not trimmed, so "a, b"
     * yields " b". A repeated enabled name keeps its last partner.
     */
    private Map<String, String> createGroupMaps() {
        Map<String, String> groups = new HashMap<>();
        String[] iumEnableGroups = DAO.getIUMGroups().split(",");
        String[] iumDisableGroups = DAO.getIUMGroupsDisabled().split(",");

        // Pairs enabled and disabled groups by position
        int pairCount = Math.min(iumEnableGroups.length, iumDisableGroups.length);
        for (int i = 0; i < pairCount; i++) groups.put(iumEnableGroups[i], iumDisableGroups[i]);
        return groups;
    }

    /**
     * True when the space has a generic space permission given to the user by name, to one of
     * userGroups, or to any group that appears in groups as key or value. A null space always
     * yields false.
     */
    private boolean userPermission(ConfluenceUser user, List<String> userGroups, Map<String, String> groups, Space space) {
        List<SpacePermission> permissionList = (space != null) ? space.getPermissions() : Collections.emptyList();
        List<SpacePermission> userPermissionList = permissionList.stream().filter(sp -> {
            // Only GENERIC_SPACE_PERMISSIONS types count; other permission types in the space are
            // ignored.
            if (SpacePermission.GENERIC_SPACE_PERMISSIONS.contains(sp.getType())) {
                // User names are compared with equals, so case must match.
                if (sp.getUserSubject() != null && sp.getUserSubject().getName().equals(user.getName())) {
                    return true; //contains user
                }
                if (sp.getGroup() != null && userGroups != null && userGroups.contains(sp.getGroup())) {
                    return true; //contains group
                }
                // Because both keys and values are checked, a permission for any configured
                // enabled or disabled group qualifies every user, not only members of that group.
                if (sp.getGroup() != null && groups != null && (groups.containsKey(sp.getGroup()) || groups.containsValue(sp.getGroup()))) {
                    return true; //contains disabled group
                }
            }
            return false;
        }).toList();

        return !userPermissionList.isEmpty();
    }

    /**
     * Narrows the mentioned names. With no space it returns an empty set. If any space permission
     * names an enabled group, all mentions pass unchanged. Otherwise a mentioned disabled user
     * stays when a collected watch belongs to them or when they hold a direct space permission.
     * The callers still check disabled membership per user.
     */
    private Set<String> filterNotificationFromExisting(List<String> disabledUsers, List<Notification> notificationGlobalList, ContentEvent event, Set<String> mentionedUsernames) {

        final Space space = extractSpaceFromEvent(event);
        // A null setting gives no enabled groups. The split does not trim, so group names must
        // match exactly.
        List enableGroups = (DAO.getIUMGroups() != null ? List.of(DAO.getIUMGroups().split(",")) : null);

        Set<String> iumEnableGroups = new HashSet<>();
        if (enableGroups != null) iumEnableGroups.addAll(enableGroups);

        Set<String> spacePermissionUsernames = new HashSet<>();
        Set<String> spacePermissionGroups = new HashSet<>();
        Set<String> filterMentionedUsernames = new HashSet<>();

        // With no space (content other than a page, comment, blog post or attachment) the result is
        // empty, so no mention is sent.
        if (space == null) return filterMentionedUsernames;

        for (SpacePermission spacePermission : space.getPermissions()) {
            // A direct user permission counts only for a mentioned user whose permission type is
            // in the generic, read-only or full permission type sets.
            if ((spacePermission.getUserSubject() != null) && (mentionedUsernames.contains(spacePermission.getUserSubject().getName())) &&
                    (SpacePermission.GENERIC_SPACE_PERMISSIONS.contains(spacePermission.getType()) || SpacePermission.READ_ONLY_SPACE_PERMISSIONS.contains(spacePermission.getType()) || SpacePermission.PERMISSION_TYPES.contains(spacePermission.getType()))) {
                spacePermissionUsernames.add(spacePermission.getUserSubject().getName());
            } else if (spacePermission.getGroup() != null && iumEnableGroups.contains(spacePermission.getGroup()) && spacePermissionGroups.add(spacePermission.getGroup())) {
                spacePermissionGroups.add(spacePermission.getGroup());
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("spacePermissionUsernames=" + String.join(",", spacePermissionUsernames));
            LOG.debug("spacePermissionGroups=" + String.join(",", spacePermissionGroups));
            LOG.debug("mentionedUsernames=" + String.join(",", mentionedUsernames));
        }

        // One permission held by an enabled group is enough to skip all per-user filtering.
        if (spacePermissionGroups.size() > 0) {
            return mentionedUsernames;
        }

        for (String mentionedUsername : mentionedUsernames) {
            if (disabledUsers.contains(mentionedUsername)) {
                // Receiver names match case-insensitively and the receiver's spelling is kept.
                // Example: mention "bob" and receiver "Bob" add "Bob".
                for (Notification notification : notificationGlobalList)
                    if (mentionedUsername.equalsIgnoreCase(notification.getReceiver().getName()))
                        filterMentionedUsernames.add(notification.getReceiver().getName());
                if (spacePermissionUsernames.contains(mentionedUsername))
                    filterMentionedUsernames.add(mentionedUsername);
            }
        }

        if (LOG.isDebugEnabled())
            LOG.debug("filterNotificationFromExisting filterMentionedUsernames=" + String.join(", ", filterMentionedUsernames));

        return filterMentionedUsernames;
    }

    /**
     * Builds the mail data. The base comes from getNotificationDataForEvent, with original as the
     * entity. Each event type then picks its template name and fills the context keys those
     * templates read. A default template and content are applied if missing, and originalContent
     * is always set last.
     */
    private NotificationData prepareNotificationData(ConfluenceUser currentUser, ContentEvent event, ContentEntityObject original, String title, Notification notif) {
        NotificationData notificationData = getNotificationDataForEvent(event, currentUser, original);
        notificationData.setSubject(title);

        if (event instanceof AttachmentEvent) {
            // A copy of the event's attachments, placed in the context under "attachments".
            ArrayList<Attachment> attachments = new ArrayList<>(((AttachmentEvent) event).getAttachments());
            // Remove and trash events use the removed template; create and update events use the
            // added one.
            if (((event instanceof AttachmentRemoveEvent) || (event instanceof AttachmentTrashedEvent))) {
                notificationData.setTemplateName("attachment-removed-notification.vm");
            } else {
                notificationData.setTemplateName("attachment-added-notification.vm");
            }
            notificationData.addToContext("contentType", "attachment");
            notificationData.addToContext("page.type", "attachment");
            notificationData.addToContext("attachment.id", event.getContent().getId());
            notificationData.addToContext("attachments", attachments);
            // Only a Page container goes into "page"; other containers put null.
            notificationData.addToContext("page", (((AttachmentEvent) event).getAttachedTo() instanceof Page) ?  (Page) ((AttachmentEvent) event).getAttachedTo() : null);
        } else if (event instanceof CommentEvent) {
            if (event instanceof CommentUpdateEvent) {
                notificationData.setTemplateName("comment-edited-notification.vm");
            } else {
                notificationData.setTemplateName("comment-added-notification.vm");
            }
            notificationData.addToContext("contentType", "comment");
            notificationData.addToContext("page.type", "comment");
            notificationData.addToContext("comment.id", event.getContent().getId());
            notificationData.addToContext("comment", event.getContent());
            // A comment on an AbstractPage exposes it as "page"; any other container puts null.
            notificationData.addToContext("page", (((CommentEvent) event).getComment().getContainer() instanceof AbstractPage) ? (AbstractPage) ((CommentEvent) event).getComment().getContainer() : null);
            notificationData.addToContext("originalContent", (original == null) ? event.getContent() : original);
            notificationData.addToContext("url", ((CommentEvent) event).getComment().getUrlPath());
            if (notif.getReceiver() != null) {
                // The avatar's data source name becomes the content id the template refers to for
                // the image.
                DataHandler avatarDataHandler = createAvatarDataHandler(notif.getReceiver());
                notificationData.addToContext("avatarCid", avatarDataHandler.getName());
                notificationData.addToContext("parentAvatar", avatarDataHandler.getName());
            } else {
                notificationData.addToContext("avatarCid", "");
                notificationData.addToContext("parentAvatar", "");
            }
            // Uses the content the comment belongs to, as a long id and as the object under
            // "content".
            notificationData.addToContext("contentId", ((CommentEvent) event).getComment().getContentEntityObject().getContentId().asLong());
            notificationData.addToContext("content", ((CommentEvent) event).getComment().getContentEntityObject());
            // The comment body in storage format with user links rewritten by resolveAcLinks. The
            // same string goes under three keys.
            String body = ((CommentEvent) event).getComment().getBodyContent().getBody();
            body = resolveAcLinks(body);
            notificationData.addToContext("contentHtml", body);
            notificationData.addToContext("commentHtml", body);
            notificationData.addToContext("inlineContext", body);
        } else if (event instanceof PageEvent) {
            if (event instanceof PageCreateEvent) {
                notificationData.setTemplateName("page-added-notification.vm");
            } else if (event instanceof PageTrashedEvent) {
                notificationData.setTemplateName("page-edited-notification.vm");
            } else {
                notificationData.setTemplateName("page-edited-notification.vm");
            }
            if (notif.getReceiver() != null) {
                // Pages take the avatar name straight from the data source without a DataHandler.
                notificationData.addToContext("avatarCid", dataSourceFactory.getAvatar(notif.getReceiver()).getName());
            }
            notificationData.addToContext("contentType", "page");
            notificationData.addToContext("page.id", event.getContent().getId());
            notificationData.addToContext("page", event.getContent());
        } else if (event instanceof BlogPostEvent) {
            if (event instanceof BlogPostCreateEvent) {
                notificationData.setTemplateName("page-added-notification.vm");
            } else {
                notificationData.setTemplateName("page-edited-notification.vm");
            }
            if (notif.getReceiver() != null) {
                // In blog posts this avatarCid is replaced further down by the DataHandler name.
                notificationData.addToContext("avatarCid", dataSourceFactory.getAvatar(notif.getReceiver()).getName());
            }
            notificationData.addToContext("contentType", "page");
            notificationData.addToContext("page.id", event.getContent().getId());
            notificationData.addToContext("page", event.getContent());
            notificationData.addToContext("url", ((BlogPostEvent) event).getBlogPost().getUrlPath());
            if (notif.getReceiver() != null) {
                DataHandler avatarDataHandler = createAvatarDataHandler(notif.getReceiver());
                notificationData.addToContext("avatarCid", avatarDataHandler.getName());
                notificationData.addToContext("parentAvatar", avatarDataHandler.getName());
            } else {
                notificationData.addToContext("avatarCid", "");
                notificationData.addToContext("parentAvatar", "");
            }
            notificationData.addToContext("contentId", event.getContent().getContentId().asLong());
            notificationData.addToContext("content", event.getContent());
            // The blog body, with user links rewritten like comment bodies, is shared across the
            // three HTML keys.
            String body = ((BlogPostEvent) event).getBlogPost().getBodyContent().getBody();
            body = resolveAcLinks(body);
            notificationData.addToContext("contentHtml", body);
            notificationData.addToContext("commentHtml", body);
            notificationData.addToContext("inlineContext", body);
        } else {
            // Any other event type, attachments excluded, falls back to the page-edited template
            // with the content as "page".
            notificationData.setTemplateName("page-edited-notification.vm");
            notificationData.addToContext("contentType", "page");
            notificationData.addToContext("page.id", event.getContent().getId());
            notificationData.addToContext("page", event.getContent());
        }

        // Guarantees the sender always receives a template name, defaulting to the edited-page
        // template.
        if (notificationData.getTemplateName() == null || notificationData.getTemplateName().isEmpty()) {
            notificationData.setTemplateName("page-edited-notification.vm");
            LOG.info("TemplateName wasEmpty =>" + notificationData.getTemplateName());
        }

        // Puts the event content in the context when the common context has none.
        if (notificationData.getCommonContext().getContent() == null) {
            LOG.info("Find notificationData.getCommonContext().getContent()==null ");
            notificationData.addToContext("content", event.getContent());
        }

        // Set last, so it overrides the comment branch's entry; both hold original if given, else
        // the event content.
        notificationData.addToContext("originalContent", (original == null) ? event.getContent() : original);
        return notificationData;
    }

    /**
     * Sends one watcher mail. All errors are caught and logged, so one failing receiver never
     * stops the loop in the caller. When the receiver wants differences shown, both content and
     * original must exist. A missing one is filled from the other, and the mail is skipped if
     * either is still missing.
     */
    private void sendMailNotification(ConfluenceUser currentUser, ContentEvent event, ContentEntityObject original, String title, Notification notif, NotificationsSender notificationsSender, ConversionContext conversionContext) {
        try {
            NotificationData notificationData = prepareNotificationData(currentUser, event, original, title, notif);

            // The receiver's own preferences decide whether diffs are required.
            UserPreferences userPreferences = userAccessor.getUserPreferences(notif.getReceiver());

            boolean showDiffs = userPreferences.isShowDifferencesInNotificationEmails();
            if (showDiffs && (notificationData.getCommonContext().getContent() == null || original == null)) {
                if (notificationData.getCommonContext().getContent() == null && original != null) {
                    notificationData.addToContext("content", original);
                } else if (notificationData.getCommonContext().getContent() != null && original == null) {
                    // Reassigns only the local parameter, so the event content acts as the
                    // original for this mail alone.
                    original = event.getContent();
                    notificationData.addToContext("originalContent", event.getContent());
                }
                if (notificationData.getCommonContext().getContent() == null || original == null) {
                    LOG.warn("Mail Notification send to watching [skip] author=" + currentUser.getName() + " ==> " + ((notif.getReceiver() != null) ? notif.getReceiver().getName() : "N/A") + " with empty content");
                    return;
                }
            }
            // Runs after the diff checks so skipped mails never reach the sender.
            setPermissionEntity(notificationData);
            notificationsSender.sendNotification(notif, notificationData, conversionContext);
            if (LOG.isDebugEnabled())
                LOG.debug("Mail Notification send to watching author=" + currentUser.getName() + " TemplateName=" + notificationData.getTemplateName() + " ==> " + ((notif.getReceiver() != null) ? notif.getReceiver().getName() : "N/A") + " with email=" + ((notif.getReceiver() != null) ? notif.getReceiver().getEmail() : "N/A"));
        } catch (Exception e) {
            LOG.error("sendMailNotification Exception " + e.getMessage(), e);
        }
    }

    /**
     * Blocks on the future from createOrUpdate, so the event thread waits until the notification
     * is stored. Interruption or execution errors reach the caller's catch.
     */
    private com.atlassian.mywork.model.Notification sendInAppNotification(User user, com.atlassian.mywork.model.Notification notification) throws InterruptedException, ExecutionException {
        if (LOG.isInfoEnabled())
            LOG.info("InApp Notification send to watching " + user.getName() + " ==> with title=" + ((notification.getTitle() != null) ? notification.getTitle() : "N/A"));
        // The notification is created or updated under the user's name.
        return localNotificationService.createOrUpdate(user.getName(), notification).get();
    }

    /**
     * A user unknown to Crowd counts as inactive, which blocks every send path that calls this.
     */
    private boolean isInactiveUser(String username) {
        com.atlassian.crowd.embedded.api.User user = this.crowdService.getUser(username);
        return (user == null || !user.isActive());
    }

    /**
     * Resolves user links stored in storage format.
     *
     * Example:
     *  <ac:link><ri:user ri:userkey="..."/></ac:link>
     *
     * is transformed into:
     *  <a class="user-mention" href="~display/&lt;username&gt;">username</a>
     */
    private String resolveAcLinks(String body) {
        // Empty bodies and bodies without a ri:user tag are returned unchanged without running the
        // regex.
        if (body == null || body.isEmpty()) return body;
        if (!body.contains("<ri:user")) return body;

        final Matcher matcher = AC_USER_LINK_PATTERN.matcher(body);
        final StringBuffer output = new StringBuffer();
        boolean replaced = false;

        while (matcher.find()) {
            final String userKey = matcher.group(2);
            final String username = resolveUsernameFromUserKey(userKey);

            // A key that does not resolve keeps its original markup, copied literally through
            // quoteReplacement.
            if (username == null || username.trim().isEmpty()) {
                matcher.appendReplacement(output, Matcher.quoteReplacement(matcher.group(0)));
                continue;
            }

            // URLEncoder turns spaces into "+", which is then replaced with %20 for use in a path.
            // Example: "ann lee" becomes "ann%20lee".
            final String encodedUsername = URLEncoder.encode(username, StandardCharsets.UTF_8).replace("+", "%20");
            // The visible name is HTML-escaped while the href uses the URL-encoded form.
            final String replacement = "<a class=\"user-mention\" href=\"~display/" + encodedUsername + "\">" + escapeHtml(username) + "</a>";
            // quoteReplacement keeps "$" and "\" in the replacement from being read as group
            // references or escapes.
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement));
            replaced = true;
        }

        // If no link resolved, the buffered output is discarded and the body returned as is.
        // appendTail adds the text after the last match.
        if (!replaced) return body;
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * Looks up a user by key via reflection. It tries every public one-argument method on the
     * runtime class named getUserByKey or getExistingUserByKey. The first user whose getName() is
     * non-null wins. getMethods returns methods in no fixed order, so which candidate runs first
     * is not defined. Blank keys and any reflective failure give null.
     */
    private String resolveUsernameFromUserKey(String userKey) {
        if (userKey == null || userKey.trim().isEmpty()) return null;

        // Resolve the userkey without depending on a specific Confluence class/method.
        try {
            for (final Method method : userAccessor.getClass().getMethods()) {
                final String methodName = method.getName();
                if (!"getUserByKey".equals(methodName) && !"getExistingUserByKey".equals(methodName)) continue;
                if (method.getParameterCount() != 1) continue;

                // A null argument means the parameter type cannot be built from a string, so that
                // method is skipped.
                final Object arg = buildUserKeyArgument(method.getParameterTypes()[0], userKey);
                if (arg == null) continue;

                final Object user = method.invoke(userAccessor, arg);
                if (user == null) continue;

                try {
                    // getName is looked up on the returned object's class, so any user type with a
                    // public getName works.
                    final Method getNameMethod = user.getClass().getMethod("getName");
                    final Object value = getNameMethod.invoke(user);
                    if (value != null) return String.valueOf(value);
                } catch (Exception ignored) {
                    // Not every implementation exposes getName(); skip this candidate.
                }
            }
        } catch (Exception e) {
            LOG.debug("Unable to resolve username for userKey {}", userKey, e);
        }

        return null;
    }

    /**
     * Turns the key string into the argument a lookup method expects. A String parameter takes it
     * directly. A type whose name ends in UserKey is tried with a String constructor, then static
     * valueOf(String), then static fromString(String). Anything else, or any failure, gives null.
     */
    private Object buildUserKeyArgument(Class<?> parameterType, String userKey) {
        try {
            if (String.class.equals(parameterType)) return userKey;
            // Only types whose class name ends in UserKey are tried, so unrelated parameter types
            // are never constructed.
            if (!parameterType.getName().endsWith("UserKey")) return null;

            try {
                return parameterType.getConstructor(String.class).newInstance(userKey);
            } catch (NoSuchMethodException ignored) {
                // Try static factories below.
            }

            try {
                Method valueOf = parameterType.getMethod("valueOf", String.class);
                return valueOf.invoke(null, userKey);
            } catch (NoSuchMethodException ignored) {
                // Try fromString below.
            }

            try {
                Method fromString = parameterType.getMethod("fromString", String.class);
                return fromString.invoke(null, userKey);
            } catch (NoSuchMethodException ignored) {
                // No compatible creation style found.
            }
        } catch (Exception e) {
            LOG.debug("Unable to build key argument for {}", parameterType.getName(), e);
        }

        return null;
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped again.
     * Example: a<b becomes a&lt;b; null or empty gives "".
     */
    private String escapeHtml(String input) {
        if (input == null || input.isEmpty()) return "";
        return input
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Sets the private permissionEntity field to null by reflection. getDeclaredField searches
     * only the runtime class itself, not its superclasses. A failure is logged at debug and
     * sending goes on.
     */
    private void setPermissionEntity(NotificationData notificationData) {
        try {
            Field permissionEntityField = notificationData.getClass().getDeclaredField("permissionEntity");
            permissionEntityField.setAccessible(true);
            permissionEntityField.set(notificationData, null);
        } catch (Exception e) { //NoSuchFieldException, IllegalAccessException
            LOG.debug("Exception permissionEntity accessible=" + e.getMessage());
        }

    }

    /**
     * Builds the mail data for the acting user and entity, with the true flag passed to the
     * NotificationData constructor. The event goes into the common context. The parameter already
     * has the ContentEvent type, so the content is set whenever event is non-null.
     */
    private NotificationData getNotificationDataForEvent(ContentEvent event, User user, ConfluenceEntityObject entity) {
        NotificationData notificationData = new NotificationData(user, true, entity);
        NotificationContext commonContext = notificationData.getCommonContext();

        if (event instanceof com.atlassian.confluence.event.events.content.ContentEvent) {
            commonContext.setContent(event.getContent());
        }
        commonContext.setEvent(event);

        return notificationData;
    }

    /**
     * Pages and blog posts are prefixed with their space title. Example: space Docs and page Intro
     * give "Docs > Intro". Comments and attachments keep only their own display title.
     */
    private String buildTitle(ContentEvent event, ContentEntityObject original) {
        String title = event.getContent().getDisplayTitle();
        if (event instanceof PageEvent) {
            Page page = ((PageEvent) event).getPage();
            title = page.getSpace().getDisplayTitle() + " > " + title;
        } else if (event instanceof BlogPostEvent) {
            BlogPost blogPost = ((BlogPostEvent) event).getBlogPost();
            title = blogPost.getSpace().getDisplayTitle() + " > " + title;
        }
        return title;
    }

    /**
     * Builds a mywork notification with title, item title and body text from the comment, page or
     * blog post. For comments the item title is the container's title. Any other content returns
     * null, which the in-app step treats as nothing to send.
     */
    private com.atlassian.mywork.model.Notification createNotification(ContentEvent event) {
        NotificationBuilder notificationBuilder = (new NotificationBuilder())
                .application(PLUGIN_KEY)
                .groupingId(PLUGIN_KEY);
        if (event instanceof CommentEvent commentEvent) {
            notificationBuilder
                    .title(commentEvent.getComment().getDisplayTitle())
                    .itemTitle(commentEvent.getComment().getContainer().getTitle())
                    .description(commentEvent.getComment().getBodyAsString());
        } else if (event instanceof PageEvent) {
            PageEvent pageEvent = (PageEvent) event;
            notificationBuilder
                    .title(pageEvent.getPage().getTitle())
                    .itemTitle(pageEvent.getPage().getDisplayTitle())
                    .description(pageEvent.getPage().getBodyAsString());
        } else if (event instanceof BlogPostEvent blogPostEvent) {
            notificationBuilder
                    .title(blogPostEvent.getBlogPost().getDisplayTitle())
                    .itemTitle(blogPostEvent.getBlogPost().getTitle())
                    .description(blogPostEvent.getBlogPost().getBodyAsString());
        } else {
            return null;
        }

        return notificationBuilder.createNotification();
    }

    /**
     * Wraps the user's avatar data source so its name can serve as the inline image id.
     */
    private DataHandler createAvatarDataHandler(ConfluenceUser user) {
        DataSource avatarDataSource = dataSourceFactory.getAvatar(user);
        return new DataHandler(avatarDataSource);
    }

    /**
     * True only when a permission row has type "VIEWSPACE" and names exactly this group, with no
     * trimming. A null space or blank group gives false.
     */
    private boolean groupHasSpaceViewPermission(Space space, String groupName) {
        if (space == null || groupName == null || groupName.trim().isEmpty()) {
            return false;
        } else {
            return space.getPermissions().stream().anyMatch((p) -> "VIEWSPACE".equals(p.getType()) && groupName.equals(p.getGroup()));
        }
    }

    /**
     * Page, comment, blog post and attachment content yield their space. Any other content yields
     * null.
     */
    private Space extractSpaceFromEvent(ContentEvent event) {
        // The instanceof checks run independently; the last matching type decides the space, and
        // unmatched content leaves null.
        Space space = null;
        if (event.getContent() instanceof Page) {
            Page page = (Page) event.getContent();
            space = page.getSpace();
        }
        if (event.getContent() instanceof Comment) {
            Comment comment = (Comment) event.getContent();
            space = comment.getSpace();
        }
        if (event.getContent() instanceof BlogPost) {
            BlogPost blogPost = (BlogPost) event.getContent();
            space = blogPost.getSpace();
        }
        if (event.getContent() instanceof Attachment) {
            space = ((Attachment) event.getContent()).getSpace();
        }
        return space;
    }

    /**
     * Maps comments to "a comment" and blog posts to "a blog post"; every other type, attachments
     * included, becomes "a page".
     */
    private static String getContentTypeDescription(ContentEntityObject content) {
        String contentTypeDescription;
        switch (content.getTypeEnum()) {
            case COMMENT:
                contentTypeDescription = "a comment";
                break;
            case BLOG:
                contentTypeDescription = "a blog post";
                break;
            default:
                contentTypeDescription = "a page";
        }

        return contentTypeDescription;
    }

    /**
     * True when any group from either comma list has VIEWSPACE on the space. Both settings must be
     * non-empty, or the result is false without any check. The second loop runs even after the
     * first has found a match.
     */
    private boolean hasIUMGroupAccess(Space space) {
        boolean hasSpaceAccess = false;
        String enableGroupNames = DAO.getIUMGroups();
        String disableGroupNames = DAO.getIUMGroupsDisabled();
        if (!StringUtils.isEmpty(enableGroupNames) && !StringUtils.isEmpty(disableGroupNames)) {
            for (String groupName : disableGroupNames.split(",")) {
                if (this.groupHasSpaceViewPermission(space, groupName)) {
                    hasSpaceAccess = true;
                    break;
                }
            }

            for (String groupName : enableGroupNames.split(",")) {
                if (this.groupHasSpaceViewPermission(space, groupName)) {
                    hasSpaceAccess = true;
                    break;
                }
            }
        }

        return hasSpaceAccess;
    }

    /**
     * Null user or space yields false without asking the permission manager.
     */
    private boolean userCanViewSpace(ConfluenceUser user, Space space) {
        if (user != null && space != null) {
            return this.permissionManager.hasPermission(user, Permission.VIEW, space);
        } else {
            return false;
        }
    }
}
