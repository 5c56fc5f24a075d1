// Stand-in for the host's API (web resources): only the members the plug-ins call.
package com.atlassian.webresource.api.assembler;

public interface RequiredResources {
    /** Adds a web-resource module ("pluginKey:moduleKey"). */
    RequiredResources requireWebResource(String moduleCompleteKey);
}
