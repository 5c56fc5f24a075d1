/*
 * Returns the names of active users who are members of a named group, one page at a time, by
 * querying CrowdService with startIndex and maxResults. The three methods build the membership
 * query in different ways: with the typed ACTIVE term key, with an "active" property compared to
 * the string "T", and with the fluent builder and a Boolean restriction. Each method then streams
 * the results, checks isActive again and maps each user to a name. The first two methods log any
 * exception and return an empty list, while the third lets exceptions reach the caller.
 */
package de.landevex.apps.confluence.ium.search;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GroupUserSearcher {

	private Logger LOG = LoggerFactory.getLogger(GroupUserSearcher.class);

	private final CrowdService crowdService;

	public GroupUserSearcher(CrowdService crowdService) {
		this.crowdService = crowdService;
	}

	/**
	 * createMembershipQuery takes maxResults before startIndex, and true asks for the members of
	 * the group named in the last argument.
	 */
	public List<String> getActiveUserNamesInGroup(String groupName, final int startIndex, final int maxResults) {

		List<String> activeUsers = new ArrayList<>();
		try {

			MembershipQuery<User> findUsersQuery =
					QueryBuilder.createMembershipQuery(maxResults, startIndex, true,
							EntityDescriptor.user(), User.class, EntityDescriptor.group(),
							Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true), groupName);

			// The isActive filter drops any inactive user the search still returns, so a page can
			// hold fewer than maxResults names even when more members exist.
			activeUsers = StreamSupport
					.stream(crowdService.search(findUsersQuery).spliterator(), false)
					.filter(u -> u.isActive())
					.map(u -> u.getName()).collect(Collectors.toList());

			return activeUsers;
		} catch (Exception e) {
			LOG.error("Exception: " + e.getMessage(), e);
		}
		return activeUsers;
	}

	public List<String> getActiveUserNamesInGroup2(String groupName, final int startIndex, final int maxResults) {
		List<String> activeUsers = new ArrayList<>();
		try {
			// Compares the "active" property as a String against "T" instead of using the typed
			// term key.
			SearchRestriction searchRestriction = new TermRestriction(new PropertyImpl("active", String.class),
					MatchMode.EXACTLY_MATCHES, "T");

			MembershipQuery<User> findUsersQuery =
					QueryBuilder.createMembershipQuery(maxResults, startIndex, true,
							EntityDescriptor.user(), User.class, EntityDescriptor.group(), searchRestriction,
							groupName);

			if (LOG.isDebugEnabled()) {
				LOG.debug("Query Details: " + findUsersQuery.toString());
			}
			activeUsers = StreamSupport
					.stream(crowdService.search(findUsersQuery).spliterator(), false)
					.filter(u -> u.isActive())
					.map(u -> u.getName()).collect(Collectors.toList());
			return activeUsers;
		} catch (Exception e) {
			LOG.error("Exception: " + e.getMessage(), e);
		}
		return activeUsers;
	}

	/**
	 * childrenOf(group) together with withName selects the members of groupName, and startingAt
	 * and returningAtMost set the page. With no try block, search failures propagate to the
	 * caller.
	 */
	public List<String> getActiveUserNamesInGroup3(String groupName, final int startIndex, final int maxResults) {
		List<String> activeUsers = new ArrayList<String>();
		SearchRestriction searchRestriction =
				new TermRestriction(new PropertyImpl("active", Boolean.class), MatchMode.EXACTLY_MATCHES, Boolean.TRUE);

		com.atlassian.crowd.search.query.membership.MembershipQuery<User> findUsersQuery =
				com.atlassian.crowd.search.builder.QueryBuilder.queryFor(User.class,
						EntityDescriptor.user())
						.with(searchRestriction)
						.childrenOf(EntityDescriptor.group())
						.withName(groupName)
						.startingAt(startIndex)
						.returningAtMost(maxResults);

		activeUsers = StreamSupport
				.stream(crowdService.search(findUsersQuery).spliterator(), false)
				.filter(u -> u.isActive())
				.map(u -> u.getName()).collect(Collectors.toList());
		return activeUsers;
	}
}
