// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.webresource.api.transformer;

/** Where a transformer is applied; the plug-ins only pass it along. */
public interface TransformerParameters {
}
