// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.webresource.api.transformer;

/** Which plug-in and web-resource module a transformer is made for. */
public interface TransformerParameters {
    String getPluginKey();

    String getModuleKey();
}
