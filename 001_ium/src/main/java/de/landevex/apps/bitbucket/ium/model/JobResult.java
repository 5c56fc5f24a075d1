/*
 * Active Objects entity in table JOB_RESULT that keeps one record per job run: a process text, a
 * user name, counts of users copied and removed, source groups, a target group, and start and end
 * times. The string constants name its columns for queries or value maps, and @Preload loads every
 * column with the entity.
 */
package de.landevex.apps.bitbucket.ium.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("JOB_RESULT")
@Preload
public interface JobResult extends Entity {
  public final static String ID = "ID";
  public final static String PROCESS = "PROCESS";

  public final static String USER_NAME = "USER_NAME";
  public static final String USER_COPIED = "USER_COPIED";
  public static final String USER_REMOVED = "USER_REMOVED";

  public static final String SOURCE_GROUPS = "SOURCE_GROUPS";
  public static final String TARGET_GROUP = "TARGET_GROUP";
  public static final String START_TIME = "START_TIME";
  public static final String END_TIME = "END_TIME";

  String getProcess();

  void setProcess(String file);

  String getUserName();

  void setUserName(String name);

  long getUserCopied();

  void setUserCopied(long copied);

  long getUserRemoved();

  void setUserRemoved(long removed);

  /**
   * Unlimited length, so the source groups text is not held to the default string column size.
   */
  @StringLength(StringLength.UNLIMITED)
  String getSourceGroups();

  void setSourceGroups(String sourceGroups);

  String getTargetGroup();

  void setTargetGroup(String target);

  Date getStartTime();

  void setStartTime(Date start);

  Date getEndTime();

  void setEndTime(Date end);

}
