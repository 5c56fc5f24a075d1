// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.topic;

public interface TopicService {
    <T> Topic<T> getTopic(String name, TopicSettings<T> settings);
}
