/*
 * Active Objects entity for job messages in table JOB_MESSAGE. The constants name its columns for
 * queries, and each one matches a getter/setter pair.
 */
package de.landevex.apps.confluence.ium.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("JOB_MESSAGE")
public interface JobMessage extends Entity {

	public static final String ID = "ID";
	public static final String USER_NAME = "USER_NAME";
	public static final String ADMIN_READ = "ADMIN_READ";
	public static final String VALID = "VALID";
	public static final String MESSAGE = "MESSAGE";
	public static final String CREATION_TIME = "CREATION_TIME";
	public static final String MESSAGE_TYPE = "MESSAGE_TYPE";
    public static final String ADJUST_SEATS = "ADJUST_SEATS";

    String getUserName();
	void setUserName( String value);

	/**
	 * Stored as an int rather than a boolean, so queries on this column compare numbers.
	 */
	int getAdminRead();
	void setAdminRead(int value);

	/**
	 * Also an int column, so any test on it must use numeric values.
	 */
	int getValid();
	void setValid( int value);
	
	/**
	 * Declared unlimited, so messages of any length fit; the column becomes a large text type
	 * instead of a bounded string.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getMessage();
	void setMessage( String value);
	
	Date getCreationTime();
	void setCreationTime( Date value);
	
	String getMessageType();
	void setMessageType( String value);

	int getAdjustSeats();
	void setAdjustSeats(int value);

}
