// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.List;

/** All (AND) or any (OR) of the nested restrictions. */
public class BooleanRestriction implements SearchRestriction {
    public enum BooleanLogic { AND, OR }

    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(BooleanLogic booleanLogic, List<SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = restrictions;
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }
}
