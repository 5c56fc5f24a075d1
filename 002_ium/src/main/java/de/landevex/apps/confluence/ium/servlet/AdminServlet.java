/*
 * Serves the plugin's administration screens: a GET renders the screen named by the "page" request
 * parameter, and a POST saves that screen's form and renders it again with a success or error
 * message. Both methods require an administrator and a websudo session, and a POST must also pass
 * the XSRF token, origin/referrer and input checks before anything is written. Settings are read
 * and written through the static DAO, and saving the job, sync, watcher or advanced screens can
 * also start or stop the matching job service. Each render builds a Velocity context from DAO
 * values, job state and license data, adds a fresh XSRF token, and passes it to the
 * TemplateRenderer. The side-license screen is handled before the license check, so it stays
 * reachable while every other screen shows the license error page when the license is invalid.
 */
package de.landevex.apps.confluence.ium.servlet;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.config.RestRoute;
import de.landevex.apps.confluence.ium.job.JobClusterService;
import de.landevex.apps.confluence.ium.job.JobDailyEventService;
import de.landevex.apps.confluence.ium.job.JobSyncService;
import de.landevex.apps.confluence.ium.job.JobWatchService;
import de.landevex.apps.confluence.ium.job.ProcessResult;
import de.landevex.apps.confluence.ium.job.RunDetailsBean;
import de.landevex.apps.confluence.ium.listener.SyncListener;
import de.landevex.apps.confluence.ium.model.AlertType;
import de.landevex.apps.confluence.ium.model.FreeProcessingFactory;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.Constants;
import de.landevex.apps.confluence.ium.util.DateUtil;
import de.landevex.apps.confluence.ium.util.IUMGroup;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;
import de.landevex.apps.confluence.ium.util.ParseUtil;
import de.landevex.apps.confluence.ium.util.ReflectionLoggingConfigService;

import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so that the injected constructor below receives the host
 * services and the plugin's own job and helper services.
 */
