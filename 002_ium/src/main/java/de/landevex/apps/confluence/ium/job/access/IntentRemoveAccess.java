package de.landevex.apps.confluence.ium.job.access;

/**
 * Subtype stored by LandevexAccessMap.add. It adds no state to the base class.
 */
public class IntentRemoveAccess extends IUMBaseAccess{

    public IntentRemoveAccess(String enableGroups, String disableGroups) {
        super(enableGroups, disableGroups);
    }
}
