/*
 * Active Objects entity for per-day IUM counters: each row holds a day and eight Integer counts,
 * with the ID coming from Entity. @Preload makes all columns load when rows are fetched. Active
 * Objects adds its prefix to the table name, which gives the AO_DD5258_IUM_COUNTER_EVENT table
 * that ChartRepository truncates.
 */
package de.landevex.apps.confluence.ium.analytical;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
    Counting IUM usage details
 */

@Preload
@Table("IUM_COUNTER_EVENT")
public interface CounterAction extends Entity {

    /**
     * Each constant spells a field name in upper case with underscores, for example APP_USER_COUNT
     * for getAppUserCount.
     */
    String ID = "ID";

    // detail counts
    String DAY              ="DAY";
    String APP_USER_COUNT   ="APP_USER_COUNT";
    String IUM_LICENSE_COUNT="IUM_LICENSE_COUNT";
    String LOGOUT_USER_COUNT   ="LOGOUT_USER_COUNT";
    String INACTIVE_USER_COUNT   ="INACTIVE_USER_COUNT";
    String LICENSE_REQUEST_COUNT="LICENSE_REQUEST_COUNT";
    String REDUCED_EXCEED_COUNT="REDUCED_EXCEED_COUNT";
    String AUTO_REMOVAL_USER_COUNT   ="AUTO_REMOVAL_USER_COUNT";
    String GROUP_REMOVAL_USER_COUNT   ="GROUP_REMOVAL_USER_COUNT";

    Date getDay();
    void setDay(Date day);

    /**
     * The counts are Integer rather than int, so any of them can be null.
     */
    Integer getAppUserCount();
    void setAppUserCount(Integer appUserCount);

    Integer getIumLicenseCount();
    void setIumLicenseCount(Integer iumLicenseCount);

    Integer getLogoutUserCount();
    void setLogoutUserCount(Integer logoutUserCount);

    Integer getInactiveUserCount();
    void setInactiveUserCount(Integer inactiveUserCount);

    Integer getLicenseRequestCount();
    void setLicenseRequestCount(Integer licenseRequestCount);

    Integer getReducedExceedCount();
    void setReducedExceedCount(Integer reducedExceedCount);

    Integer getAutoRemovalUserCount();
    void setAutoRemovalUserCount(Integer autoRemovalUserCount);

    Integer getGroupRemovalUserCount();
    void setGroupRemovalUserCount(Integer groupRemovalUserCount);

}
