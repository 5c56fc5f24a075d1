// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user.search.query;

import com.atlassian.user.Group;

/** A term on the group name. */
public class GroupNameTermQuery extends TermQuery<Group> {
    public GroupNameTermQuery(String term) {
        super(term);
    }
}
