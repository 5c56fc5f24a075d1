// Stand-in host service: base URL, name, platform id (SAL) and Jira's application properties from the seed.
package standin.host.services;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.sal.api.UrlMode;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;
import standin.host.HostContext;

@Named
public class HostApplicationProperties implements com.atlassian.sal.api.ApplicationProperties,
        com.atlassian.jira.config.properties.ApplicationProperties {
    private final Host host;

    @Inject
    public HostApplicationProperties(Host host) {
        this.host = host;
    }

    public String getBaseUrl() {
        return host.getBaseUrl();
    }

    public String getBaseUrl(UrlMode urlMode) {
        return urlMode == UrlMode.RELATIVE || urlMode == UrlMode.RELATIVE_CANONICAL ? "" : host.getBaseUrl();
    }

    public String getDisplayName() {
        String p = host.getSeed().product;
        return p.substring(0, 1).toUpperCase(Locale.ROOT) + p.substring(1);
    }

    public String getPlatformId() {
        return host.getSeed().product;
    }

    public String getVersion() {
        // This stub always gives a fixed string, where SAL's ApplicationProperties reports the
        // version of the running product.
        return "1.0-standin";
    }

    /** The host's shared home where it has one (Confluence's BootstrapManager). */
    public Optional<Path> getSharedHomeDirectory() {
        BootstrapManager bootstrap = HostContext.getComponent(BootstrapManager.class);
        return bootstrap == null ? Optional.empty() : Optional.of(bootstrap.getSharedHome().toPath());
    }

    public String getString(String key) {
        return host.getSeed().properties.get(key);
    }

    public Locale getDefaultLocale() {
        // This stub always gives US English, where the products give their configured default
        // locale.
        return Locale.US;
    }
}
