/*
 * Serves JSON group lookups under /gsearch. /groups searches group names by tokens, /lockgroups
 * returns groups that are absent from the helper service's Confluence group list, and /admingroups
 * lists the groups that hold global administration permissions. The two search endpoints build
 * wildcard term queries through SearchEntitiesManager, run them with UserAccessor.findGroups and
 * wrap the groups in GroupResults. SearchEntitiesManager is fetched from ComponentLocator when the
 * controller is built, and while it is null both search endpoints fall back to every group.
 */
package de.landevex.apps.confluence.ium.search;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.SearchEntitiesManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.page.PagerUtils;
import com.atlassian.user.search.query.EntityQueryException;
import com.atlassian.user.search.query.GroupNameTermQuery;
import com.atlassian.user.search.query.Query;
import com.atlassian.user.search.query.TermQuery;

import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/gsearch")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@Component
public class SearchRestController {
	private static final Logger LOG = LoggerFactory.getLogger(SearchRestController.class);

	// This field is not injected: the constructor sets it from ComponentLocator, and it may stay
	// null, which each search endpoint checks.
	private SearchEntitiesManager searchEntitiesManager;

	@ComponentImport
	private final UserAccessor userAccessor;
	
	@ComponentImport
	private final GroupManager groupManager;

	@ComponentImport
	private final SpacePermissionManager spacePermissionManager;

	private final IUMHelperService helperService;

	@Inject
	public SearchRestController(IUMHelperService helperService, UserAccessor userAccessor, GroupManager groupManager,
			SpacePermissionManager spacePermissionManager) {

		if (searchEntitiesManager == null) {
			searchEntitiesManager = ComponentLocator.getComponent(SearchEntitiesManager.class);
		}
		LOG.info("searchEntitiesManager " + ((searchEntitiesManager == null) ? " NULL " : " NON-NULL "));
		this.userAccessor = userAccessor;
		this.groupManager = groupManager;
		this.spacePermissionManager = spacePermissionManager;
		this.helperService = helperService;
	}

	// A blank term returns all groups. Otherwise each token gets wildcards on both sides and the
	// terms are joined with "match any", so "dev, ops" finds groups matching *dev* or *ops*.
	// Errors in building or running the query return 400 with the exception message.
	@Path("/groups")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchByGroupName(@QueryParam("searchTerm") final String searchTerm) {
		List<Group> groups;

		if (StringUtils.isBlank(searchTerm) || searchEntitiesManager == null) {
			groups = userAccessor.getGroupsAsList();
		} else {
			try {
				List<TermQuery<Group>> searchTerms = new ArrayList<TermQuery<Group>>();
				// Runs of spaces and commas count as one separator. A leading comma still yields
				// an empty first token, so ",dev" gives ["", "dev"], and the loop skips the empty
				// entry.
				final String[] tokens = searchTerm.trim().split("[\\s,]+");
				for (String token : tokens) {
					if (StringUtils.isEmpty(token)) {
						continue;
					}
					String tokenWithWildcards = appendWildcard(token);
					searchTerms.add(searchEntitiesManager.getTermQuery(tokenWithWildcards, GroupNameTermQuery.class));
				}

				Query<Group> query = searchEntitiesManager.createUserQuery(searchTerms, "match any");
				groups = PagerUtils.toList(userAccessor.findGroups(query).pager());
			} catch (EntityQueryException e) {
				LOG.info("Group search construction failed: " + e.getMessage(), e);
				return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
			} catch (EntityException e) {
				LOG.info("Group search failed: " + e.getMessage(), e);
				return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
			}
		}

		return Response.ok(convertResultsToSelect2(groups)).build();
	}

