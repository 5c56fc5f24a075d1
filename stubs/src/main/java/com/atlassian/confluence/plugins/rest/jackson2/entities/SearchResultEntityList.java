// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.plugins.rest.jackson2.entities;

import java.util.ArrayList;
import java.util.List;

/** {"results":[...],"totalSize":n} of the host's REST search. */
public class SearchResultEntityList {
    private List<SearchResultEntity> results = new ArrayList<>();
    private Integer totalSize;

    public List<SearchResultEntity> getResults() {
        return results;
    }

    public void setResults(List<SearchResultEntity> results) {
        this.results = results;
    }

    public Integer getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Integer totalSize) {
        this.totalSize = totalSize;
    }
}
