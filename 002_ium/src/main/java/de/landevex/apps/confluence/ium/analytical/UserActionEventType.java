/*
 * Lists the kinds of user activity events, each carrying a string equal to its constant name.
 * randomEventType chooses one uniformly with a shared Random.
 */
package de.landevex.apps.confluence.ium.analytical;

import java.util.Random;

public enum UserActionEventType {
    USER_ACTION("USER_ACTION"),
    USER_SLOT_REVOKED("USER_SLOT_REVOKED"),
    USER_SLOT_GRANTED("USER_SLOT_GRANTED"),
    USER_JOB_REVOKED("USER_JOB_REVOKED");

    private final String eventType;

    private static final Random PRNG = new Random();

    UserActionEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * Every constant is equally likely, because nextInt draws an index from the full values()
     * array.
     */
    public static UserActionEventType randomEventType() {
        UserActionEventType[] eventTypes = UserActionEventType.values();
        return eventTypes[PRNG.nextInt(eventTypes.length)];
    }
}
