// Stand-in for the host's API (ActiveObjects): only the members the plug-ins call.
package com.atlassian.activeobjects.spi;

public enum DatabaseType {
    H2,
    HSQL,
    MYSQL,
    ORACLE,
    POSTGRESQL,
    MS_SQL,
    DERBY_EMBEDDED,
    DERBY_NETWORK,
    UNKNOWN
}
