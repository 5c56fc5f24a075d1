/*
 * Mutable holder for a free-mode decision: a free flag plus a warning flag, user and disable-group
 * counts, an exceed count, a group name and a message. The public constructor fixes only the free
 * flag, and callers fill in the rest through setters.
 */
package de.landevex.apps.confluence.ium.model;

public class FreeProcessing {
    private boolean free;
    private boolean warning;
    private int countUsers;
    private int countDisableGroup;
    private int exceed;
    private String disableGroup;
    private String message;

    /**
     * Kept private so code outside the class can only create an instance by choosing the free flag
     * explicitly.
     */
    private FreeProcessing()
    {
    }

    /**
     * Clears the warning flag. The int fields start at 0 and the two strings at null until their
     * setters are called.
     */
    public FreeProcessing(boolean free)
    {
        this.free = free;
        this.warning = false;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public int getCountUsers() {
        return countUsers;
    }

    public void setCountUsers(int countUsers) {
        this.countUsers = countUsers;
    }

    public int getCountDisableGroup() {
        return countDisableGroup;
    }

    public void setCountDisableGroup(int countDisableGroup) {
        this.countDisableGroup = countDisableGroup;
    }

    public int getExceed() {
        return exceed;
    }

    public void setExceed(int exceed) {
        this.exceed = exceed;
    }

    public String getDisableGroup() {
        return disableGroup;
    }

    public void setDisableGroup(String disableGroup) {
        this.disableGroup = disableGroup;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Wraps both string fields in single quotes, so an unset one prints as 'null' and an empty one
     * as ''.
     */
    @Override
    public String toString() {
        return "FreeProcessing{" +
                "free=" + free +
                ", warning=" + warning +
                ", countUsers=" + countUsers +
                ", countDisableGroup=" + countDisableGroup +
                ", exceed=" + exceed +
                ", disableGroup='" + disableGroup + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

}
