// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.webresource.spi.transformer;

import com.atlassian.webresource.api.transformer.TransformerParameters;

/** Declared by a web-resource-transformer module; the host applies it to matching resource files. */
public interface WebResourceTransformerFactory {
    TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters);

    UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters parameters);
}
