/*
 * Pairs two counts for JSON output, with Jackson using the public fields directly. The only
 * constructor takes two arguments, so code creates instances with both counts set at once.
 */
package de.landevex.apps.jira.logViewer.log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RoleCounts {

    @JsonProperty
    public long role1Count;
    @JsonProperty
    public long role2Count;

    public RoleCounts(long role1Count, long role2Count) {
        this.role1Count = role1Count;
        this.role2Count = role2Count;
    }

    public long getRole1Count() {
        return role1Count;
    }

    public void setRole1Count(long role1Count) {
        this.role1Count = role1Count;
    }

    public long getRole2Count() {
        return role2Count;
    }

    public void setRole2Count(long role2Count) {
        this.role2Count = role2Count;
    }
}
