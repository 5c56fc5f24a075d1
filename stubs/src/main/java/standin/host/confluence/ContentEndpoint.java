// Stand-in host: what users do to Confluence content (spaces, pages, blog posts, comments, attachments), kept in memory, each publishing the product's event.
package standin.host.confluence;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.attachment.AttachmentCreateEvent;
import com.atlassian.confluence.event.events.content.attachment.AttachmentUpdateEvent;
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
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import standin.host.HostContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Form posts by a signed-in user, below the mount path:
 * <ul>
 * <li>POST {@code /space} key, name: adds a space;</li>
 * <li>POST {@code /page} space, title, body, type (page or blogpost): creates;</li>
 * <li>POST {@code /page/<id>} title, body, versionComment: updates (the event carries the original);</li>
 * <li>POST {@code /page/<id>/remove}, {@code /trash}, {@code /restore}; POST {@code /page/<id>/comment} body;</li>
 * <li>POST {@code /page/<id>/comment/<commentId>} body: edits that comment (the event carries the original);</li>
 * <li>POST {@code /page/<id>/attachment} name, comment: adds the file, or updates the page's file of that name;</li>
 * <li>POST {@code /space/<key>/watch} user (default: the signed-in one): adds a watcher of the space (manage watchers);</li>
 * <li>GET {@code /page/<id>}: views.</li>
 * </ul>
 * Answers JSON {"id":..} or 400/404 with a message.
 */
