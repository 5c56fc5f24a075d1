// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.api.querydsl;

import java.sql.Connection;

public interface DatabaseConnectionConverter {
    /** Wraps a connection whose transaction the caller manages. */
    DatabaseConnection convertExternallyManaged(Connection connection);
}
