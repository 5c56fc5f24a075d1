/*
 * Active Objects data access for NavUser rows, exported as a plugin service. It creates rows from
 * a NavUserDTO and updates an existing entity or a row found by id. It looks rows up by session
 * pair or user name, selects a bounded oldest-first set, and deletes by session or by user.
 * Lookups by user name or by both session ids match the indexes declared on NavUser. Only the
 * DTO-based update that creates a row wraps its write in an explicit transaction.
 */
package de.landevex.apps.bitbucket.ium.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.apps.bitbucket.ium.model.NavUser;
import de.landevex.apps.bitbucket.ium.model.NavUserDTO;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService(
    {NavUserRepository.class}
)
@Component("NavUserRepository")
public class NavUserRepository {
  private static final Logger logger = LoggerFactory.getLogger(LoggerFactory.class);
 @ComponentImport
  private final ActiveObjects ao;

  @Autowired
  public NavUserRepository(ActiveObjects ao) {
    this.ao = ao;
  }

  // Creates a new row from the DTO's count, user name, and access and creation times; the session
  // id columns and the invalidate flag are left unset.
  public NavUser save(NavUserDTO navUserDTO) {
    logger.debug("Called save for user {}",navUserDTO.getUserName());
    Map<String, Object> values = new HashMap<>();
    values.put(NavUser.REQUEST_COUNT, navUserDTO.getRequestCount());
    values.put(NavUser.USER_NAME, navUserDTO.getUserName());
    values.put(NavUser.LAST_ACCESS_TIME, navUserDTO.getLastAccessTime());
    values.put(NavUser.CREATION_TIME, navUserDTO.getCreationTime());

    NavUser response = this.ao.create(NavUser.class, values);
    logger.debug("Successfully save for user {}",navUserDTO.getUserName());
    return response;
  }
  // An existing entity gets its count, access time and user name overwritten and saved, while its
  // creation time stays. A null entity leads to a new row, created inside a transaction, whose
  // creation time is the DTO's last access time.
  public NavUser update(NavUser refNavUser, NavUserDTO navUserDTO) {
    if (refNavUser != null) {
      refNavUser.setRequestCount(navUserDTO.getRequestCount());
      refNavUser.setLastAccessTime(navUserDTO.getLastAccessTime());
      refNavUser.setUserName(navUserDTO.getUserName());
      refNavUser.save();
    } else {
      Map<String, Object> values = new HashMap<>();
      values.put(NavUser.REQUEST_COUNT, navUserDTO.getRequestCount());
      values.put(NavUser.USER_NAME, navUserDTO.getUserName());
      values.put(NavUser.LAST_ACCESS_TIME, navUserDTO.getLastAccessTime());
      values.put(NavUser.CREATION_TIME, navUserDTO.getLastAccessTime());
      refNavUser = ao.executeInTransaction(new TransactionCallback<NavUser>() {

        @Override
        public NavUser doInTransaction() {
        	return ao.create(NavUser.class, values);
        }
      });
    }
    return refNavUser;
  }

  // id must be non-null and is narrowed with intValue to match the entity's int key. When no row
  // has that id, a new row with a generated id is created, stamped with the current time, with
  // sessionId stored in both session columns.
  public NavUser update(Long id, String sessionId, Long requestCount, String userName) {
    NavUser navUser = this.ao.get(NavUser.class, id.intValue());
    if (navUser != null) {
      navUser.setRequestCount(requestCount);
      navUser.setLastAccessTime(new Date());
      navUser.setUserName(userName);
      navUser.save();
    } else {
      Map<String, Object> values = new HashMap<>();
      values.put(NavUser.REQUEST_COUNT, requestCount);
      values.put(NavUser.USER_NAME, userName);
      values.put(NavUser.LAST_ACCESS_TIME, new Date());
      values.put(NavUser.CREATION_TIME, new Date());
      values.put(NavUser.ASESSION_ID, sessionId);
      values.put(NavUser.SESSION_ID, sessionId);
      navUser = this.ao.create(NavUser.class, values);
    }
    return navUser;
  }

  public NavUser[] getBySession(String asessionId, String sessionId) {
    if (logger.isDebugEnabled()) {
      logger.debug("Called getAllByUsers for session {} asession {} ",asessionId,sessionId);
    }
    // Both session columns must match, and results come newest access first.
    NavUser[] queryResult = this.ao.find(NavUser.class,
        Query.select().where("ASESSION_ID = ? AND SESSION_ID = ? ", asessionId,sessionId)
            .order(NavUser.LAST_ACCESS_TIME + " DESC"));

    if (logger.isDebugEnabled()) {
      logger.debug("Successfully fetch result for session {} asession {} ",asessionId,sessionId);
    }
    return queryResult;
  }

