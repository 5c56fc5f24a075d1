// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.webresource.spi.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.transformer.TransformableResource;

public interface UrlReadingWebResourceTransformer {
    DownloadableResource transform(TransformableResource transformableResource, QueryParams params);
}
