/*
 * A standalone transformer that swaps a web resource's content for the user CSS from DAO. It wraps
 * the next resource in a CharSequenceDownloadableResource, which reads the original text and
 * serves whatever the inner transform returns, so the original never reaches the client. Unlike
 * CSSTransformer it is not built through a factory.
 */
package de.landevex.apps.jira.portalstyler.transformation;

import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.transformer.CharSequenceDownloadableResource;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.atlassian.webresource.api.transformer.TransformableResource;
import com.atlassian.webresource.spi.transformer.UrlReadingWebResourceTransformer;

import de.landevex.apps.jira.portalstyler.config.DAO;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Deprecated
@Component
public class CSSTransformer2 implements UrlReadingWebResourceTransformer {
	private static final Logger LOG = LoggerFactory.getLogger(CSSTransformer2.class);
    @ComponentImport
    private final WebResourceUrlProvider webResourceUrlProvider;

    @Inject
    public CSSTransformer2(WebResourceUrlProvider webResourceUrlProvider) {
        this.webResourceUrlProvider = webResourceUrlProvider;
    }

	  public DownloadableResource transform(TransformableResource transformableResource, final QueryParams params) {
	        return new CharSequenceDownloadableResource(transformableResource.nextResource()) {
	        	@Override
	            protected String transform(CharSequence originalContent) {
	        	// An empty stored CSS serves an empty body; non-empty CSS is logged at info level
	        	// on every request.
	        	if (! "".equals(DAO.getUserCSS())) {
	    			LOG.info("Transformer: " + DAO.getUserCSS());
	    			return DAO.getUserCSS();
	    		} else {
	    			return "";
	    		}
	        }
	        };
	  }

}
