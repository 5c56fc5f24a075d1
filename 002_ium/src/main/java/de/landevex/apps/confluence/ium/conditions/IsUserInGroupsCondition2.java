/*
 * Decides whether a web resource is shown by checking if the current user belongs to the groups
 * from DAO.getIUMGroupsDisabled(). addToUrl runs when the resource URL is built. It adds the
 * logged-in user's name as the 'landevex-user' query parameter, plus a timestamp. shouldDisplay
 * first looks for the thread's authenticated user and falls back to that parameter only when there
 * is none. Membership comes from the injected cache service when one is present, otherwise from
 * the base-class check.
 */
package de.landevex.apps.confluence.ium.conditions;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IsUserInGroupsCondition2 extends IsUserInGroupsConditionBase {
    private static final Logger LOG = LoggerFactory.getLogger(IsUserInGroupsCondition2.class);

    private final IUMHelperCacheService iumHelperCacheService;

    @Inject
    public IsUserInGroupsCondition2(UserManager userManager, UserAccessor userAccessor,
                                    IUMHelperCacheService iumHelperCacheService) {
        super(userManager,userAccessor);
        this.iumHelperCacheService = iumHelperCacheService;
    }

    @Override
    public boolean shouldDisplay(final QueryParams params) {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // With no authenticated user on this thread, the name written by addToUrl is the only
        // source, and a missing parameter yields false without any group lookup.
        if (user == null) {
            final String userName = params.get("landevex-user");
            return userName != null && isUserInGroups(userName, DAO.getIUMGroupsDisabled());
        }

        // The cached lookup is preferred; the base-class check by user name runs only when no
        // cache service was injected.
        if (this.iumHelperCacheService != null) {
            boolean ret = this.iumHelperCacheService.isUserInDisableGroups(user);
            if (ret) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("IsUserInGroupsCondition user "+user.getName()+" is in groups="+DAO.getIUMGroupsDisabled());
                }
                return true;
            } else {
                return false;
            }
        } else {
            boolean ret = isUserInGroups(user.getName(),DAO.getIUMGroupsDisabled());
            if (ret) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("IsUserInGroupsCondition user "+user.getName()+" is in groups="+DAO.getIUMGroupsDisabled());
                }
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void addToUrl(final UrlBuilder urlBuilder) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Call IsUserInGroupsCondition");
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user != null) {
            urlBuilder.addToQueryString("landevex-user", user.getName());
        }
        // The current millisecond goes into both the hash and the query string, so URLs built at
        // different moments differ, e.g. calls at 1000 and 1001 ms give 'gc-landevex=1000' and
        // 'gc-landevex=1001'.
        urlBuilder.addToHash("_", String.valueOf(System.currentTimeMillis()));
        urlBuilder.addToQueryString("gc-landevex", String.valueOf(System.currentTimeMillis()));
    }


}
