/*
 * Carries the outcome of one group-processing run as a JAXB root element, serialized through its
 * getters and setters because the access type is PROPERTY. Each argument constructor stamps
 * startTimestamp with the current epoch milliseconds, so a caller can later compute and store
 * elapsedTime. The counters, error, users and message fields are then filled through setters as
 * the run proceeds. The no-argument constructor is the one JAXB can use to rebuild an instance,
 * and it leaves every field at its default.
 */
package de.landevex.apps.confluence.ium.job;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ProcessResult {

    public ProcessResult() {
    }

    /**
     * Used for a copy or remove run between groups: both user counters and elapsedTime start at
     * zero, while message and adjustSeats keep their defaults of null and 0.
     */
    public ProcessResult(String process, String sourceGroups, String targetGroup) {
        this.process = process;
        this.sourceGroups = sourceGroups;
        this.targetGroup = targetGroup;
        this.userRemoved = 0;
        this.userCopied = 0;
        this.startTimestamp = System.currentTimeMillis();
        this.elapsedTime = 0;
    }

    /**
     * Used for a run that reports a message and a seat adjustment; sourceGroups, targetGroup and
     * both counters stay null or zero.
     */
    public ProcessResult(String process, String message, int adjustSeats) {
        this.process = process;
        this.message = message;
        this.adjustSeats = adjustSeats;
        this.startTimestamp = System.currentTimeMillis();
        this.elapsedTime = 0;
    }

    /**
     * Sets only process and targetGroup; elapsedTime is not assigned here but still reads 0 as the
     * field default.
     */
    public ProcessResult(String process, String targetGroup) {
        this.process = process;
        this.targetGroup = targetGroup;
        this.userRemoved = 0;
        this.userCopied = 0;
        this.startTimestamp = System.currentTimeMillis();
    }

    private String process;
    private long userCopied;
    private long userRemoved;
    private String sourceGroups;
    private String targetGroup;
    private String error;
    /**
     * Starts as an empty list, so getUsers returns a list even when no setter was called; setUsers
     * replaces the reference rather than copying the entries.
     */
    private List<String> users = new ArrayList<>();
    /**
     * Epoch milliseconds from System.currentTimeMillis at construction; after the no-argument
     * constructor it stays 0 until setStartTimestamp is called.
     */
    private long startTimestamp;
    private long elapsedTime;


    private String message;
    private int adjustSeats;

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public long getUserCopied() {
        return userCopied;
    }

    public void setUserCopied(long userCopied) {
        this.userCopied = userCopied;
    }

    public long getUserRemoved() {
        return userRemoved;
    }

    public void setUserRemoved(long userRemoved) {
        this.userRemoved = userRemoved;
    }

    public String getSourceGroups() {
        return sourceGroups;
    }

    public void setSourceGroups(String sourceGroups) {
        this.sourceGroups = sourceGroups;
    }

    public String getTargetGroup() {
        return targetGroup;
    }

    public void setTargetGroup(String targetGroup) {
        this.targetGroup = targetGroup;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getAdjustSeats() {
        return adjustSeats;
    }

    public void setAdjustSeats(int adjustSeats) {
        this.adjustSeats = adjustSeats;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
}
