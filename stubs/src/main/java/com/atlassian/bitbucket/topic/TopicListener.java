// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.topic;

public interface TopicListener<T> {
    void onMessage(MessageEvent<T> messageEvent);
}
