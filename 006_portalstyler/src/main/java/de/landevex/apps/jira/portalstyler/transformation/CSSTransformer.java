/*
 * Replaces the whole content of each web resource it transforms with the user CSS from DAO,
 * ignoring the original. Serving, content type and modification checks come from the base factory,
 * which calls customTransform on the buffered original.
 */
package de.landevex.apps.jira.portalstyler.transformation;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.webresource.api.WebResourceUrlProvider;

import de.landevex.apps.jira.portalstyler.config.DAO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CSSTransformer extends LandevexWebResourceTransformerFactory {
	private static final Logger LOG = LoggerFactory.getLogger(CSSTransformer.class);
	@ComponentImport
	private final WebResourceUrlProvider webResourceUrlProvider;

    public CSSTransformer(
        WebResourceUrlProvider webResourceUrlProvider) {
        super(webResourceUrlProvider);
        this.webResourceUrlProvider = webResourceUrlProvider;
    }


	@Override
	protected CharSequence customTransform(CharSequence originalContent) {
        // The full CSS text is logged, but only when debug logging is on.
        if (LOG.isDebugEnabled()) LOG.debug("Transformer: " + DAO.getUserCSS());
		if (! "".equals(DAO.getUserCSS())) {
			return DAO.getUserCSS();
		} else {
			return "";
		}
	}
}
