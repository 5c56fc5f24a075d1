/*
 * Stores and queries NavUser rows through ActiveObjects. Each row holds a user name, a user key, a
 * request count and the last access and creation times. Every write lowercases the user name, and
 * every lookup lowercases its argument, so names match whatever case callers pass. Rows can be
 * inserted from a NavUserDTO, updated or created by ID, or updated or created from an entity that
 * is already loaded. deleteOldestExceptUsers removes the other rows that share a name with the
 * entity the caller wants to keep.
 */
package de.landevex.apps.confluence.ium.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.confluence.ium.model.NavUser;
import de.landevex.apps.confluence.ium.model.NavUserDTO;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService(NavUserRepository.class)
@Component("NavUserRepository")
public class NavUserRepository {

	private static final Logger logger = LoggerFactory.getLogger(NavUserRepository.class);

	@ComponentImport
	private final ActiveObjects ao;

	@Inject
	public NavUserRepository(ActiveObjects ao) {
		this.ao = ao;
	}

	public NavUser save(NavUserDTO navUserDTO) {
		
		logger.debug("Called save for user {}", navUserDTO.getUserName());
		
		// Keys are the entity's database column names, not Java property names, and both
		// timestamps come from the DTO unchanged. A null user name fails with a
		// NullPointerException at toLowerCase before anything is written.
		Map<String, Object> values = new HashMap<>();
		values.put("REQUEST_COUNT", navUserDTO.getRequestCount());
		values.put("USER_NAME", navUserDTO.getUserName().toLowerCase());
		values.put("USER_KEY", navUserDTO.getUserKey());
		values.put("LAST_ACCESS_TIME", navUserDTO.getLastAccessTime());
		values.put("CREATION_TIME", navUserDTO.getCreationTime());

		NavUser response = ao.create(NavUser.class, values);
		
		logger.debug("Successfully save for user {}", navUserDTO.getUserName());

		return response;
	}

	/**
	 * If a row with this ID exists, the method overwrites the count, name and key, sets the last
	 * access time to now and keeps the creation time. If no row has that ID, it creates a new row
	 * with both times set to now. That row's ID is generated on insert, so it need not equal id.
	 */
	public NavUser update(Long id, String asessionId, String sessionId, Long requestCount, String userName,
			String userKey) {

		String _userName = userName.toLowerCase();

		// The Long is narrowed to int for the lookup, so 42L becomes 42, while a value above
		// Integer.MAX_VALUE wraps around.
		NavUser navUser = ao.get(NavUser.class, id.intValue());

		Date currentDate = new Date();
		if (navUser != null) {
			navUser.setRequestCount(requestCount);
			navUser.setLastAccessTime(currentDate);
			navUser.setUserName(_userName);
			navUser.setUserKey(userKey);
			navUser.save();
			
		} else {
			Map<String, Object> values = new HashMap<>();
			values.put("REQUEST_COUNT", requestCount);
			values.put("USER_NAME", _userName);
			values.put("USER_KEY", userKey);
			values.put("LAST_ACCESS_TIME", currentDate);
			values.put("CREATION_TIME", currentDate);
			navUser = ao.create(NavUser.class, values);
		}

		return navUser;
	}

	/**
	 * Returns every row with the name, most recently accessed first, so index 0 is the newest row.
	 */
	public NavUser[] getByUserName(String userName) {
		String _userName = userName.toLowerCase();

		if (logger.isDebugEnabled()) {
			logger.debug("Called getByUserName for userName {} ",
					_userName);
		}

		NavUser[] queryResult = ao.executeInTransaction(() -> {
			NavUser[] qResult;
			qResult =
					ao.find(NavUser.class, Query.select().where("USER_NAME = ? ", _userName).order("LAST_ACCESS_TIME DESC"));
			if (logger.isDebugEnabled()) {
				logger.debug("Successfully fetch result for userName {} ",
						_userName);
			}
			return qResult;
		});

		return queryResult;
	}

	/**
	 * Lowercases the caller's array in place, then matches the names through an IN clause with one
	 * bound parameter per name. For ["Ann","BOB"] the clause is USER_NAME in ( ?,? ), bound to
	 * "ann" and "bob". The early return for an empty array avoids an IN list with nothing in it.
	 */
	public NavUser[] getAllByUsers(String[] userNames) {
		userNames = arrayToLowerCase(userNames);

		if (logger.isDebugEnabled()) {
			logger.debug("Called getAllByUsers for userNames {}",
					Arrays.stream(userNames).collect(Collectors.joining(",")));
		}

		if (userNames.length == 0) {
			return new NavUser[0];
		}

		// one bind placeholder per user name
		String placeholderCommaList = Arrays.stream(userNames).map(un -> "?")
				.collect(Collectors.joining(","));

		NavUser[] queryResult = ao.find(NavUser.class,
				Query.select().where("USER_NAME in ( " + placeholderCommaList + " )", userNames));
		if (logger.isDebugEnabled()) {
			logger.debug("Successfully fetch result for userNames {}",
					Arrays.stream(userNames).collect(Collectors.joining(",")));
		}

		return queryResult;
	}

