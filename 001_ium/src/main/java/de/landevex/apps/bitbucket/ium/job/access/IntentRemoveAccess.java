package de.landevex.apps.bitbucket.ium.job.access;

/**
 * Created by LandevexAccessMap.add; the subtype marks the intent.
 */
public class IntentRemoveAccess extends IUMBaseAccess  {
    public IntentRemoveAccess(String enableGroups, String disableGroups) {
        super(enableGroups, disableGroups);
    }

}
