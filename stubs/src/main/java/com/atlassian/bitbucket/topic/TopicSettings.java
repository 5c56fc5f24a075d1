// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.topic;

public class TopicSettings<T> {
    private final Class<T> messageType;

    private TopicSettings(Class<T> messageType) {
        this.messageType = messageType;
    }

    public Class<T> getMessageType() {
        return messageType;
    }

    public static <T> Builder<T> builder(Class<T> messageType) {
        return new Builder<>(messageType);
    }

    public static class Builder<T> {
        private final Class<T> messageType;

        Builder(Class<T> messageType) {
            this.messageType = messageType;
        }

        public TopicSettings<T> build() {
            return new TopicSettings<>(messageType);
        }
    }
}
