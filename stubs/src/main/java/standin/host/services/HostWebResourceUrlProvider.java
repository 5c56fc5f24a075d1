// Stand-in host service: the web-resource URL provider the parts' transformers take as a constructor argument.
package standin.host.services;

import com.atlassian.webresource.api.WebResourceUrlProvider;

import javax.inject.Named;

@Named
public class HostWebResourceUrlProvider implements WebResourceUrlProvider {
}
