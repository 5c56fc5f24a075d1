/*
 * Web condition that holds only for a signed-in user who belongs to the groups stored under DAO's
 * IUMGroupDIS setting. Group membership is delegated to IUMHelperService. Each outcome is logged
 * at debug level with the user name and the group string. The query key "ium-groups-bitbucket"
 * replaces the base default.
 */
package de.landevex.apps.bitbucket.ium.conditions;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsUserInGroupsCondition extends BaseCondition {

    private static final Logger LOG = LoggerFactory.getLogger(IsUserInGroupsCondition.class);

    @ComponentImport
    private final AuthenticationContext authenticationContext;

    private final IUMHelperService iumHelperService;

    private Map<String, String> map;

    @Inject
    public IsUserInGroupsCondition(IUMHelperService iumHelperService, AuthenticationContext authenticationContext) {
        super(authenticationContext);
        this.authenticationContext = authenticationContext;
        this.iumHelperService = iumHelperService;
    }

    protected String queryKey() {
        return "ium-groups-bitbucket";
    }

    /**
     * Checks run in order: not authenticated, then no current user, then group membership. The
     * first two return false before the group setting is ever read.
     */
    protected boolean isConditionTrue() {
        if(!authenticationContext.isAuthenticated()){
            LOG.debug("IsUserInGroupsCondition user F : currentUser unAuthenticated");
            return false;
        }else {
            ApplicationUser cUser = authenticationContext.getCurrentUser();
            if (cUser == null) {
                if (LOG.isDebugEnabled()) LOG.debug("IsUserInGroupsCondition user F : currentUser= NULL");
                return false;
            } else if (iumHelperService.isUserInGroups(cUser,DAO.getIUMGroupsDisabled())){
                // Inside the debug guard, DAO.getIUMGroupsDisabled is read again for the log line,
                // so the logged value comes from a second lookup.
                if (LOG.isDebugEnabled()) LOG.debug("IsUserInGroupsCondition user T:"+cUser.getName()+" is in groups=" + DAO.getIUMGroupsDisabled());
                return true;
            }else {
                if (LOG.isDebugEnabled()) LOG.debug("IsUserInGroupsCondition user F:"+cUser.getName()+" is not in groups=" + DAO.getIUMGroupsDisabled());
                return false;
            }
        }
    }
}
