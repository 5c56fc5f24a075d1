/*
 * Lists thirteen event kinds in three groups: five blog post, six page and two comment events.
 */
package de.landevex.apps.confluence.webhookgen.ao;

public enum MyEvents {

	// Blog posts
	BlogPostCreateEvent,
	BlogPostUpdateEvent,
	BlogPostRemoveEvent,
	BlogPostTrashedEvent,
	BlogPostRestoreEvent,

	// Pages
	PageCreateEvent,
	PageUpdateEvent,
	PageTrashedEvent,
	PageRemoveEvent,
	PageRestoreEvent,
	PageViewEvent,

	// Comments
	CommentCreateEvent,
	CommentUpdateEvent;
}
