/*
 * Marker subtype that forwards both group lists to the base class.
 */
package de.landevex.apps.confluence.ium.job.access;

public class IntentAddAccess extends IUMBaseAccess{


    public IntentAddAccess(String enableGroups, String disableGroups) {
        super(enableGroups, disableGroups);
    }
}
