// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/** Decides whether a web fragment is shown; the host calls init with the descriptor's params. */
public interface Condition {
    void init(Map<String, String> params) throws PluginParseException;

    boolean shouldDisplay(Map<String, Object> context);
}
