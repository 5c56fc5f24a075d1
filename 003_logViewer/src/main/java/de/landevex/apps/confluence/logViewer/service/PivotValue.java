/*
 * Accumulates the distinct users of one date and hour bucket; update ignores users whose flag is
 * false. Both getters return the size of the same set.
 */
package de.landevex.apps.confluence.logViewer.service;

import java.util.HashSet;
import java.util.Set;

public class PivotValue
{
    private final Set<String> confluenceUsers = new HashSet<>();

    public void update(String user, boolean conf)
    {
        if (conf)
        {
            confluenceUsers.add(user);
        }
    }

    public int getConfluenceUsers()
    {
        return confluenceUsers.size();
    }

    public int getOnlyConfluenceUsers()
    {
        return confluenceUsers.size();
    }
}
