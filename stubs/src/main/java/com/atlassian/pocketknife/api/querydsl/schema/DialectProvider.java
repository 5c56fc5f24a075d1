// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.api.querydsl.schema;

import com.querydsl.sql.Configuration;

import java.sql.Connection;

/** The querydsl configuration (templates and name mapping) for a connection's database. */
public interface DialectProvider {
    Configuration getDialectConfig(Connection connection);
}
