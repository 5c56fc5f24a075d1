// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.webresource.api.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

/** The resource a transformer works on; nextResource() is the untransformed (or previously transformed) one. */
public interface TransformableResource {
    DownloadableResource nextResource();

    String location();

    String filePath();
}
