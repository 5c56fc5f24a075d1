// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Attachment;

import java.util.List;

/** Attachments of one content item changed. */
public abstract class AttachmentEvent extends ContentEvent {
    private final List<Attachment> attachments;

    protected AttachmentEvent(Object src, List<Attachment> attachments) {
        super(src);
        this.attachments = List.copyOf(attachments);
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public Attachment getAttachment() {
        return attachments.get(0);
    }

    /** The page or blog post the attachments hang on. */
    public ContentEntityObject getAttachedTo() {
        return getAttachment().getContainer();
    }

    @Override
    public ContentEntityObject getContent() {
        return getAttachment();
    }
}
