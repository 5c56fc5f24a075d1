/*
 * Maps one user's activity record to the IUM_USER_ACTIVITY table, holding a username, integer
 * permission and ban markers, and an hour and date for the action. @Preload loads all columns when
 * rows are fetched. A composite index covers username, hour and date for lookups by those three
 * columns.
 */
package de.landevex.apps.confluence.ium.analytical;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.Table;

/**
 * User Entity to hold user data for a given day
 */
@Preload
@Table("IUM_USER_ACTIVITY")
@Indexes({
        // The index order is username, then action hour, then action date. It is not declared
        // unique.
        @Index(
                name = "idx_user_action_date",
                methodNames = {
                        "getUsername",
                        "getActionHour",
                        "getActionDate"
                }
        )
})
public interface UserAnalytical extends Entity {
    // These constants hold the table's column names for use in query strings.
    static final String ID = "ID";
    static final String USERNAME = "USERNAME";
    static final String CONFLUENCE = "CONFLUENCE";
    static final String IUM = "IUM";
    static final String ADMIN = "ADMIN";
    static final String BANNED = "BANNED";
    static final String JOB_BANNED = "JOB_BANNED";
    static final String ACTION_HOUR = "ACTION_HOUR";
    static final String ACTION_DATE = "ACTION_DATE";

    String getUsername();
    void setUsername(String username);

    // These ints store PermissionMarkerType values. UserAnalyticalDTO.fromAO turns them back into
    // the enum.
    int getConfluence();
    void setConfluence(int confluence);

    int getIum();
    void setIum(int ium);

    int getAdmin();
    void setAdmin(int admin);

    int getBanned();
    void setBanned(int banned);

    int getJobBanned();
    void setJobBanned(int jobBanned);

    int getActionHour();
    void setActionHour(int actionHour);


    Date getActionDate();
    void setActionDate(Date actionDate);
}
