package de.landevex.apps.confluence.ium.conditions;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.util.List;
import java.util.Map;

/**
 * Base of the web-resource conditions that hold for users of some groups: keeps the host's user
 * services and answers whether a user is a member of any group of a comma-separated list.
 */
public abstract class IsUserInGroupsConditionBase implements UrlReadingCondition {

    protected final UserManager userManager;
    protected final UserAccessor userAccessor;

    protected IsUserInGroupsConditionBase(UserManager userManager, UserAccessor userAccessor) {
        this.userManager = userManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    /** True when the user belongs to one of the comma-separated groups; false for an empty list. */
    protected boolean isUserInGroups(String userName, String groupNames) {
        if (userName == null || groupNames == null || groupNames.isEmpty()) {
            return false;
        }
        List<String> groups = userAccessor.getGroupNamesForUserName(userName);
        if (groups == null) {
            return false;
        }
        for (String g : groupNames.split(",")) {
            if (groups.contains(g.trim())) {
                return true;
            }
        }
        return false;
    }
}
