/*
 * A serializable bean carrying an enable group name, a disable group name and a queue size. It is
 * bound to XML by JAXB with property access, so its getter and setter pairs define the XML
 * content. JAXB needs the no-argument constructor; the other constructor sets all three fields at
 * once.
 */
package de.landevex.apps.confluence.ium.util;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class IUMGroup implements Serializable
{

  private String groupEnable;
  private String groupDisable;
  private int queueSize;


  public IUMGroup() {
  }


  public IUMGroup(String groupEnable, String groupDisable, int queueSize) {
    super();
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

  /**
   * Returns the enable group name under another name; there is no separate field or setter behind
   * it.
   */
  public String getSyncAllSrcGroup() {
    return groupEnable;
  }

  /**
   * Likewise returns the disable group name, with no separate field or setter.
   */
  public String getSyncAllTargetGroup() {
    return groupDisable;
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
