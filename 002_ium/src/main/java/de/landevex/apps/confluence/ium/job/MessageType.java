package de.landevex.apps.confluence.ium.job;

/**
 * Kind of a licence job message; the value is what JOB_MESSAGE.MESSAGE_TYPE stores.
 */
public enum MessageType {
    MESSAGE_TYPE_LICENSE("license"),
    MESSAGE_TYPE_LICENSE_FREE("license_free");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static MessageType fromValue(String value) {
        for (MessageType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return MESSAGE_TYPE_LICENSE;
    }
}
