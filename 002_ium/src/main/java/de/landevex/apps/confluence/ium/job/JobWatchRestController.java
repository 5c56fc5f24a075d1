/*
 * Serves REST endpoints under /wjob for watching and controlling IUMWatcherJob through
 * MonitorJobRunner. The config endpoint reports the job data and scheduler status as a flat string
 * map. The start and stop endpoints, which only admins may call, reschedule or unschedule the job.
 * Runnow starts a LocalThread that runs the job once, and jobcheck polls that thread's fields. The
 * thread is kept in a static field, so every request sees the same run. Its results are saved
 * through jobResultRepository, and the jobresults endpoint lists them. Before scheduling or
 * running, the singleton IUMWatcherJob gets the services it needs through injectService.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.ServletHelper;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/wjob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@Component
public class JobWatchRestController {

    private static final Logger LOG = LoggerFactory.getLogger(JobWatchRestController.class);

    @ComponentImport
    private final LocalNotificationService notificationService;
    // Scheduling facade keyed by job class; every call in this controller passes
    // IUMWatcherJob.class.
    private final MonitorJobRunner monitorJobRunner;
	private final IUMHelperService helperService;
	private final IUMHelperCacheService iumHelperCacheService;
	private final JobResultRepository jobResultRepository;
	private final HelperTrialProcessing helperTrialProcessing;
	@ComponentImport
	private final UserManager userManager;

    @Inject
    public JobWatchRestController(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository,
								  IUMHelperService helperService,
								  IUMHelperCacheService iumHelperCacheService, LocalNotificationService notificationService,
								  HelperTrialProcessing helperTrialProcessing, UserManager userManager) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
        this.helperService = helperService;
		this.iumHelperCacheService = iumHelperCacheService;
		this.notificationService = notificationService;
		this.helperTrialProcessing = helperTrialProcessing;
		this.userManager = userManager;
	}

    // Builds a map with only String values, so the JSON response is one flat object of strings.
    @Path("/config")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentConfig() {
        final Map<String, String> result = new HashMap<String, String>();
        // The interval, start and cron values come from freshly built job data, not from what the
        // scheduler holds; String.valueOf turns a null value into the text "null".
        JobData jobData = JobDataUtils.createWatcherJobData();

        result.put("repeat_interval", String.valueOf(jobData.getRepeatInterval()));
        result.put("starting_from", String.valueOf(jobData.getStartingFrom()));
        result.put("cron_expression", String.valueOf(jobData.getCronExpression()));
        result.put("working", String.valueOf(monitorJobRunner.isWorking(IUMWatcherJob.class)));

        if (monitorJobRunner.getJobDetails(IUMWatcherJob.class) != null)
        result.put("jobDetails", monitorJobRunner.getJobDetails(IUMWatcherJob.class).toString());

        // Adds one entry per scheduled job, keyed jobDetails0, jobDetails1 and so on; a null list
        // adds none.
        List<JobDetails> jobs = monitorJobRunner.getJobsByJobRunnerKey(IUMWatcherJob.class);
        if (jobs!=null){
			for (int i = 0; i < jobs.size(); i++) {
				result.put("jobDetails"+i, jobs.get(i).toString());
			}
		}


        boolean isWorking = monitorJobRunner.isWorking(IUMWatcherJob.class);
        // The run and next-run keys appear only while the job is working; each one falls back to
        // "N/A" when the runner returns null.
        if (isWorking) {
            RunDetails lastRunForJob = monitorJobRunner.getLastRunForJob(IUMWatcherJob.class);
            RunDetails lastSuccessfulRunForJob = monitorJobRunner.getLastSuccessfulRunForJob(IUMWatcherJob.class);
            Date nextRunDate = monitorJobRunner.getNextRunDate(IUMWatcherJob.class);
            // The extra offset is the repeat interval plus 10, 20 or 30 minutes; for example, a
            // 3,600,000 ms interval gives 4,200,000 ms for nextRunDate10.
            Date nextRunDate10 = monitorJobRunner.calculateNextRunTime(IUMWatcherJob.class, jobData.getRepeatInterval() + TimeUnit.MINUTES.toMillis(10));
            Date nextRunDate20 = monitorJobRunner.calculateNextRunTime(IUMWatcherJob.class, jobData.getRepeatInterval() + TimeUnit.MINUTES.toMillis(20));
            Date nextRunDate30 = monitorJobRunner.calculateNextRunTime(IUMWatcherJob.class, jobData.getRepeatInterval() + TimeUnit.MINUTES.toMillis(30));

            result.put("lastRunForJob", lastRunForJob != null ? lastRunForJob.toString() : "N/A");
            result.put("lastSuccessfulRunForJob", lastSuccessfulRunForJob != null ? lastSuccessfulRunForJob.toString() : "N/A");
            result.put("nextRunDate", nextRunDate != null ? nextRunDate.toString() : "N/A");
            result.put("nextRunDate10", nextRunDate10 != null ? nextRunDate10.toString() : "N/A");
            result.put("nextRunDate20", nextRunDate20 != null ? nextRunDate20.toString() : "N/A");
            result.put("nextRunDate30", nextRunDate30 != null ? nextRunDate30.toString() : "N/A");
        }

        return Response.ok(result).build();
   }

    @Path("/config")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval,
                                     @QueryParam("starting_from") String startingFrom,
                                     @QueryParam("dailyCronExpression") String dailyCronExpression) {
        return getCurrentConfig();
    }

    @Path("/start")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response startDebugJob() {
        // The admin check comes before any scheduler change, so non-admins get 403 and the
        // schedule stays untouched.
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            // Removes any existing schedule first, so the job data from
            // createFakeIUMWatcherJobData takes its place.
            monitorJobRunner.doUnSchedule(IUMWatcherJob.class);
            // The services are handed to the singleton before scheduling, so the instance the
            // scheduler runs already has them.
            IUMWatcherJob.getInstance().injectService( helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
            String jobKey  = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMWatcherJobData(), IUMWatcherJob.getInstance());
            if (LOG.isDebugEnabled()) LOG.debug("jobKey= " + jobKey);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            // Scheduler failures are reported as 400, with the exception message as the body.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @Path("/stop")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopDebugJob() {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            monitorJobRunner.doUnSchedule(IUMWatcherJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }


	// Static, so it is shared by all requests; it keeps the latest manual run after that run ends,
	// which lets jobcheck report its outcome.
	private static LocalThread localThread = null;
	@Path("/runnow")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response runNowsJob() {
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		// Locking on the class makes the busy check and the thread start one step, so two
		// concurrent runnow calls cannot start two threads.
		synchronized (JobWatchRestController.class) {

		if (localThread!=null && localThread.isWorking){
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}

		try {

			Map<String, Serializable> parameters = new HashMap<String, Serializable>();
			ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
			// Falls back to "IUMPlugin" when no user is authenticated; doSaveProcessResultList
			// later stores this name with each result.
			parameters.put("current_user",(currentUser!=null)?currentUser.getName():"IUMPlugin");

			IUMWatcherJob.getInstance().injectService( helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
			localThread = new LocalThread(currentUser,parameters);
			// Set before start() so a runnow call arriving before run() begins still sees the
			// thread as busy.
			localThread.isWorking = true;
			localThread.start();
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();

		} catch ( Exception e ) {
			String response = "{\"message\":\"" +  e.getMessage() + "\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		}
	}


	@Path("/jobcheck")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response runNowsCheckJob() {

		// Gives one of four answers: "not stating" if no run was ever started, "processing" while
		// running, 500 with the stored error, or else the result list.
		if (localThread==null){
			String response = "{\"message\":\"not stating\"}";
			return Response.ok(response).build();
		}
		if (localThread.isWorking){
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}

		try {

			if (localThread.errorMessage!=null) {
				String response = "{\"message\":\"" +  localThread.errorMessage + "\"}";
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
			}

			return Response.ok(localThread.processResultList).build();

		} catch ( Exception e ) {
			String response = "{\"message\":\"" +  e.getMessage() + "\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
	}
	// An inner, non-static class, so run() can use the controller's services and
	// doSaveProcessResultList.
	class LocalThread  extends Thread {

		Map<String, Serializable> parameters;
		ConfluenceUser currentUser;
		List<ProcessResult> processResultList = null;
		String errorMessage;
		/**
		 * Volatile so polling request threads see its changes. Because the results and the error
		 * are written before the finally block clears this flag, a reader that sees false also
		 * sees those fields.
		 */
		volatile boolean isWorking;
		public LocalThread(ConfluenceUser currentUser,Map<String, Serializable> parameters) {

			this.parameters = parameters;
			this.currentUser =currentUser;
			this.isWorking =false;
			this.errorMessage =null;

		}

		@Override
		public void run() {

			try {

				long startTime = System.currentTimeMillis();
				this.isWorking = true;
				IUMWatcherJob.getInstance().injectService( helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
				List<ProcessResult> processResultList = IUMWatcherJob.getInstance().doProcessingJob (parameters);
				long stopTime = System.currentTimeMillis();
				long elapsedTime = stopTime - startTime;
				// The list is stored before saving, so if saving throws, both processResultList
				// and errorMessage are set, and jobcheck reports the error.
				this.processResultList = processResultList;
				doSaveProcessResultList(processResultList,parameters,elapsedTime);
			} catch (Exception e) {
				LOG.error("Exception: " + e.getMessage(), e);
				try {
					this.errorMessage = e.getMessage();
				} catch (Exception ex) {
					LOG.error("Exception: " + ex.getMessage(), ex);
					throw new RuntimeException(ex);
				}
			} finally {
				// Cleared on both success and failure, and only after the results or the error are
				// stored.
				this.isWorking = false;
			}
		}

	}

	// Saves one record per ProcessResult. Each record gets the same user and the total elapsed
	// time; for example, three results from a 1200 ms run give three records that all show 1200.
	private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
		String currentUser = (String)parameters.get("current_user");
		for (ProcessResult processResult : processResultList ){
			jobResultRepository.save(JobResultDTO.createJobResult(processResult,currentUser,elapsedTime));
		}
	}


	@Path("/jobresults")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLatestJobResults() {
		// Answers 500 when no repository was injected, instead of failing inside the stream.
		if (jobResultRepository == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}

		// Passes 0 and 10 to findAll and converts each returned record with JobResultDTO.fromAO.
		List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResultRepository.findAll(0,10))
				.map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());

		return Response.ok(jobResultDTOList).build();


	}
}
