// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.config;

/** Application configuration properties of the host (e.g. confluence.setup.server.id). */
public interface ApplicationConfiguration {
    Object getProperty(Object key);
}
