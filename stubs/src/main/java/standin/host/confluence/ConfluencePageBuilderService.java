// Stand-in host: Confluence's PageBuilderService, the same as the Bitbucket host's (resources required for the current request).
package standin.host.confluence;

import standin.host.Host;
import standin.host.bitbucket.BitbucketPageBuilderService;

import javax.inject.Inject;
import javax.inject.Named;

@Named
public class ConfluencePageBuilderService extends BitbucketPageBuilderService {
    @Inject
    public ConfluencePageBuilderService(Host host) {
        super(host);
    }
}
