/*
 * Holds one user's activity data for a given hour and day apart from the ActiveObjects entity.
 * fromAO and fromAOs convert the stored integer permission columns into PermissionMarkerType
 * values. equals, hashCode and USER_ANALYTICAL_COMPARATOR all identify a record by username,
 * action hour and calendar day, and ignore the ID and the permissions. As a result, two timestamps
 * on the same day count as the same record in sets, maps and sorting.
 */
package de.landevex.apps.confluence.ium.analytical;

import de.landevex.apps.confluence.ium.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * DTO Class for UserAnalytical.
 */
public class UserAnalyticalDTO {
    /**
     * SimpleDateFormat is not thread-safe, and this static instance is shared by every DTO, so
     * formatting locks on it.
     */
    private static  SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private Integer ID;
    private String  username;
    /**
     * Permissions are kept as enum values here, while the entity stores them as ints.
     */
    private PermissionMarkerType permConfluence;
    private PermissionMarkerType permIum;
    private PermissionMarkerType permAdmin;

    private int banned;
    private int jobBanned;
    /**
     * No constructor or fromAO sets this value. It only changes through setActivated.
     */
    private int activated;
    private int actionHour;
    private Date actionDate;


    public UserAnalyticalDTO(Integer ID, String username, PermissionMarkerType permConfluence, PermissionMarkerType permIum, PermissionMarkerType permAdmin, int banned, int jobBanned, int actionHour, Date actionDate) {
        this.ID = ID;
        this.username = username;
        this.permConfluence = permConfluence;
        this.permIum = permIum;
        this.permAdmin = permAdmin;
        this.banned = banned;
        this.jobBanned = jobBanned;
        this.actionHour = actionHour;
        this.actionDate = actionDate;
    }

    /**
     * Delegates to the full constructor with banned and jobBanned set to 0.
     */
    public UserAnalyticalDTO(Integer ID, String username, PermissionMarkerType permConfluence, PermissionMarkerType permIum, PermissionMarkerType permAdmin, int actionHour, Date actionDate) {
        this(ID, username, permConfluence, permIum, permAdmin, 0,0, actionHour, actionDate);
    }

    /**
     * The ID stays null, the action hour stays 0, the action date stays null, and activated stays
     * 0.
     */
    public UserAnalyticalDTO(String username, PermissionMarkerType permConfluence, PermissionMarkerType permIum, PermissionMarkerType permAdmin) {
        this.username = username;
        this.permConfluence = permConfluence;
        this.permIum = permIum;
        this.permAdmin = permAdmin;

        this.banned = 0;
        this.jobBanned = 0;
    }

    /**
     * All three permissions start as PERMISSION_NONE. The ban flags come from the activity, and
     * the username, hour and date come from the reference.
     */
    public UserAnalyticalDTO(UserReference userReference, UserActivity userActivity) {
        this.username = userReference.getUserName();
        this.permConfluence = PermissionMarkerType.PERMISSION_NONE;
        this.permIum = PermissionMarkerType.PERMISSION_NONE;
        this.permAdmin =PermissionMarkerType.PERMISSION_NONE;
        this.banned = userActivity.getBanned();
        this.jobBanned = userActivity.getJobBanned();
        this.actionHour = userReference.getHour();
        this.actionDate = userReference.getDate();
    }

    protected UserAnalyticalDTO() {

    }

    /**
     * A null entity gives an empty DTO with null ID, username, permissions and date and zero
     * counts, rather than null.
     */
    public static UserAnalyticalDTO fromAO(UserAnalytical userAnalytical) {
        UserAnalyticalDTO userAnalyticalDTO = new UserAnalyticalDTO();
        if (userAnalytical != null) {
            userAnalyticalDTO.setID(userAnalytical.getID());
            userAnalyticalDTO.setUsername(userAnalytical.getUsername());
            // Unknown stored ints map to PERMISSION_NONE, so a stored 7 reads back as
            // PERMISSION_NONE.
            userAnalyticalDTO.setPermConfluence(PermissionMarkerType.from(userAnalytical.getConfluence()));
            userAnalyticalDTO.setPermIum(PermissionMarkerType.from(userAnalytical.getIum()));
            userAnalyticalDTO.setPermAdmin(PermissionMarkerType.from(userAnalytical.getAdmin()));
            userAnalyticalDTO.setBanned(userAnalytical.getBanned());
            userAnalyticalDTO.setJobBanned(userAnalytical.getJobBanned());
            userAnalyticalDTO.setActionHour(userAnalytical.getActionHour());
            userAnalyticalDTO.setActionDate(userAnalytical.getActionDate());
        }

        return userAnalyticalDTO;
    }

