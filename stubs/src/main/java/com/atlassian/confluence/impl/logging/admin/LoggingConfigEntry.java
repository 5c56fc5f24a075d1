// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.impl.logging.admin;

/** One logger of the host's logging configuration and its level. */
public class LoggingConfigEntry {
    private final String clazz;
    private final String level;

    public LoggingConfigEntry(String clazz, String level) {
        this.clazz = clazz;
        this.level = level;
    }

    public String getClazz() {
        return clazz;
    }

    public String getLevel() {
        return level;
    }
}
