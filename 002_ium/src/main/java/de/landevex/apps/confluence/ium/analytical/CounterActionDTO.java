/*
 * Plain data object holding a day, an optional ID and eight Integer counts in a form JAXB can
 * bind. fromAO and fromAOs copy these values from CounterAction entities. The public constructors
 * build records directly, setting the counts to 0 when only a day is given. Equality and hashing
 * compare all ten fields, so two copies of the same row are equal.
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

/**
 * PROPERTY access makes JAXB bind through the getter and setter pairs rather than the private
 * fields.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class CounterActionDTO {

    /**
     * Null for objects made by the day-only and counts-only constructors until setID is called.
     */
    private Integer ID;

    /**
     * Null when built by the counts-only constructor or by fromAO with a null entity.
     */
    private Date day;

    private Integer appUserCount;

    private Integer iumLicenseCount;

    private Integer logoutUserCount;

    private Integer inactiveUserCount;

    private Integer licenseRequestCount;

    private Integer reducedExceedCount;

    private Integer autoRemovalUserCount;

    private Integer groupRemovalUserCount;


    /**
     * Full constructor that the other public constructors delegate to; values are stored as given,
     * so null counts stay null.
     */
    public CounterActionDTO(Integer ID,
                            Date day,
                            Integer appUserCount,
                            Integer iumLicenseCount,
                            Integer logoutUserCount,
                            Integer inactiveUserCount,
                            Integer licenseRequestCount,
                            Integer reducedExceedCount,
                            Integer autoRemovalUserCount,
                            Integer groupRemovalUserCount
    ) {
        this.ID = ID;
        this.day = day;
        this.appUserCount = appUserCount;
        this.iumLicenseCount = iumLicenseCount;
        this.logoutUserCount = logoutUserCount;
        this.licenseRequestCount = licenseRequestCount;
        this.reducedExceedCount = reducedExceedCount;
        this.inactiveUserCount = inactiveUserCount;
        this.autoRemovalUserCount = autoRemovalUserCount;
        this.groupRemovalUserCount = groupRemovalUserCount;
    }

    /**
     * Starts every count at 0 rather than null.
     */
    public CounterActionDTO(Integer ID,
                            Date day
    ) {
        this(
                ID,
                day,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
        );
    }

    public CounterActionDTO(Date day) {
        this(
                null,
                day,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
        );
    }

    /**
     * Counts without a day or ID, both left null; getDayAsInt then passes null to DateUtil.
     */
    public CounterActionDTO(Integer appUserCount,
                            Integer iumLicenseCount,
                            Integer logoutUserCount,
                            Integer inactiveUserCount,
                            Integer licenseRequestCount,
                            Integer reducedExceedCount,
                            Integer autoRemovalUserCount,
                            Integer groupRemovalUserCount
    ){
        this(
                null,
                null,
                appUserCount,
                iumLicenseCount,
                logoutUserCount,
                inactiveUserCount,
                licenseRequestCount,
                reducedExceedCount,
                autoRemovalUserCount,
                groupRemovalUserCount
        );
    }


    /**
     * No-argument constructor for JAXB and for fromAO; it leaves every field null, including the
     * counts.
     */
    protected CounterActionDTO() {
        super();
    }

    /**
     * Copies the ID, the day and all eight counts from the entity. A null entity yields a DTO
     * whose fields are all null, not 0, because the copy starts from the no-argument constructor.
     */
    public static CounterActionDTO fromAO(CounterAction counterAction) {
        final CounterActionDTO counterActionDTO = new CounterActionDTO();
        if ( counterAction != null ) {
            counterActionDTO.setID(counterAction.getID());
            counterActionDTO.setDay(counterAction.getDay());
            counterActionDTO.setAppUserCount(counterAction.getAppUserCount());
            counterActionDTO.setIumLicenseCount(counterAction.getIumLicenseCount());
            counterActionDTO.setLogoutUserCount(counterAction.getLogoutUserCount());
            counterActionDTO.setLicenseRequestCount(counterAction.getLicenseRequestCount());
            counterActionDTO.setReducedExceedCount(counterAction.getReducedExceedCount());
            counterActionDTO.setInactiveUserCount(counterAction.getInactiveUserCount());
            counterActionDTO.setAutoRemovalUserCount(counterAction.getAutoRemovalUserCount());
            counterActionDTO.setGroupRemovalUserCount(counterAction.getGroupRemovalUserCount());

        }
        return counterActionDTO;
    }

    /**
     * A null array gives an empty list. A null element becomes an all-null DTO through fromAO, so
     * the list always has as many entries as the array.
     */
    public static List<CounterActionDTO> fromAOs(CounterAction [] counterActions){

        List<CounterActionDTO> counterActionList = new ArrayList<>();
        if ( counterActions != null ) {
            for (CounterAction ca : counterActions) {
                counterActionList.add(fromAO(ca));
            }
        }
        return counterActionList;

    }

    @Override
    public boolean equals(Object o) {

        // Uses getClass rather than instanceof, so a subclass object never equals a
        // CounterActionDTO; a null argument returns false.
        if (o == null || getClass() != o.getClass())
            return false;

        CounterActionDTO that = (CounterActionDTO) o;
        // Objects.equals treats two nulls as equal, so two all-null DTOs from fromAO(null) are
        // equal.
        return (
                Objects.equals(ID, that.ID) &&
                        Objects.equals(day, that.day) &&
                        Objects.equals(appUserCount, that.appUserCount) &&
                        Objects.equals(iumLicenseCount, that.iumLicenseCount) &&
                        Objects.equals(logoutUserCount, that.logoutUserCount) &&
                        Objects.equals(inactiveUserCount, that.inactiveUserCount) &&
                        Objects.equals(licenseRequestCount, that.licenseRequestCount) &&
                        Objects.equals(reducedExceedCount, that.reducedExceedCount) &&
                        Objects.equals(autoRemovalUserCount, that.autoRemovalUserCount) &&
                        Objects.equals(groupRemovalUserCount, that.groupRemovalUserCount)
        );
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields as equals, which keeps the two consistent. Objects.hashCode
        // gives 0 for null, so an all-null DTO hashes to 0: each step adds 0 to 31 times 0.
        int result = Objects.hashCode(ID);
        result = 31 * result + Objects.hashCode(day);
        result = 31 * result + Objects.hashCode(appUserCount);
        result = 31 * result + Objects.hashCode(iumLicenseCount);
        result = 31 * result + Objects.hashCode(logoutUserCount);
        result = 31 * result + Objects.hashCode(inactiveUserCount);
        result = 31 * result + Objects.hashCode(licenseRequestCount);
        result = 31 * result + Objects.hashCode(reducedExceedCount);
        result = 31 * result + Objects.hashCode(autoRemovalUserCount);
        result = 31 * result + Objects.hashCode(groupRemovalUserCount);
        return result;
    }

    /*
    GETTER SETTER
     */

    public Integer getID() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    /**
     * Passes the stored day to DateUtil.getDayFromDate; that day can be null for DTOs built
     * without one.
     */
    public int getDayAsInt(){
        return DateUtil.getDayFromDate(this.day);
    }

    public Integer getAppUserCount() {
        return appUserCount;
    }

    public void setAppUserCount(Integer appUserCount) {
        this.appUserCount = appUserCount;
    }

    public Integer getIumLicenseCount() {
        return iumLicenseCount;
    }

    public void setIumLicenseCount(Integer iumLicenseCount) {
        this.iumLicenseCount = iumLicenseCount;
    }

    public Integer getLogoutUserCount() {
        return logoutUserCount;
    }

    public void setLogoutUserCount(Integer logoutUserCount) {
        this.logoutUserCount = logoutUserCount;
    }

    public Integer getInactiveUserCount() {
        return inactiveUserCount;
    }

    public void setInactiveUserCount(Integer inactiveUserCount) {
        this.inactiveUserCount = inactiveUserCount;
    }

    public Integer getAutoRemovalUserCount() {
        return autoRemovalUserCount;
    }

    public void setAutoRemovalUserCount(Integer autoRemovalUserCount) {
        this.autoRemovalUserCount = autoRemovalUserCount;
    }

    public Integer getGroupRemovalUserCount() {
        return groupRemovalUserCount;
    }

    public void setGroupRemovalUserCount(Integer groupRemovalUserCount) {
        this.groupRemovalUserCount = groupRemovalUserCount;
    }

    public Integer getReducedExceedCount() {
        return reducedExceedCount;
    }

    public void setReducedExceedCount(Integer reducedExceedCount) {
        this.reducedExceedCount = reducedExceedCount;
    }

    public Integer getLicenseRequestCount() {
        return licenseRequestCount;
    }

    public void setLicenseRequestCount(Integer licenseRequestCount) {
        this.licenseRequestCount = licenseRequestCount;
    }

    @Override
    public String toString() {
        // Lists all ten fields; the day prints through Date.toString.
        return "CounterActionDTO{" +
                "ID=" + ID +
                ", day=" + day +
                ", appUserCount=" + appUserCount +
                ", iumLicenseCount=" + iumLicenseCount +
                ", logoutUserCount=" + logoutUserCount +
                ", inactiveUserCount=" + inactiveUserCount +
                ", licenseRequestCount=" + licenseRequestCount +
                ", reducedExceedCount=" + reducedExceedCount +
                ", autoRemovalUserCount=" + autoRemovalUserCount +
                ", groupRemovalUserCount=" + groupRemovalUserCount +
                '}';
    }
}