    /**
     * A null array gives an empty list. Null elements become empty DTOs through fromAO.
     */
    public static List<UserAnalyticalDTO> fromAOs(UserAnalytical[]  userAnalytical) {
        List<UserAnalyticalDTO> userAnalyticalList = new ArrayList<>();

        if(userAnalytical != null) {
            for (UserAnalytical ua : userAnalytical) {
                userAnalyticalList.add(fromAO(ua));
            }
        }

        return userAnalyticalList;
    }

    /**
     * Null DTOs sort first. Otherwise records are ordered by username, then by action hour, then
     * by action date with null dates first.
     */
    public static Comparator<UserAnalyticalDTO> USER_ANALYTICAL_COMPARATOR =  new Comparator<UserAnalyticalDTO>() {
        @Override
        public int compare(UserAnalyticalDTO e1, UserAnalyticalDTO e2) {
            if (e1 == null && e2 == null) {
                return 0;
            }
            if (e1 == null) {
                return -1;
            }
            if (e2 == null) {
                return 1;
            }

            int result = e1.getUsername().compareTo(e2.getUsername());
            if (result != 0) {
                return result;
            }


            result = Integer.compare(e1.getActionHour(), e2.getActionHour());

            if (result != 0) {
                return result;
            }

            // Two timestamps on the same calendar day compare as equal here. This keeps the
            // ordering consistent with equals, so hour 9 for the same user at two times on one day
            // gives 0.
            if (DateUtil.isSameDay(e1.getActionDate(), e2.getActionDate()))
                return 0;

            return Comparator.nullsFirst(Comparator.<Date>naturalOrder()).compare(e1.getActionDate(), e2.getActionDate());
        }
    };

    @Override
    public boolean equals(Object o) {
        // The ID, permissions and ban flags play no part. Dates match when both are null, when
        // they are equal, or when they fall on the same calendar day.
        if (o == null || getClass() != o.getClass()) return false;
        UserAnalyticalDTO that = (UserAnalyticalDTO) o;
        return Objects.equals(username, that.username) &&
                actionHour == that.actionHour &&
                (Objects.equals(actionDate, that.actionDate)
                        || (actionDate != null && that.actionDate != null
                        && DateUtil.isSameDay(actionDate, that.actionDate)));
    }

    @Override
    public int hashCode() {
        int result = Objects.hashCode(username);
        result = 31 * result + actionHour;
        // The date is hashed as its yyyyMMdd string, so same-day timestamps that equals treats as
        // equal also get the same hash. A null date contributes the hash of the empty string.
        result = 31 * result + getActionDateAsYYYYMMDD().hashCode();
        return result;
    }
    public Integer getID() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public PermissionMarkerType getPermConfluence() {
        return permConfluence;
    }

    public void setPermConfluence(PermissionMarkerType permConfluence) {
        this.permConfluence = permConfluence;
    }

    public PermissionMarkerType getPermIum() {
        return permIum;
    }

    public void setPermIum(PermissionMarkerType permIum) {
        this.permIum = permIum;
    }

    public PermissionMarkerType getPermAdmin() {
        return permAdmin;
    }

    public void setPermAdmin(PermissionMarkerType permAdmin) {
        this.permAdmin = permAdmin;
    }

    public int getBanned() {
        return banned;
    }

    public void setBanned(int banned) {
        this.banned = banned;
    }

    public int getJobBanned() {
        return jobBanned;
    }

    public void setJobBanned(int jobBanned) {
        this.jobBanned = jobBanned;
    }

    public int getActivated() {
        return activated;
    }

    public void setActivated(int activated) {
        this.activated = activated;
    }

    public int getActionHour() {
        return actionHour;
    }

    public void setActionHour(int actionHour) {
        this.actionHour = actionHour;
    }


    public Date getActionDate() {
        return actionDate;
    }

    public void setActionDate(Date actionDate) {
        this.actionDate = actionDate;
    }

    /**
     * Formats the date with the shared formatter in the JVM default time zone. A null date gives
     * an empty string.
     */
    public String getActionDateAsYYYYMMDD() {
        if (actionDate != null) {
            synchronized (sdf) {
                return sdf.format(actionDate);
            }
        }

        return "";

    }

    @Override
    public String toString() {
        return "UserAnalyticalDTO{" +
                "ID=" + ID +
                ", username='" + username + '\'' +
                ", isConfluence=" + permConfluence +
                ", isIum=" + permIum +
                ", isAdmin=" + permAdmin +
                ", actionHour=" + actionHour +
                ", actionDate=" + actionDate +
                '}';
    }
}
