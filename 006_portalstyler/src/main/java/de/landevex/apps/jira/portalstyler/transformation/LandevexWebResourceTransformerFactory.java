/*
 * Base factory for transformers that replace a web resource's content. makeResourceTransformer
 * yields a transformer whose resources delegate modification checks and content type to the next
 * resource in the chain, but stream the result of customTransform instead of the original bytes.
 * The original is fully buffered, decoded as UTF-8, and the result is re-encoded as UTF-8.
 * Subclasses override customTransform; the base version returns an empty string, so an unextended
 * factory serves empty resources.
 */
package de.landevex.apps.jira.portalstyler.transformation;

import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.atlassian.webresource.api.transformer.TransformableResource;
import com.atlassian.webresource.api.transformer.TransformerParameters;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.transformer.TransformerUrlBuilder;
import com.atlassian.webresource.spi.transformer.UrlReadingWebResourceTransformer;
import com.atlassian.webresource.spi.transformer.WebResourceTransformerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LandevexWebResourceTransformerFactory implements WebResourceTransformerFactory {
	private static final Logger LOG = LoggerFactory.getLogger(CSSTransformer.class);
	private final WebResourceUrlProvider webResourceUrlProvider;


    public LandevexWebResourceTransformerFactory(WebResourceUrlProvider webResourceUrlProvider) {
        this.webResourceUrlProvider = webResourceUrlProvider;
    }


	@Override
	public UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters transformerParameters) {
		return new UrlReadingWebResourceTransformer() {

			@Override
			public DownloadableResource transform(TransformableResource transformableResource, QueryParams params) {
				return new DownloadableResource() {
					@Override
					public boolean isResourceModified(HttpServletRequest request, HttpServletResponse response) {
						// Modification is judged only by the untransformed resource; the content
						// returned by customTransform plays no part.
						return transformableResource.nextResource().isResourceModified(request, response);
					}

					@Override
					public void serveResource(HttpServletRequest request, HttpServletResponse response) throws DownloadException {
						// The content type is set before the body is written, since servlet
						// headers can no longer change once output is committed.
						response.setContentType(getContentType());
						try {
							streamResource(response.getOutputStream());
						} catch (IOException e) {
							throw new DownloadException("Unable to stream to the output", e);
						}
					}

                    //here's where we get into the custom transformation.
					@Override
					public void streamResource(OutputStream outputStream) throws DownloadException {
						//grab the current request's original resource
						try {
							ByteArrayOutputStream originalResourceStream = new ByteArrayOutputStream();
							// The whole original is read into memory first because customTransform
							// works on the complete text, not on a stream.
							transformableResource.nextResource().streamResource(originalResourceStream);
							originalResourceStream.flush();
							// customTransform receives the decoded original, and its result
							// replaces it entirely in the output.
							outputStream.write(customTransform(originalResourceStream.toString(StandardCharsets.UTF_8.name())).toString().getBytes(StandardCharsets.UTF_8));
						} catch (IOException e) {
							throw new DownloadException("Unable to stream to the output", e);
						}
					}

					@Override
					public String getContentType() {
						return transformableResource.nextResource().getContentType();
					}
				};
			}
		};
	}

	//Adds nothing to the URL; only logs the call.
	@Override
	public TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters) {
		return new TransformerUrlBuilder() {
			@Override
			public void addToUrl(UrlBuilder urlBuilder) {
	            if (LOG.isDebugEnabled()) LOG.debug("Call TransformerUrlBuilder");
			}
		};
	}

	/**
	 * Called once per streamResource call with the full decoded original text; the returned text
	 * becomes the entire body.
	 */
	protected CharSequence customTransform(CharSequence originalContent) {
		return "";
	}

}
