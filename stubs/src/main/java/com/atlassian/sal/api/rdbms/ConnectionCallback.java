// Stand-in for the host's API (SAL): only the members the plug-ins call.
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

/** Work done on a host-managed JDBC connection; it must not close or commit it. */
public interface ConnectionCallback<A> {
    A execute(Connection connection);
}
