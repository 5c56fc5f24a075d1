/*
 * Confluence event carrying a counter type and a quantity, with 1 as the default, for listeners of
 * CounterActionEvent. @AsynchronousPreferred asks the Atlassian event system to deliver it
 * asynchronously where it can, so listeners may run on a different thread from the publisher.
 */
package de.landevex.apps.confluence.ium.analytical;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.event.api.AsynchronousPreferred;

@AsynchronousPreferred
public class CounterActionEvent extends ConfluenceEvent {

    /**
     * Kept here as well as passed to the superclass; getSource returns this copy.
     */
    private final Object source;
    private final int quantity;
    private final CounterActionEventType eventType;

    public CounterActionEvent(Object source, CounterActionEventType eventType, int quantity)
    {
        super(source);
        this.source = source;
        this.eventType = eventType;
        this.quantity = quantity;
    }

    public CounterActionEvent(Object source, CounterActionEventType eventType)
    {
        this(source, eventType, 1);
    }

    public Object getSource()
    {
        return this.source;
    }

    public int getQuantity()
    {
        return quantity;
    }

    public CounterActionEventType getEventType(){
        return eventType;
    }

    /**
     * Uses the given type's getEventType() value as the event source, with quantity 1 through the
     * two-argument constructor; a null type throws NullPointerException.
     */
    public static CounterActionEvent createAnalyticalEvent4Type(CounterActionEventType counterActionEventType){
        return new CounterActionEvent(
                        counterActionEventType.getEventType(),
                        counterActionEventType
        );
    }


    public static CounterActionEvent createAnalyticalEvent4Type(CounterActionEventType counterActionEventType, int quantity){
        return new CounterActionEvent(
                counterActionEventType.getEventType(),
                counterActionEventType,
                quantity
        );
    }

}
