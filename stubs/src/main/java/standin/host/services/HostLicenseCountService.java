// Stand-in host service: billable users = the active users of the host.
package standin.host.services;

import com.atlassian.jira.license.LicenseCountService;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;

@Named
public class HostLicenseCountService implements LicenseCountService {
    private final Host host;

    @Inject
    public HostLicenseCountService(Host host) {
        this.host = host;
    }

    public int totalBillableUsers() {
        return host.getUsers().countActiveUsers();
    }

    public void flush() {
    }
}
