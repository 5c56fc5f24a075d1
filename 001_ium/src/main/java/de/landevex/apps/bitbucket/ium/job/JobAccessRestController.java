/*
 * Exposes a REST resource under /ajob. Through it, Bitbucket administrators can read and change
 * the scheduling settings kept in DAO, schedule or unschedule IUMAccessJob through
 * MonitorJobRunner, and run that job at once on a background thread. Every endpoint except GET
 * /config first calls isAdmin and answers 403 when it fails. Before scheduling or running, the
 * controller pushes its own injected services into the IUMAccessJob singleton, so the job depends
 * on this class for its collaborators. A static LocalThread reference, claimed under a lock, stops
 * a second immediate run from starting while one is still working.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.job.access.LandevexAccessMap;
import de.landevex.apps.bitbucket.ium.model.JobResultDTO;
import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/ajob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
public class JobAccessRestController {
    private static final Logger LOG = LoggerFactory.getLogger(JobAccessRestController.class);
    @ComponentImport
    private final AuthenticationContext authenticationContext;
    @ComponentImport
    private SecurityService securityService;
    @ComponentImport
    private UserAdminService userAdminService;
    @ComponentImport
    private PermissionService permissionService;
    @ComponentImport
    private final UserManager userManager;
    private final PocketRepository pocketRepository;
    private final JobResultRepository jobResultRepository;
    private final MonitorJobRunner monitorJobRunner;
    private final LandevexAccessMap landevexAccessMap;

    // Spring supplies every collaborator. The fields marked @ComponentImport are host-application
    // services, and the repositories, runner and access map come from the plugin itself.
    @Inject
    public JobAccessRestController(final MonitorJobRunner monitorJobRunner,
                             final PocketRepository pocketRepository,
                             final JobResultRepository jobResultRepository,
                             final LandevexAccessMap landevexAccessMap,
                             final SecurityService securityService,
                             final PermissionService permissionService,
                             final UserAdminService userAdminService,
                             final AuthenticationContext authenticationContext,
                             final UserManager userManager) {
        this.monitorJobRunner = monitorJobRunner;
        this.pocketRepository = pocketRepository;
        this.jobResultRepository = jobResultRepository;
        this.landevexAccessMap = landevexAccessMap;
        this.permissionService = permissionService;
        this.securityService = securityService;
        this.userAdminService = userAdminService;
        this.authenticationContext = authenticationContext;
        this.userManager = userManager;
    }

    @Path("/config")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentConfig() {
        Map<String, String> map = new HashMap<>();
        map.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
        map.put("daily_starting_from", DAO.getDailyStartingFrom());

        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMAccessJob.class)));

        // getJobDetails is called once for the null check and once more for the value.
        if (monitorJobRunner.getJobDetails(IUMAccessJob.class) != null) {
            map.put("jobDetails", convert2String(monitorJobRunner.getJobDetails(IUMAccessJob.class)));
        }
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMAccessJob.class);
        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails"+i, details.get(i).toString());
            }
        }

        if (monitorJobRunner.isWorking(IUMAccessJob.class)) {
            map.put("lastRunForJob", convert2String(monitorJobRunner.getLastRunForJob(IUMAccessJob.class)));
            map.put("lastSuccessfulRunForJob"
                    , convert2String(monitorJobRunner.getLastSuccessfulRunForJob(IUMAccessJob.class)));
            map.put("nextRunDate", convert2String(monitorJobRunner.getNextRunDate(IUMAccessJob.class)));
        }
        return Response.ok(map).build();
    }

    @Path("/config")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval,
                                       @QueryParam("starting_from") String startingFrom) {
        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        DAO.updateDailyRepeatInterval(repeatinterval);
        DAO.updateDailyStartingFrom(startingFrom);
        return getCurrentConfig();
    }

    @Path("/start")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response startDebugJob() {
        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            monitorJobRunner.doUnSchedule(IUMAccessJob.class);
            IUMAccessJob.getInstance().injectService(pocketRepository
                    , jobResultRepository
                    , securityService
                    , userAdminService);
            IUMAccessJob.getInstance().injectService(permissionService);

            String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMAccessJobData()
                    , IUMAccessJob.getInstance());

            if (LOG.isDebugEnabled()) {
                LOG.debug("jobKey= " + jobKey);
            }
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @Path("/stop")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopDebugJob() {
        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            monitorJobRunner.doUnSchedule(IUMAccessJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    // Static, so every controller instance sees the same background run. Its isWorking flag
    // decides whether a new /runnow may start.
    private static LocalThread localThread = null;

    // A request with no remote user counts as not admin.
    private boolean isAdmin() {
        UserProfile user = userManager.getRemoteUser();
        return user != null && userManager.isAdmin(user.getUserKey());
    }

    // Synchronized so that checking and replacing the reference happen together. A thread whose
    // isWorking is false has finished and may be replaced. Because a new LocalThread sets
    // isWorking to true in its constructor, later claims fail until its run method clears the
    // flag.
    private static synchronized boolean claimLocalThread(LocalThread candidate) {
        if (localThread != null && localThread.isWorking) {
            return false;
        }
        localThread = candidate;
        return true;
    }
    @Path("/runnow")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsJob() {
        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (localThread != null && localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }

        try {
            Map<String, Serializable> parameters = new HashMap<>();
            parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
            parameters.put("daily_starting_from", DAO.getDailyStartingFrom());

            String currentUser = authenticationContext.getCurrentUser() != null
                    ? authenticationContext.getCurrentUser().getName() : "IUMPlugin";
            parameters.put("current_user", currentUser);

            IUMAccessJob.getInstance().injectService(pocketRepository
                    ,jobResultRepository
                    ,securityService
                    ,userAdminService);
            IUMAccessJob.getInstance().injectService(permissionService);
            IUMAccessJob.getInstance().injectService(landevexAccessMap);
            // The thread is built before the claim so its isWorking flag is already true when it
            // becomes the shared reference.
            LocalThread newThread = new LocalThread(currentUser, parameters);
            if (!claimLocalThread(newThread)) {
                return Response.ok("{\"message\":\"processing\"}").build();
            }
            // The thread starts only after a successful claim, so a rejected candidate never runs.
            newThread.start();

            String response = "{\"message\":\"processing\"}";

            return Response.ok(response).build();
        } catch (Exception e) {
            String response = "{\"message\":\""+e.getMessage()+"\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }

    // An inner class, so it reaches the controller's services directly. It keeps its outcome in
    // processResultList or errorMessage. isWorking is volatile so request threads reading it see
    // the update made when run finishes.
    class LocalThread extends Thread {
        Map<String, Serializable> parameters;
        String currentUser;
        List<ProcessResult> processResultList = null;
        String errorMessage;
        volatile boolean isWorking;
        public LocalThread(String currentUser, Map<String, Serializable> parameters) {
            this.parameters = parameters;
            this.currentUser = currentUser;
            this.isWorking = true;
            this.errorMessage = null;
        }
        @Override
        public void run() {
            try {
                long startTime = System.currentTimeMillis();
                isWorking = true;

                // Services are injected again on the worker thread right before processing, in the
                // same order as on the request thread.
                IUMAccessJob.getInstance().injectService(pocketRepository
                        ,jobResultRepository
                        ,securityService
                        ,userAdminService);
                IUMAccessJob.getInstance().injectService(permissionService);
                IUMAccessJob.getInstance().injectService(landevexAccessMap);

                parameters.put("current_user", currentUser);
                // This local list shadows the field of the same name and is copied into the field
                // only after the job returns.
                List<ProcessResult> processResultList = IUMAccessJob.getInstance().doProcessingJob(parameters);
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                this.processResultList = processResultList;

            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    errorMessage = e.getMessage();
                } catch (Exception ex) {
                    LOG.error("Exception: " + ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                }
            } finally {
                // The flag is cleared even when the job throws, so a later /runnow can claim the
                // slot again.
                isWorking = false;
            }
        }

    }

    // Saves one JobResultDTO per result, tagging each with the current_user from the parameters
    // and the given elapsed time in milliseconds.
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
        String currentUser = (String)parameters.get("current_user");
        for (ProcessResult processResult: processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }

    // Maps null to an empty string, so the config map never holds null values.
    private <T> String convert2String(T t) {
        return t!=null? t.toString():"";
    }
}
