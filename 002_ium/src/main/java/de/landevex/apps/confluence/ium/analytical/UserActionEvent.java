/*
 * Defines a Confluence event that carries the user involved and a UserActionEventType for activity
 * tracking. It is marked as preferring asynchronous dispatch. An event can be built with a
 * caller-supplied source or, through the static factory, with the class name as its source.
 */
package de.landevex.apps.confluence.ium.analytical;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.AsynchronousPreferred;

/**
 * Event for user activity tracking
 */
@AsynchronousPreferred
public class UserActionEvent extends ConfluenceEvent {
    private final UserActionEventType eventType;
    private final Object source;
    private final ConfluenceUser user;

    /**
     * Uses the fully qualified class name as the event source, both for the superclass and for the
     * field returned by getSource.
     */
    public UserActionEvent(ConfluenceUser user, UserActionEventType eventType) {
        super(UserActionEvent.class.getName());
        this.eventType = eventType;
        this.source = UserActionEvent.class.getName();

        this.user=  user;
    }


    /**
     * Stores the given source as is, both in the superclass and in this event's own field.
     */
    public UserActionEvent(Object source, ConfluenceUser user, UserActionEventType eventType) {
        super(source);
        this.source = source;
        this.user = user;
        this.eventType = eventType;
    }


    public Object getSource() {
        return source;
    }

    public ConfluenceUser getUser() {
        return user;
    }

    public UserActionEventType getEventType() {
        return eventType;
    }

    public static UserActionEvent createUserActionEvent4Type(ConfluenceUser user, UserActionEventType userActionEventType) {
        return new UserActionEvent(user, userActionEventType);
    }
}
