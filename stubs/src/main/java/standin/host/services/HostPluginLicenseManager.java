// Stand-in host service: the Marketplace licence. The stand-in has none to give: always unlicensed.
// (Only test code may register a licensed PluginLicenseManager, through the test fixture.)
package standin.host.services;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;

@Named
public class HostPluginLicenseManager implements PluginLicenseManager {
    private final Host host;

    @Inject
    public HostPluginLicenseManager(Host host) {
        this.host = host;
    }

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    public String getPluginKey() {
        return host.getDescriptor().getPluginKey();
    }
}
