// Stand-in for the host's API (ActiveObjects): only the members the plug-ins call.
package com.atlassian.activeobjects.external;

import com.atlassian.activeobjects.spi.DatabaseType;

/** Facts about the plug-in's AO module. */
public interface ModuleMetaData {
    DatabaseType getDatabaseType();
}
