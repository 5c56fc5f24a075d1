/*
 * Forwards Confluence content events to the stored webhooks. Once Spring has built the bean,
 * afterPropertiesSet registers it with the EventPublisher and destroy unregisters it. Each
 * @EventListener method hands the event to send, along with the content before the change for the
 * three update events. send checks the licence, maps the event to its MyEvents constant and
 * filters all stored webhooks through matches. On the first match it builds one MessageDetails,
 * and post renders each matching webhook's Velocity template with it and POSTs the result, one
 * webhook after another.
 */
package de.landevex.apps.confluence.webhookgen.listener;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostRestoreEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostTrashedEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentCreateEvent;
import com.atlassian.confluence.event.events.content.comment.CommentUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;

import de.landevex.apps.confluence.webhookgen.ao.AoService;
import de.landevex.apps.confluence.webhookgen.ao.MyEvents;
import de.landevex.apps.confluence.webhookgen.ao.WebHook2;
import de.landevex.apps.confluence.webhookgen.conditions.ConditionEvaluatorWebHookImpl;

import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Sends the webhooks: on each content event named in MyEvents, every enabled webhook that selected
 * the event and the content's space gets its payload template rendered with the event's
 * MessageDetails (as $message) and POSTed to its URL.
 */
@Named
public class WebHookListener implements InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(WebHookListener.class);

    @ComponentImport
    private final EventPublisher eventPublisher;
    @ComponentImport
    private final SettingsManager settingsManager;
    private final AoService aoService;
    /**
     * One client serves all sends. Its 10-second limit covers only opening the connection, while
     * post sets a separate 30-second limit per request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Inject
    public WebHookListener(EventPublisher eventPublisher, SettingsManager settingsManager, AoService aoService) {
        this.eventPublisher = eventPublisher;
        this.settingsManager = settingsManager;
        this.aoService = aoService;
    }

    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onBlogPostCreate(BlogPostCreateEvent event) {
        send(event, null);
    }

    /**
     * Update events pass the version before the change, which diff compares with the current body;
     * all other events pass null and get an empty diff.
     */
    @EventListener
    public void onBlogPostUpdate(BlogPostUpdateEvent event) {
        send(event, event.getOriginalBlogPost());
    }

    @EventListener
    public void onBlogPostRemove(BlogPostRemoveEvent event) {
        send(event, null);
    }

    @EventListener
    public void onBlogPostTrashed(BlogPostTrashedEvent event) {
        send(event, null);
    }

    @EventListener
    public void onBlogPostRestore(BlogPostRestoreEvent event) {
        send(event, null);
    }

    @EventListener
    public void onPageCreate(PageCreateEvent event) {
        send(event, null);
    }

    @EventListener
    public void onPageUpdate(PageUpdateEvent event) {
        send(event, event.getOriginalPage());
    }

    @EventListener
    public void onPageTrashed(PageTrashedEvent event) {
        send(event, null);
    }

    @EventListener
    public void onPageRemove(PageRemoveEvent event) {
        send(event, null);
    }

    @EventListener
    public void onPageRestore(PageRestoreEvent event) {
        send(event, null);
    }

    @EventListener
    public void onPageView(PageViewEvent event) {
        send(event, null);
    }

    @EventListener
    public void onCommentCreate(CommentCreateEvent event) {
        send(event, null);
    }

    @EventListener
    public void onCommentUpdate(CommentUpdateEvent event) {
        send(event, event.getOriginalComment());
    }

    /**
     * True when the webhook is enabled, selected the event (bit 1 << ordinal of the event) and
     * lists the space key in its comma list of space keys, or lists none.
     */
    static boolean matches(WebHook2 webHook, MyEvents event, String spaceKey) {
        // events is a bit set over MyEvents ordinals: a value of 5 (binary 101) selects the
        // constants at ordinals 0 and 2. Any other event fails here, as does a disabled webhook.
        if (!webHook.getEnabled() || (webHook.getEvents() & (1L << event.ordinal())) == 0) {
            return false;
        }
        String keys = webHook.getSpaceKeys();
        if (keys == null || keys.isBlank()) {
            return true;
        }
        // Keys are trimmed and compared without case, so the list "DS, other" matches the space
        // keys "ds" and "OTHER".
        return Arrays.stream(keys.split(",")).map(String::trim).anyMatch(k -> k.equalsIgnoreCase(spaceKey));
    }

    private void send(ContentEvent event, ContentEntityObject original) {
        // The licence is checked first, so an unlicensed app reads no webhooks and sends nothing.
        if (!ConditionEvaluatorWebHookImpl.isLicenseValid()) {
            log.debug("unlicensed, no webhooks sent");
            return;
        }
        // The simple name of the event's runtime class must equal a MyEvents constant name;
        // otherwise valueOf throws IllegalArgumentException.
        MyEvents type = MyEvents.valueOf(event.getClass().getSimpleName());
        ContentEntityObject content = event.getContent();
        // Comments carry their own space; all other content is cast to AbstractPage, which covers
        // pages and blog posts.
        Space space = content instanceof Comment ? ((Comment) content).getSpace() : ((AbstractPage) content).getSpace();
        // Content without a space gets the key "", which a webhook with a null or blank space list
        // still accepts.
        String spaceKey = space == null ? "" : space.getKey();
        MessageDetails details = null;
        for (WebHook2 webHook : aoService.all()) {
            if (!matches(webHook, type, spaceKey)) {
                continue;
            }
            // Details are built lazily and shared. With no matching webhook there is no user
            // lookup and no diff, and every match gets the same MessageDetails.
            if (details == null) {
                details = details(type, space, content, original);
            }
            // post blocks until the receiver answers or a timeout ends it, so a slow receiver
            // delays the webhooks after it.
            post(webHook, details);
        }
    }

    private MessageDetails details(MyEvents type, Space space, ContentEntityObject content, ContentEntityObject original) {
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        ConfluenceUser actor = AuthenticatedUserThreadLocal.get();
        ConfluenceUser creator = content.getCreator();
        ConfluenceUser updater = content.getLastModifier();
        // For a comment the title is that of the page or blog post it belongs to, while the link
        // and the body still come from the comment.
        String title = content instanceof Comment ? ((Comment) content).getContainer().getTitle() : content.getTitle();
        return new MessageDetails(action(type), space == null ? "" : space.getName(), name(actor), title,
                baseUrl + content.getUrlPath(), content.getBodyAsString(), name(updater), profile(baseUrl, updater),
                name(creator), profile(baseUrl, creator), diff(original, content), content.getVersionComment());
    }

    /** "PageCreateEvent" gives "created", "BlogPostTrashedEvent" "trashed". */
    private static String action(MyEvents type) {
        // The regex strips the type prefix and the "Event" suffix before the past tense is formed.
        // For example, PageUpdateEvent gives "update" and then "updated", and PageViewEvent gives
        // "view" and then "viewed".
        String verb = type.name().replaceAll("^(Page|BlogPost|Comment)|Event$", "").toLowerCase();
        return verb.endsWith("ed") ? verb : verb.endsWith("e") ? verb + "d" : verb + "ed";
    }

    /**
     * A null user, such as an actor when no one is signed in, yields "" for both the name and the
     * profile link.
     */
    private static String name(ConfluenceUser user) {
        return user == null ? "" : user.getName();
    }

    private static String profile(String baseUrl, ConfluenceUser user) {
        return user == null ? "" : baseUrl + "/display/~" + user.getName();
    }

    /** Unified diff of the body before and after an update; empty for other events. */
    private static String diff(ContentEntityObject original, ContentEntityObject content) {
        if (original == null) {
            return "";
        }
        // lines() splits on \n, \r and \r\n and drops the line ends.
        List<String> before = original.getBodyAsString().lines().toList();
        List<String> after = content.getBodyAsString().lines().toList();
        // The diff uses zero context lines and the file names "before" and "after". Changing "one"
        // to "one\ntwo" gives "--- before", "+++ after", "@@ -2,0 +2,1 @@" and "+two", joined by
        // "\n" with no final line end.
        return String.join("\n", UnifiedDiffUtils.generateUnifiedDiff("before", "after", before, DiffUtils.diff(before, after), 0));
    }

    private void post(WebHook2 webHook, MessageDetails details) {
        try {
            // The template is fetched through AoService by webhook name. A null result means the
            // payload does not parse, and this webhook is skipped with a warning.
            Template template = aoService.getVelocityTemplate(webHook.getName(), webHook.getPayload());
            if (template == null) {
                log.warn("payload of webhook " + webHook.getName() + " does not parse");
                return;
            }
            VelocityContext context = new VelocityContext();
            context.put("message", details);
            StringWriter body = new StringWriter();
            template.merge(context, body);
            // URI.create throws on a malformed URL; like any failure below, it lands in the catch,
            // so one broken webhook does not stop the others. The Content-Type is JSON whatever
            // the template produces.
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(webHook.getWebHookUrl()))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
            // Basic authentication is added only for a non-empty name, and a null password is sent
            // as empty, giving "name:" before Base64 encoding.
            String authName = webHook.getAuthname();
            if (authName != null && !authName.isEmpty()) {
                String credentials = authName + ":" + (webHook.getAuthpass() == null ? "" : webHook.getAuthpass());
                request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            // The body is discarded and the status only logged at debug level, so a 4xx or 5xx
            // answer is not treated as a failure.
            HttpResponse<Void> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.discarding());
            log.debug("webhook " + webHook.getName() + " answered " + response.statusCode());
        } catch (Exception e) {
            log.warn("webhook " + webHook.getName() + " not sent: " + e.getMessage());
        }
    }
}
