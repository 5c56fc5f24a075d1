/*
 * JAXB-annotated value holding a queue size and a free-slot count, which JAXB maps through the
 * getter and setter pairs.
 */
package de.landevex.apps.bitbucket.ium.util;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Quota {
    public Quota(int queueSizes, int freeSlots) {
        this.queueSizes = queueSizes;
        this.freeSlots = freeSlots;
    }

    public int getQueueSizes() {
        return queueSizes;
    }

    public void setQueueSizes(int queueSizes) {
        this.queueSizes = queueSizes;
    }

    public int getFreeSlots() {
        return freeSlots;
    }

    public void setFreeSlots(int freeSlots) {
        this.freeSlots = freeSlots;
    }

    private int queueSizes;
    private int freeSlots;
    /**
     * Empty is one shared instance with both counts at zero; its setters would change it for every
     * holder of this reference.
     */
    public static final Quota Empty = new Quota(0, 0);

    @Override
    public String toString() {
        return "Quota{" +
                "queueSizes=" + queueSizes +
                ", freeSlots=" + freeSlots +
                '}';
    }
}
