// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.webresource.spi.transformer;

import com.atlassian.webresource.api.transformer.TransformerParameters;

/** The class of a url-reading-web-resource-transformer module. */
public interface WebResourceTransformerFactory {
    TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters);

    UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters parameters);
}
