// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class AttachmentUpdateEvent extends AttachmentEvent {
    public AttachmentUpdateEvent(Object src, List<Attachment> attachments) {
        super(src, attachments);
    }
}