public class ContentEndpoint extends HttpServlet {
    private final EventPublisher eventPublisher;
    private final Map<String, Space> spaces = new ConcurrentHashMap<>();
    private final Map<Long, AbstractPage> pages = new ConcurrentHashMap<>();
    private final Map<String, Attachment> attachments = new ConcurrentHashMap<>();
    private final Map<String, Comment> comments = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    public ContentEndpoint(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /** Adds a space (also used for seeded spaces). */
    public Space addSpace(String key, String name) {
        Space space = new Space(key);
        space.setName(name == null || name.isEmpty() ? key : name);
        // the product's default space permissions: the groups that may use Confluence view, edit and comment
        for (String group : List.of("confluence-users", "confluence-administrators")) {
            for (String type : List.of("VIEWSPACE", "EDITSPACE", "COMMENT")) {
                space.addPermission(com.atlassian.confluence.security.SpacePermission.createGroupSpacePermission(type, space, group));
            }
        }
        spaces.put(key.toUpperCase(), space);
        return space;
    }

    /** Content created or changed now, for the host's ContentEntityManager (e.g. the daily change digests). */
    private static void changed(ContentEntityObject content) {
        ConfluencePlatformServices platform = HostContext.getComponent(ConfluencePlatformServices.class);
        if (platform != null) {
            platform.saved(content);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String[] path = path(req);
        AbstractPage page = path.length == 2 && path[0].equals("page") ? pages.get(Long.parseLong(path[1])) : null;
        if (page == null) {
            res.sendError(404, "no such page");
            return;
        }
        if (page instanceof Page) {
            eventPublisher.publish(new PageViewEvent(this, (Page) page));
        }
        answer(res, page);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            res.sendError(401, "sign in first");
            return;
        }
        String[] path = path(req);
        if (path.length == 1 && path[0].equals("space")) {
            answer(res, addSpace(req.getParameter("key"), req.getParameter("name")).getKey());
            return;
        }
        if (path.length == 3 && path[0].equals("space") && path[2].equals("watch") && spaces.containsKey(path[1].toUpperCase())) {
            String watcher = valueOr(req.getParameter("user"), user.getName());
            HostContext.getComponent(ConfluencePlatformServices.class).watch(watcher, spaces.get(path[1].toUpperCase()));
            answer(res, path[1].toUpperCase());
            return;
        }
        if (path.length == 1 && path[0].equals("page")) {
            Space space = spaces.get(String.valueOf(req.getParameter("space")).toUpperCase());
            if (space == null) {
                res.sendError(400, "no such space");
                return;
            }
            boolean blog = "blogpost".equals(req.getParameter("type"));
            AbstractPage page = blog ? new BlogPost() : new Page();
            page.setId(ids.incrementAndGet());
            page.setSpace(space);
            page.setTitle(req.getParameter("title"));
            page.setBodyAsString(valueOr(req.getParameter("body"), ""));
            page.setCreator(user);
            page.setLastModifier(user);
            pages.put(page.getId(), page);
            changed(page);
            eventPublisher.publish(blog ? new BlogPostCreateEvent(this, (BlogPost) page) : new PageCreateEvent(this, (Page) page));
            answer(res, page);
            return;
        }
        AbstractPage page = path.length >= 2 && path[0].equals("page") ? pages.get(Long.parseLong(path[1])) : null;
        if (page == null) {
            res.sendError(404, "no such page");
            return;
        }
        String action = path.length >= 3 ? path[2] : "update";
        boolean blog = page instanceof BlogPost;
        switch (action) {
            case "update":
                AbstractPage original = (AbstractPage) page.clone();
                page.setTitle(valueOr(req.getParameter("title"), page.getTitle()));
                page.setBodyAsString(valueOr(req.getParameter("body"), page.getBodyAsString()));
                page.setVersionComment(valueOr(req.getParameter("versionComment"), ""));
                page.setLastModifier(user);
                changed(page);
                eventPublisher.publish(blog ? new BlogPostUpdateEvent(this, (BlogPost) page, (BlogPost) original)
                        : new PageUpdateEvent(this, (Page) page, (Page) original));
                break;
            case "remove":
                pages.remove(page.getId());
                eventPublisher.publish(blog ? new BlogPostRemoveEvent(this, (BlogPost) page) : new PageRemoveEvent(this, (Page) page));
                break;
            // Trash and restore only publish their events. The page stays in the map, unchanged,
            // and GET still finds it. In Confluence, trashing moves the content to its space's
            // trash, and restoring brings it back.
            case "trash":
                eventPublisher.publish(blog ? new BlogPostTrashedEvent(this, (BlogPost) page) : new PageTrashedEvent(this, (Page) page));
                break;
            case "restore":
                eventPublisher.publish(blog ? new BlogPostRestoreEvent(this, (BlogPost) page) : new PageRestoreEvent(this, (Page) page));
                break;
            case "comment":
                if (path.length == 4) {
                    Comment edited = comments.get(page.getId() + "/" + path[3]);
                    if (edited == null) {
                        res.sendError(404, "no such comment");
                        return;
                    }
                    Comment originalComment = (Comment) edited.clone();
                    edited.setBodyAsString(valueOr(req.getParameter("body"), edited.getBodyAsString()));
                    edited.setLastModifier(user);
                    changed(edited);
                    eventPublisher.publish(new CommentUpdateEvent(this, edited, originalComment));
                    answer(res, edited);
                    return;
                }
                Comment comment = new Comment();
                comment.setId(ids.incrementAndGet());
                comment.setContainer(page);
                comment.setTitle("Re: " + page.getTitle());
                comment.setBodyAsString(valueOr(req.getParameter("body"), ""));
                comment.setCreator(user);
                comment.setLastModifier(user);
                comments.put(page.getId() + "/" + comment.getId(), comment);
                changed(comment);
                eventPublisher.publish(new CommentCreateEvent(this, comment));
                answer(res, comment);
                return;
            case "attachment":
                String name = valueOr(req.getParameter("name"), "file");
                Attachment attachment = attachments.get(page.getId() + "/" + name);
                boolean added = attachment == null;
                if (added) {
                    attachment = new Attachment();
                    attachment.setId(ids.incrementAndGet());
                    attachment.setContainer(page);
                    attachment.setTitle(name);
                    attachment.setCreator(user);
                    attachments.put(page.getId() + "/" + name, attachment);
                }
                attachment.setVersionComment(valueOr(req.getParameter("comment"), ""));
                attachment.setLastModifier(user);
                changed(attachment);
                eventPublisher.publish(added ? new AttachmentCreateEvent(this, List.of(attachment)) : new AttachmentUpdateEvent(this, List.of(attachment)));
                answer(res, attachment);
                return;
            default:
                res.sendError(404, "no such action");
                return;
        }
        answer(res, page);
    }

    private static String[] path(HttpServletRequest req) {
        String info = req.getPathInfo();
        return info == null ? new String[0] : info.replaceAll("^/+|/+$", "").split("/");
    }

    private static String valueOr(String value, String fallback) {
        return value == null ? fallback : value;
    }

    private static void answer(HttpServletResponse res, ContentEntityObject content) throws IOException {
        res.setContentType("application/json;charset=utf-8");
        res.getWriter().print("{\"id\":" + content.getId() + "}");
    }

    private static void answer(HttpServletResponse res, String key) throws IOException {
        res.setContentType("application/json;charset=utf-8");
        res.getWriter().print("{\"key\":\"" + key + "\"}");
    }
}
