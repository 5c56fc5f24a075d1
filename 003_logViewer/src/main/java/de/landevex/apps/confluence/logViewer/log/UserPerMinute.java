/*
 * Serializable pair of a minute key and a user count, written to JSON as "minute" and "users".
 * Both fields are boxed and stay null when the no-argument constructor is used without setters.
 */
package de.landevex.apps.confluence.logViewer.log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class UserPerMinute implements Serializable {
    @JsonProperty("minute")
    String minuteKey;
    @JsonProperty("users")
    Integer users;

    public UserPerMinute() {
    }

    public UserPerMinute(String minuteKey, Integer users) {
        this.users = users;
        this.minuteKey = minuteKey;
    }

    public String getMinuteKey() {
        return minuteKey;
    }

    public void setMinuteKey(String minuteKey) {
        this.minuteKey = minuteKey;
    }

    public Integer getUsers() {
        return users;
    }

    public void setUsers(Integer users) {
        this.users = users;
    }
}