	/**
	 * Uses the same name filter as getAllByUsers, but sorts by last access with the oldest first
	 * and caps the result at ctx rows. With ctx = 2 and five matching rows, the two least recently
	 * accessed rows are returned.
	 */
	public NavUser[] getOldestUsers(String[] userNames, int ctx) {
		userNames = arrayToLowerCase(userNames);

		if (logger.isDebugEnabled()) {
			logger.debug("Called getAllByUsers for userNames {}",
					Arrays.stream(userNames).collect(Collectors.joining(",")));
		}

		if (userNames.length == 0) {
			return new NavUser[0];
		}

		String placeholderCommaList = Arrays.stream(userNames).map(un -> "?")
				.collect(Collectors.joining(","));

		NavUser[] queryResult =
				ao.find(NavUser.class,
						Query.select().where("USER_NAME in  ( " + placeholderCommaList + " )", userNames)
								.order("LAST_ACCESS_TIME ASC").limit(ctx));
		if (logger.isDebugEnabled()) {
			logger.debug("Successfully fetch result for userNames {}",
					Arrays.stream(userNames).collect(Collectors.joining(",")));
		}
		return queryResult;
	}

	public NavUser[] getAll() {

		if (logger.isDebugEnabled()) {
			logger.debug("Called getAll ");
		}

		NavUser[] queryResult = ao.find(NavUser.class, Query.select());
		if (logger.isDebugEnabled()) {
			logger.debug("Successfully fetch result for getAll");
		}
		return queryResult;
	}

	/**
	 * In one transaction, deletes every row with this name whose ID differs from navUser's ID, and
	 * returns how many rows were removed. Passing element 0 of getByUserName keeps only the most
	 * recently accessed row, so a name with three rows returns 2.
	 */
	public int deleteOldestExceptUsers(final String userName, final NavUser navUser) {
		String _userName = userName.toLowerCase();
		if (logger.isDebugEnabled()) {
			logger.debug("Called deleteOldestExceptUsers for userName {} except ID={}", _userName, navUser.getID());
		}

		int cnt = ao.executeInTransaction(() -> {
			return ao.deleteWithSQL(NavUser.class,
					"USER_NAME = ? AND ID != ? ", new Object[] {_userName, navUser.getID()});
		});

		if (logger.isDebugEnabled()) {
			logger.debug("Successfully deleteOldestExceptUsers  for userName {} except ID={}", _userName,
					navUser.getID());
		}

		return cnt;
	}

	public void delete(NavUser navUser) {
		ao.executeInTransaction(() -> {
			ao.delete(navUser);
			return true;
		});

	}

	/**
	 * With an existing entity, copies the DTO's count, name, key and last access time onto it and
	 * saves it, leaving its creation time as it was. With null, creates a new row whose creation
	 * time is also the DTO's last access time.
	 */
	public NavUser updated(final NavUser refNavUser, final NavUserDTO navUserDTO) {
		return ao.executeInTransaction(() -> {
			if (refNavUser != null) {
				
				refNavUser.setRequestCount(navUserDTO.getRequestCount());
				refNavUser.setLastAccessTime(navUserDTO.getLastAccessTime());
				refNavUser.setUserName(navUserDTO.getUserName().toLowerCase());
				refNavUser.setUserKey(navUserDTO.getUserKey());
				refNavUser.save();
				return refNavUser;
				
				
			} else {
				Map<String, Object> values = new HashMap<>();
				values.put("REQUEST_COUNT", navUserDTO.getRequestCount());
				values.put("USER_NAME", navUserDTO.getUserName().toLowerCase());
				values.put("USER_KEY", navUserDTO.getUserKey());
				values.put("LAST_ACCESS_TIME", navUserDTO.getLastAccessTime());
				values.put("CREATION_TIME", navUserDTO.getLastAccessTime());
				return ao.executeInTransaction(() -> {
					return ao.create(NavUser.class, values);
				});

			}
		});
	}

	/**
	 * Lowercases the array in place and returns the same array, so the caller's array also holds
	 * lowercase names afterwards. Null entries stay null.
	 */
	private String[] arrayToLowerCase(String[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				array[i] = array[i].toLowerCase();
			}
		}
		return array;
	}
}
