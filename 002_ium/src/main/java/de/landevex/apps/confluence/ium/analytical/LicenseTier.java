/*
 * Declares the ActiveObjects entity behind table IUM_COUNTER_LICENSE, whose rows hold a day and
 * four integer tiers; LicenseTierDTO.fromAO copies each getter into a DTO.
 */
package de.landevex.apps.confluence.ium.analytical;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("IUM_COUNTER_LICENSE")
public interface LicenseTier extends Entity {
    static final String ID                       = "ID";
    static final String DAY                      = "DAY";
    static final String CONFLUENCE_LICENSE_TIER  = "CONFLUENCE_LICENSE_TIER";
    static final String CONFLUENCE_USER_TIER     = "CONFLUENCE_USER_TIER";
    static final String IUM_LICENSE_TIER         = "IUM_LICENSE_TIER";
    static final String IUM_USER_TIER            = "IUM_USER_TIER";

    Date getDay();

    void setDay(Date day);

    Integer getIumUserTier();

    void setIumUserTier(Integer iumUserTier);

    Integer getConfluenceUserTier();

    void setConfluenceUserTier(Integer confluenceUserTier);

    Integer getIumLicenseTier();

    void setIumLicenseTier(Integer iumLicenseTier);

    Integer getConfluenceLicenseTier();

    void setConfluenceLicenseTier(Integer confluenceLicenseTier);
}
