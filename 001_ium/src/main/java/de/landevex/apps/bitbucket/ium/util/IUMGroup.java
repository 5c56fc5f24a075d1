/*
 * JAXB-annotated bean holding an enabling group name, a disabling group name and a queue size,
 * with a toString that prints all three.
 */
package de.landevex.apps.bitbucket.ium.util;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * PROPERTY access makes JAXB map the getter and setter pairs instead of the fields, so renaming a
 * getter renames its XML element.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class IUMGroup {

    private String groupEnable;
    private String groupDisable;
    /**
     * queueSize stays 0 and both names stay null when the no-argument constructor is used.
     */
    private int queueSize;


    /**
     * JAXB needs this no-argument constructor to create the object before it calls the setters.
     */
    public IUMGroup() {
    }

    public IUMGroup(String groupEnable, String groupDisable, int queueSize) {
        this.groupEnable = groupEnable;
        this.groupDisable = groupDisable;
        this.queueSize = queueSize;
    }

    public String getGroupEnable() {
        return groupEnable;
    }

    public void setGroupEnable(String groupEnable) {
        this.groupEnable = groupEnable;
    }

    public String getGroupDisable() {
        return groupDisable;
    }

    public void setGroupDisable(String groupDisable) {
        this.groupDisable = groupDisable;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    @Override
    public String toString() {
        return "IUMGroup{" +
                "groupEnable='" + groupEnable + '\'' +
                ", groupDisable='" + groupDisable + '\'' +
                ", queueSize=" + queueSize +
                '}';
    }
}
