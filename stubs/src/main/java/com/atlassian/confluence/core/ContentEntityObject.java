// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

/** Common state of pages, blog posts and comments, held in memory by the stand-in host. */
public abstract class ContentEntityObject extends ConfluenceEntityObject implements Cloneable {
    private long id;
    private String title;
    private String bodyAsString = "";
    private ConfluenceUser creator;
    private ConfluenceUser lastModifier;
    private String versionComment = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String body) {
        this.bodyAsString = body;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public ConfluenceUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ConfluenceUser lastModifier) {
        this.lastModifier = lastModifier;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public ContentId getContentId() {
        return ContentId.of(id);
    }

    /** "page", "blogpost", "comment" or "attachment". */
    public String getType() {
        return switch (getTypeEnum()) {
            case BLOG -> "blogpost";
            case COMMENT -> "comment";
            case ATTACHMENT -> "attachment";
            default -> "page";
        };
    }

    /** The title as shown to users. */
    public String getDisplayTitle() {
        return getTitle();
    }

    /** Path of the content below the base URL. */
    public abstract String getUrlPath();

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body, stored as XHTML storage format. */
    public BodyContent getBodyContent() {
        return new BodyContent(bodyAsString, BodyType.XHTML);
    }

    /** The kind of content, from its class. */
    public com.atlassian.confluence.search.service.ContentTypeEnum getTypeEnum() {
        String type = getClass().getSimpleName();
        return switch (type) {
            case "Page" -> com.atlassian.confluence.search.service.ContentTypeEnum.PAGE;
            case "BlogPost" -> com.atlassian.confluence.search.service.ContentTypeEnum.BLOG;
            case "Comment" -> com.atlassian.confluence.search.service.ContentTypeEnum.COMMENT;
            case "Attachment" -> com.atlassian.confluence.search.service.ContentTypeEnum.ATTACHMENT;
            default -> com.atlassian.confluence.search.service.ContentTypeEnum.CUSTOM;
        };
    }

    /** A render context for this content. */
    public com.atlassian.renderer.RenderContext toPageContext() {
        return new com.atlassian.renderer.RenderContext();
    }
}
