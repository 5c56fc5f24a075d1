/*
 * Active Objects entity in table JOB_RESULT that records one job run. A row holds the process, the
 * user, how many users were copied and removed, the source and target groups, the start and end
 * times and an error text.
 */
package de.landevex.apps.confluence.ium.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("JOB_RESULT")
public interface JobResult extends Entity {

	public static final String ID = "ID";
	public static final String PROCESS = "PROCESS";
	public static final String USER_NAME = "USER_NAME";
	public static final String USER_COPIED = "USER_COPIED";
	public static final String USER_REMOVED = "USER_REMOVED";
	public static final String SOURCE_GROUPS = "SOURCE_GROUPS";
	public static final String TARGET_GROUP = "TARGET_GROUP";
	public static final String START_TIME = "START_TIME";
	public static final String END_TIME = "END_TIME";
	public static final String ERROR = "ERROR";

	String getProcess();

	void setProcess(String value);

	String getUserName();

	void setUserName(String value);

	/**
	 * Counts use long, so large runs cannot overflow an int.
	 */
	long getUserCopied();

	void setUserCopied(long value);

	long getUserRemoved();

	void setUserRemoved(long value);

	/**
	 * Unlimited length, since several group names may be stored together in one value.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getSourceGroups();

	void setSourceGroups(String value);

	String getTargetGroup();

	void setTargetGroup(String value);

	Date getStartTime();

	void setStartTime(Date value);

	Date getEndTime();

	void setEndTime(Date value);

	/**
	 * The column holds at most 450 characters, so error text must be kept within that length
	 * before it is stored.
	 */
	@StringLength(450)
	String getError();

	void setError(String value);

}
