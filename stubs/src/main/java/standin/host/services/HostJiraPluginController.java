// Stand-in host service: Jira's plug-in controller on one node; disables and enables modules of the loaded part.
package standin.host.services;

import com.atlassian.jira.plugin.ClusterAwareJiraPluginController;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;

@Named
public class HostJiraPluginController implements ClusterAwareJiraPluginController {
    private final Host host;

    @Inject
    public HostJiraPluginController(Host host) {
        this.host = host;
    }

    public void disablePluginModule(String completeModuleKey) {
        host.setModuleEnabled(completeModuleKey, false);
    }

    public void enablePluginModule(String completeModuleKey) {
        host.setModuleEnabled(completeModuleKey, true);
    }
}
