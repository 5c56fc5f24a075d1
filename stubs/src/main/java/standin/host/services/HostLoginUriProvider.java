// Stand-in host service: the host's login page (/login.jsp?os_destination=...).
package standin.host.services;

import com.atlassian.sal.api.auth.LoginUriProvider;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;

@Named
public class HostLoginUriProvider implements LoginUriProvider {
    private final Host host;

    @Inject
    public HostLoginUriProvider(Host host) {
        this.host = host;
    }

    public URI getLoginUri(URI returnUri) {
        return URI.create(host.loginUrl(returnUri == null ? null : returnUri.toString()));
    }
}