	// First searches for the whole term wrapped in wildcards and drops duplicate names. If that
	// finds fewer than five groups, per-token wildcard terms are appended to the same list and the
	// query runs again, stopping once more than ten groups are collected. Any error returns
	// whatever was gathered, with status 200. Both the blank-term list and the search results then
	// go through filterNoAccessGroupName.
	@Path("/lockgroups")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response searchByNoAccessGroupName(@QueryParam("searchTerm") final String searchTerm) {
		List<Group> groups;

		if (StringUtils.isBlank(searchTerm) || searchEntitiesManager == null) {
			groups = userAccessor.getGroupsAsList();
		} else {
			groups = new ArrayList<Group>();
			try {
				List<TermQuery<Group>> searchTerms = new ArrayList<>();
				searchTerms.add(searchEntitiesManager.getTermQuery("*" + searchTerm + "*",
						GroupNameTermQuery.class));
				Query<Group> query = searchEntitiesManager.createUserQuery(searchTerms, "match any");
				Set<String> groupNames = new HashSet<String>();
				Pager<Group> pager = userAccessor.findGroups(query).pager();
				for (Group group : pager) {
					if (!groupNames.contains(group.getName())) {
						groupNames.add(group.getName());
						groups.add(group);
					}
				}
				if (groups.isEmpty() || groups.size() < 5) {

					final String[] tokens = searchTerm.trim().split("[\\s,]+");
					for (String token : tokens) {
						if (StringUtils.isEmpty(token)) {
							continue;
						}
						String tokenWithWildcards = appendWildcard(token);
						// searchTerms still holds the whole-term query, so the second search
						// matches either the whole term or any single token. groupNames skips
						// groups the first pass already added.
						searchTerms.add(searchEntitiesManager.getTermQuery(tokenWithWildcards,
								GroupNameTermQuery.class));
					}

					query = searchEntitiesManager.createUserQuery(searchTerms, "match any");
					pager = userAccessor.findGroups(query).pager();
					for (Group group : pager) {
						if (!groupNames.contains(group.getName())) {
							groupNames.add(group.getName());
							groups.add(group);
						}
						// The check comes after the add, so this loop stops at the eleventh group;
						// the first pass has no such cap.
						if (groups.size() > 10)
							break;
					}
				}
			} catch (EntityQueryException e) {
				LOG.info("Group search construction failed: " + e.getMessage(), e);
				return Response.ok(convertResultsToSelect2(groups)).build();
			} catch (EntityException e) {
				LOG.info("Group search failed: " + e.getMessage(), e);
				return Response.ok(convertResultsToSelect2(groups)).build();
			} catch (Exception e) {
				LOG.info("Misc error: " + e.getMessage(), e);
				return Response.ok(convertResultsToSelect2(groups)).build();
			}
		}
		// keep only groups missing from the Confluence group list, at most 10
		groups = filterNoAccessGroupName(groups);
		return Response.ok(convertResultsToSelect2(groups)).build();
	}

	// Collects the groups granted global SYSTEMADMINISTRATOR or ADMINISTRATECONFLUENCE.
	// Permissions with no group are skipped, the Set keeps a group that holds both permissions
	// only once, and the JSON array has no fixed order.
	@Path("/admingroups")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response adminGroupNames() {
		Set<String> result = new HashSet<String>();
		List<SpacePermission> systemAdminSpacePermission =
				spacePermissionManager.getGlobalPermissions("SYSTEMADMINISTRATOR");
		for (SpacePermission spacePermission : systemAdminSpacePermission) {
			String group = spacePermission.getGroup();
			if (group != null) {
				result.add(group);
			}
		}

		List<SpacePermission> confluenceAdminSpacePermission =
				spacePermissionManager.getGlobalPermissions("ADMINISTRATECONFLUENCE");
		for (SpacePermission spacePermission : confluenceAdminSpacePermission) {
			String group = spacePermission.getGroup();
			if (group != null) {
				result.add(group);
			}
		}
		return Response.ok(result).build();
	}

	// distinct() is needed because Collectors.toMap throws IllegalStateException on a duplicate
	// key. Groups whose names are in the map are dropped, and the first ten remaining groups are
	// kept in input order.
	private List<Group> filterNoAccessGroupName(List<Group> groups) {

		Map<String, String> mapConfluenceGroups =
				helperService.getConfluenceGroups().stream().distinct().collect(Collectors.toMap(g -> g, g -> g));

		List<Group> filterGroups =
				groups.stream()
						.filter(grp -> !mapConfluenceGroups.containsKey(grp.getName()))
						.limit(10)
						.collect(Collectors.toList());

		return filterGroups;
	}

	// Adds an asterisk to whichever end lacks one: "dev" becomes "*dev*", "*dev" becomes "*dev*",
	// and "*dev*" is unchanged.
	protected String appendWildcard(String s) {
		if (!s.endsWith("*"))
			s += "*";
		if (!s.startsWith("*"))
			s = "*" + s;

		return s;
	}

	private GroupResults convertResultsToSelect2(List<Group> groups) {
		final GroupResults groupResults = new GroupResults(GroupBean.convertToGroupBeans(groups));
		return groupResults;
	}


}
