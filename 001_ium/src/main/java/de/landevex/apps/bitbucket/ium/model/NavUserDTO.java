package de.landevex.apps.bitbucket.ium.model;

import java.util.Date;

/**
 * A NAV_USER row (last access of a user) joined with a group membership. Members without a row
 * carry only userNameEx/groupNameEx (the membership's child and parent names).
 */
public class NavUserDTO {

    private Integer id;
    private Long requestCount;
    private String userName;
    private Date lastAccessTime;
    private Date creationTime;
    private String userNameEx;
    private String groupNameEx;

    public NavUserDTO() {
    }

    /** The user this entry is about: the NAV_USER name, else the membership's member name. */
    public String getName() {
        return userName != null ? userName : userNameEx;
    }

    public Integer getID() { return id; }
    public void setID(Integer id) { this.id = id; }
    public Long getRequestCount() { return requestCount; }
    public void setRequestCount(Long requestCount) { this.requestCount = requestCount; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public Date getLastAccessTime() { return lastAccessTime; }
    public void setLastAccessTime(Date lastAccessTime) { this.lastAccessTime = lastAccessTime; }
    public Date getCreationTime() { return creationTime; }
    public void setCreationTime(Date creationTime) { this.creationTime = creationTime; }
    public String getUserNameEx() { return userNameEx; }
    public void setUserNameEx(String userNameEx) { this.userNameEx = userNameEx; }
    public String getGroupNameEx() { return groupNameEx; }
    public void setGroupNameEx(String groupNameEx) { this.groupNameEx = groupNameEx; }

    @Override
    public String toString() {
        return "NavUserDTO[id=" + id + ", userName=" + userName + ", requestCount=" + requestCount
                + ", lastAccessTime=" + lastAccessTime + ", creationTime=" + creationTime
                + ", userNameEx=" + userNameEx + ", groupNameEx=" + groupNameEx + "]";
    }
}
