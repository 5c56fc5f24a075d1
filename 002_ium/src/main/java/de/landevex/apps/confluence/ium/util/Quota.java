/*
 * Plain holder of three queue figures, a queue size, a count of free slots and a removal flag,
 * that JAXB can convert to and from XML.
 */
package de.landevex.apps.confluence.ium.util;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Property access makes JAXB read and write through the getters and setters, not the fields.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Quota {
    /**
     * Shared instance with zero sizes and removal off; because its setters are public, any change
     * to it is seen by every user of this constant.
     */
    public static final Quota Empty = new Quota(0, 0, false);

    private int queueSizes;
    private int freeSlots;
    private boolean removal;

    /**
     * JAXB needs this no-argument constructor to create an instance before filling it through the
     * setters.
     */
    public Quota() {
    }

    public Quota(int queueSizes, int freeSlots, boolean removal) {
        this.queueSizes = queueSizes;
        this.freeSlots = freeSlots;
        this.removal = removal;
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

    public boolean isRemoval() {
        return removal;
    }

    public void setRemoval(boolean removal) {
        this.removal = removal;
    }

    @Override
    public String toString() {
        return "Quota{" +
                "queueSizes=" + queueSizes +
                ", freeSlots=" + freeSlots +
                ", removal=" + removal +
                '}';
    }
}
