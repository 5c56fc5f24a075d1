// Stand-in for the host's API (pocketknife querydsl): only the members the plug-ins call.
package com.atlassian.pocketknife.api.querydsl.configuration;

import com.querydsl.sql.Configuration;

/** Lets the host add to the querydsl configuration of each connection (the stand-in adds nothing). */
public class ConfigurationEnrichment {
    public Configuration enrich(Configuration configuration) {
        return configuration;
    }
}
