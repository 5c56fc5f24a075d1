/*
 * Carries one license-tier snapshot, made of an ID, a day and four Integer tiers, between the
 * ActiveObjects LicenseTier entity and its callers, and is annotated for JAXB so it is serialized
 * as XML through its getters and setters. fromAO and fromAOs copy entity values in, and the
 * Date-only constructor makes the unsaved zeroed snapshot that LicenseAnalyticalService fills
 * during a flush. equals and hashCode both use all six fields.
 */
package de.landevex.apps.confluence.ium.analytical;

import de.landevex.apps.confluence.ium.util.DateUtil;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class LicenseTierDTO {

    /**
     * ID stays null until the DTO comes from a stored row or setID is called.
     */
    private Integer ID;
    private Date    day;
    private Integer iumLicenseTier;
    private Integer confluenceLicenseTier;
    private Integer iumUserTier;
    private Integer confluenceUserTier;

    /**
     * The parameter order is iumUserTier, confluenceUserTier, iumLicenseTier,
     * confluenceLicenseTier, which differs from the field order above; passing values in field
     * order would swap the user and license tiers.
     */
    public LicenseTierDTO(Integer ID, Date day, Integer iumUserTier, Integer confluenceUserTier, Integer iumLicenseTier, Integer confluenceLicenseTier) {
        this.ID                     = ID;
        this.day                    = day;
        this.iumLicenseTier         = iumLicenseTier;
        this.confluenceLicenseTier  = confluenceLicenseTier;
        this.iumUserTier            = iumUserTier;
        this.confluenceUserTier     = confluenceUserTier;
    }

    public LicenseTierDTO(Integer ID, Date day) {
        this(ID, day, 0, 0, 0, 0);
    }

    /**
     * Leaves ID null for a snapshot that has not been saved yet; all tiers start at 0.
     */
    public LicenseTierDTO(Date day) {
        this(null, day, 0, 0, 0, 0);
    }

    /**
     * The no-argument form used by JAXB and fromAO sets the tiers to 0 and leaves ID and day null.
     */
    public LicenseTierDTO() {
        this.iumUserTier             = 0;
        this.confluenceUserTier      = 0;
        this.iumLicenseTier          = 0;
        this.confluenceLicenseTier   = 0;
    }

    /**
     * A null entity gives this zeroed DTO with null ID and day, so the method never returns null.
     */
    public static LicenseTierDTO fromAO(LicenseTier licenseTier) {
        LicenseTierDTO licenseTierDTO = new LicenseTierDTO();
        if (licenseTier != null) {
            licenseTierDTO.setID(licenseTier.getID());
            licenseTierDTO.setDay(licenseTier.getDay());
            licenseTierDTO.setIumUserTier(licenseTier.getIumUserTier());
            licenseTierDTO.setIumLicenseTier(licenseTier.getIumLicenseTier());
            licenseTierDTO.setConfluenceUserTier(licenseTier.getConfluenceUserTier());
            licenseTierDTO.setConfluenceLicenseTier(licenseTier.getConfluenceLicenseTier());
        }
        return licenseTierDTO;
    }

    /**
     * A null array gives an empty list; each element goes through fromAO, so a null element
     * becomes a zeroed DTO.
     */
    public static List<LicenseTierDTO> fromAOs(LicenseTier[] licenseTier) {
        List<LicenseTierDTO> licenseTierList = new ArrayList<>();
        if (licenseTier != null) {
            for (LicenseTier la: licenseTier) {
                licenseTierList.add(fromAO(la));
            }
        }
        return licenseTierList;
    }

    @Override
    public boolean equals(Object o) {
        // An exact class match is required, so an instance of a subclass never equals a
        // LicenseTierDTO.
        if ((o == null) || (getClass() != o.getClass())) return false;
        LicenseTierDTO that = (LicenseTierDTO) o;
        return Objects.equals(ID, that.ID) && //
                Objects.equals(day, that.day) && //
                Objects.equals(iumUserTier, that.iumUserTier) && //
                Objects.equals(confluenceUserTier, that.confluenceUserTier) && //
                Objects.equals(iumLicenseTier, that.iumLicenseTier) && //
                Objects.equals(confluenceLicenseTier, that.confluenceLicenseTier);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, combined with the factor 31, so equal
        // objects get equal hashes.
        int result = Objects.hashCode(ID);
        result = 31 * result + Objects.hashCode(day);
        result = 31 * result + Objects.hashCode(iumUserTier);
        result = 31 * result + Objects.hashCode(confluenceUserTier);
        result = 31 * result + Objects.hashCode(iumLicenseTier);
        result = 31 * result + Objects.hashCode(confluenceLicenseTier);
        return result;
    }

    public Integer getID() {
        return this.ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public Date getDay() {
        return this.day;
    }

    public int getDayAsInt() {
        return DateUtil.getDayFromDate(this.day);
    }

    public void setDay(Date day) {
        this.day = day;
    }


    public Integer getIumLicenseTier() {
        return this.iumLicenseTier;
    }

    public void setIumLicenseTier(Integer iumLicenseTier) {
        this.iumLicenseTier = iumLicenseTier;
    }

    public Integer getConfluenceLicenseTier() {
        return this.confluenceLicenseTier;
    }

    public void setConfluenceLicenseTier(Integer confluenceLicenseTier) {
        this.confluenceLicenseTier = confluenceLicenseTier;
    }

    public Integer getIumUserTier() {
        return this.iumUserTier;
    }

    public void setIumUserTier(Integer iumUserTier) {
        this.iumUserTier = iumUserTier;
    }

    public Integer getConfluenceUserTier() {
        return this.confluenceUserTier;
    }

    public void setConfluenceUserTier(Integer confluenceUserTier) {
        this.confluenceUserTier = confluenceUserTier;
    }

    @Override
    public String toString() {
        return "LicenseTierDTO{" + //
                "ID=" + ID + //
                ", day=" + day + //
                ", iumUserTier=" + iumUserTier + //
                ", confluenceUserTier=" + confluenceUserTier + //
                ", iumLicenseTier=" + iumLicenseTier + //
                ", confluenceLicenseTier=" + confluenceLicenseTier + //
                '}';
    }
}