  public NavUser[] getByUserName(String userName) {
    if (logger.isDebugEnabled()) {
      logger.debug("Called getByUserName for userName {} ",userName);
    }
    // Every row for the user, most recently accessed first.
    NavUser[] queryResult = this.ao.find(NavUser.class,
        Query.select().where("USER_NAME = ? ", userName).order(NavUser.LAST_ACCESS_TIME + " DESC"));

    if (logger.isDebugEnabled()) {
      logger.debug("Successfully fetch result for userName {} ",userName);
    }
    return queryResult;
  }

  public NavUser[] getAllByUsers(String[] userNames) {
    if (logger.isDebugEnabled()) {
      logger.debug("Called getAllByUsers for userNames {}",Arrays.stream(userNames).collect(Collectors.joining(",")));
    }
    // An empty list returns early because it would otherwise produce the invalid clause USER_NAME
    // in (  ).
    if (userNames.length == 0) {
      return new NavUser[0];
    }
    // One placeholder per name, so three names give "?,?,?"; the cast to Object[] spreads the
    // names as separate bind values instead of passing one array argument.
    String placeholderCommaList = Arrays.stream(userNames).map(un -> "?").collect(Collectors.joining(","));
    NavUser[] queryResult =
        this.ao.find(NavUser.class, Query.select().where("USER_NAME in ( " + placeholderCommaList + " )", (Object[]) userNames));

    if (logger.isDebugEnabled()) {
      logger.debug("Successfully fetch result for userNames {}",Arrays.stream(userNames).collect(Collectors.joining(",")));
    }
    return queryResult;
  }

  public NavUser[] getOldestUsers(String[] userNames, int limit) {
    if (logger.isDebugEnabled()) {
      logger.debug("Called getAllByUsers for userNames {}",Arrays.stream(userNames).collect(Collectors.joining(",")));
    }
    if (userNames.length == 0) {
      return new NavUser[0];
    }
    String placeholderCommaList = Arrays.stream(userNames).map(un -> "?").collect(Collectors.joining(","));

    // Sorted by ascending access time and cut to limit rows; for example, five matching rows with
    // limit 2 return the two least recently accessed.
    NavUser[] queryResult = this.ao.find(NavUser.class,
        Query.select().where("USER_NAME in  ( " + placeholderCommaList + " )", (Object[]) userNames).order(NavUser.LAST_ACCESS_TIME + " ASC").limit(limit));

    if (logger.isDebugEnabled()) {
      logger.debug("Successfully fetch result for userNames {}",Arrays.stream(userNames).collect(Collectors.joining(",")));
    }
    return queryResult;
  }

  public NavUser[] getAll() {
    if (logger.isDebugEnabled()) {
      logger.debug("Called getAll ");
    }
    // Unfiltered and unordered: every NavUser row is loaded.
    NavUser[] queryResult = this.ao.find(NavUser.class, Query.select());

    if (logger.isDebugEnabled()) {
      logger.debug("Successfully fetch result for getAll");
    }
    return queryResult;

  }

  public int deleteBySession(String asessionId, String sessionId) {
      // Returns the number of rows deleted for that session pair.
      return this.ao.deleteWithSQL(NavUser.class, "ASESSION_ID = ? AND SESSION_ID = ? ", asessionId,sessionId);
  }

  // Deletes every row of userName except the one with navUser's ID, whatever their access times;
  // navUser must be non-null because its ID is read for the delete.
  public int deleteOldestExceptUsers(String userName, NavUser navUser) {
    if (logger.isDebugEnabled()) {
      logger.debug("Called deleteOldestExceptUsers for userName {} except {}",userName ,navUser.getID());
    }
    int cnt = this.ao.deleteWithSQL(NavUser.class, "USER_NAME = ? AND ID != ? ", userName,navUser.getID());

    if (logger.isDebugEnabled()) {
      logger.debug("Successfully deleteOldestExceptUsers  for userName {} except {}", userName, navUser.getID());
    }
    return cnt;
  }

  public void delete(NavUser navUser) {
    this.ao.delete(navUser);
  }
}
