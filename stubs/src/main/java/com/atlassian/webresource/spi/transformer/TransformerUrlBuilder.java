// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.webresource.spi.transformer;

import com.atlassian.webresource.api.url.UrlBuilder;

public interface TransformerUrlBuilder {
    void addToUrl(UrlBuilder urlBuilder);
}
