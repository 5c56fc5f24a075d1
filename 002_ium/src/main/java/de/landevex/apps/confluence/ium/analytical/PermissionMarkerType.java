package de.landevex.apps.confluence.ium.analytical;

import java.util.Random;

/**
 * Type of permission marker for an users
 */
public enum PermissionMarkerType {
    /**
     * These ints are stored in the CONFLUENCE, IUM and ADMIN columns of UserAnalytical; changing
     * them changes the meaning of existing rows.
     */
    PERMISSION_NONE(0),
    PERMISSION_ALLOW(1),
    PERMISSION_BOTH(2);
    private final int value;

    private static final Random PRNG = new Random();

    PermissionMarkerType(int value) {
        this.value = value;
    }

    /**
     * Return a PermissionMarkerType by given Integer, PERMISSION_NONE if none matches
     *
     * @param permission Integer
     * @return PermissionMarkerType
     */
    public static PermissionMarkerType from(int permission) {
        PermissionMarkerType[] eventTypes = PermissionMarkerType.values();

        for (PermissionMarkerType eventType : eventTypes) {
            if (eventType.value == permission) {
                return eventType;
            }
        }

        // Any unknown value, such as 5 or -1, is read as PERMISSION_NONE rather than failing.
        return PERMISSION_NONE;
    }

    /**
     * Get Integer value for PermissionMarkerType
     *
     * @return Integer
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns a randomized PermissionMarkerType
     *
     * @return PermissionMarkerType
     */
    public static PermissionMarkerType randomPermissionMarkerType() {
        PermissionMarkerType[] eventTypes = PermissionMarkerType.values();
        // Each constant is equally likely.
        return eventTypes[PRNG.nextInt(eventTypes.length)];
    }

}
