// Stand-in for the host's API (ActiveObjects): only the members the plug-ins call.
package com.atlassian.activeobjects.spi;

import javax.sql.DataSource;

/** The host's database: its data source, kind and schema. */
public interface DataSourceProvider {
    DataSource getDataSource();

    DatabaseType getDatabaseType();

    /** The schema the tables are in, or null for the connection's default. */
    String getSchema();
}
