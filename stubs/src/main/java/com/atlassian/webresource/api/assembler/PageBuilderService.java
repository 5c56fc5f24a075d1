// Stand-in for the host's API (web resources): only the members the plug-ins call.
package com.atlassian.webresource.api.assembler;

/** Collects the web resources the page of the current request needs. */
public interface PageBuilderService {
    WebResourceAssembler assembler();
}
