// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.internal.querydsl.schema;

/** Makes sure the plug-in's AO tables exist before querydsl reads them. */
public interface DatabaseSchemaCreation {
    void prime();
}
