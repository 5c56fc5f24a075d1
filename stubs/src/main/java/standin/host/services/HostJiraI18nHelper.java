// Stand-in host service: Jira's I18nHelper component, in the host's default locale (per-user ones come from HostI18nFactory).
package standin.host.services;

import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;

@Named
public class HostJiraI18nHelper implements I18nHelper {
    private final Host host;

    @Inject
    public HostJiraI18nHelper(Host host) {
        this.host = host;
    }

    public String getText(String key) {
        return host.getTexts().text(getLocale(), key);
    }

    public String getText(String key, Object... parameters) {
        return host.getTexts().text(getLocale(), key, parameters);
    }

    public Locale getLocale() {
        return host.getUsers().locale(null);
    }
}
