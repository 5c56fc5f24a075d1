// Stand-in for the host's API (web resources): only the members the plug-ins call.
package com.atlassian.webresource.api.assembler;

public interface AssembledResources {
    /** The resources required since the last drain; they count as written afterwards. */
    WebResourceSet drainIncludedResources();
}
