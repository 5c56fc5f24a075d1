/*
 * Names eight analytical counter events, each carrying a string equal to its constant name, and
 * can pick one of them at random through a shared generator.
 */
package de.landevex.apps.confluence.ium.analytical;

import java.util.Random;

/**
 * Enum that defines the available analytical counter events.
 */
public enum CounterActionEventType {

    ANALYTICAL_EVENT_APP("ANALYTICAL_EVENT_APP"),
    ANALYTICAL_EVENT_IUM("ANALYTICAL_EVENT_IUM"),
    ANALYTICAL_EVENT_LOGOUT("ANALYTICAL_EVENT_LOGOUT"),
    ANALYTICAL_EVENT_INACTIVE("ANALYTICAL_EVENT_INACTIVE"),
    ANALYTICAL_EVENT_LICENSE_REQ("ANALYTICAL_EVENT_LICENSE_REQ"),
    ANALYTICAL_EVENT_REDUCED_EXCEED("ANALYTICAL_EVENT_REDUCED_EXCEED"),
    ANALYTICAL_EVENT_AUTO_REMOVAL("ANALYTICAL_EVENT_AUTO_REMOVAL"),
    ANALYTICAL_EVENT_GROUP_REMOVAL("ANALYTICAL_EVENT_GROUP_REMOVAL");

    /**
     * The string passed at construction; for every constant declared here it equals the constant's
     * own name.
     */
    private final String eventType;

    CounterActionEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * One generator shared by all calls, so randomEventType does not build a new Random on each
     * call.
     */
    private static final Random PRNG = new Random();

    /**
     * Picks uniformly from values(); with eight constants, nextInt(8) yields an index from 0 to 7.
     */
    public static CounterActionEventType randomEventType() {
        CounterActionEventType[] eventTypes = values();
        return eventTypes[PRNG.nextInt(eventTypes.length)];
    }
}
