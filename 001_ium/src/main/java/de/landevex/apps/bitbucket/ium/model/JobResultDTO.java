/*
 * Carries one job run between its sources and the repository. createJobResult builds it from a
 * finished ProcessResult, back-dating the start from the elapsed time, and fromAO copies a stored
 * JobResult row. JobResultRepository.save writes the same eight fields back. Neither factory fills
 * the short group fields, so they stay null until set.
 */
package de.landevex.apps.bitbucket.ium.model;

import de.landevex.apps.bitbucket.ium.job.ProcessResult;

import java.util.Date;

/**
 * One job run as stored in JOB_RESULT and shown on the job page / returned by jobresults.
 * The short group fields hold the first group of a ";" list for compact display.
 */
public class JobResultDTO {

    private String process;
    /**
     * The name passed in by the caller. The tests look for scheduled runs under a null name and
     * for runs started over REST under the admin's name.
     */
    private String userName;
    private long userCopied;
    private long userRemoved;
    /**
     * A ";" separated list, for example "sync-a;sync-b".
     */
    private String sourceGroups;
    private String targetGroup;
    private String shortSourceGroups;
    private String shortTargetGroup;
    private Date startTime;
    private Date endTime;

    /** The run ended now and took elapsedMs. */
    public static JobResultDTO createJobResult(ProcessResult processResult, String currentUser, long elapsedMs) {
        JobResultDTO dto = new JobResultDTO();
        // One clock reading serves both ends, so endTime minus startTime is exactly elapsedMs.
        // Example: now 1,000,000 and elapsedMs 2,500 give start 997,500 and end 1,000,000.
        long now = System.currentTimeMillis();
        // processResult must not be null. Its counts and group names are taken as they stand.
        dto.setProcess(processResult.getProcess());
        dto.setUserName(currentUser);
        dto.setUserCopied(processResult.getUserCopied());
        dto.setUserRemoved(processResult.getUserRemoved());
        dto.setSourceGroups(processResult.getSourceGroups());
        dto.setTargetGroup(processResult.getTargetGroup());
        dto.setStartTime(new Date(now - elapsedMs));
        dto.setEndTime(new Date(now));
        return dto;
    }

    /**
     * Copies a stored row field by field, leaving the short group fields untouched.
     */
    public static JobResultDTO fromAO(JobResult jobResult) {
        JobResultDTO dto = new JobResultDTO();
        dto.setProcess(jobResult.getProcess());
        dto.setUserName(jobResult.getUserName());
        dto.setUserCopied(jobResult.getUserCopied());
        dto.setUserRemoved(jobResult.getUserRemoved());
        dto.setSourceGroups(jobResult.getSourceGroups());
        dto.setTargetGroup(jobResult.getTargetGroup());
        dto.setStartTime(jobResult.getStartTime());
        dto.setEndTime(jobResult.getEndTime());
        return dto;
    }

    /**
     * The property names in the jobresults answer, such as "process" and "userName", match these
     * accessors.
     */
    public String getProcess() { return process; }
    public void setProcess(String process) { this.process = process; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public long getUserCopied() { return userCopied; }
    public void setUserCopied(long userCopied) { this.userCopied = userCopied; }
    public long getUserRemoved() { return userRemoved; }
    public void setUserRemoved(long userRemoved) { this.userRemoved = userRemoved; }
    public String getSourceGroups() { return sourceGroups; }
    public void setSourceGroups(String sourceGroups) { this.sourceGroups = sourceGroups; }
    public String getTargetGroup() { return targetGroup; }
    public void setTargetGroup(String targetGroup) { this.targetGroup = targetGroup; }
    public String getShortSourceGroups() { return shortSourceGroups; }
    public void setShortSourceGroups(String shortSourceGroups) { this.shortSourceGroups = shortSourceGroups; }
    public String getShortTargetGroup() { return shortTargetGroup; }
    public void setShortTargetGroup(String shortTargetGroup) { this.shortTargetGroup = shortTargetGroup; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
}
