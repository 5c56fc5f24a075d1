package de.landevex.apps.confluence.ium.util;

import com.atlassian.confluence.user.ConfluenceUser;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Answer of the queue page's "active" poll: whether the signed-in user holds a seat (enabled
 * group) and whether they wait in a disabled group.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class UserStatus {

    public static final UserStatus Empty = new UserStatus(null, false, false);

    private String userName;
    private boolean enabled;
    private boolean disabled;

    public UserStatus() {
    }

    public UserStatus(ConfluenceUser user, boolean enabled, boolean disabled) {
        this.userName = user != null ? user.getName() : null;
        this.enabled = enabled;
        this.disabled = disabled;
    }

    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean disabled) { this.disabled = disabled; }
}
