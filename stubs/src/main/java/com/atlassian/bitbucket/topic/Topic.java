// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.topic;

public interface Topic<T> {
    String getName();

    void publish(T message);

    /** Returns the subscription id. */
    String subscribe(TopicListener<T> listener);

    void unsubscribe(String subscriptionId);
}