@Component
public final class AdminServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(AdminServlet.class);

    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every request
     * thread. DateFormat.format(Date) delegates to the three-argument format, so making that
     * override synchronized serializes every SDF.format(new Date()) call made by renderAdminVM.
     */
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };


    /**
     * Context key that renderPreviewVM sets to an empty string when it renders the queue template
     * as a preview.
     */
    public static final String ORIGIN = "origin";


    /**
     * HttpServlet is Serializable, so the class declares a fixed serial version.
     */
    private static final long serialVersionUID = -5924742251376879902L;

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    @ComponentImport
    private final WebSudoManager webSudoManager;
    @ComponentImport
    private final LocaleManager localeManager;
    @ComponentImport
    private final I18NBeanFactory i18NBeanFactory;
    @ComponentImport
    private final LicenseService licenseService;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final PageBuilderService pageBuilderService;
    @ComponentImport
    private final XsrfTokenValidator xsrfTokenValidator;
    @ComponentImport
    private final XsrfTokenService xsrfTokenService;


    /**
     * Used only by setLoggerLevel, to send the new logger level as a text message after the local
     * level has been changed.
     */
    private final SyncListener syncListener;

    /**
     * Not injected: the constructor wraps the container component named "loggingConfigService" in
     * a reflection-based adapter. The logging screen reads and sets package log levels through
     * this adapter.
     */
    private ReflectionLoggingConfigService loggingConfigService;

    /**
     * The helper service disables users for the "remove" action and supplies the Confluence group
     * list and the count of users with other access to the group settings screen.
     */
    private final IUMHelperService helperService;
    private final IUMHelperCacheService iumHelperCacheService;
    /**
     * Each job service backs one screen: the POST handlers call start or stop on it, and the
     * render code reads isWorking, getNextRunDate and the latest ten results from it.
     */
    private final JobClusterService jobClusterService;
    private final JobSyncService jobSyncService;
    private final JobDailyEventService jobDailyEventService;
    private final JobWatchService jobWatchService;

    /**
     * Only used when a side license is saved while the app runs as the free version, to adjust
     * memberships and raise alerts.
     */
    private final HelperTrialProcessing helperTrialProcessing;

    /**
     * Maps the "page" request parameter (pageId) to a Velocity template under templates/
     * (pageName). None, with empty.vm, is what an unknown id resolves to.
     */
    enum Page {
        None("", "empty.vm"),
        PageGroupSettings("group", "admin_group_IUM.vm"),
        PageDesign("design", "admin_design_IUM.vm"),
        PagePreview("preview", "admin_preview_IUM.vm"),
        PageAdvConfig("adv","admin_adv_config_IUM.vm"),
        PageLogging("logging", "admin_logging_IUM.vm"),
        PageUserManagement("user", "user_IUM.vm"),
        PageJob("job", "admin_job_IUM.vm"),
        PageSync("sync", "admin_sync_IUM.vm"),
        PageWatcher("watcher", "admin_watcher_IUM.vm"),
        PageLicense("sl", "sidelicense_IUM.vm"),
        PageSAMLSSO("saml", "SAML_IUM.vm"),
        PageKbr("kbr", "admin_kbr_IUM.vm"),
        PageAudit("audit", "admin_audit_IUM.vm");


        /**
         * Compared case-sensitively in getPage, so "Job" does not match "job".
         */
        String pageId;
        String pageName;

        Page(String pageId, String pageName) {
            this.pageId = pageId;
            this.pageName = pageName;

        }

        /**
         * A missing parameter selects the group settings screen, while an unknown value selects
         * None. For example, page=sync gives PageSync, no page parameter gives PageGroupSettings,
         * and page=xyz gives None.
         */
        public static Page getPage(String pageId) {
            if (pageId == null) {
                return PageGroupSettings;
            }
            for (Page p : Page.values()) {
                if (p.pageId.equals(pageId)) {
                    return p;
                }
            }
            return None;
        }

    }

    /**
     * Only userManager, userAccessor, renderer and loginUriProvider are checked for null here, so
     * a null in any of them fails construction at once. The other services are stored as given.
     */
    @Inject
    public AdminServlet(JobClusterService jobClusterService,
                        JobSyncService jobSyncService,
                        JobWatchService jobWatchService,
                        JobDailyEventService jobDailyEventService,
                        UserManager userManager,
                        UserAccessor userAccessor,
                        TemplateRenderer renderer,
                        LoginUriProvider loginUriProvider,
                        PageBuilderService pageBuilderService,
                        WebSudoManager webSudoManager,
                        LocaleManager localeManager,
                        I18NBeanFactory i18NBeanFactory,
                        LicenseService licenseService,
                        SyncListener syncListener,
                        ApplicationProperties applicationProperties,
                        XsrfTokenValidator xsrfTokenValidator,
                        XsrfTokenService xsrfTokenService,
                        IUMHelperService helperService,
                        IUMHelperCacheService iumHelperCacheService,
                   HelperTrialProcessing helperTrialProcessing) {

        this.jobClusterService = jobClusterService;
        this.jobSyncService = jobSyncService;
        this.jobDailyEventService = jobDailyEventService;
        this.userManager = Objects.requireNonNull(userManager);
        this.userAccessor = Objects.requireNonNull(userAccessor);
        this.renderer = Objects.requireNonNull(renderer);
        this.loginUriProvider = Objects.requireNonNull(loginUriProvider);
        this.webSudoManager = webSudoManager;
        this.localeManager = localeManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.licenseService = licenseService;
        this.syncListener = syncListener;
        this.xsrfTokenValidator = xsrfTokenValidator;
        this.xsrfTokenService = xsrfTokenService;
        // The logging component is looked up from the container while the servlet is being built,
        // not when the logging screen is used.
        this.loggingConfigService = new ReflectionLoggingConfigService(ContainerManager.getComponent("loggingConfigService"));

        this.helperService = helperService;
        this.iumHelperCacheService = iumHelperCacheService;

        this.applicationProperties = applicationProperties;
        this.pageBuilderService = pageBuilderService;
        this.jobWatchService = jobWatchService;

        this.helperTrialProcessing = helperTrialProcessing;
    }


    /**
     * Runs the access checks, then websudo, then dispatches on the page. The side-license save and
     * the "remove" action are handled before the per-page switch, and each branch renders its own
     * response and returns.
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        try {

            // The first admin check uses the user resolved from this request. Without it, or if
            // the user is not an administrator, the browser is sent to login and nothing is saved.
            UserProfile theUser = userManager.getRemoteUser(request);
            if (theUser == null || !userManager.isAdmin(theUser.getUserKey())) {
                redirectToLogin(request, response);
                return;
            }

            // The second check uses the current-thread user key. Both checks must pass, so a
            // request whose two identities disagree is also sent to login.
            UserKey userKey = userManager.getRemoteUserKey();
            if (userKey == null || !userManager.isAdmin(userKey)) {
            	redirectToLogin(request, response);
                return;
            }

            // checkXsrf
            if (!ServletHelper.doCheckXsrfToken(xsrfTokenValidator, request, response)) {
            	// A failed XSRF token check ends in the same login redirect as a failed admin
            	// check, before any setting is touched.
            	redirectToLogin(request, response);
                return;
            }

            // checkOriginReferrer
            if (!ServletHelper.doCheckOriginAndReferrer(applicationProperties.getBaseUrl(), request, response)) {
            	// The Origin and Referer headers are compared against the application base URL,
            	// and a mismatch redirects to login.
            	redirectToLogin(request, response);
                return;
            }

            // checkValidity
            if (!ServletHelper.doValidateInput(request, response)) {
            	// The last gate before websudo: if ServletHelper rejects the request parameters,
            	// the request is redirected without saving anything.
            	redirectToLogin(request, response);
                return;
            }

            // Throws WebSudoSessionException when there is no websudo session. The outer catch
            // then asks WebSudoManager to enforce websudo protection instead of processing the
            // form.
            webSudoManager.willExecuteWebSudoRequest(request);
            String pageId = request.getParameter("page");
            AdminServlet.Page page = AdminServlet.Page.getPage(pageId);

            // The side license is saved before the license validity check, so an administrator can
            // install or remove one even while the main license is invalid.
            if (page == AdminServlet.Page.PageLicense) {
                try {
                    //*****************************************
                    // SIDE LICENSE - BEGIN
                    //*****************************************
                    String sideLicense = request.getParameter("sideLicense");
                    // An empty or missing value first deletes the stored side license. The value,
                    // null or empty, is still passed to updateSideLicense, and setSideLicense then
                    // reloads the evaluator's state.
                    if(sideLicense == null || "".equals(sideLicense)) {
                        ConditionEvaluatorIUMImpl.deleteSideLicense();
                    }
                    DAO.updateSideLicense(sideLicense);
                    ConditionEvaluatorIUMImpl.setSideLicense();
                    // In the free version, saving the side license triggers the trial status
                    // adjustment. Its per-group results are summed into user and seat counts for
                    // reporting.
                    if (ConditionEvaluatorIUMImpl.isFreeVersion()) {
                        List<ProcessResult> processResults = helperTrialProcessing.adjustStatus4FreeVersion();
                        int usersCount = 0;
                        int adjustSeatsCount = 0;
                        List<String> groups = new ArrayList<>();
                        // Only results that moved users add their source groups to the list. Seat
                        // adjustments are summed over all results. For example, results with (2
                        // users, 0 seats) and (0 users, 1 seat) give usersCount 2,
                        // adjustSeatsCount 1 and one group.
                        for (ProcessResult processResult : processResults) {
                            if (processResult.getUsers().size() > 0) {
                                usersCount += processResult.getUsers().size();
                                groups.add(processResult.getSourceGroups());
                            }
                            adjustSeatsCount += processResult.getAdjustSeats();
                        }
                        // we report the result only if there as one JobResult with success or we have a JobResult with adjustSeatsCount > 0
                        if (usersCount > 0) {
                            // A membership alert is raised only when at least one user was
                            // changed, with the admin's username and the comma-joined groups.
                            helperTrialProcessing.markMembershipChanges(AlertType.ALERT_JOBS_MEMBERSHIP, theUser.getUsername(), String.join(",", groups), usersCount, adjustSeatsCount);
                        }

                        if (adjustSeatsCount > 0) {
                            // The queue-size alert is independent of the membership alert. If no
                            // result moved users, the group string passed here is empty.
                            helperTrialProcessing.markGroupSizeAdjust(AlertType.ALERT_JOBS_QUEUE, theUser.getUsername(), String.join(",", groups), usersCount, adjustSeatsCount);
                        }

                    }
                    // Even after a failure, the side-license page is rendered again, with either
                    // the localized success text or the exception message.
                    renderSideLicenseVM(request, response, i18nBean().getText("de.landevex.apps.confluence.IUM.save.license"), null);
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderSideLicenseVM(request, response, null, e.getMessage());
                }

                return;
            }

            // we hide in any page except sidelicense site the license details if side license got deleted
            boolean showSideLicense = !("".equals(DAO.getSideLicense()));

            // showSideLicense is false only when the stored side license is exactly the empty
            // string. It is computed before this check because the license error page needs it
            // too. An invalid license stops every other POST here, after the side-license branch.
            if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
                renderLicenseErrorVM(request, response, showSideLicense);
                return;
            }

            String action = request.getParameter("action");

            // The "remove" action is checked before the page switch, whatever page was posted. It
            // disables all users of the named group and always renders the user management screen
            // with the helper's returned message.
            if ("remove".equals(action)) {
                String successMessage = helperService.disableAllUsersFromTheEnabledGroups(request.getParameter("groupName"));
                renderAdminVM(request, response, successMessage, null, AdminServlet.Page.PageUserManagement, showSideLicense);
                return;
            }

            // Each case saves its screen and re-renders the same page. Any exception is logged and
            // shown on that page as errorMessages instead of the success text.
            switch (page) {
                case PageGroupSettings: {
                    try {
                        // first check if all list has the samze size
                        if ((request.getParameterValues("IUMGroupSoftware") == null)
                                || (request.getParameterValues("IUMGroupDisableSoftware") == null)
                                || (request.getParameterValues("queueSizeSoftware") == null)) {
                            // The three arrays are submitted as one row per group pair (enable
                            // group, disable group, queue size), so a missing array rejects the
                            // whole save.
                            throw new Exception(" Invalid Parameters Error");
                        }

                        List<String> enableGroups = Arrays.stream(request.getParameterValues("IUMGroupSoftware")).collect(Collectors.toList());
                        List<String> disableGroups = Arrays.stream(request.getParameterValues("IUMGroupDisableSoftware")).collect(Collectors.toList());
                        List<String> queueSize = Arrays.stream(request.getParameterValues("queueSizeSoftware")).collect(Collectors.toList());

                        // The rows are matched by index, so the three lists must have the same
                        // length. Two enable groups with one queue size, for example, are rejected
                        // before anything is stored.
                        if ((enableGroups.size() != disableGroups.size())
                                || (enableGroups.size() != queueSize.size())) {
                            throw new Exception(" Invalid Parameters Error");
                        }
                        // second check if queuesize does not exceed the limit

                        int qSize = computeQueueSize(queueSize);

                        // In the free version, the queue sizes of all rows together may not exceed
                        // 5. For example, sizes 3 and 3 sum to 6 and are refused with the
                        // license-exceeded message, and nothing of the form is stored.
                        if (FreeProcessingFactory.createFreeProcessing().isFree() && qSize > 5) {
                            renderAdminVM(request, response, i18nBean().getText("de.landevex.apps.confluence.IUM.error.title"),
                                    String.format(i18nBean().getText("de.landevex.apps.exceed.license"), 5, request.getParameter("IUMGroupDisableSoftware")),
                                    page, showSideLicense);
                            return;
                        }

                        // Each list is stored comma-joined, which is why addGroupSettings can
                        // later split all three on commas and pair them by position again.
                        String reportGroups = String.join(",", enableGroups);
                        DAO.updateIUMGroup(reportGroups);

                        String reportGroupsDIS = String.join(",", disableGroups);
                        DAO.updateIUMGroupDisabled(reportGroupsDIS);

                        DAO.updateQueueSize(String.join(",", queueSize));

                        // Duration is stored only when the form sends it, as a comma-joined list
                        // like the other columns.
                        String duration = "1";
                        if (request.getParameterValues("duration") != null) {
                            duration = String.join(",", request.getParameterValues("duration"));
                            DAO.updateDuration(duration);
                        }

                        // test if SYNC Job / SyncAllTargetGoups is valida
                        patchGroupsForSyncJob(reportGroupsDIS);

                        // Before this, patchGroupsForSyncJob blanks sync target groups that are no
                        // longer disable groups. The per-user processing cache is then cleared,
                        // after the group lists have changed.
                        iumHelperCacheService.removeIUMProcessing4UserCache();

                        // The free version always stores 3 reserved licenses, whatever was
                        // submitted.
                        String reservedLicense = request.getParameter("reservedLicense");
                        if (ConditionEvaluatorIUMImpl.isFreeVersion()) {
                            reservedLicense = String.valueOf(3);

                        }

                        DAO.updateReservedLicense(reservedLicense);
                        // Stored as submitted, with no number check, unlike the job and watcher
                        // durations.
                        String inactivityDuration = request.getParameter("inactivityDuration");
                        DAO.updateInactivityDuration(inactivityDuration);
                        renderAdminVM(request, response, i18nBean().getText("de.landevex.apps.confluence.IUM.save.group"), null, page, showSideLicense);
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(request, response, null, e.getMessage(), page, showSideLicense);
                    }
                    return;
                }
                // Stores the logo settings as given. Empty messages are replaced by their
                // localized defaults, so the stored messages are never empty after this save.
                case PageDesign: {
                    try {
                        String urlLogo = request.getParameter("urlLogo");
                        DAO.updateUrlLogo(urlLogo);
                        String heightLogo = request.getParameter("heightLogo");
                        DAO.updateHeightLogo(heightLogo);

                        String queueMessage = request.getParameter("queueMessage");
                        if (StringUtils.isEmpty(queueMessage))
                            queueMessage = i18nBean().getText("IUM-queueMessage.default");

                        DAO.updateQueueMessage(queueMessage);

                        String tempDisconnect = request.getParameter("tempDisconnect");
                        if (StringUtils.isEmpty(tempDisconnect))
                            tempDisconnect = i18nBean().getText("IUM-temp-disconnect.default");

                        DAO.updateTempDisconnectMessage(tempDisconnect);

                        renderAdminVM(request, response, i18nBean().getText("de.landevex.apps.confluence.IUM.save.design"), null, page, showSideLicense);
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(request, response, null, e.getMessage(), page, showSideLicense);
                    }
                    return;
                }

                // Advanced settings: the REST URL, the license sync interval, the active-reader
                // switch and the daily event job with its cron expression.
                case PageAdvConfig: {
                    try {
                        String urlRest = request.getParameter("urlRest");
                        DAO.updateUrlRest(urlRest);
                        // The REST route is changed in memory as well as in the DAO, so the new
                        // URL applies without a restart.
                        RestRoute.getInstance().updateRestRoute(urlRest);
                        // The interval is stored only if it parses as a long. A value such as
                        // "abc" is logged and skipped while the rest of the form is still saved.
                        String syncLicenseInterval = request.getParameter("syncLicenseInterval");
                        try {
                            Long.parseLong(syncLicenseInterval);
                            DAO.updateSyncLicenseInterval(syncLicenseInterval);
                        } catch (Exception e) {
                            LOG.error("Exception " + e.getMessage(), e);
                        }

                        // Anything other than a missing value or "off" (case-insensitive) is
                        // stored as "on".
                        String activeReader = request.getParameter("activeReader");
                        if (activeReader == null || "off".equalsIgnoreCase(activeReader))
                            DAO.updateActiveReader("off");
                        else
                            DAO.updateActiveReader("on");

                        // Set when the cron expression changes, so the daily job is started again
                        // with the new schedule even if it is already running.
                        boolean shouldRestart = false;
                        String dailyCronExpression = request.getParameter("dailyCronExpression");
                        // The cron expression is compared case-insensitively with the stored one.
                        // If the update throws, the error is only logged, but shouldRestart is
                        // still set.
                        if (null != dailyCronExpression && !dailyCronExpression.equalsIgnoreCase(DAO.getDailyCronExpression())) {
                            try {
                                DAO.updateDailyCronExpression(dailyCronExpression);
                            } catch (Exception e) {
                                dailyCronExpression = null;
                                LOG.error("Exception " + e.getMessage(), e);
                            }
                            shouldRestart = true;
                        }

                        // "on" stores the flag and starts the job if the schedule changed or the
                        // job is not running. A missing value or "off" stores "off" and stops a
                        // running job. Any other value changes nothing.
                        String dailyWorkingJob = request.getParameter("workingDailyJob");
                        if (dailyWorkingJob != null && "on".equalsIgnoreCase(dailyWorkingJob)) {
                            DAO.updateDailyWorkingJob(dailyWorkingJob);

                            if (shouldRestart || !jobDailyEventService.isWorking()) {
                                LOG.warn("Start jobDailyEventService " + new Date());
                                jobDailyEventService.start();
                            }
                        } else if (dailyWorkingJob == null || "off".equalsIgnoreCase(dailyWorkingJob)) {
                            DAO.updateDailyWorkingJob("off");
                            if (jobDailyEventService.isWorking()) {
                                LOG.warn("Stop jobDailyEventService " + new Date());
                                jobDailyEventService.stop();
                            }
                        }
                        renderAdminVM(request, response, i18nBean().getText("de.landevex.apps.confluence.IUM.save.adv"), null, page, showSideLicense);
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(request, response, null, e.getMessage(), page, showSideLicense);
                    }
                    return;
                }

                // The checkbox maps to DEBUG when "on" and INFO otherwise. See setLoggerLevel for
                // how the level is applied and passed on.
                case PageLogging: {
                    try {
                        String logger = request.getParameter("logger");
                        if (logger != null && "on".equalsIgnoreCase(logger)) {
                            setLoggerLevel(true);
                        } else {
                            setLoggerLevel(false);
                        }

                        renderAdminVM(request, response, i18nBean().getText("de.landevex.apps.confluence.IUM.save.logging"), null, page, showSideLicense);

                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(request, response, null, e.getMessage(), page, showSideLicense);
                    }
                    return;
                }
                // Saves the removal job settings and then starts or stops the cluster job, with
                // the same on/off rules as the daily job.
                case PageJob: {
                    try {

                        boolean shouldRestart = false;

                        // The same autoConnect flag is also written by the watcher screen, so
                        // whichever screen is saved last decides its value.
                        String autoConnect = request.getParameter("autoConnect");
                        if (autoConnect == null || "off".equalsIgnoreCase(autoConnect))
                            DAO.updateAutoConnect("off");
                        else
                            DAO.updateAutoConnect("on");

                        String removalInactivityDuration = request.getParameter("removalInactivityDuration");
                        // A changed inactivity duration is stored only if it parses as a long.
                        // shouldRestart is set even when parsing fails and nothing is stored.
                        if (null != removalInactivityDuration && !removalInactivityDuration.equalsIgnoreCase(DAO.getRemovalInactivityDuration())) {
                            try {
                                Long.parseLong(removalInactivityDuration);
                                DAO.updateRemovalInactivityDuration(removalInactivityDuration);
                            } catch (Exception e) {
                                removalInactivityDuration = null;
                                LOG.error("Exception " + e.getMessage(), e);
                            }
                            shouldRestart = true;
                        }
                        String removalCronExpression = request.getParameter("removalCronExpression");
                        // A changed cron expression is saved and, even if the save throws, marks
                        // the job for a restart.
                        if (null != removalCronExpression && !removalCronExpression.equalsIgnoreCase(DAO.getRemovalCronExpression())) {
                            try {
                                DAO.updateRemovalCronExpression(removalCronExpression);
                            } catch (Exception e) {
                                removalCronExpression = null;
                                LOG.error("Exception " + e.getMessage(), e);
                            }
                            shouldRestart = true;
                        }

                        // A restart happens either because a setting changed or because the job
                        // was not running. When shouldRestart is true, start() is called on a job
                        // that is already running.
                        String workingJob = request.getParameter("workingJob");
                        if (workingJob != null && "on".equalsIgnoreCase(workingJob)) {
                            DAO.updateWorkingJob(workingJob);

                            if (shouldRestart || !jobClusterService.isWorking()) {
                                LOG.warn("Start JobClusterService " + new Date());
                                jobClusterService.start();
                            }
                        } else if (workingJob == null || "off".equalsIgnoreCase(workingJob)) {
                            DAO.updateWorkingJob("off");
                            if (jobClusterService.isWorking()) {
                                LOG.warn("Stop JobClusterService " + new Date());
                                jobClusterService.stop();
                            }
                        }

                        renderAdminVM(request, response, i18nBean().getText("de.landevex.apps.confluence.IUM.save.job"), null, page, showSideLicense);

                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(request, response, null, e.getMessage(), page, showSideLicense);
                    }
                    return;
                }
                // Saves the sync rules, where each rule pairs a source-group selection with a
                // target-group selection, then the cron expression and the on/off state of the
                // sync job.
                case PageSync: {
                    try {

                        boolean shouldRestart = false;
                        // first check if all list has the samze size
                        if ((request.getParameterValues("syncAllSrcGroup-groups") != null)
                                && (request.getParameterValues("syncAllTargetGroup-groups") != null)) {

                            // Commas inside one submitted value become semicolons, because the
                            // rules themselves are stored comma-separated. For example, rows "a,b"
                            // and "c" are stored as "a;b,c". addSyncGroups and
                            // customProcessJobResult turn the semicolons back.
                            List<String> sourceGroups = Arrays.stream(request.getParameterValues("syncAllSrcGroup-groups")).map((str) -> {
                                return str.replaceAll(",", ";");
                            }).collect(Collectors.toList());
                            List<String> targetGroups = Arrays.stream(request.getParameterValues("syncAllTargetGroup-groups")).map((str) -> {
                                return str.replaceAll(",", ";");
                            }).collect(Collectors.toList());

                            // If the two lists differ in length, neither is saved, and no error is
                            // shown.
                            if (sourceGroups.size() == targetGroups.size()) {

                                String syncSoftwareSrcGroup = String.join(",", sourceGroups);
                                // Comparing with the stored value before saving means the sync job
                                // is restarted only when the rules actually changed.
                                if (null != syncSoftwareSrcGroup && !syncSoftwareSrcGroup.equals(DAO.getSyncAllSrcGoups())) {
                                    shouldRestart = true;
                                }
                                DAO.updateSyncAllSrcGoups(syncSoftwareSrcGroup);

                                String syncSoftwareTargetGroup = String.join(",", targetGroups);
                                if (null != syncSoftwareTargetGroup && !syncSoftwareTargetGroup.equals(DAO.getSyncAllTargetGoups())) {
                                    shouldRestart = true;
                                }
                                DAO.updateSyncAllTargetGoups(syncSoftwareTargetGroup);
                            }
                        }

                        // A changed sync cron expression forces a restart, even when storing it
                        // throws.
                        String syncCronExpression = request.getParameter("syncCronExpression");
                        if (null != syncCronExpression && !syncCronExpression.equalsIgnoreCase(DAO.getSyncCronExpression())) {
                            try {
                                DAO.updateSyncCronExpression(syncCronExpression);
                            } catch (Exception e) {
                                syncCronExpression = null;
                                LOG.error("Exception " + e.getMessage(), e);
                            }
                            shouldRestart = true;
                        }

                        // The sync job follows the same on/off rules as the other jobs. A missing
                        // checkbox counts as "off".
                        String workingJob = request.getParameter("workingSyncJob");
                        if (workingJob != null && "on".equalsIgnoreCase(workingJob)) {
                            DAO.updateSyncWorkingJob(workingJob);

                            if (shouldRestart || !jobSyncService.isWorking()) {
                                LOG.warn("Start JobClusterService " + new Date());
                                jobSyncService.start();
                            }
                        } else if (workingJob == null || "off".equalsIgnoreCase(workingJob)) {
                            DAO.updateSyncWorkingJob("off");
                            if (jobSyncService.isWorking()) {
                                LOG.warn("Stop JobClusterService " + new Date());
                                jobSyncService.stop();
                            }
                        }

                        renderAdminVM(request, response, i18nBean().getText("de.landevex.apps.confluence.IUM.save.sync"), null, page, showSideLicense);
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(request, response, null, e.getMessage(), page, showSideLicense);
                    }
                    return;
                }

                // Each numeric watcher setting must parse as a long. Unlike the removal job
                // screen, shouldRestart is set only after the value was parsed and stored.
                case PageWatcher: {
                    try {

                        boolean shouldRestart = false;

                        String autoConnect = request.getParameter("autoConnect");
                        if (autoConnect == null || "off".equalsIgnoreCase(autoConnect))
                            DAO.updateAutoConnect("off");
                        else
                            DAO.updateAutoConnect("on");

                        String watcherInactivityDuration = request.getParameter("watcherInactivityDuration");
                        if (null != watcherInactivityDuration && !watcherInactivityDuration.equalsIgnoreCase(DAO.getWatcherInactivityDuration())) {
                            try {
                                Long.parseLong(watcherInactivityDuration);
                                DAO.updateWatcherInactivityDuration(watcherInactivityDuration);
                                shouldRestart = true;
                            } catch (Exception e) {
                                watcherInactivityDuration = null;
                                LOG.error("Exception " + e.getMessage(), e);
                            }
                        }

                        String watcherGroupLevel = request.getParameter("watcherGroupLevel");
                        if (null != watcherGroupLevel && !watcherGroupLevel.equalsIgnoreCase(DAO.getWatcherGroupLevel())) {
                            try {
                                Long.parseLong(watcherGroupLevel);
                                DAO.updateWatcherGroupLevel(watcherGroupLevel);
                                shouldRestart = true;
                            } catch (Exception e) {
                                watcherGroupLevel = null;
                                LOG.error("Exception " + e.getMessage(), e);
                            }
                        }

                        String watcherRemovalCount = request.getParameter("watcherRemovalCount");
                        if (null != watcherRemovalCount && !watcherRemovalCount.equalsIgnoreCase(DAO.getWatcherRemovalCount())) {
                            try {
                                Long.parseLong(watcherRemovalCount);
                                DAO.updateWatcherRemovalCount(watcherRemovalCount);
                                shouldRestart = true;
                            } catch (Exception e) {
                                watcherRemovalCount = null;
                                LOG.error("Exception " + e.getMessage(), e);
                            }
                        }

                        // A changed watcherJob value is stored and forces a restart. If it is
                        // "on", it is stored again just below. A missing value or "off" stops a
                        // running watcher.
                        String watcherJob = request.getParameter("watcherJob");
                        if (null != watcherJob && !watcherJob.equalsIgnoreCase(DAO.getWatcherJob())) {
                            shouldRestart = true;
                            DAO.updateWatcherJob(watcherJob);
                        }

                        if (watcherJob != null && "on".equalsIgnoreCase(watcherJob)) {
                            DAO.updateWatcherJob(watcherJob);

                            if (shouldRestart || !jobWatchService.isWorking()) {
                                LOG.warn("Start JobClusterService " + new Date());
                                jobWatchService.start();
                            }
                        } else if (watcherJob == null || "off".equalsIgnoreCase(watcherJob)) {
                            DAO.updateWatcherJob("off");
                            if (jobWatchService.isWorking()) {
                                LOG.warn("Stop JobClusterService " + new Date());
                                jobWatchService.stop();
                            }
                        }

                        renderAdminVM(request, response, i18nBean().getText("de.landevex.apps.confluence.IUM.save.watcher"), null, page, showSideLicense);

                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(request, response, null, e.getMessage(), page, showSideLicense);
                    }
                    return;
                }

                // Missing SAML parameters get defaults: an empty IdP, the "saml2:nameId" mapping
                // and an empty regex. Present values are stored as sent, even when empty.
                case PageSAMLSSO: {
                    try {
                        String samlIdp = "";
                        if (request.getParameter("samlIdp") != null)
                            samlIdp = request.getParameter("samlIdp");
                        DAO.updateSamlIdp(samlIdp);

                        String samlMapping = "saml2:nameId";
                        if (request.getParameter("samlMapping") != null)
                            samlMapping = request.getParameter("samlMapping");
                        DAO.updateSamlMapping(samlMapping);

                        String samlRegex = "";
                        if (request.getParameter("samlRegex") != null)
                            samlRegex = request.getParameter("samlRegex");
                        DAO.updateSamlRegex(samlRegex);

                        renderSamlVM(request, response, i18nBean().getText("de.landevex.apps.confluence.IUM.save.saml"), null);
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderSamlVM(request, response, null, e.getMessage());
                    }
                    return;
                }
                // All four Kerberos settings are stored exactly as received, so a field missing
                // from the form is passed on as null.
                case PageKbr: {
                    try {

                        String kbrComputerAccount = request.getParameter("kbrComputerAccount");
                        DAO.updateKbrComputerAccount(kbrComputerAccount);
                        String kbrComputerPassword = request.getParameter("kbrComputerPassword");
                        DAO.updateKbrComputerPassword(kbrComputerPassword);
                        String kbrRealm = request.getParameter("kbrRealm");
                        DAO.updateKbrRealm(kbrRealm);
                        String kbrKDC = request.getParameter("kbrKDC");
                        DAO.updateKbrKDC(kbrKDC);
                        renderAdminVM(request, response, i18nBean().getText("de.landevex.apps.confluence.IUM.save.kbr"), null, page, showSideLicense);
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(request, response, null, e.getMessage(), page, showSideLicense);
                    }

                    return;
                }

                // Only a six-character value is split into a four-digit year and a two-digit
                // month, in that order. Any other value keeps the stored audit month, and the page
                // is re-rendered either way.
                case PageAudit: {
                    try {
                        String monthAudit = request.getParameter("monthAudit");
                        if(!StringUtils.isEmpty(monthAudit) && monthAudit.length()==6){
                            String year = monthAudit.substring(0,4);
                            String month = monthAudit.substring(4,6);
                            setMonthAudit(month);
                            setYearAudit(year);
                        }
                        // No success message is passed, so the audit page just shows the selected
                        // month again.
                        renderAdminVM(request, response, null, null, page, showSideLicense);
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(request, response, null, e.getMessage(), page, showSideLicense);
                    }

                    return;
                }

                // Pages without a save handler, None included, are redirected to the same URI,
                // which turns the POST into a GET of the base path.
                default: {
                    response.sendRedirect(request.getRequestURI());
                }
            }

        } catch (WebSudoSessionException wes) {
            // Reached when willExecuteWebSudoRequest finds no websudo session. The response is
            // handed to WebSudoManager, which decides what the browser sees.
            LOG.error("Exception:" + wes.getMessage(), wes);
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    /**
     * Read-only, so only the admin check and websudo are applied. The XSRF, origin and input
     * checks are needed only for POST.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

        try {

            // get the remote user's key
            UserKey userKey = userManager.getRemoteUserKey();

            // check if user is logged in
            if (userKey == null || !userManager.isAdmin(userKey)) {
                redirectToLogin(request, response);
                return;
            }
            // As in doPost, a missing websudo session throws here and is handled by the catch at
            // the end.
            webSudoManager.willExecuteWebSudoRequest(request);
            String pageId = request.getParameter("page");
            AdminServlet.Page page = AdminServlet.Page.getPage(pageId);


            // The side-license page is rendered before the license check, so it can be opened to
            // repair an invalid license.
            if (page == AdminServlet.Page.PageLicense) {
                renderSideLicenseVM(request, response, null, null);
                return;
            }

            // we hide in any page except sidelicense site the license details if side license got deleted
            boolean showSideLicense = !("".equals(DAO.getSideLicense()));

            // Every other screen shows the license error page while ConditionEvaluatorIUMImpl
            // reports the license as invalid.
            if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
                renderLicenseErrorVM(request, response, showSideLicense);
                return;
            }


            // Preview and SAML have their own renderers. Every other page, None included, goes
            // through renderAdminVM, which falls back to empty.vm for None.
            switch (page) {
                case PageGroupSettings:
                case PageLicense: {
                    renderAdminVM(request, response, null, null, page, showSideLicense);
                    return;
                }
                case PagePreview: {
                    renderPreviewVM(request, response, null, null);
                    return;
                }
                case PageSAMLSSO: {
                    renderSamlVM(request, response, null, null);
                    return;
                }
                default: {
                    renderAdminVM(request, response, null, null, page, showSideLicense);
                }

            }
        } catch (WebSudoSessionException wes) {
            LOG.error("Exception:" + wes.getMessage(), wes);
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }


    /**
     * Reads the side license straight from the DAO on each call. renderSideLicenseVM uses it to
     * fill the text field.
     */
    public String getSideLicense() {
        String sideLicense = DAO.getSideLicense();

        return sideLicense;
    }

    /**
     * These four helpers fetch the ten latest results of one job service (offset 0, limit 10) and
     * reformat their group strings. They all use the context key "jobResults", so a page shows
     * only the history of its own job.
     */
    private void addLatestJobClusterResults(Map<String, Object> context) {
        List<JobResultDTO> jobResultDTOList = jobClusterService.findLatest(0, 10);
        customProcessJobResult(jobResultDTOList);
        context.put("jobResults", jobResultDTOList);
    }

    private void addLatestSyncResults(Map<String, Object> context) {
        List<JobResultDTO> jobResultDTOList = jobSyncService.findLatest(0, 10);
        customProcessJobResult(jobResultDTOList);
        context.put("jobResults", jobResultDTOList);
        
    }
    private void addLatestWatcherResults(Map<String, Object> context) {
        List<JobResultDTO> jobResultDTOList = jobWatchService.findLatest(0, 10);
        customProcessJobResult(jobResultDTOList);
        context.put("jobResults", jobResultDTOList);
        
    }
    private void addLatestJobDailyEventResults(Map<String, Object> context) {
        List<JobResultDTO> jobResultDTOList = jobDailyEventService.findLatest(0, 10);
        customProcessJobResult(jobResultDTOList);
        context.put("jobResults", jobResultDTOList);
    }

    /**
     * Fills the SAML form from the DAO together with the messages and a fresh XSRF token for the
     * next POST.
     */
    private void renderSamlVM(final HttpServletRequest request, final HttpServletResponse response, String successMessage, String errorMessages) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("samlIdp", DAO.getSamlIdp());
        context.put("samlMapping", DAO.getSamlMapping());
        context.put("samlRegex", DAO.getSamlRegex());

        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);
        context.put("atlToken", xsrfTokenService.generateValidToken(request));

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/SAML_IUM.vm", context, response.getWriter());
    }

    /**
     * Only the side license and the messages go into the context. It renders without the license
     * check or page resources, matching its role as the repair screen.
     */
    private void renderSideLicenseVM(final HttpServletRequest request, final HttpServletResponse response, String successMessage, String errorMessages) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("sideLicense", getSideLicense());

        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);
        context.put("atlToken", xsrfTokenService.generateValidToken(request));

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/sidelicense_IUM.vm", context, response.getWriter());
    }

    /**
     * Renders the user-facing queue page with the current design settings. "fake" is "true" and
     * the origin is empty, so the admin sees the queue page without queueing anyone.
     */
    private void renderPreviewVM(final HttpServletRequest request, final HttpServletResponse response,
                                 String successMessage, String errorMessages) throws IOException {
        Map<String, Object> context = new HashMap<>();
        String baseurl = applicationProperties.getBaseUrl();
        context.put("baseurl", baseurl);
        context.put(ORIGIN, "");
        context.put("fake", "true");
        context.put("urlLogo", DAO.getUrlLogo());
        context.put("heightLogo", DAO.getHeightLogo());
        context.put("duration", DAO.getDuration());
        // The queue template receives the SAML IdP under the key redirUrl.
        context.put("redirUrl", DAO.getSamlIdp());
        context.put("queueMessage", DAO.getQueueMessage());
        context.put("tempDisconnect", DAO.getTempDisconnectMessage());
        context.put("urlRest", DAO.getUrlRest());

        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);
        context.put("atlToken", xsrfTokenService.generateValidToken(request));

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/queue_IUM.vm", context, response.getWriter());
    }

    /**
     * Shared renderer for all admin pages: the messages and the side-license flag always go in,
     * and each page adds its own block below. The token, web resource and template come last.
     */
    private void renderAdminVM(final HttpServletRequest request, final HttpServletResponse response, String successMessage, String errorMessages, Page page, boolean showSideLicense) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);
        context.put("showSideLicense", showSideLicense);

        // Trial state is read once here and passed to addGroupSettings, which also puts it in the
        // context as isTrial.
        boolean isTrial = ConditionEvaluatorIUMImpl.isFreeVersion();

        if (page == Page.PageGroupSettings) {

            addGroupSettings(context, isTrial);

            context.put("reservedLicense", DAO.getReservedLicense());
            context.put("inactivityDuration", DAO.getInactivityDuration());
        }

        context.put("testing", false);
        context.put("isTrial", isTrial);
        // "enhanced" is set only when a side license is loaded. It is true when that license's app
        // key contains "Enhanced".
        if (ConditionEvaluatorIUMImpl.getSideLicense() != null) {
            context.put("enhanced", ConditionEvaluatorIUMImpl.getSideLicense().getAppKey().contains("Enhanced"));
        }

        // The design fields are read from the DAO. An empty logo height is shown as 300 and an
        // empty logo URL as empty.
        if (page == Page.PageDesign) {
            String urlLogo = DAO.getUrlLogo();
            String heightLogo = DAO.getHeightLogo();
            String queueMessage = DAO.getQueueMessage();
            String tempDisconnect = DAO.getTempDisconnectMessage();
            context.put("urlLogo", urlLogo.isEmpty() ? "" : urlLogo);
            context.put("heightLogo", heightLogo.isEmpty() ? "300" : heightLogo);

            // Rendering can write: an empty queue message or disconnect message is replaced by the
            // localized default and stored, so even a GET of this page persists the defaults.
            if (StringUtils.isEmpty(queueMessage)) {
                queueMessage = i18nBean().getText("IUM-queueMessage.default");
                DAO.updateQueueMessage(queueMessage);
            }

            context.put("queueMessage", queueMessage);

            if (StringUtils.isEmpty(tempDisconnect)) {
                tempDisconnect = i18nBean().getText("IUM-temp-disconnect.default");
                DAO.updateTempDisconnectMessage(tempDisconnect);
            }

            context.put("tempDisconnect", tempDisconnect);
        }

        if (page == Page.PageAdvConfig) {

            // The stored REST URL is read by key, and RestRoute.removeDefaultRoute is applied to
            // non-empty values before it fills the form field.
            String urlRest = DAO.getValueByKey("urlRest");
            if (!urlRest.isEmpty()) {
                urlRest = RestRoute.removeDefaultRoute(urlRest);
            }
            context.put("urlRest", urlRest.isEmpty() ? "" : urlRest);

            context.put("syncLicenseInterval", DAO.getSyncLicenseInterval());
            context.put("activeReader", DAO.getActiveReaderAsBool());

            // The server time is shown through the synchronized SDF so admins can relate cron
            // expressions to the server clock.
            context.put("serverTime", SDF.format(new Date()));

            context.put("dailyStartingFrom", DAO.getDailyStartingFrom());
            context.put("dailyCronExpression", DAO.getDailyCronExpression());
            context.put("workingDailyJob", jobDailyEventService.isWorking());
            context.put("cronDaily", true);

            // A next run date is only shown when the job service reports one. Otherwise the
            // template gets no nextRunDate.
            if (jobDailyEventService.getNextRunDate() != null) {
                context.put("nextRunDate", SDF.format(jobDailyEventService.getNextRunDate()));
            }

            addLatestJobDailyEventResults(context);
        }

        // The removal job screen: the stored schedule values, autoConnect, the running state of
        // the cluster job and its ten latest results.
        if (page == Page.PageJob) {
            context.put("repeatInterval", DAO.getRepeatInterval());
            context.put("removalInactivityDuration", DAO.getRemovalInactivityDuration());
            context.put("removalCronExpression", DAO.getRemovalCronExpression());
            context.put("startingFrom", DAO.getStartingFrom());
            
            context.put("autoConnect", DAO.getAutoConnectAsBool());
            
            context.put("serverTime", SDF.format(new Date()));
            
            context.put("cronRemoval", true);
            

            context.put("workingJob", jobClusterService.isWorking());

            if (jobClusterService.getNextRunDate() != null) {
                context.put("nextRunDate", SDF.format(jobClusterService.getNextRunDate()));
            }

            addLatestJobClusterResults(context);

        }

        // The sync screen also needs the IUM groups, the last successful run and the current sync
        // rules, which addSyncGroups provides.
        if (page == Page.PageSync) {

            context.put("syncRepeatInterval", DAO.getSyncRepeatInterval());
            context.put("syncStartingFrom", DAO.getSyncStartingFrom());
            context.put("syncCronExpression", DAO.getSyncCronExpression());

            context.put("duration", DAO.getDuration());
            context.put("hasConfluence", true);
            // maxRules is the number of comma-separated IUM groups, for example 3 for "a,b,c", or
            // 1 when none are stored.
            context.put("maxRules", DAO.getIUMGroups() != null ? DAO.getIUMGroups().split(",").length : 1);

            context.put("serverTime", SDF.format(new Date()));

            context.put("cronSync", true);

            context.put("workingSyncJob", jobSyncService.isWorking());

            if (jobSyncService.getNextRunDate() != null) {
                context.put("nextRunDate", SDF.format(jobSyncService.getNextRunDate()));
            }

            // The last successful run is fetched again for each use. The template gets both a
            // RunDetailsBean and the start time formatted with SDF.
            if (jobSyncService.getLastSuccessfulRunForJob() != null) {
                context.put("runDetails", new RunDetailsBean(jobSyncService.getLastSuccessfulRunForJob()));
                context.put("lastSuccessfulRunDate", SDF.format(jobSyncService.getLastSuccessfulRunForJob().getStartTime()));
            }
            addSyncGroups(context);
            addLatestSyncResults(context);

        }
        // The watcher screen mirrors the sync screen, but it has no rules. It shows the
        // thresholds, autoConnect, the running state, the run details and the history.
        if (page == Page.PageWatcher) {
            context.put("watcherInactivityDuration", DAO.getWatcherInactivityDuration());
            context.put("watcherGroupLevel", DAO.getWatcherGroupLevel());
            context.put("watcherRemovalCount", DAO.getWatcherRemovalCount());
            context.put("autoConnect", DAO.getAutoConnectAsBool());
            
            context.put("serverTime", SDF.format(new Date()));
            
            context.put("watcherJob", jobWatchService.isWorking());

            if (jobWatchService.getNextRunDate() != null) {
                context.put("nextRunDate", SDF.format(jobWatchService.getNextRunDate()));
            }
            if (jobWatchService.getLastSuccessfulRunForJob() != null) {
                context.put("runDetails", new RunDetailsBean(jobWatchService.getLastSuccessfulRunForJob()));
                context.put("lastSuccessfulRunDate", SDF.format(jobWatchService.getLastSuccessfulRunForJob().getStartTime()));
            }
            
            addLatestWatcherResults(context);
        }

        // true means the plugin package currently logs at DEBUG, which checks the logging
        // checkbox.
        if (page == Page.PageLogging) {
            context.put("logger", getLoggerLevel());
        }

        // The DAO returns -1 for a month or year that is not set. Then the current month and year
        // are used and stored, so this page can write on a GET too.
        if(page == Page.PageAudit){
            int month = DAO.getMonthAudit();
            int year = DAO.getYearAudit();
            boolean auditStatus = DAO.getAuditStatus();
            if(month == -1 || year == -1){
                Calendar cal = Calendar.getInstance();
                // Calendar.MONTH counts from 0, so 1 is added to get a month from 1 to 12.
                month = (cal.get(Calendar.MONTH) + 1); // month starts from 0
                year = cal.get(Calendar.YEAR);
                DAO.updateMonthAudit(String.valueOf(month));
                DAO.updateYearAudit(String.valueOf(year));
            }
        
            // A new formatter is created for each render and passed to the template, so it is not
            // shared between threads like SDF.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            context.put("formatter", formatter);
            context.put("months", DateUtil.getPrevious12Months());
            context.put("month", month);
            context.put("year", year);
            context.put("auditStatus", auditStatus);
            // The key is zero-padded to four and two digits, so year 987 and month 5 give
            // "098705", the same six-character form that the audit POST splits.
            context.put("monthKey", String.format("%04d%02d", year, month));
        }

        // The Kerberos fields are filled back into the form as stored, the password included.
        if (page == Page.PageKbr) {

            String kbrComputerAccount = DAO.getKbrComputerAccount();
            String kbrComputerPassword = DAO.getKbrComputerPassword();
            String kbrRealm = DAO.getKbrRealm();
            String kbrKDC = DAO.getKbrKDC();

            context.put("kbrComputerAccount", kbrComputerAccount);
            context.put("kbrComputerPassword", kbrComputerPassword);
            context.put("kbrRealm", kbrRealm);
            context.put("kbrKDC", kbrKDC);
        }

        // Every admin page gets a fresh XSRF token, which the next POST must return to pass
        // doCheckXsrfToken.
        context.put("atlToken", xsrfTokenService.generateValidToken(request));
        response.setContentType("text/html;charset=utf-8");
        // Loads the plugin's upload-resources web resource into the page before the template is
        // rendered.
        pageBuilderService.assembler().resources().requireWebResource("de.landevex.apps.confluence.IUM.IUM4Confluence:upload-resources");

        // The template path comes from the Page enum, so PageJob renders
        // templates/admin_job_IUM.vm.
        renderer.render("templates/" + page.pageName, context, response.getWriter());
    }

    /**
     * Rebuilds the group rows from the three comma-joined DAO lists and adds license usage and
     * seat numbers for the group settings form.
     */
    private void addGroupSettings(Map<String, Object> context, boolean isTrial) {

        List<IUMGroup> groupPairs = new ArrayList<>();
        String[] iumEnableGroups = DAO.getIUMGroups().split(",");
        String[] iumDisableGroups = DAO.getIUMGroupsDisabled().split(",");
        String[] iumQueueSize = DAO.getQueueSize().split(",");
        // The enable groups set the row count. A missing disable group becomes "" and a missing
        // queue size 0, while a present but unparsable size is read with 1 as the safeParseInt
        // fallback.
        for (int i = 0; i < iumEnableGroups.length; i++) {
            groupPairs.add(new IUMGroup(iumEnableGroups[i], iumDisableGroups.length > i ? iumDisableGroups[i] : "",
                    iumQueueSize.length > i ? ParseUtil.safeParseInt(iumQueueSize[i], 1) : 0)
            );
        }
        context.put("groupPairs", groupPairs);
        context.put("confluenceGroups", helperService.getOnlyConfluenceGroups());
        context.put("nonConfluenceGroups", new ArrayList<String>());

        // The stored reserved count is read with a fallback of 3. The free version always uses 3,
        // matching what the POST stores.
        int reservedLicense = ParseUtil.safeParseInt(DAO.getReservedLicense(), 3);
        if (ConditionEvaluatorIUMImpl.isFreeVersion()) {
            reservedLicense = 3;

        }

        // licenseConsuming comes from Confluence's own count. The power-user count is the number
        // of users the helper reports as having access outside IUM.
        context.put("licenseConsuming", userAccessor.countLicenseConsumingUsers());
        context.put("licenseConsumingPowerUsers", helperService.getUserNamesWithConfluenceAccessOtherIUM().size());

        context.put("reservedLicense", reservedLicense);

        // In trial mode, seats are the power users plus the reserved licenses plus 5. For example,
        // 4 + 3 + 5 gives 12, while maxServiceSeats stays at 5.
        if (isTrial) {
            context.put("serviceSeats", helperService.getUserNamesWithConfluenceAccessOtherIUM().size() + reservedLicense + 5);
            context.put("maxServiceSeats", 5);
        } else {
            // If there is no license service or no license, neither value is put into the context
            // here, and maxServiceSeats below is set to null.
            if (null != licenseService && null != licenseService.retrieve()) {
                if (licenseService.retrieve().isUnlimitedNumberOfUsers()) {
                    context.put("serviceSeats", Constants.SERVICE_SEATS);
                } else if (licenseService.retrieve().getMaximumNumberOfUsers() > 0) {
                    context.put("serviceSeats", licenseService.retrieve().getMaximumNumberOfUsers());
                } else {
                    // set default to zero
                    context.put("serviceSeats", 0);
                    // This replaces any errorMessages that renderAdminVM put in before calling
                    // this method.
                    context.put("errorMessages", "Error retrieving the number of licenses");
                }
            }

            // Outside trial mode, the maximum equals the seat count from the license.
            context.put("maxServiceSeats", context.get("serviceSeats"));
        }

        String duration = DAO.getDuration();
        // An empty stored duration is shown as 24.
        context.put("duration", duration.isEmpty() ? "24" : duration);
    }

    /**
     * Builds the sync rule rows from the stored source and target lists, paired by index. Any
     * exception is logged, and the page is then rendered without groupPairs.
     */
    @WebSudoRequired
    private void addSyncGroups(Map<String, Object> context) {
        try {
            List<IUMGroup> groupPairs = new ArrayList<>();
            String[] syncSoftwareSrcGroups = DAO.getSyncAllSrcGoups().split(",");
            String[] syncSoftwareTargetGroups = DAO.getSyncAllTargetGoups().split(",");
            for (int i = 0; i < syncSoftwareSrcGroups.length; i++) {
                // Source entries have their semicolons turned back into commas for the form, for
                // example "a;b" becomes "a,b". Target entries are used as stored, and a missing
                // one becomes "".
                groupPairs.add(new IUMGroup(syncSoftwareSrcGroups[i] != null ? syncSoftwareSrcGroups[i].replaceAll(";", ",") : "",
                        syncSoftwareTargetGroups.length > i ? syncSoftwareTargetGroups[i] : "", 0)
                );
            }
            context.put("groupPairs", groupPairs);
            // The valid sync targets are the disable groups, which patchGroupsForSyncJob uses to
            // check targets when group settings are saved.
            context.put("validSyncTargetAllGroups", DAO.getIUMGroupsDisabled());
        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Joins a set into one comma-separated string. A null set gives "".
     */
    private static String convertGroupToString(Set<String> groups) {
        if (groups == null) {
            return "";
        }
        String retVal = groups.stream().collect(Collectors.joining(","));
        return retVal;
    }

    /**
     * Shown instead of any admin page while the license is invalid. It gets the side-license flag,
     * the base URL and a token so the template can link to the side-license screen.
     */
    private void renderLicenseErrorVM(HttpServletRequest request, HttpServletResponse response, boolean showSideLicense) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("showSideLicense", showSideLicense);
        context.put("baseurl", applicationProperties.getBaseUrl());
        context.put("atlToken", xsrfTokenService.generateValidToken(request));
        response.setContentType("text/html;charset=utf-8");

        renderer.render("templates/checklicense_IUM.vm", context, response.getWriter());
    }

    /**
     * Rebuilds the full request URL, query string included, so the login page can send the user
     * back to the same admin screen.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Messages are localized for the logged-in user's locale, taken from the current thread.
     */
    private I18NBean i18nBean() {
        return i18NBeanFactory.getI18NBean(localeManager.getLocale(AuthenticatedUserThreadLocal.get()));
    }

    /**
     * Used for every failed access check, so a non-admin, a bad token or a rejected origin all end
     * at the login page with this URL as the return target.
     */
    private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Keeps sync targets consistent with the saved disable groups: each target that is not one of
     * them is blanked in place, so the positions still line up with the source groups. For
     * example, disable "g1,g2" and targets "g2,g3" become "g2,".
     */
    private void patchGroupsForSyncJob(String iumDisableGroups) {
        // test if SYNC Job / SyncAllTargetGoups is valida
        if (null == iumDisableGroups || iumDisableGroups.length() == 1) {
            return;
        }
        boolean shouldRestart = false;
        String[] disableGroups = iumDisableGroups.split(",");

        String[] syncAllTargetGoups = (null == DAO.getSyncAllTargetGoups()) ? new String[]{} : DAO.getSyncAllTargetGoups().split(",");

        // A null stored target list is treated as empty, so there is nothing to check.
        for (int i = 0; i < syncAllTargetGoups.length; i++) {
            if (!containsNonEmptyGroup(disableGroups, syncAllTargetGoups[i])) {
                syncAllTargetGoups[i] = "";
                shouldRestart = true;
            }
        }
        // The new list is saved only if a target was blanked. A running sync job is then started
        // again so it uses the changed targets.
        if (shouldRestart) {
            DAO.updateSyncAllTargetGoups(String.join(",", syncAllTargetGoups));
            if (jobSyncService.isWorking()) {
                jobSyncService.start();
            }
        }
    }

    /**
     * Returns true for a null or empty value, so blank target slots are never reported as missing.
     * Otherwise the match is case-insensitive, so "G1" matches "g1".
     */
    private boolean containsNonEmptyGroup(String[] arrays, String value) {
        if (null == value || value.length() == 0) {
            return true;
        }
        for (int i = 0; i < arrays.length; i++) {
            if (value.equalsIgnoreCase(arrays[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the DTOs in place for display: the short field holds the first semicolon-separated
     * group, and the full field gets ", " between groups. For example, "a;b" becomes short "a" and
     * full "a, b".
     */
    private void customProcessJobResult(List<JobResultDTO> jobResultDTOList) {
        for (JobResultDTO jobResult : jobResultDTOList) {
            if (null != jobResult.getSourceGroups()) {
                String[] tmpSourceGroups = jobResult.getSourceGroups().split(";");
                jobResult.setShortSourceGroups(tmpSourceGroups.length > 0 ? tmpSourceGroups[0] : "");
                jobResult.setSourceGroups(jobResult.getSourceGroups().replaceAll(";", ", "));
            }
            if (null != jobResult.getTargetGroup()) {
                String[] tmpTargetGroup = jobResult.getTargetGroup().split(";");
                jobResult.setShortTargetGroup(tmpTargetGroup.length > 0 ? tmpTargetGroup[0] : "");
                jobResult.setTargetGroup(jobResult.getTargetGroup().replaceAll(";", ", "));
            }

        }

    }

    /**
     * Sums the submitted queue sizes starting from 0, so an empty list gives 0. A non-numeric
     * entry throws NumberFormatException, which the group settings handler shows as its error.
     */
    private int computeQueueSize(List<String> queueSize) {
        int retVal = 0;
        return queueSize.stream().map((qs) -> {
            return Integer.parseInt(qs);
        }).reduce(retVal, (x, y) -> {
            return x + y;
        });
    }

    /**
     * Stores the flag, sets the plugin package logger to DEBUG or INFO on this node, and sends a
     * "LOGGER:<package>,<level>" message through the sync listener.
     */
    private void setLoggerLevel(boolean b) {
        DAO.updateLoggerLevel(b);

        loggingConfigService.setLevelForLogger("de.landevex.apps.confluence.ium", b ? "DEBUG" : "INFO");
        syncListener.sendMessage("LOGGER:de.landevex.apps.confluence.ium," + (b ? "DEBUG" : "INFO"));
    }

    /**
     * Reads the live level from the logging service rather than the stored flag. Only "DEBUG"
     * (case-insensitive) counts as on, and a missing level is reported as off.
     */
    private boolean getLoggerLevel() {
        String level = loggingConfigService.getLevelForLogger("de.landevex.apps.confluence.ium");
        if (null == level) {
            return false;
        }
        if (LOG.isWarnEnabled()) {
            LOG.warn("IntelligentUserManagerConfigServlet=" + level);
        }
        return "DEBUG".equalsIgnoreCase(level) ? true : false;
    }
    

    /**
     * Thin wrappers around the DAO's audit month and year. The setters take the substrings split
     * from the six-character monthAudit value.
     */
    private void setMonthAudit(String month){
            DAO.updateMonthAudit(month);
    }
    private int getMonthAudit(){
        return DAO.getMonthAudit();
    }
     private void setYearAudit(String year){
            DAO.updateYearAudit(year);
    }
    private int getYearAudit(){
        return DAO.getYearAudit();
    }

}
