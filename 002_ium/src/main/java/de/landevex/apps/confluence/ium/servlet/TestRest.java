/*
 * Offers REST endpoints under `/test2` for bulk test-user handling, plus two diagnostic calls. The
 * create, delete and copy endpoints build user names as a prefix followed by a decimal number, for
 * example `user` and 7 giving `user7`. They work through Confluence's `UserAccessor`,
 * `GroupManager` and the atlassian-user `UserManager`. Those five endpoints first require
 * membership in `confluence-administrators` through `isAdmin`; `removal` and `markpoint` do not
 * call it. Failures are logged and returned as 400 with a plain text message. `removal` returns
 * the map from `IUMHelperCacheService`, and `markpoint` delegates to `LandevexUserSessionTracker`.
 */
package de.landevex.apps.confluence.ium.servlet;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.security.password.Credential;

import de.landevex.apps.confluence.ium.servlet.filter.LandevexUserSessionTracker;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/test2")
@Component
public class TestRest {

    private static final Logger LOG = LoggerFactory.getLogger(TestRest.class);

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final GroupManager groupManager;

    private final IUMHelperService helperService;

    private final IUMHelperCacheService iumHelperCacheService;

    private final LandevexUserSessionTracker landevexUserSessionTracker;

    @Inject
    public TestRest(UserAccessor userAccessor, UserManager userManager, GroupManager groupManager,
            IUMHelperService helperService, IUMHelperCacheService iumHelperCacheService,
            LandevexUserSessionTracker landevexUserSessionTracker) {
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.helperService = helperService;
        this.iumHelperCacheService = iumHelperCacheService;
        this.landevexUserSessionTracker = landevexUserSessionTracker;
    }

    /**
     * Anonymous requests have no thread-local user and are rejected without any group lookup;
     * otherwise membership in `confluence-administrators` decides.
     */
    private boolean isAdmin() {
        ConfluenceUser current = AuthenticatedUserThreadLocal.get();
        return current != null && this.userAccessor.hasMembership(this.userAccessor.getGroup("confluence-administrators"), current);
    }

    @Path("/create")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createUsers(@QueryParam("username") String username, @QueryParam("password") String password,
            @QueryParam("group") String group, @QueryParam("count") Integer count) {
        // This check runs before any parameter is read, so unauthorised callers get 403 even with
        // invalid parameters.
        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // A missing `username` only logs a warning and still returns 200, having created nothing.
        if (username != null) {
            try {
                // look up the group the new users are added to
                Group parentGroup = groupManager.getGroup(group);

                // Numbering starts at 1. For example, `username=u&count=3` creates `u1`, `u2` and
                // `u3`.
                for (int i = 0; i < count; i++) {

                    String uname = String.format("%s%d", username, (i + 1));

                    // check if the a user already exists
                    if (!this.userAccessor.exists(uname)) {

                        // Every user gets the same password from the query and an e-mail address
                        // built from the generated name. The user name is also used as the full
                        // name.
                        ConfluenceUser usr = userAccessor.createUser(
                                new ConfluenceUserImpl(uname, uname, "test.user+" + uname + "@company.example"),
                                Credential.unencrypted(password));

                        // add user to group
                        groupManager.addMembership(parentGroup, usr);
                    }

                }
            } catch (Exception le) {
                // The loop stops at the first failure. Users created before it remain, and the
                // response is 400.
                LOG.error("Cannot create user '" + username + "'!", le);
                return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create user '" + username + "'!")
                        .build();
            } catch (Throwable t) {
                LOG.error("Failed to create user '" + username + "'!", t);
                return Response.status(Response.Status.BAD_REQUEST).entity("Failed to create user '" + username + "'!")
                        .build();
            }
        } else {
            LOG.warn("Cannot add user with null username!");
        }

        return Response.ok().build();
    }

    @Path("/create2")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createUsersRange(@QueryParam("username") String username, @QueryParam("password") String password,
            @QueryParam("group") String group, @QueryParam("start") Integer start, @QueryParam("count") Integer count) {
        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (username != null) {
            try {
                // look up the group the new users are added to
                Group parentGroup = groupManager.getGroup(group);

                // Covers `start` to `start + count - 1`. For example, `start=5&count=3` with `u`
                // creates `u5`, `u6` and `u7`.
                for (int i = start; i < (start + count); i++) {

                    String uname = String.format("%s%d", username, i);

                    // check if the a user already exists
                    if (!this.userAccessor.exists(uname)) {

                        ConfluenceUser usr = userAccessor.createUser(
                                new ConfluenceUserImpl(uname, uname, "test.user+" + uname + "@company.example"),
                                Credential.unencrypted(password));

                        // add user to group
                        groupManager.addMembership(parentGroup, usr);
                    }

                }
            } catch (Exception le) {
                LOG.error("Cannot create user '" + username + "'!", le);
                return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create user '" + username + "'!")
                        .build();
            } catch (Throwable t) {
                LOG.error("Failed to create user '" + username + "'!", t);
                return Response.status(Response.Status.BAD_REQUEST).entity("Failed to create user '" + username + "'!")
                        .build();
            }
        } else {
            LOG.warn("Cannot add user with null username!");
        }

        return Response.ok().build();
    }

