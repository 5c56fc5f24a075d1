// Stand-in host service: Jira I18nHelper per user locale (seed "locale"), host texts plus the part's i18n.
package standin.host.services;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;
import standin.host.HostContext;

@Named
public class HostI18nFactory implements I18nHelper.BeanFactory {
    private final Host host;

    @Inject
    public HostI18nFactory(Host host) {
        this.host = host;
    }

    public I18nHelper getInstance(Locale locale) {
        Locale l = locale == null ? Locale.US : locale;
        return new I18nHelper() {
            public String getText(String key) {
                return host.getTexts().text(l, key);
            }

            public String getText(String key, Object... parameters) {
                return host.getTexts().text(l, key, parameters);
            }

            public Locale getLocale() {
                return l;
            }
        };
    }

    public I18nHelper getInstance(ApplicationUser user) {
        return getInstance(host.getUsers().locale(user == null ? null : user.getName()));
    }

    /** For the user signed in on this thread. */
    public I18nHelper current() {
        return getInstance(host.getUsers().locale(HostContext.currentUserName()));
    }
}
