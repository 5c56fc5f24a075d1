/*
 * Registers the base transformer factory as a Spring component and overrides customTransform to
 * log the full resource text at debug level. The text is then returned unchanged.
 */
package de.landevex.apps.confluence.ium.transformer;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NoCacheTransformer extends LandevexWebResourceTransformerFactory {
    private static final Logger LOG = LoggerFactory.getLogger(NoCacheTransformer.class);

    @ComponentImport
    private final WebResourceUrlProvider webResourceUrlProvider;

    public NoCacheTransformer(final WebResourceUrlProvider webResourceUrlProvider) {
        super(webResourceUrlProvider);
        this.webResourceUrlProvider = webResourceUrlProvider;
    }

    @Override
    protected CharSequence customTransform(final CharSequence originalContent) {
        if(LOG.isDebugEnabled()) {
            LOG.debug("Transformer: " + originalContent.toString());
        }
        // The content passes through unaltered; only its type is narrowed to String.
        return originalContent.toString();
    }
}
