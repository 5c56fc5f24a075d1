package de.landevex.apps.bitbucket.ium.job;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Outcome of one job pass over a group pair: how many users were copied into and removed from
 * the groups. Bound as a bean (no-arg constructor, getters/setters) for the jobcheck answer.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class ProcessResult {

    private String process;
    private long userCopied;
    private long userRemoved;
    private String sourceGroups;
    private String targetGroup;

    public ProcessResult() {
    }

    public ProcessResult(String process, String sourceGroups, String targetGroup) {
        this.process = process;
        this.sourceGroups = sourceGroups;
        this.targetGroup = targetGroup;
    }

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
}
