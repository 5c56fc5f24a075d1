// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.webresource.api.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

/** A resource on its way through the transformer chain. */
public interface TransformableResource {
    DownloadableResource nextResource();
}
