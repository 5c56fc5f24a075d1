/*
 * Active Objects entity in table NAV_USER that holds per-user activity: a request count, a user
 * name, last access and creation times, an invalidate flag and two session ids. NavUserRepository
 * uses the string constants as column names in raw queries and in value maps.
 */
package de.landevex.apps.bitbucket.ium.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.Table;

@Table("NAV_USER")
@Preload
@Indexes({@Index(methodNames = "getUserName", name = "lookupUserName"),
    @Index(methodNames = {"getSessionId", "getASessionId"}, name = "lookupSession")})
public interface NavUser extends Entity {
  public static final String ID = "ID";
  public static final String REQUEST_COUNT = "REQUEST_COUNT";
  public static final String USER_NAME = "USER_NAME";
  public static final String LAST_ACCESS_TIME = "LAST_ACCESS_TIME";
  public static final String CREATION_TIME = "CREATION_TIME";
  public static final String INVALIDATE_SESSION_FLAG = "INVALIDATE_SESSION_FLAG";
  public static final String ASESSION_ID = "ASESSION_ID";
  public static final String SESSION_ID = "SESSION_ID";

  Long getRequestCount();

  void setRequestCount(Long requestCount);

  String getUserName();

  void setUserName(String name);

  Date getLastAccessTime();

  void setLastAccessTime(Date last);

  Date getCreationTime();

  void setCreationTime(Date last);

  Boolean getInvalidateSessionFlag();

  void setInvalidateSessionFlag(Boolean flag);

  String getASessionId();

  void setASessionId(String id);

  String getSessionId();

  void setSessionId(String id);

}
