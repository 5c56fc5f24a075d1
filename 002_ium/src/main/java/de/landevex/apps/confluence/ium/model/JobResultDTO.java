package de.landevex.apps.confluence.ium.model;

import de.landevex.apps.confluence.ium.job.ProcessResult;

import java.util.Date;

/**
 * Plain copy of a JOB_RESULT row; the short group names are for display only.
 */
public class JobResultDTO {
    private static final int ERROR_LENGTH = 450;

    private String process;
    private String userName;
    private long userCopied;
    private long userRemoved;
    private String sourceGroups;
    private String targetGroup;
    private Date startTime;
    private Date endTime;
    private String error;
    private String shortSourceGroups;
    private String shortTargetGroup;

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
        dto.setError(jobResult.getError());
        return dto;
    }

    public static JobResultDTO createJobResult(ProcessResult processResult, String currentUser, long elapsedTime) {
        JobResultDTO dto = new JobResultDTO();
        dto.setProcess(processResult.getProcess());
        dto.setUserName(currentUser);
        dto.setUserCopied(processResult.getUserCopied());
        dto.setUserRemoved(processResult.getUserRemoved());
        dto.setSourceGroups(processResult.getSourceGroups());
        dto.setTargetGroup(processResult.getTargetGroup());
        long start = processResult.getStartTimestamp() > 0 ? processResult.getStartTimestamp() : System.currentTimeMillis() - elapsedTime;
        dto.setStartTime(new Date(start));
        dto.setEndTime(new Date(start + elapsedTime));
        dto.setError(processResult.getError());
        return dto;
    }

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
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    public String getError() { return error; }

    public void setError(String error) {
        this.error = error != null && error.length() > ERROR_LENGTH ? error.substring(0, ERROR_LENGTH) : error;
    }

    public String getShortSourceGroups() { return shortSourceGroups; }
    public void setShortSourceGroups(String shortSourceGroups) { this.shortSourceGroups = shortSourceGroups; }
    public String getShortTargetGroup() { return shortTargetGroup; }
    public void setShortTargetGroup(String shortTargetGroup) { this.shortTargetGroup = shortTargetGroup; }
}
