/*
 * Serves the app's admin pages inside Bitbucket, rendering a Velocity template per page on GET and
 * saving that page's form on POST. Both handlers first demand a web-sudo session and a system
 * admin, then resolve the "page" parameter to a Page constant. The side-license page is handled
 * before the license check, so it stays reachable while the license is invalid; every other page
 * renders the license error template instead. Settings are read and written through the static
 * DAO, and each save ends by re-rendering the same page through renderAdminVM or a dedicated
 * render method, with a success or error message.
 */
package de.landevex.apps.bitbucket.ium.servlet;

import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.log.LoggingService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.bitbucket.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.job.JobClusterService;
import de.landevex.apps.bitbucket.ium.listener.IUMListener;
import de.landevex.apps.bitbucket.ium.model.JobResultDTO;
import de.landevex.apps.bitbucket.ium.rest.RestRoute;
import de.landevex.apps.bitbucket.ium.util.IUMGroup;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;

import java.io.IOException;
import java.net.URI;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class AdminServlet extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(AdminServlet.class);
    /**
     * One formatter instance is shared by all request threads. SimpleDateFormat keeps mutable
     * state during formatting, so this override makes format synchronized and serializes
     * concurrent calls from renderAdminVM.
     */
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };
	private static final long serialVersionUID = 1L;

    @ComponentImport private final UserManager userManager;
    @ComponentImport private final UserService userService;
    @ComponentImport private final TemplateRenderer renderer;
    @ComponentImport private final LoginUriProvider loginUriProvider;
    @ComponentImport private final ApplicationProperties applicationProperties;
    @ComponentImport private final I18nService i18nService;
    @ComponentImport private final WebSudoManager webSudoManager;
    @ComponentImport private final LicenseService licenseService;
    @ComponentImport private final LoggingService clusteredLoggingService;
    @ComponentImport private SecurityService securityService;

    private final IUMHelperService helperService;
    private final JobClusterService jobClusterService;
    private final IUMListener iumListener;

    /**
     * Maps the "page" request parameter to the template rendered for it. renderAdminVM builds the
     * template path as "templates/" plus pageName, so PageJob renders templates/admin_job_IUM.vm.
     */
    enum Page {
        None            ("",        "empty.vm"),
        PageGroupSettings("group",  "admin_group_IUM.vm"),
        PageDesign      ("design",   "admin_design_IUM.vm"),
        PageRest      ("rest",   "admin_rest_IUM.vm"),
        PageLogging      ("logging",   "admin_logging_IUM.vm"),
        PageUserManagement ("user", "user_IUM.vm"),
        PageJob                 ("job",                 "admin_job_IUM.vm"),
        PageLicense         ("sl",     "sidelicense_IUM.vm"),
        PageSAMLSSO         ("saml",     "SAML_IUM.vm");
        String pageId;
        String pageName;
        Page(String pageId, String pageName) {
            this.pageId = pageId;
            this.pageName = pageName;
        }
        /**
         * A missing parameter selects the group settings page, while an unknown id such as "foo"
         * selects None, whose empty.vm template is rendered with only the common context entries.
         * Ids are matched case-sensitively.
         */
        public static Page getPage(String pageId) {
            if (pageId == null)
                return PageGroupSettings;
            for (Page p : values())
                if (p.pageId.equals(pageId)) return p;
            return None;
        }
    }

    @Inject
    public AdminServlet(UserManager userManager,
    		TemplateRenderer renderer,
    		LoginUriProvider loginUriProvider,
    		UserService userService,
            I18nService i18nService,
			ApplicationProperties applicationProperties,
            IUMListener iumListener,
            LicenseService licenseService,
            WebSudoManager webSudoManager,
            LoggingService clusteredLoggingService,
            SecurityService securityService,
            JobClusterService jobClusterService,
			IUMHelperService helperService) {
		// Only these three dependencies are checked for null here; the rest are stored as given
		// and would fail on first use.
		this.userManager            = Objects.requireNonNull(userManager);
		this.renderer               = Objects.requireNonNull(renderer);
    	this.loginUriProvider       = Objects.requireNonNull(loginUriProvider);
    	this.applicationProperties  = applicationProperties;
    	this.userService            = userService;
    	this.i18nService            = i18nService;
    	this.webSudoManager         = webSudoManager;
    	this.iumListener            = iumListener;
        this.licenseService         = licenseService;
        this.jobClusterService      = jobClusterService;
        this.helperService          = helperService;
        this.securityService        = securityService;
        this.clusteredLoggingService = clusteredLoggingService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // This runs before the admin check, so the web-sudo session is required even for the
            // user lookup.
            webSudoManager.willExecuteWebSudoRequest(request);

            UserProfile user = userManager.getRemoteUser(request);
            // A missing or non-admin user is routed through the same WebSudoSessionException path
            // as an expired sudo session, which ends in enforceWebSudoProtection below.
            if (user == null || !userManager.isAdmin(user.getUserKey())) {
                throw new WebSudoSessionException();
            }
            String pageId = request.getParameter("page");
            Page page = Page.getPage(pageId);
            if (page == Page.PageLicense) {
                renderSideLicenseVM(response, null, null);
                return;
            }

            // Any stored side license other than the empty string, including null, makes the
            // templates offer the side-license link.
            boolean showSideLicense = !"".equals(DAO.getSideLicense());

            if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
                renderLicenseErrorVM(response, showSideLicense);
                return;
            }

            switch (page) {
                case PageGroupSettings:
                case PageLicense:
                    renderAdminVM(response, null, null, page, showSideLicense);
                    return;
                case PageSAMLSSO:
                    renderSamlVM(response, null, null);
                    return;
                default:
                    renderAdminVM(response, null, null, page, showSideLicense);
                    return;
            }

        } catch (WebSudoSessionException wes) {
            LOG.error("Exception:" + wes.getMessage(), wes);
            // Hands the response to the web-sudo mechanism, which typically sends the user to
            // re-authenticate instead of rendering a page.
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    /**
     * Processes POST submissions that save the settings of the selected admin page.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            webSudoManager.willExecuteWebSudoRequest(request);
            UserProfile theUser = userManager.getRemoteUser(request);
            if (theUser == null || !userManager.isAdmin(theUser.getUserKey()))
                throw new WebSudoSessionException();
            String pageId = request.getParameter("page");
            Page page = Page.getPage(pageId);

            // The side-license form is saved even when the main license is invalid, since the side
            // license may be what restores validity.
            if (page == Page.PageLicense) {
                try {
                    String sideLicense = request.getParameter("sideLicense");
                    // A blank submission first clears the active side license; the blank value is
                    // still written to the DAO and then reloaded by setSideLicense.
                    if (sideLicense == null || "".equals(sideLicense)) {
                        ConditionEvaluatorIUMImpl.deleteSideLicense();
                    }
                    DAO.updateSideLicense(sideLicense);
                    ConditionEvaluatorIUMImpl.setSideLicense();
                    renderSideLicenseVM(response, i18nService.getMessagePattern("de.landevex.apps.bitbucket.IUM.save.license"), null);
                    return;
                } catch (Exception e) {
                    LOG.error("Exception: " + e.getMessage(), e);
                    renderSideLicenseVM(response, null, e.getMessage());
                    return;
                }
            }

            boolean showSideLicense = !"".equals(DAO.getSideLicense());
            if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
                renderLicenseErrorVM(response, showSideLicense);
                return;
            }

            String action = request.getParameter("action");
            // The "remove" action is checked before the page switch, so it runs for any page value
            // and always answers with the user-management page.
            if ("remove".equals(action)) {
                String successMessage = helperService.disabelAllUsersFromTheEnabledGroups(request.getParameter("groupName"));
                renderAdminVM(response, successMessage, null, Page.PageUserManagement,showSideLicense);
                return;
            }

            switch (page) {
                case PageGroupSettings:
                    try {
                        if (request.getParameterValues("IUMGroup") == null || request.getParameterValues("IUMGroupDIS") == null
                                || request.getParameterValues("queueSize") == null) {
                            throw new Exception(" Invalid Parameters Error");
                        }

                        // Each list is stored comma-joined, and addGroupSettings splits the stored
                        // strings on commas again. A group name containing a comma would therefore
                        // shift every later column when read back.
                        List<String> enableGroups = Arrays.stream(request.getParameterValues("IUMGroup")).distinct().collect(Collectors.toList());
                        List<String> disableGroups = Arrays.stream(request.getParameterValues("IUMGroupDIS")).collect(Collectors.toList());
                        List<String> queueSize = Arrays.stream(request.getParameterValues("queueSize")).collect(Collectors.toList());

                        // The three lists are parallel and index i of each describes one group
                        // row. Duplicates are removed from the enabled-group list but not from the
                        // other two, so a repeated enabled group fails here. For example, IUMGroup=[a,b,a],
                        // IUMGroupDIS=[x,y,z] and queueSize=[5,5,5] give sizes 2, 3 and 3, and the
                        // request is rejected.
                        if(enableGroups.size() != disableGroups.size() || enableGroups.size() != queueSize.size()){
                            throw new Exception(" Invalid Parameters Error");
                        }
                        String reportGroups = String.join(",", enableGroups);
                        DAO.updateIUMGroup(reportGroups);

                        String reportGroupsDIS = String.join(",", disableGroups);
                        DAO.updateIUMGroupDisabled(reportGroupsDIS);

                        String reportQueueSize = String.join(",", queueSize);
                        DAO.updateQueueSize(reportQueueSize);

                        // This default is never stored; when the "duration" parameter is absent
                        // the previously saved duration is kept.
                        String duration = "1";
                        if (request.getParameterValues("duration") != null) {
                            duration = String.join(",", request.getParameterValues("duration"));
                            DAO.updateDuration(duration);
                        }

                        // Unlike duration, this value is written on every save, so an absent
                        // parameter resets it to "1".
                        String internLicense = "1";
                        if (request.getParameterValues("internLicense") != null) {
                            internLicense = String.join(",", request.getParameterValues("internLicense"));
                        }
                        DAO.updateInternLicense(internLicense);


                        // Any exception, including the parameter checks above, falls to the catch,
                        // which re-renders the same page with the message and leaves earlier DAO
                        // writes in place.
                        renderAdminVM(response, i18nService.getMessagePattern("de.landevex.apps.bitbucket.IUM.save.group"), null, page,showSideLicense);
                        return;
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                        return;
                    }
                case PageSAMLSSO:
                    try {
                        // Absent fields are replaced with defaults before saving: an empty IdP,
                        // the "saml2:nameId" mapping, and a null Azure flag. renderSamlVM treats
                        // only "on" as enabled, so an unchecked box reads back as false.
                        String samlIdp = "";
                        if (request.getParameter("samlIdp") != null) {
                            samlIdp = request.getParameter("samlIdp");
                        }
                        DAO.updateSamlIdp(samlIdp);

                        String samlMapping = "saml2:nameId";
                        if (request.getParameter("samlMapping") != null) {
                            samlMapping = request.getParameter("samlMapping");
                        }
                        DAO.updateSamlMapping(samlMapping);

                        String samlAzureStr = null;
                        if (request.getParameter("samlAzure") != null) {
                            samlAzureStr = request.getParameter("samlAzure");
                        }
                        DAO.updateSamlAzure(samlAzureStr);
                        renderSamlVM(response, i18nService.getMessagePattern("de.landevex.apps.bitbucket.IUM.save.saml"), null);

                        return;
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderSamlVM(response, null, e.getMessage());
                        return;
                    }

                case PageJob:
                    try {
                        // Each of the three numbers is handled only when it is present and
                        // differs, ignoring case, from the stored value. Long.parseLong is used
                        // only as validation, and the original string is stored. A change that
                        // fails to parse is logged and not stored, but it still sets
                        // shouldRestart. For example, repeatInterval "abc" leaves the old interval
                        // in place and still forces a restart below if the job is switched on.
                        boolean shouldRestart = false;

                        String repeatInterval = request.getParameter("repeatInterval");
                        if (repeatInterval != null && !repeatInterval.equalsIgnoreCase(DAO.getRepeatInterval())) {
                            try {
                                Long.parseLong(repeatInterval);
                                DAO.updateRepeatInterval(repeatInterval);
                            } catch (Exception e) {
                                repeatInterval = null;
                                LOG.error("Exception " + e.getMessage(), e);
                            }
                            shouldRestart = true;
                        }
                        String inactivityDuration = request.getParameter("inactivityDuration");
                        if (inactivityDuration != null && !inactivityDuration.equalsIgnoreCase(DAO.getInactivityDuration())) {
                            try {
                                Long.parseLong(inactivityDuration);
                                DAO.updateInactivityDuration(inactivityDuration);
                            } catch (Exception e) {
                                inactivityDuration = null;
                                LOG.error("Exception " + e.getMessage(), e);
                            }
                            shouldRestart = true;
                        }
                        String startingFrom = request.getParameter("startingFrom");
                        if (startingFrom != null && !startingFrom.equalsIgnoreCase(DAO.getStartingFrom())) {
                            try {
                                Long.parseLong(startingFrom);
                                DAO.updateStartingFrom(startingFrom);
                            } catch (Exception e) {
                                startingFrom = null;
                                LOG.error("Exception " + e.getMessage(), e);
                            }
                            shouldRestart = true;
                        }

                        String workingJob = request.getParameter("workingJob");
                        // "on" stores the flag and starts the cluster job when a number was
                        // changed or the job is not already running, then notifies the listener. A
                        // missing field or "off" stores "off" and stops a running job. Any other
                        // value changes neither the flag nor the job.
                        if (workingJob != null && "on".equalsIgnoreCase(workingJob)) {
                            DAO.updateWorkingJob(workingJob);
                            if (shouldRestart || !jobClusterService.isWorking()) {
                                LOG.info("Start JobService " + new Date());
                                jobClusterService.start();
                                iumListener.publishJobNotification(true);
                            }
                        } else if (workingJob == null || "off".equalsIgnoreCase(workingJob)) {
                            DAO.updateWorkingJob("off");
                            if (jobClusterService.isWorking()) {
                                LOG.info("Stop JobService " + new Date());
                                jobClusterService.stop();
                                iumListener.publishJobNotification(false);
                            }
                        }
                        renderAdminVM(response, i18nService.getMessagePattern("de.landevex.apps.bitbucket.IUM.save.job"), null, page, showSideLicense);

                        return;
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                        return;
                    }

                case PageDesign:
                    try {
                        // The logo URL is saved as sent, including null. An empty queue message is
                        // replaced by the localized default before it is stored.
                        String urlLogo = request.getParameter("urlLogo");
                        DAO.updateUrlLogo(urlLogo);

                        String queueMessage = request.getParameter("queueMessage");
                        if (StringUtils.isEmpty(queueMessage)) {
                            queueMessage = i18nService.getMessagePattern("IUM-queueMessage.default");
                        }
                        DAO.updateQueueMessage(queueMessage);
                        renderAdminVM(response, i18nService.getMessagePattern("de.landevex.apps.bitbucket.IUM.save.design"), null, page, showSideLicense);
                        return;
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                        return;
                    }

                case PageLogging:
                    try {
                        String logger = request.getParameter("logger");
                        // A checked box ("on") switches the app's package logger to DEBUG;
                        // anything else, including an absent field, sets it to INFO.
                        if (logger != null && "on".equalsIgnoreCase(logger)) {
                            setDebugLogger(true);
                        } else {
                            setDebugLogger(false);
                        }
                        renderAdminVM(response, i18nService.getMessagePattern("de.landevex.apps.bitbucket.IUM.save.logging"), null, page, showSideLicense);
                        return;
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(response, null, e.getMessage(), page, showSideLicense);
                        return;
                    }
                case PageRest:
                    try {
                        String urlRest = request.getParameter("urlRest");
                        // The route is both persisted and pushed into the RestRoute singleton, so
                        // the new route applies without reloading from the DAO.
                        DAO.updateRestRoute(urlRest);
                        RestRoute.getInstance().updateRestRoute(urlRest);
                        renderAdminVM(response, i18nService.getMessagePattern("de.landevex.apps.bitbucket.IUM.save.rest"), null, page, showSideLicense);
                        return;
                    } catch (Exception e) {
                        LOG.error("Exception: " + e.getMessage(), e);
                        renderAdminVM(response, null, e.getMessage(), page, showSideLicense);

                        return;
                    }
                default:
                    // Pages with no save logic, such as None and the user-management page, are
                    // rendered again without changing anything.
                    renderAdminVM(response, null, null, page, showSideLicense);
                    return;
            }

        } catch (WebSudoSessionException wes) {
            LOG.error("Exception:" + wes.getMessage(), wes);
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    /**
     * Fills the SAML template from the stored values. successMessage and errorMessages may be
     * null, and the templates show whichever one is set.
     */
    private void renderSamlVM(HttpServletResponse response, String successMessage, String errorMessages) throws IOException {
        final Map<String,Object> context = new HashMap<>();
        context.put("samlIdp", DAO.getSamlIdp());
        context.put("samlMapping", DAO.getSamlMapping());
        context.put("samlAzure", "on".equalsIgnoreCase(DAO.getSamlAzure()));
        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/SAML_IUM.vm", context, response.getWriter());
    }
    private void renderSideLicenseVM(HttpServletResponse response, String successMessage, String errorMessages) throws IOException {
        final Map<String,Object> context = new HashMap<>();
        // Shows the stored side license as it is, so the form is pre-filled with the current
        // value.
        context.put("sideLicense", getSideLicense());
        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/sidelicense_IUM.vm", context, response.getWriter());
    }

    /**
     * Shown whenever the main license check fails. It carries the base URL and the side-license
     * flag so the page can link to the side-license form.
     */
    private void renderLicenseErrorVM(HttpServletResponse response,  boolean showSideLicense  ) throws IOException {
        final Map<String,Object> context = new HashMap<>();
        context.put("showSideLicense", showSideLicense);
        context.put("baseurl",applicationProperties.getBaseUrl());
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/checklicense_IUM.vm", context, response.getWriter());
    }

    /**
     * Builds a page-specific context on top of the common message and flag entries, then renders
     * the template named by the Page constant. Data is loaded only for the page being shown.
     */
    private void renderAdminVM(HttpServletResponse response,
                               String successMessage, String errorMessages,
                               Page page, boolean showSideLicense) throws IOException {
        final Map<String,Object> context = new HashMap<>();

        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);
        context.put("showSideLicense",showSideLicense);

        if (page == Page.PageGroupSettings){
            addGroupSettings(context);
        }

        if (page == Page.PageDesign){
            String urlLogo = DAO.getValueByKey("urlLogo");
            String queueMessage = DAO.getValueByKey("queueMessage");

            context.put("urlLogo", urlLogo.isEmpty() ? "" : urlLogo);

            // A stored empty queue message is replaced by the localized default and written back,
            // so later reads find the default.
            if (StringUtils.isEmpty(queueMessage)){
                queueMessage = i18nService.getMessagePattern("IUM-queueMessage.default");
                DAO.updateQueueMessage(queueMessage);
            }

            context.put("queueMessage", queueMessage);
        }


        context.put("testing", true);
        // The "enhanced" entry is set only while a side license is loaded, and it is true when
        // that license's app key contains "Enhanced"; otherwise the key is absent from the
        // context.
        if(ConditionEvaluatorIUMImpl.getSideLicense() != null){
            context.put("enhanced", ConditionEvaluatorIUMImpl.getSideLicense().getAppKey().contains("Enhanced"));
        }

        if (page == Page.PageDesign){
            String urlLogo = DAO.getValueByKey("urlLogo");
            String queueMessage = DAO.getValueByKey("queueMessage");

            context.put("urlLogo", urlLogo.isEmpty() ? "" : urlLogo);

            if (StringUtils.isEmpty(queueMessage)){
                queueMessage = i18nService.getMessagePattern("IUM-queueMessage.default");
                queueMessage = setValue("queueMessage", queueMessage);
            }

            context.put("queueMessage", queueMessage);
        }

        if (page == Page.PageRest){
            String urlRest = DAO.getValueByKey("urlRest");
            // A non-empty stored route is passed through RestRoute.removeDefaultRoute before it is
            // shown, so the form displays the value in the shape the admin enters it.
            if (!urlRest.isEmpty()){
                urlRest = RestRoute.removeDefaultRoute(urlRest);
            }

            context.put("urlRest", urlRest.isEmpty() ? "" : urlRest);
        }

        if (page == Page.PageJob){
            context.put("repeatInterval", DAO.getRepeatInterval());
            context.put("inactivityDuration", DAO.getInactivityDuration());
            context.put("startingFrom", DAO.getStartingFrom());
            // The server time and the next run date both use the shared SDF, giving for example
            // "2024-01-31 08:00:00". The next run date is added only when the job service reports
            // one.
            context.put("serverTime", SDF.format(new Date()));
            context.put("workingJob", jobClusterService.isWorking());
            if (jobClusterService.getNextRunDate() != null) {
                context.put("nextRunDate", SDF.format(jobClusterService.getNextRunDate()));
            }
            addLatestJobClusterResults(context);
        }

        if (page == Page.PageLogging){
            context.put("logger", getDebugLogger());
        }

        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/" + page.pageName, context, response.getWriter());
    }

    /**
     * Rebuilds the group table from three comma-separated stored strings that are read as parallel
     * columns, with the enabled-group list setting the row count. A missing disabled group becomes
     * "" and a missing queue size becomes 0, while an unparsable size falls back to 1. For
     * example, enabled "a,b", disabled "x" and sizes "5" give rows (a,x,5) and (b,"",0). An empty
     * enabled string still splits into one empty entry and so yields one row.
     */
    private void addGroupSettings(Map<String,Object> context){
        List<IUMGroup> groupPairs = new ArrayList<>();
        String[] iumEnableGroups = DAO.getIUMGroups().split(",");
        String[] iumDisableGroups = DAO.getIUMGroupsDisabled().split(",");
        String[] iumQueueSize = DAO.getQueueSize().split(",");
        for (int i = 0; i < iumEnableGroups.length; i++) {
            groupPairs.add(new IUMGroup(
                    iumEnableGroups[i],
                    iumDisableGroups.length > i ? iumDisableGroups[i] : "",
                    iumQueueSize.length > i ? safeParseInt(iumQueueSize[i], 1) : 0));
        }

        List<String> allGroupList = helperService.getAllGroups();
        List<String> allBitbucketGroupList = helperService.getBitbucketGroups();
        context.put("groupPairs", groupPairs);
        context.put("allGroups", allGroupList);
        context.put("bitbucketGroups", allBitbucketGroupList);

        // Groups that are not Bitbucket groups are computed as all groups minus the Bitbucket
        // groups, copied into a new list for the template.
        List<String> nonBitbucketGroups = new ArrayList<>(CollectionUtils.removeAll(allGroupList, allBitbucketGroupList));
        context.put("nonBitbucketGroups", nonBitbucketGroups);

        // getLicenseUsedByIUM is called twice, once for the count and once for the list itself.
        context.put("licenseConsuming", helperService.getLicenseUsedByIUM().size());
        context.put("licenseConsumingUsers", helperService.getLicenseUsedByIUM());

        // The displayed power-user count is the number of users who have Bitbucket access outside
        // this app, plus a fixed 3.
        context.put("licenseConsumingPowerUsers", helperService.getUsersWithBitbucketAccessOtherIUM().size() + 3);

        // an unlimited license is shown as 50000 seats
        if (this.licenseService != null && this.licenseService.get() != null) {
            if (this.licenseService.get().isUnlimitedNumberOfUsers()) {
                context.put("serviceSeats", 50000);
            } else if (this.licenseService.get().getMaximumNumberOfUsers() > 0) {
                context.put("serviceSeats", this.licenseService.get().getMaximumNumberOfUsers());
            } else {
                // A license reporting zero or fewer seats shows 0 seats and overwrites any
                // errorMessages passed in by the caller. When no license object is available,
                // serviceSeats is left out of the context.
                context.put("serviceSeats", 0);
                context.put("errorMessages","Error retrieving the number of licenses");
            }
        }

        String duration = DAO.getDuration();
        // An empty stored duration is shown as "24" but not saved.
        context.put("duration",duration.isEmpty() ? "24" : duration);

    }

    /**
     * Loads job results through findLatest(0, 10) and reformats their group fields in place before
     * handing the same list to the template.
     */
    private void addLatestJobClusterResults(final Map<String,Object> context) {
        List<JobResultDTO> jobResultDTOList =
                jobClusterService.findLatest(0,10);
        customProcessJobResult(jobResultDTOList);
        context.put("jobResults",jobResultDTOList);
    }

    /**
     * Each list of ';'-separated groups gets a short form, which is its first entry, and a display
     * form with ", " separators. For example, "g1;g2" becomes short "g1" and full "g1, g2". A
     * value made only of separators, such as ";;", splits into an empty array, so the short form
     * is "". Null fields are left untouched.
     */
    private void customProcessJobResult(List<JobResultDTO> jobResultDTOList) {
        for (JobResultDTO jobResult : jobResultDTOList) {
            if (jobResult.getSourceGroups() != null) {
                String[] tmpSourceGroups = jobResult.getSourceGroups().split(";");
                jobResult.setShortSourceGroups(tmpSourceGroups.length > 0 ? tmpSourceGroups[0] : "");
                jobResult.setSourceGroups(jobResult.getSourceGroups().replaceAll(";",", "));
            }
            if (jobResult.getTargetGroup() != null) {
                String[] tmpTargetGroup = jobResult.getTargetGroup().split(";");
                jobResult.setShortTargetGroup(tmpTargetGroup.length > 0 ? tmpTargetGroup[0] : "");
                jobResult.setTargetGroup(jobResult.getTargetGroup().replaceAll(";",", "));
            }
        }
    }

    /**
     * Returns the stored side-license string unchanged. The GET handler uses the same DAO value to
     * decide whether the side-license link is shown.
     */
    public String getSideLicense() {
        final String sideLicense = DAO.getSideLicense();

        return sideLicense;
    }
    /**
     * Stores the flag first, then sets the level on the cluster-wide logging service. That call
     * runs with temporary SYS_ADMIN permission; the lambda returns 0 only because call() needs a
     * result.
     */
    private void setDebugLogger(boolean b) {
        DAO.updateLoggerLevel(b);
        securityService.withPermission(Permission.SYS_ADMIN, "Landevex").call(() -> {
            clusteredLoggingService.setLevel("de.landevex.apps.bitbucket.ium", b ? "DEBUG" : "INFO");
            return 0;
        });
    }
    private boolean getDebugLogger() {
        // Reads the current level under the same temporary permission. Only "DEBUG", in any case,
        // counts as on, so a null level or "INFO" yields false.
        String retVal = securityService.withPermission(Permission.SYS_ADMIN, "Landevex").call(() -> {
            return clusteredLoggingService.getLevel("de.landevex.apps.bitbucket.ium");
        });
        if (LOG.isInfoEnabled())
            LOG.info("IntelligentUserManagerConfigServlet=" + (retVal != null ? retVal : "NULL"));

        return "DEBUG".equalsIgnoreCase(retVal);
    }
    /**
     * Rebuilds the full request URI by appending "?" and the query string to the request URL when
     * there is one.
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
     * Stores null as an empty string and returns the value that was actually stored, so callers
     * can render what was saved.
     */
    private String setValue(String key, String value) {
        if (value == null)
            value = "";
        DAO.setValue(key, value);
        return value;
    }

    /**
     * Empty or null input returns the default without logging, while a parse failure such as "x"
     * is logged and also returns the default. With the default 1 used above, an empty queue-size
     * entry reads as 1.
     */
    private static int safeParseInt(String value, int defValue) {
        if (StringUtils.isEmpty(value))
            return defValue;
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
            return defValue;
        }
    }

}