    @Path("/delete")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteUsersRange(@QueryParam("prefix") String prefix, @QueryParam("start") Integer start,
            @QueryParam("count") Integer count) {
        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        try {

            // Matching uses a plain prefix test on every user name, so `prefix=u` matches `u12`
            // and any other name beginning with `u`.
            Pager<User> userPager = this.userManager.getUsers();

            // Matching users are gathered first and removed afterwards, so no user is removed
            // while the pager is still being iterated.
            List<User> toRemove = new ArrayList<>();
            for (User user : userPager) {

                if (user.getName().startsWith(prefix)) {
                    toRemove.add(user);
                }

            }
            // A failure during removal stops the loop. Users removed before it stay removed, and
            // the response is 400.
            for (User user : toRemove) {
                this.userManager.removeUser(user);
            }

        } catch (Exception le) {
            LOG.error("Cannot delete user '" + prefix + "'!", le);
            return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create user '" + prefix + "'!").build();

        }

        return Response.ok().build();
    }

    @Path("/delete2")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteUsersRange2(@QueryParam("username") String username, @QueryParam("start") Integer start,
            @QueryParam("count") Integer count) {
        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (username != null) {
            try {

                // Uses the same numbering as `create2`. Names that do not exist are skipped, so a
                // range may contain gaps.
                for (int i = start; i < (start + count); i++) {

                    String uname = String.format("%s%d", username, i);

                    // check if the a user already exists
                    if (this.userAccessor.exists(uname)) {
                        // The user object is looked up by name again just before removal, after
                        // the existence check has passed.
                        this.userAccessor.removeUser(this.userAccessor.getUserByName(uname));
                    }

                }
            } catch (Exception le) {
                LOG.error("Cannot create user '" + username + "'!", le);
                return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create user '" + username + "'!")
                        .build();
            } catch (Throwable t) {
                LOG.error("Failed to create user '" + username + "'!", t);
                return Response.status(Response.Status.BAD_REQUEST).entity("Failed to create user '" + username + "'!")
                        .build();
            }
        } else {
            LOG.warn("Cannot add user with null username!");
        }

        return Response.ok().build();
    }

    @Path("/copy2")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response copyUsersRange(@QueryParam("username") String username, @QueryParam("group") String group,
            @QueryParam("start") Integer start, @QueryParam("count") Integer count) {
        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (username != null) {
            try {
                // look up the target group
                this.groupManager.getGroup(group);

                // Only users that already exist in the numbered range are added to `group`, by
                // name, through `UserAccessor`. Missing names are skipped.
                for (int i = start; i < (start + count); i++) {

                    String uname = String.format("%s%d", username, i);

                    // check if the a user already exists
                    if (this.userAccessor.exists(uname)) {

                        // add user to group
                        this.userAccessor.addMembership(group, uname);
                    }

                }
            } catch (Exception le) {
                LOG.error("Cannot copies users '" + username + "'!", le);
                return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create user '" + username + "'!")
                        .build();
            }
        } else {
            LOG.warn("Cannot copy with null username!");
        }

        return Response.ok().build();
    }

    @Path("/removal")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRemovalStatus() {

        try {

            // The cache contents are returned as a JSON map from string keys to `Long` values. Any
            // exception becomes a 400 response carrying the exception message.
            Map<String, Long> retVal = this.iumHelperCacheService.getUsersFromRemovalCache();

            return Response.ok(retVal).build();

        } catch (Exception le) {
            LOG.error("Exception " + le.getMessage(), le);
            return Response.status(Response.Status.BAD_REQUEST).entity("Exception " + le.getMessage()).build();

        }
    }

    @Path("/markpoint")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response markPoint(@Context HttpServletRequest request, @Context HttpServletResponse response) {

        AuthenticatedUserThreadLocal.get();

        try {
            // The current request and response are handed to the session tracker, which records an
            // interaction on demand. A failure gives 400; success returns the text `Ok`.
            this.landevexUserSessionTracker.forceRecordDBInteraction(request, response);
        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity("Failed to mark activity !").build();
        }

        return Response.ok("Ok").build();

    }

}
