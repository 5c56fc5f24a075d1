// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.topic;

/** A message delivered on a topic. */
public class MessageEvent<T> {
    private final String topic;
    private final String sourceNodeId;
    private final T message;

    public MessageEvent(String topic, String sourceNodeId, T message) {
        this.topic = topic;
        this.sourceNodeId = sourceNodeId;
        this.message = message;
    }

    public String getTopic() {
        return topic;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public T getMessage() {
        return message;
    }
}
