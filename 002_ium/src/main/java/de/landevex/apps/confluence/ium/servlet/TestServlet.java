/*
 * Exposes GET endpoints through JAX-RS annotations, so an operator can exercise and inspect a
 * running Confluence instance. They cover the plugin's group-membership, last-access,
 * daily-report, alert, license, logging and analytics components. Each endpoint reads query
 * parameters, calls one or a few injected services or repositories, and returns the result or an
 * exception message in a response declared as JSON. State shared across requests is limited to a
 * few pieces: the pocket repository field, which may be looked up again lazily; a synchronized
 * date formatter; a shared random generator; and the logging-configuration wrapper built in the
 * constructor. Only the user create, delete and copy endpoints check that the caller is a system
 * administrator.
 */
package de.landevex.apps.confluence.ium.servlet;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.mail.ChangeDigestNotificationBean;
import com.atlassian.confluence.mail.jobs.DailyReportManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.mail.reports.ChangeDigestReport;
import com.atlassian.confluence.plugins.recentlyviewed.RecentlyViewed;
import com.atlassian.confluence.plugins.recentlyviewed.RecentlyViewedManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.UserChecker;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.search.page.PagerUtils;
import com.atlassian.user.security.password.Credential;

import de.landevex.apps.confluence.ium.analytical.ChartRepository;
import de.landevex.apps.confluence.ium.analytical.CounterActionDTO;
import de.landevex.apps.confluence.ium.analytical.CounterActionEvent;
import de.landevex.apps.confluence.ium.analytical.CounterActionEventType;
import de.landevex.apps.confluence.ium.analytical.LicenseAnalyticalService;
import de.landevex.apps.confluence.ium.analytical.LicenseTierDTO;
import de.landevex.apps.confluence.ium.analytical.PermissionMarkerType;
import de.landevex.apps.confluence.ium.analytical.UserActionEvent;
import de.landevex.apps.confluence.ium.analytical.UserActionEventType;
import de.landevex.apps.confluence.ium.analytical.UserAnalyticalDTO;
import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.job.ProcessResult;
import de.landevex.apps.confluence.ium.listener.SyncListener;
import de.landevex.apps.confluence.ium.model.IUMAlert;
import de.landevex.apps.confluence.ium.model.IUMAlertDTO;
import de.landevex.apps.confluence.ium.model.NavUserDTO;
import de.landevex.apps.confluence.ium.notif.IUMDailyReportManager;
import de.landevex.apps.confluence.ium.repository.IUMAlertRepository;
import de.landevex.apps.confluence.ium.repository.PocketRepository;
import de.landevex.apps.confluence.ium.search.GroupUserSearcher;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.DateUtil;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;
import de.landevex.apps.confluence.ium.util.ParseUtil;
import de.landevex.apps.confluence.ium.util.ReflectionLoggingConfigService;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestServlet {

    /**
     * Shared by every endpoint; error paths pass the exception itself so the stack trace reaches
     * the log before a response is built.
     */
    private static final Logger LOG = LoggerFactory.getLogger(TestServlet.class);

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final UserChecker userChecker;
    @ComponentImport
    private final GroupManager groupManager;
    @ComponentImport
    private final RecentlyViewedManager recentlyViewedManager;
    /**
     * A second user manager type, distinct from the SAL UserManager above; only /delete uses it,
     * to page through every user and remove matches, while the SAL one serves only the admin check
     * in /view.
     */
    @ComponentImport
    private final com.atlassian.user.UserManager mainUserManager;
    @ComponentImport
    private final DailyReportManager dailyReportManager;
    @ComponentImport
    private final ContentEntityManager contentEntityManager;
    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final NotificationManager notificationManager;
    @ComponentImport
    private final I18NBeanFactory i18NBeanFactory;
    @ComponentImport
    private final LocaleManager localeManager;
    /**
     * Read by /license, /license2 and /license4; only /license tests it for null, while the other
     * two depend on their catch blocks to turn a failure into a message.
     */
    @ComponentImport
    private final LicenseService licenseService;
    @ComponentImport
    private final PluginAccessor pluginAccessor;

    @ComponentImport
    private final ApplicationProperties applicationProperties;
    /**
     * Read only by getServerId, against the global Bandana context.
     */
    @ComponentImport
    private final BandanaManager bandanaManager;

    /**
     * Carries the synthetic analytics events built by /analytical, /users and /saved.
     */
    @ComponentImport
    private final EventPublisher eventPublisher;


    /**
     * Not final because the nav endpoints replace a null value with a ComponentLocator lookup;
     * once found, the instance stays in the field for later requests. The wpage endpoints use the
     * field as it is, without that lookup.
     */
    private PocketRepository pocketRepository;

    private final GroupUserSearcher groupUserSearcher;
    private final IUMDailyReportManager iumDailyReportManager;

    private final IUMAlertRepository iumAlertRepository;
    private final HelperTrialProcessing helperTrialProcessing;

    private final IUMHelperService iumHelperService;

    private final IUMHelperCacheService iumHelperCacheService;

    /**
     * Used only by /logger2, to pass on the logger level that was just set.
     */
    private final SyncListener syncListener;

    /**
     * Source for every analytics read and write below, from counters and license tiers to per-user
     * records.
     */
    private final LicenseAnalyticalService licenseAnalyticalService;

    private final ChartRepository chartRepository;

    /**
     * SimpleDateFormat keeps mutable parse state, and DateFormat.format(Date) delegates to this
     * three-argument overload, so making it synchronized serializes every SDF.format call across
     * concurrent requests on the one static instance. The pattern yields fixed-width 19-character
     * strings.
     */
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };
    /**
     * Built in the constructor rather than injected; /logger and /logger2 read and change levels
     * only through this wrapper.
     */
    private ReflectionLoggingConfigService loggingConfigService;

    /**
     * Receives every collaborator through injection and only copies them into fields, so the order
     * of assignments does not matter. The one exception is the final statement, which reaches into
     * the container.
     */
    @Inject
    public TestServlet(
                       final GroupManager groupManager,
                       final UserManager userManager,
                       final UserAccessor userAccessor,
                       final UserChecker userChecker,
                       final PocketRepository pocketRepository,
                       final RecentlyViewedManager recentlyViewedManager,
                       final com.atlassian.user.UserManager mainUserManager,
                       final IUMHelperService iumHelperService,
                       final GroupUserSearcher groupUserSearcher,
                       final DailyReportManager dailyReportManager,
                       final ContentEntityManager contentEntityManager,
                       final PermissionManager permissionManager,
                       final NotificationManager notificationManager,
                       final IUMDailyReportManager iumDailyReportManager,
                       final IUMAlertRepository iumAlertRepository,
                       final HelperTrialProcessing helperTrialProcessing,
                       final I18NBeanFactory i18NBeanFactory,
                       final LocaleManager localeManager,
                       final LicenseService licenseService,
                       final PluginAccessor pluginAccessor,
                       final ApplicationProperties applicationProperties,
                       final BandanaManager bandanaManager,
                       final EventPublisher eventPublisher,
                       final IUMHelperCacheService iumHelperCacheService,
                       final SyncListener syncListener,
                       final LicenseAnalyticalService licenseAnalyticalService,
                       final ChartRepository chartRepository) {
        this.groupManager = groupManager;
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.userChecker = userChecker;
        this.recentlyViewedManager = recentlyViewedManager;
        this.pocketRepository = pocketRepository;
        this.mainUserManager = mainUserManager;
        this.dailyReportManager = dailyReportManager;
        this.contentEntityManager = contentEntityManager;
        this.permissionManager = permissionManager;
        this.notificationManager = notificationManager;
        this.iumDailyReportManager = iumDailyReportManager;
        this.iumAlertRepository = iumAlertRepository;
        this.groupUserSearcher = groupUserSearcher;
        this.helperTrialProcessing = helperTrialProcessing;
        this.i18NBeanFactory = i18NBeanFactory;
        this.localeManager = localeManager;
        this.iumHelperService = iumHelperService;
        this.licenseService = licenseService;
        this.pluginAccessor = pluginAccessor;
        this.applicationProperties = applicationProperties;
        this.bandanaManager = bandanaManager;
        this.eventPublisher = eventPublisher;
        this.iumHelperCacheService = iumHelperCacheService;
        this.syncListener = syncListener;
        this.licenseAnalyticalService = licenseAnalyticalService;
        this.chartRepository = chartRepository;
        // Looks up the container component registered as "loggingConfigService" when the resource
        // is built, so that component must be resolvable at construction time; it is wrapped once
        // and reused by every logging request.
        loggingConfigService = new ReflectionLoggingConfigService(ContainerManager.getComponent("loggingConfigService"));
    }

    /**
     * Invalidates the caller's HTTP session and always answers 200 with an empty body.
     */
    @Path ("/kill")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getKillSession(@Context HttpServletRequest request) {
        // getSession() with no argument creates a session when none exists, so a request without
        // one still succeeds: a fresh session is created and immediately invalidated.
        request.getSession().invalidate();
        LOG.warn("Session invalidate");
        return Response.ok().build();
    }

    /**
     * Maps each non-admin member of the named group to the time of their most recent
     * recently-viewed entry, formatted with SDF, or to "Never".
     */
    @Path ("/view")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getUserAction4Group(@QueryParam("group") String groupName) {
        Map<String, String> map = new HashMap<>();
        try {
            Group group = this.groupManager.getGroup(groupName);
            Iterable<ConfluenceUser> users = userAccessor.getMembers(group);
            for (ConfluenceUser user : users) {
                // Administrators are skipped entirely, so they do not appear as keys; the map is
                // keyed by user name.
                if (!userManager.isAdmin(user.getKey())) {
                    // A limit of 1 fetches at most the newest entry, which is enough because only
                    // its last-seen time is used.
                    List<RecentlyViewed> recent = recentlyViewedManager.getRecentlyViewed(user.getKey(), true, 1);
                    long lastViewed = 0L;
                    if (recent.size() > 0) {
                        lastViewed = recent.get(0).getLastSeen();
                    }
                    // A last-seen value of 0 is treated the same as having no entry, so both print
                    // "Never"; a value of 1700000000000 would format as a 19-character timestamp
                    // in the server's zone.
                    map.put(user.getName(), lastViewed != 0L ? SDF.format(new Date(lastViewed)) : "Never");
                }
            }
            return Response.ok(map).build();
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return Response.ok(map).build();
    }

    /**
     * Lists every user of a group known to the pocket repository, paged by offset and cnt, as one
     * human-readable line per user.
     */
    @Path ("/nav1")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getAllNavUserForGroup(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        int offset = ParseUtil.safeParseInt(request.getParameter("offset"));
        int cnt = ParseUtil.safeParseInt(request.getParameter("cnt"));
        List<String> retVal = new ArrayList<>();
        // Lazily resolves the repository when injection left it null; a failed lookup leaves it
        // null, and the endpoint then returns an empty list.
        if (pocketRepository == null) {
            pocketRepository = (PocketRepository) ComponentLocator.getComponent(PocketRepository.class);
        }
        if (pocketRepository != null) {
            List<NavUserDTO> navUsers = pocketRepository.getAllNavUserForGroup(group, offset, cnt);
            for (NavUserDTO navUser : navUsers) {
                // A record with an ID carries a real last-access time; one without uses the
                // alternate name getter and prints "NEVER" instead of formatting a date.
                if (navUser.getID() != null) {
                    retVal.add(String.format("User %s - date %s", navUser.getUserName(), SDF.format(navUser.getLastAccessTime())));
                } else {
                    retVal.add(String.format("User %s - date %s", navUser.getUserNameEx(), "NEVER"));
                }
            }
        }
        return Response.ok(retVal).build();
    }

    /**
     * Lists users of a group whose last access is compared against a cutoff "time" minutes before
     * now, paged by offset and cnt.
     */
    @Path ("/nav2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getNavUserForGroupLtTime(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        // The parsed int is widened to long, so the multiplication below runs in long arithmetic
        // and cannot overflow an int.
        long time = ParseUtil.safeParseInt(request.getParameter("time"));
        int offset = ParseUtil.safeParseInt(request.getParameter("offset"));
        int cnt = ParseUtil.safeParseInt(request.getParameter("cnt"));
        List<String> retVal = new ArrayList<>();
        if (pocketRepository == null) {
            pocketRepository = (PocketRepository) ComponentLocator.getComponent(PocketRepository.class);
        }
        // For time=30 the cutoff is now minus 30·1000·60 = 1,800,000 ms, that is, half an hour
        // ago.
        Timestamp ts = new Timestamp(new Date().getTime() - time * 1000L * 60L);
        if (pocketRepository != null) {
            List<NavUserDTO> navUsers = pocketRepository.getNavUserForGroupLtTime(group, ts, offset, cnt);
            for (NavUserDTO navUser : navUsers) {
                if (navUser.getID() != null) {
                    retVal.add(String.format("User %s - date %s", navUser.getUserName(), SDF.format(navUser.getLastAccessTime())));
                } else {
                    retVal.add(String.format("User %s - date %s", navUser.getUserNameEx(), "NEVER"));
                }
            }
        }
        return Response.ok(retVal).build();
    }

    /**
     * Same cutoff scheme as /nav2 but across two groups (group and group2), and the repository
     * call takes no paging arguments, so every match is returned.
     */
    @Path ("/nav3")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getInactiveActiveNavUserForGroupLtTime(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String group2 = request.getParameter("group2");
        long time = ParseUtil.safeParseInt(request.getParameter("time"));
        List<String> retVal = new ArrayList<>();
        if (pocketRepository == null) {
            pocketRepository = (PocketRepository) ComponentLocator.getComponent(PocketRepository.class);
        }
        Timestamp ts = new Timestamp(new Date().getTime() - time * 1000L * 60L);
        if (pocketRepository != null) {
            List<NavUserDTO> navUsers = pocketRepository.getNavUserForGroupWithGroupLtTime(group, group2, ts);
            for (NavUserDTO navUser : navUsers) {
                if (navUser.getID() != null) {
                    retVal.add(String.format("User %s - date %s", navUser.getUserName(), SDF.format(navUser.getLastAccessTime())));
                } else {
                    retVal.add(String.format("User %s - date %s", navUser.getUserNameEx(), "NEVER"));
                }
            }
        }
        return Response.ok(retVal).build();
    }

    /**
     * Variant of the two-group query with parameter names fromGroupName and withGroupName, and
     * output lines that also include display name and email.
     */
    @Path ("/nav4")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getNavUserForGroupWithGroupLtTime(@Context HttpServletRequest request) {
        String fromGroupName = request.getParameter("fromGroupName");
        String withGroupName = request.getParameter("withGroupName");
        long inactivityInterval = ParseUtil.safeParseInt(request.getParameter("time"));

        // inactivityInterval is a long, so inactivityInterval·60·1000 is computed in long; time=90
        // gives a cutoff 5,400,000 ms before now.
        long refTS = System.currentTimeMillis() - inactivityInterval * 60 * 1000;
        int offset = ParseUtil.safeParseInt(request.getParameter("offset"));
        int cnt = ParseUtil.safeParseInt(request.getParameter("cnt"));
        String filterGroup = request.getParameter("filtergroup");
        List<String> retVal = new ArrayList<>();
        if (pocketRepository == null) {
            pocketRepository = (PocketRepository) ComponentLocator.getComponent(PocketRepository.class);
        }
        if (pocketRepository != null) {
            List<NavUserDTO> navUsers = pocketRepository.getNavUserForGroupWithGroupLtTime(fromGroupName, withGroupName, new Timestamp(refTS));
            for (NavUserDTO navUser : navUsers) {
                if (navUser.getID() != null) {
                    retVal.add(String.format("User %s %s %s - date %s", navUser.getUserName(), navUser.getDisplayNameEx(), navUser.getUserEmailEx(), SDF.format(navUser.getLastAccessTime())));
                } else {
                    retVal.add(String.format("User %s %s %s - date %s", navUser.getUserNameEx(), navUser.getDisplayNameEx(), navUser.getUserEmailEx(), "NEVER"));
                }
            }
        }
        return Response.ok(retVal).build();
    }

    /**
     * Like /nav2 but calls the repository overload that takes an extra boolean set to true,
     * together with the cutoff and paging.
     */
    @Path ("/nav5")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getActiveNavUserForGroupLtTime(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        long time = ParseUtil.safeParseInt(request.getParameter("time"));
        int offset = ParseUtil.safeParseInt(request.getParameter("offset"));
        int cnt = ParseUtil.safeParseInt(request.getParameter("cnt"));
        List<String> retVal = new ArrayList<>();
        if (pocketRepository == null) {
            pocketRepository = (PocketRepository) ComponentLocator.getComponent(PocketRepository.class);
        }
        Timestamp ts = new Timestamp(new Date().getTime() - time * 1000L * 60L);
        if (pocketRepository != null) {
            List<NavUserDTO> navUsers = pocketRepository.getNavUserForGroupLtTime(group, true, ts, offset, cnt);
            for (NavUserDTO navUser : navUsers) {
                if (navUser.getID() != null) {
                    retVal.add(String.format("User %s - date %s", navUser.getUserName(), SDF.format(navUser.getLastAccessTime())));
                } else {
                    retVal.add(String.format("User %s - date %s", navUser.getUserNameEx(), "NEVER"));
                }
            }
        }
        return Response.ok(retVal).build();
    }

    /**
     * Lists a page of the group's users as ordered by the repository's getOldestUsers query, with
     * display name and email on each line.
     */
    @Path ("/nav6")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getSortedUserListFromGroup(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        int offset = ParseUtil.safeParseInt(request.getParameter("offset"));
        int cnt = ParseUtil.safeParseInt(request.getParameter("cnt"));
        String filterGroup = request.getParameter("filtergroup");
        List<String> retVal = new ArrayList<>();
        if (pocketRepository == null) {
            pocketRepository = (PocketRepository) ComponentLocator.getComponent(PocketRepository.class);
        }
        if (pocketRepository != null) {
            List<NavUserDTO> navUsers = pocketRepository.getOldestUsers(group, offset, cnt);
            for (NavUserDTO navUser : navUsers) {
                if (navUser.getID() != null) {
                    retVal.add(String.format("User %s %s %s - date %s", navUser.getUserName(), navUser.getDisplayNameEx(), navUser.getUserEmailEx(), SDF.format(navUser.getLastAccessTime())));
                } else {
                    retVal.add(String.format("User %s %s %s - date %s", navUser.getUserNameEx(), navUser.getDisplayNameEx(), navUser.getUserEmailEx(), "NEVER"));
                }
            }
        }
        return Response.ok(retVal).build();
    }

    /**
     * Same as /nav6 but passes filtergroup through to the two-group getOldestUsers overload.
     */
    @Path ("/nav7")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getSortedUserListFromGroup2(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        int offset = ParseUtil.safeParseInt(request.getParameter("offset"));
        int cnt = ParseUtil.safeParseInt(request.getParameter("cnt"));
        String filterGroup = request.getParameter("filtergroup");
        List<String> retVal = new ArrayList<>();
        if (pocketRepository == null) {
            pocketRepository = (PocketRepository) ComponentLocator.getComponent(PocketRepository.class);
        }
        if (pocketRepository != null) {
            List<NavUserDTO> navUsers = pocketRepository.getOldestUsers(group, filterGroup, offset, cnt);
            for (NavUserDTO navUser : navUsers) {
                if (navUser.getID() != null) {
                    retVal.add(String.format("User %s %s %s - date %s", navUser.getUserName(), navUser.getDisplayNameEx(), navUser.getUserEmailEx(), SDF.format(navUser.getLastAccessTime())));
                } else {
                    retVal.add(String.format("User %s %s %s - date %s", navUser.getUserNameEx(), navUser.getDisplayNameEx(), navUser.getUserEmailEx(), "NEVER"));
                }
            }
        }
        return Response.ok(retVal).build();
    }

    /**
     * Returns only the count matching the /nav7 query, as a bare number, instead of the user
     * lines.
     */
    @Path ("/nav8")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response countSortedUserListFromGroup2(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String filterGroup = request.getParameter("filtergroup");
        List<String> retVal = new ArrayList<>();
        if (pocketRepository == null) {
            pocketRepository = (PocketRepository) ComponentLocator.getComponent(PocketRepository.class);
        }
        if (pocketRepository != null) {
            long countOldestUsers = pocketRepository.countOldestUsers(group, filterGroup);
            return Response.ok(countOldestUsers).build();
        }
        // Reached only when the repository could be neither injected nor looked up.
        return Response.status(Response.Status.BAD_REQUEST).entity("Missing pocket").build();
    }

    /**
     * Returns every member name of the named group straight from the group manager.
     */
    @Path ("/gpage")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getMemberNames(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String page = request.getParameter("page");
        try {
            List<String> retVal = new ArrayList<>();
            Group workGroup = groupManager.getGroup(group);
            Pager<String> members = groupManager.getMemberNames(workGroup);
            // PagerUtils.toList walks the whole pager into one list, so a large group is loaded
            // into memory in full.
            return Response.ok(PagerUtils.toList(members)).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }


    /**
     * Returns the first window (offset 0, size 10) of active user names from the group searcher;
     * the x-suffixed endpoints below ask for the next window (offset 10, size 5000).
     */
    @Path ("/vpage")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getActiveUserNamesInGroup(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String page = request.getParameter("page");
        try {
            List<String> retVal = groupUserSearcher.getActiveUserNamesInGroup(group, 0, 10);
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * Second window of the same search as /vpage: offset 10, up to 5000 names.
     */
    @Path ("/vpagex")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getActiveUserNamesInGroupX(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String page = request.getParameter("page");
        try {
            List<String> retVal = groupUserSearcher.getActiveUserNamesInGroup(group, 10, 5000);
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * First window (0, 10) of the searcher's second active-user query.
     */
    @Path ("/vpage2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getActiveUserNamesInGroup2(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String page = request.getParameter("page");
        try {
            List<String> retVal = groupUserSearcher.getActiveUserNamesInGroup2(group, 0, 10);
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * Second window (10, 5000) of the searcher's second active-user query.
     */
    @Path ("/vpage2x")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getActiveUserNamesInGroup2X(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String page = request.getParameter("page");
        try {
            List<String> retVal = groupUserSearcher.getActiveUserNamesInGroup2(group, 10, 5000);
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * First window (0, 10) of the searcher's third active-user query.
     */
    @Path ("/vpage3")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getActiveUserNamesInGroup3(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String page = request.getParameter("page");
        try {
            List<String> retVal = groupUserSearcher.getActiveUserNamesInGroup3(group, 0, 10);
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * Second window (10, 5000) of the searcher's third active-user query.
     */
    @Path ("/vpage3x")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getActiveUserNamesInGroup3X(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String page = request.getParameter("page");
        try {
            List<String> retVal = groupUserSearcher.getActiveUserNamesInGroup3(group, 10, 5000);
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * Pages the pocket repository's user list for a group, with the active flag set to true and
     * both window bounds taken from the request.
     */
    @Path ("/wpage")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getActiveUserNamesInGroup4(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String offset = request.getParameter("offset");
        String ctx = request.getParameter("ctx");
        try {
            // Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
            // offset or ctx; the catch turns that into a 400 carrying the exception message.
            List<String> retVal = pocketRepository.getUsersForGroup(group, true, Integer.parseInt(offset), Integer.parseInt(ctx));
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * Fixed-window variant of /wpage: offset 10 and size 5000, with the same active flag.
     */
    @Path ("/wpagex")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getActiveUserNamesInGroup4X(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String page = request.getParameter("page");
        try {
            List<String> retVal = pocketRepository.getUsersForGroup(group, true, 10, 5000);
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * Returns all active member names of the group as computed by the helper service's first
     * method.
     */
    @Path ("/allgroup")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getAllActiveUserNamesInGroup(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String page = request.getParameter("page");
        try {
            List<String> retVal = iumHelperService.getActiveMemberNames(group);
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * Same as /allgroup but through the helper service's second method, without paging.
     */
    @Path ("/allgroup2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getAllActiveUserNamesInGroup2(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        try {
            List<String> retVal = iumHelperService.getActiveMemberNames2(group);
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * Paged form of /allgroup2; offset and ctx must parse as integers, or the request ends in a
     * 400 with the parse error.
     */
    @Path ("/allgroup3")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getAllActiveUserNamesInGroup3(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String offset = request.getParameter("offset");
        String ctx = request.getParameter("ctx");
        try {
            List<String> retVal = iumHelperService.getActiveMemberNames2(group, Integer.parseInt(offset), Integer.parseInt(ctx));
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    /**
     * Fetches up to 5000 active names from offset 0 in one call; any exception yields a 400 with a
     * fixed text rather than the exception message.
     */
    @Path ("/gpage2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getMemberNames2(@Context HttpServletRequest request) {
        String group = request.getParameter("group");
        String page = request.getParameter("page");
        try {
            List<String> retVal = groupUserSearcher.getActiveUserNamesInGroup(group, 0, 5000);
            return Response.ok(retVal).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
        }
        return Response.status(Response.Status.BAD_REQUEST).entity("Missing pocket").build();
    }

    /**
     * Counts the change-digest reports the platform bean would build for changes since a number of
     * days ago.
     */
    @Path ("/cnotif")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response countChangeReports(@Context HttpServletRequest request) {
        String strDays = request.getParameter("days");
        // Defaults to 10 days when the parameter is absent; a non-numeric value throws outside any
        // try block, so the exception propagates to the framework.
        int days = strDays != null ? Integer.parseInt(strDays) : 10;
        // days=3 moves the reference date three days back from now; a negative value would move it
        // forward.
        Date date = DateUtils.addDays(new Date(), -1 * days);
        // A fresh bean is assembled per request from the four injected managers it needs; it holds
        // no state between calls.
        ChangeDigestNotificationBean changeDigestNotificationBean = new ChangeDigestNotificationBean(
                contentEntityManager,
                userAccessor,
                permissionManager,
                notificationManager);
        List<ChangeDigestReport> changeReports = changeDigestNotificationBean.getAllChangeReports(date);
        return Response.status(Response.Status.OK).entity("countChangeReports: " + changeReports.size()).build();
    }

    /**
     * Triggers the platform's own daily report generation once.
     */
    @Path ("/notif2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response digestNotificationBean2(@Context HttpServletRequest request) {
        String strDays = request.getParameter("days");
        int days = strDays != null ? Integer.parseInt(strDays) : 10;
        Date date = DateUtils.addDays(new Date(), -1 * days);
        // withExemption runs the generation with permission checks suspended, so reports are built
        // regardless of what the calling user may see.
        permissionManager.withExemption(
                () -> {
                    dailyReportManager.generateDailyReports();
                });
        return Response.status(Response.Status.OK).entity("dailyReportManager").build();
    }

    /**
     * Asks the plugin's own daily report manager to generate reports for a window reaching back
     * "days" days.
     */
    @Path ("/notif")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response digestNotificationBean(@Context HttpServletRequest request) {
        String strDays = request.getParameter("days");
        int days = strDays != null ? Integer.parseInt(strDays) : 10;
        Date date = DateUtils.addDays(new Date(), -1 * days);
        // The day count is passed negated, so the default of 10 arrives as -10.
        iumDailyReportManager.generateDailyReportsExemption(-1 * days);
        // Echoes the raw parameter, so the text ends in "null" when the default was used.
        return Response.status(Response.Status.OK).entity("GenerateDailyReports days=" + strDays).build();
    }

    /**
     * Registers every member of the named group for the platform's daily report notification.
     */
    @Path ("/addGroupNotif")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response addDigestNotificationBean(@Context HttpServletRequest request) {
        String groupName = request.getParameter("groupName");

        try {
            Group group = this.groupManager.getGroup(groupName);
            // An unknown group yields null and the endpoint still answers 200 without registering
            // anyone.
            if (group != null) {
                Iterable<ConfluenceUser> iterable = userAccessor.getMembers(group);
                for (Iterator<ConfluenceUser> it = iterable.iterator(); it.hasNext(); ) {
                    ConfluenceUser usr = it.next();
                    // Registration happens per member, so an exception midway leaves the earlier
                    // members registered while the response reports a 400.
                    notificationManager.addDailyReportNotification(usr);
                }
            }

        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity("addDigestNotificationBean : " + e.getMessage()).build();
        }
        return Response.status(Response.Status.OK).entity("addDigestNotificationBean groupName=" + groupName).build();
    }

    /**
     * Returns the currently active alerts converted to DTOs for serialization.
     */
    @Path ("/alert1")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getAlerts(@Context HttpServletRequest request) {
        List<String> retVal = new ArrayList<>();
        IUMAlert[] iumAlerts;
        // Without an alert repository the endpoint answers 400 instead of an empty list.
        if (iumAlertRepository != null) {
            iumAlerts = iumAlertRepository.getActiveAlerts();
            List<IUMAlertDTO> alertList = Arrays.stream(iumAlerts)
                    .map(IUMAlertDTO::fromAO)
                    .collect(Collectors.toList());
            return Response.ok(alertList).build();
        }
        return Response.status(Response.Status.BAD_REQUEST).entity("Missing alert repository").build();
    }

    /**
     * Resolves a message bundle for the locale of the user bound to the current request thread; it
     * is rebuilt on every call.
     */
    private I18NBean i18nBean() {
        return i18NBeanFactory.getI18NBean(
                localeManager.getLocale(AuthenticatedUserThreadLocal.get()));
    }

    /**
     * Renders four plugin message keys in the caller's locale, in a fixed order, so clients can
     * read them by position.
     */
    @Path ("/prop")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getProperties(@Context HttpServletRequest request) {
        String username = request.getParameter("username");
        List<String> retVal = new ArrayList<>();
        retVal.add(i18nBean().getText("de.landevex.apps.confluence.IUM.exceed.license"));
        retVal.add(i18nBean().getText("de.landevex.apps.confluence.IUM.copy.group"));
        retVal.add(i18nBean().getText("de.landevex.apps.confluence.IUM.removed.free.group"));
        retVal.add(i18nBean().getText("de.landevex.apps.confluence.IUM.copy.group.html"));
        return Response.ok(retVal).build();
    }

    /**
     * Reports the side license held by the condition evaluator, followed by the value DAO holds
     * for it.
     */
    @Path ("/lic")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getLic(@Context HttpServletRequest request) {
        List<String> retVal = new ArrayList<>();
        // Each field is read through a fresh static call; the four entries appear only when a side
        // license is present, and always in the order app key, customer, user count, due date.
        if (ConditionEvaluatorIUMImpl.getSideLicense() != null) {
            retVal.add(ConditionEvaluatorIUMImpl.getSideLicense().getAppKey());
            retVal.add(ConditionEvaluatorIUMImpl.getSideLicense().getCustomer());
            retVal.add(String.valueOf(ConditionEvaluatorIUMImpl.getSideLicense().getUsers()));
            retVal.add(ConditionEvaluatorIUMImpl.getSideLicense().getDueDate().toString());
        }
        // Appended in every case, so the list has five entries with a side license and one
        // without.
        retVal.add(DAO.getSideLicense());
        return Response.ok(retVal).build();
    }

    /**
     * Runs the free-version status adjustment and returns its per-item results.
     */
    @Path ("/adj")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response adjustStatus4FreeVersion(@Context HttpServletRequest request) {
        // Outside the free version nothing is processed, and an empty list is returned with 200.
        if (!ConditionEvaluatorIUMImpl.isFreeVersion()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("IUMMembershipJob not trial at [ {} ] ", SDF.format(new Date()));
            }
            List<String> retVal = new ArrayList<>();
            return Response.ok(retVal).build();

        }
        List<ProcessResult> processResults = helperTrialProcessing.adjustStatus4FreeVersion();
        return Response.ok(processResults).build();
    }

    /**
     * Probes an internal platform class reflectively and returns its name when the call succeeds.
     */
    @Path ("/detail")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getRunDetailsDao(@Context HttpServletRequest request) {
        try {
            try {
                // Calls the internal permissions cache check reflectively for a test user
                Class<?> clz = pluginAccessor.getClassLoader().loadClass("com.atlassian.confluence.internal.security.ThreadLocalPermissionsCacheInternal");

                // getDeclaredMethod finds the method only when it is declared on that class with
                // exactly one User parameter; otherwise NoSuchMethodException is raised.
                Method method = clz.getDeclaredMethod("canUseConfluence", User.class);
                Object obj = userAccessor.getUserByName("xuser1");
                // A null receiver means the method is invoked as a static one; the fixed user name
                // is looked up again for the call itself.
                method.invoke(null, userAccessor.getUserByName("xuser1"));
                return Response.ok((clz.getName())).build();
            } catch (Throwable e) {
                LOG.error("Exception Landevex RunDetailsDao=" + e.getMessage(), e);
                return Response.ok((e.getMessage())).build();
            }
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok((e.getMessage())).build();
        }
    }

    /**
     * Reports the current level of the plugin's root logger through the reflective wrapper.
     */
    @Path ("/logger")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getLoggerLevel(@Context HttpServletRequest request) {
        try {
            String level = loggingConfigService.getLevelForLogger("de.landevex.apps.confluence.ium");
            // String.valueOf turns a null level into the text "null" rather than failing.
            return Response.ok(String.valueOf(level)).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok((e.getMessage())).build();
        }
    }

    /**
     * Sets the plugin's root logger to the requested level, reads it back and passes the result
     * on.
     */
    @Path ("/logger2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response setLoggerLevel(@Context HttpServletRequest request) {
        try {
            String level = request.getParameter("level");
            // Reading the level back after setting it makes the response and the message reflect
            // what the logging system actually holds, not the raw parameter.
            loggingConfigService.setLevelForLogger("de.landevex.apps.confluence.ium", level);
            String newLevel = loggingConfigService.getLevelForLogger("de.landevex.apps.confluence.ium");
            // The message is the LOGGER: prefix, the logger name, a comma and the level just read;
            // a null level is concatenated as "null".
            syncListener.sendMessage("LOGGER:de.landevex.apps.confluence.ium," + newLevel);
            // "N/A" is returned when the logger reports no level after the change.
            return Response.ok((newLevel != null ? newLevel : "N/A")).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok((e.getMessage())).build();
        }
    }

    /**
     * Reads the stored server ID from the global Bandana context, falling back to a fixed text
     * when the key holds no value.
     */
    public String getServerId() {
        ConfluenceBandanaContext context = new ConfluenceBandanaContext();
        // Reads the value stored under the core key; nothing in this method uses it afterwards.
        Object values = bandanaManager.getValue(context, "com.atlassian.core");
        Object serverId = bandanaManager.getValue(context, "confluence.server.id");
        return serverId != null ? serverId.toString() : "Server ID not found";
    }

    /**
     * Publishes one counter event of a randomly chosen type and returns that type, so repeated
     * calls spread events across the types.
     */
    @Path ("/analytical")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response sendAnalyticalEvent(@Context HttpServletRequest request) {
        try {
            final CounterActionEvent event = CounterActionEvent.createAnalyticalEvent4Type(CounterActionEventType.randomEventType());
            eventPublisher.publish(event);
            return Response.ok((event.getEventType())).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok((e.getMessage())).build();
        }
    }

    /**
     * Returns the analytics service's current counter aggregate.
     */
    @Path ("/analyze")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response sendAnalyze(@Context HttpServletRequest request) {
        try {
            return Response.ok((licenseAnalyticalService.getCounterAction())).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok((e.getMessage())).build();
        }
    }

    /**
     * Collects three identifiers into one map: the platform ID, the license's server ID and the ID
     * stored in Bandana.
     */
    @Path ("/license")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response licenseDetails(@Context HttpServletRequest request) {
        if (licenseService != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("IUMMembershipJob not trial at [ {} ] ", (SDF.format(new Date())));
            }
            Map<String, String> map = new HashMap<>();
            map.put("PlatformId", applicationProperties.getPlatformId());
            // retrieve() is called once here; a failure in it is not caught by this method and
            // propagates to the framework.
            map.put("ServerId", licenseService.retrieve().getServerId());
            map.put("AnonymizedNodeIdentifier", getServerId());
            return Response.ok(map).build();

        }
        return Response.serverError().entity("Missing license").build();
    }

    /**
     * Returns the whole license object for serialization; an exception yields its message with
     * status 200.
     */
    @Path ("/license2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getLicenseSize(@Context HttpServletRequest request) {
        try {
            ConfluenceLicense confluenceLicense = licenseService.retrieve();
            return Response.ok((confluenceLicense)).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok((e.getMessage())).build();
        }
    }

    /**
     * Lists the names of all users who hold access to the application, as the user accessor
     * reports them.
     */
    @Path ("/license3")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getUserNamesWithConfluenceAccess(@Context HttpServletRequest request) {
        try {
            List<String> users = userAccessor.getUserNamesWithConfluenceAccess();
            return Response.ok(users).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok((e.getMessage())).build();
        }
    }

    /**
     * Pairs the registered-user count with the license's user limit, both as strings, so the two
     * can be compared directly.
     */
    @Path ("/license4")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getInfoUserChecker(@Context HttpServletRequest request) {
        try {
            ConfluenceLicense confluenceLicense = licenseService.retrieve();

            Map<String, String> map = new HashMap<>();

            map.put("NumberOfRegisteredUsers", String.valueOf(userChecker.getNumberOfRegisteredUsers()));
            map.put("MaximumNumberOfUsers", String.valueOf(confluenceLicense.getMaximumNumberOfUsers()));
            return Response.ok(map).build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok((e.getMessage())).build();
        }
    }

    /**
     * One generator shared by all requests; java.util.Random is thread-safe, so concurrent calls
     * only contend on its seed.
     */
    private static final Random PRNG = new Random();

    /**
     * Publishes one user action event of a random type for every user of the first configured
     * disabled group and returns the names used.
     */
    @Path ("/users")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response sendAsyncUserEvent(@Context HttpServletRequest request) {
        try {
            // Test users are taken from the first configured disabled group
            String sourceGroups = DAO.getIUMGroupsDisabled();
            // isEmpty covers both null and "", so an unset configuration skips straight to the 500
            // response.
            if (!StringUtils.isEmpty(sourceGroups)) {
                // "a,b" gives the first group "a"; a value of only commas splits to an empty
                // array, and groups[0] then throws, which the catch reports with status 200.
                String[] groups = sourceGroups.split(",");

                List<String> users = iumHelperCacheService.getUsersForGroup(groups[0]);
                List<String> eventsUsers = new ArrayList<>();
                for (String user : users) {
                    // Each name is resolved to a user object right before the event is built, and
                    // the event type is chosen afresh per user.
                    final UserActionEvent event = new UserActionEvent(UserActionEvent.class, userAccessor.getUserByName(user), UserActionEventType.randomEventType());
                    eventPublisher.publish(event);
                    eventsUsers.add(user);
                }
                return Response.ok(eventsUsers).build();
            }
            return Response.serverError().entity("Missing groups").build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok((e.getMessage())).build();
        }
    }

    /**
     * Builds one randomized analytics record per user of the first disabled group, saves them all,
     * and returns them.
     */
    @Path ("/saved2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response savedAsyncUsers(@Context HttpServletRequest request) {
        try {
            // Test users are taken from the first configured disabled group
            String sourceGroups = DAO.getIUMGroupsDisabled();
            if (!StringUtils.isEmpty(sourceGroups)) {
                String[] groups = sourceGroups.split(",");

                List<String> users = iumHelperCacheService.getUsersForGroup(groups[0]);
                List<UserAnalyticalDTO> eventsUsers = new ArrayList<>();
                for (String user : users) {
                    // Each of the three markers is drawn independently, so any combination can
                    // occur for a user.
                    PermissionMarkerType isConfluence = PermissionMarkerType.randomPermissionMarkerType();
                    PermissionMarkerType isIum = PermissionMarkerType.randomPermissionMarkerType();
                    PermissionMarkerType isAdmin = PermissionMarkerType.randomPermissionMarkerType();
                    // nextInt(2) yields 0 or 1, used here as a flag.
                    int banned = PRNG.nextInt(2);
                    int jobBanned = PRNG.nextInt(2);
                    Date actionDate = DateUtil.getDate();
                    int actionHour = DateUtil.getCurrentHour();

                    // The leading null is passed in the first position and is not set anywhere in
                    // this method.
                    UserAnalyticalDTO userAnalyticalDTO = new UserAnalyticalDTO(
                            null,
                            user,
                            isConfluence,
                            isIum,
                            isAdmin,
                            banned,
                            jobBanned,
                            actionHour,
                            actionDate);
                    eventsUsers.add(userAnalyticalDTO);
                }
                // The batch is saved in one call after the loop, so a failure while building
                // records saves nothing.
                licenseAnalyticalService.savedToDatabase(eventsUsers);
                return Response.ok(eventsUsers).build();
            }
            return Response.serverError().entity("Missing groups").build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok((e.getMessage())).build();
        }
    }

    /**
     * Publishes 20 plain user action events for users drawn at random from the first disabled
     * group.
     */
    @Path ("/saved")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response sendSavedAsyncUsers(@Context HttpServletRequest request) {
        try {
            // Test users are taken from the first configured disabled group
            String sourceGroups = DAO.getIUMGroupsDisabled();
            if (!StringUtils.isEmpty(sourceGroups)) {
                String[] groups = sourceGroups.split(",");

                List<String> users = iumHelperCacheService.getUsersForGroup(groups[0]);
                List<String> eventsUsers = new ArrayList<>();
                // The count is fixed at 20 regardless of group size, and draws are with
                // replacement, so the same name can appear several times.
                for (int i = 0; i < 20; i++) {
                    // An empty member list makes nextInt(0) throw IllegalArgumentException, which
                    // the catch returns as a message with status 200.
                    String user = users.get(PRNG.nextInt(users.size()));
                    final UserActionEvent event = new UserActionEvent(UserActionEvent.class, userAccessor.getUserByName(user), UserActionEventType.USER_ACTION);
                    eventPublisher.publish(event);
                    eventsUsers.add(user);
                }
                return Response.ok(eventsUsers).build();
            }
            return Response.serverError().entity("Missing groups").build();
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return Response.ok((e.getMessage())).build();
        }
    }

    /**
     * Returns the analytics service's current user action map.
     */
    @Path ("/analyze2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response sendAnalyze2(@Context HttpServletRequest request) {
        return Response.ok(licenseAnalyticalService.getUserActionMap()).build();
    }

    /**
     * Gathers the counter, license tier and per-user records stored for the current day under
     * fixed keys.
     */
    @Path ("/evaluation2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response sendEvaluation2(@Context HttpServletRequest request) {
        Date date = DateUtil.getDate();
        CounterActionDTO counterAction = licenseAnalyticalService.getCounterActionByDay(date);
        LicenseTierDTO licenseTier = licenseAnalyticalService.getLicenseTierByDay(date);
        List<UserAnalyticalDTO> userAnalyticalList = licenseAnalyticalService.getUserAnalyticalByDay(date);
        Map<String, Object> params = new HashMap<>();
        params.put("counterAction", counterAction);
        params.put("licenseTier", licenseTier);
        params.put("userAnalytical", userAnalyticalList);
        return Response.ok(params).build();
    }

    /**
     * Same three datasets as /evaluation2 but for a whole month, selected by the month and year
     * parameters.
     */
    @Path ("/evaluation")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response sendEvaluation(@Context HttpServletRequest request) {
        Date date = DateUtil.getDate();
        // safeParseInt with a second argument supplies the fixed fallback shown when the parameter
        // is absent or unparsable.
        int month = ParseUtil.safeParseInt(request.getParameter("month"), 5);
        int year = ParseUtil.safeParseInt(request.getParameter("year"), 2025);
        // The interval runs from the first to the last day of the month as DateUtil computes them;
        // each of the three queries uses the same bounds.
        Date startDate = DateUtil.getFirstDayOfMonth(year, month);
        Date endDate = DateUtil.getLastDayOfMonth(year, month);
        List<CounterActionDTO> counterAction = licenseAnalyticalService.getCounterActionByInterval(startDate, endDate);
        List<LicenseTierDTO> licenseTier = licenseAnalyticalService.getLicenseTierByInterval(startDate, endDate);
        Map<String, List<UserAnalyticalDTO>> userAnalyticalList = licenseAnalyticalService.getUserAnalyticalByInterval(startDate, endDate);
        Map<String, Object> params = new HashMap<>();
        params.put("counterAction", counterAction);
        params.put("licenseTier", licenseTier);
        params.put("userAnalytical", userAnalyticalList);
        return Response.ok(params).build();
    }

    /**
     * Touches three aggregates and then calls the service's test flush, always answering "Ok".
     */
    @Path ("/xcounter")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getCounter(@Context HttpServletRequest request) {
        licenseAnalyticalService.getCounterAction();
        licenseAnalyticalService.getLicenseTier();
        licenseAnalyticalService.getUserActionMap();
        // The flush runs last, after the three reads, and its return value is not inspected.
        licenseAnalyticalService.testFlushDatabase();
        return Response.ok("Ok").build();
    }

    /**
     * Creates count test users named username1 through usernameN and adds each new one to the
     * given group.
     */
    @Path ("/create")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response createUsers(@QueryParam ("username") String username, @QueryParam ("password") String password, @QueryParam ("group") String group,
                                @QueryParam ("count") Integer count) {
        // The check runs before any parameter is used, so callers without system administrator
        // rights get 403 and nothing changes.
        if (!permissionManager.isSystemAdministrator(AuthenticatedUserThreadLocal.get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (username != null) {
            try {
                Group parentGroup = groupManager.getGroup(group);
                // username "t" with count 3 creates t1, t2, t3; a null count fails when unboxed in
                // the loop condition, and the Exception branch reports 400.
                for (int i = 0; i < count; i++) {
                    String uname = String.format("%s%d", username, i + 1);
                    // Existing names are skipped entirely and are not added to the group, so
                    // repeated calls are idempotent for users already present.
                    if (!userAccessor.exists(uname)) {
                        ConfluenceUser usr = userAccessor.createUser(
                                new ConfluenceUserImpl(uname, uname, "test.user+" + uname + "@mail.example"), Credential.unencrypted(password));
                        groupManager.addMembership(parentGroup, usr);
                    }
                }
            } catch (Exception le) {
                // Users created before a failure stay in place; the response only reports that the
                // batch stopped.
                LOG.error("Cannot create user '" + username + "'!", le);
                return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create user '" + username + "'!").build();
            } catch (Throwable t) {
                LOG.error("Failed to create user '" + username + "'!", t);
                return Response.status(Response.Status.BAD_REQUEST).entity("Failed to create user '" + username + "'!").build();
            }
        } else {
            LOG.warn("Cannot add user with null username!");
        }
        return Response.ok().build();
    }


    /**
     * Like /create but numbers names from start to start+count-1 instead of from 1.
     */
    @Path ("/create2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response createUsersRange(@QueryParam ("username") String username, @QueryParam ("password") String password, @QueryParam ("group") String group,
                                     @QueryParam ("start") Integer start, @QueryParam ("count") Integer count) {
        if (!permissionManager.isSystemAdministrator(AuthenticatedUserThreadLocal.get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (username != null) {
            try {
                Group parentGroup = groupManager.getGroup(group);
                // username "t", start 5 and count 3 give t5, t6, t7; a null start or count fails
                // on unboxing and returns 400.
                for (int i = start; i < (start + count); i++) {
                    String uname = String.format("%s%d", username, i);
                    if (!userAccessor.exists(uname)) {
                        ConfluenceUser usr = userAccessor.createUser(
                                new ConfluenceUserImpl(uname, uname, "test.user+" + uname + "@mail.example"), Credential.unencrypted(password));
                        groupManager.addMembership(parentGroup, usr);
                    }
                }
            } catch (Exception le) {
                LOG.error("Cannot create user '" + username + "'!", le);
                return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create user '" + username + "'!").build();
            } catch (Throwable t) {
                LOG.error("Failed to create user '" + username + "'!", t);
                return Response.status(Response.Status.BAD_REQUEST).entity("Failed to create user '" + username + "'!").build();
            }
        } else {
            LOG.warn("Cannot add user with null username!");
        }
        return Response.ok().build();
    }

    /**
     * Removes every user whose name begins with the prefix; matching ignores start and count and
     * scans the full user list.
     */
    @Path ("/delete")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response deleteUsersRange(@QueryParam ("prefix") String prefix,
                                     @QueryParam ("start") Integer start, @QueryParam ("count") Integer count) {
        if (!permissionManager.isSystemAdministrator(AuthenticatedUserThreadLocal.get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            // Every user is loaded into one list before removal begins, so removals do not disturb
            // the iteration.
            Pager<User> userPager = mainUserManager.getUsers();
            for (final User user : PagerUtils.toList(userPager)) {
                // A null prefix makes startsWith throw NullPointerException, which returns 400; an
                // empty prefix matches every name.
                if (user.getName().startsWith(prefix)) {
                    mainUserManager.removeUser(user);
                }
            }
        } catch (Exception le) {
            LOG.error("Cannot delete user '" + prefix + "'!", le);
            return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create user '" + prefix + "'!").build();
        }
        return Response.ok().build();
    }

    /**
     * Removes users named username plus each number from start to start+count-1, skipping names
     * that do not exist.
     */
    @Path ("/delete2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response deleteUsersRange2(@QueryParam ("username") String username,
                                      @QueryParam ("start") Integer start, @QueryParam ("count") Integer count) {
        if (!permissionManager.isSystemAdministrator(AuthenticatedUserThreadLocal.get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (username != null) {
            try {
                // start 5 and count 2 remove t5 and t6 for username "t"; a failure midway keeps
                // the earlier removals.
                for (int i = start; i < (start + count); i++) {
                    String uname = String.format("%s%d", username, i);
                    if (userAccessor.exists(uname)) {
                        ConfluenceUser usr = userAccessor.getUserByName(uname);
                        userAccessor.removeUser(usr);
                    }
                }
            } catch (Exception le) {
                LOG.error("Cannot create user '" + username + "'!", le);
                return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create user '" + username + "'!").build();
            } catch (Throwable t) {
                LOG.error("Failed to create user '" + username + "'!", t);
                return Response.status(Response.Status.BAD_REQUEST).entity("Failed to create user '" + username + "'!").build();
            }
        } else {
            LOG.warn("Cannot add user with null username!");
        }
        return Response.ok().build();
    }

    /**
     * Adds existing users named username plus each number in the start to start+count-1 range to
     * the given group.
     */
    @Path ("/copy2")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response copyUsersRange(@QueryParam ("username") String username, @QueryParam ("group") String group,
                                   @QueryParam ("start") Integer start, @QueryParam ("count") Integer count) {
        if (!permissionManager.isSystemAdministrator(AuthenticatedUserThreadLocal.get())) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (username != null) {
            try {
                Group parentGroup = groupManager.getGroup(group);
                for (int i = start; i < (start + count); i++) {
                    String uname = String.format("%s%d", username, i);
                    if (userAccessor.exists(uname)) {
                        // Membership is added by group and user name strings, and names that do
                        // not exist are skipped.
                        userAccessor.addMembership(group, uname);
                    }
                }
            } catch (Exception le) {
                LOG.error("Cannot copies users '" + username + "'!", le);
                return Response.status(Response.Status.BAD_REQUEST).entity("Cannot create user '" + username + "'!").build();
            }
        } else {
            LOG.warn("Cannot copy with null username!");
        }
        return Response.ok().build();
    }

    /**
     * Returns the removal cache as a map from user name to the Long stored for it; any exception
     * yields 400 with its message.
     */
    @Path ("/removal")
    @GET
    @Consumes ({MediaType.APPLICATION_JSON})
    @Produces ({MediaType.APPLICATION_JSON})
    public Response getRemovalStatus() {
        try {
            Map<String, Long> retVal = iumHelperCacheService.getUsersFromRemovalCache();

            return Response.ok(retVal).build();
        } catch (Exception le) {
            LOG.error("Exception " + le.getMessage(), le);
            return Response.status(Response.Status.BAD_REQUEST).entity("Exception " + le.getMessage()).build();
        }
    }

}
