/*
 * A subtype of the base access record that adds no state or behavior.
 */
package de.landevex.apps.bitbucket.ium.job.access;

public class IntentAddAccess extends IUMBaseAccess {
    public IntentAddAccess(String enableGroups, String disableGroups) {
        super(enableGroups,  disableGroups);
    }
}
