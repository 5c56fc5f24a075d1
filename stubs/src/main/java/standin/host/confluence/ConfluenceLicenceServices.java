// Stand-in host: Confluence's licence facts for plug-ins: licensed user count and the server id (application configuration).
package standin.host.confluence;

import com.atlassian.config.ApplicationConfiguration;
import com.atlassian.confluence.util.LicenseCalculator;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;

/** Licensed users = active users; "confluence.setup.server.id" = the seed licence's server id unless the seed's properties give one. */
@Named
public class ConfluenceLicenceServices implements LicenseCalculator, ApplicationConfiguration {
    public static final String SERVER_ID = "confluence.setup.server.id";
    private final Host host;

    @Inject
    public ConfluenceLicenceServices(Host host) {
        this.host = host;
    }

    public int getNumberOfLicensedUsers() {
        return host.getUsers().countActiveUsers();
    }

    public Object getProperty(Object key) {
        String value = host.getSeed().properties.get(String.valueOf(key));
        return value == null && SERVER_ID.equals(key) ? host.getSeed().licence.serverId : value;
    }
}
