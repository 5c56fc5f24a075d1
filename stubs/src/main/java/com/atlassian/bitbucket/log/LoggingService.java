// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.log;

public interface LoggingService {
    String getLevel(String loggerName);

    void setLevel(String loggerName, String level);
}
