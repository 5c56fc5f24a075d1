/*
 * Holds two flags, disable and enable, and has value equality, so instances can be compared or
 * used as hash keys. Both flags start false in the no-argument constructor.
 */
package de.landevex.apps.confluence.ium.util;

public class IUMGroupAccess {
  private boolean groupDisable;
  private boolean groupEnable;

  public IUMGroupAccess() {
    this.groupEnable = false;
    this.groupDisable = false;
  }

  /**
   * The disable flag comes first and the enable flag second, so swapping the arguments silently
   * swaps their meaning.
   */
  public IUMGroupAccess(boolean groupDisable, boolean groupEnable) {
    this.groupDisable = groupDisable;
    this.groupEnable = groupEnable;
  }

  public boolean isGroupDisable() {
    return groupDisable;
  }
  public void setGroupDisable(boolean groupDisable) {
    this.groupDisable = groupDisable;
  }

  public boolean isGroupEnable() {
    return groupEnable;
  }
  public void setGroupEnable(boolean groupEnable) {
    this.groupEnable = groupEnable;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    IUMGroupAccess that = (IUMGroupAccess) o;

    if (groupDisable != that.groupDisable) return false;
    return groupEnable == that.groupEnable;
  }

  @Override
  public int hashCode() {
    // Computes disable*31 + enable, which gives 0, 1, 31 or 32, so each of the four flag states
    // hashes differently, consistent with equals.
    int result = (groupDisable ? 1 : 0);
    result = 31 * result + (groupEnable ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "IUMGroupAccess{" + "groupDisable=" + groupDisable + ", groupEnable=" + groupEnable + '}';
  }

}
