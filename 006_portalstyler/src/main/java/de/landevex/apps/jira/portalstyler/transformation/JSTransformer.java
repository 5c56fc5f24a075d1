/*
 * Replaces the whole content of each web resource it transforms with the user JavaScript from DAO,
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
public class JSTransformer extends LandevexWebResourceTransformerFactory {
    private static final Logger LOG = LoggerFactory.getLogger(JSTransformer.class);
    @ComponentImport
    private final WebResourceUrlProvider webResourceUrlProvider;

    public JSTransformer(WebResourceUrlProvider webResourceUrlProvider) {
        super(webResourceUrlProvider);
        this.webResourceUrlProvider = webResourceUrlProvider;
    }


	@Override
	protected CharSequence customTransform(CharSequence originalContent)  {
        // The full script is logged, but only when debug logging is on.
        if (LOG.isDebugEnabled()) LOG.debug("Transformer: " + DAO.getUserJS());
		if (! "".equals(DAO.getUserJS())) {
			return DAO.getUserJS();
		} else {
			return "";
		}
	}
}
