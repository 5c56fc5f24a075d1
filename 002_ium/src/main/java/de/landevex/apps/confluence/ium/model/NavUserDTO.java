package de.landevex.apps.confluence.ium.model;

import java.util.Date;

/**
 * A NAV_USER row (last activity of a user) plus the directory fields a query joined to it.
 */
public class NavUserDTO {
    private Integer id;
    private Long requestCount;
    private String userName;
    private String userKey;
    private Date lastAccessTime;
    private Date creationTime;
    private Date savedTime;
    private String userNameEx;
    private String groupNameEx;
    private String displayNameEx;
    private String userEmailEx;
    private Date lastViewTime;

    public NavUserDTO() {
    }

    public Integer getID() { return id; }
    public void setID(Integer id) { this.id = id; }
    public Long getRequestCount() { return requestCount; }
    public void setRequestCount(Long requestCount) { this.requestCount = requestCount; }

    public void addRequestCount() {
        requestCount = requestCount == null ? 1L : requestCount + 1;
    }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserKey() { return userKey; }
    public void setUserKey(String userKey) { this.userKey = userKey; }
    public Date getLastAccessTime() { return lastAccessTime; }
    public void setLastAccessTime(Date lastAccessTime) { this.lastAccessTime = lastAccessTime; }
    public Date getCreationTime() { return creationTime; }
    public void setCreationTime(Date creationTime) { this.creationTime = creationTime; }
    public Date getSavedTime() { return savedTime; }
    public void setSavedTime(Date savedTime) { this.savedTime = savedTime; }
    public String getUserNameEx() { return userNameEx; }
    public void setUserNameEx(String userNameEx) { this.userNameEx = userNameEx; }
    public void setGroupNameEx(String groupNameEx) { this.groupNameEx = groupNameEx; }
    public String getDisplayNameEx() { return displayNameEx; }
    public void setDisplayNameEx(String displayNameEx) { this.displayNameEx = displayNameEx; }
    public String getUserEmailEx() { return userEmailEx; }
    public void setUserEmailEx(String userEmailEx) { this.userEmailEx = userEmailEx; }
    public void setLastViewTime(Date lastViewTime) { this.lastViewTime = lastViewTime; }

    @Override
    public String toString() {
        return "NavUserDTO{id=" + id + ", userName=" + userName + ", requestCount=" + requestCount
                + ", lastAccessTime=" + lastAccessTime + ", savedTime=" + savedTime + '}';
    }
}
