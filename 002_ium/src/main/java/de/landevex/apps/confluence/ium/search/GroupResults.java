/*
 * Keeps the given list as is, without copying, and getResults hands that same list to the JSON
 * writer.
 */
package de.landevex.apps.confluence.ium.search;

import java.util.List;

/** Group suggestions in the select2 shape: {"results":[{"id":..,"text":..}]}. */
public class GroupResults {
    private final List<GroupBean> results;

    public GroupResults(List<GroupBean> results) {
        this.results = results;
    }

    public List<GroupBean> getResults() {
        return results;
    }
}
