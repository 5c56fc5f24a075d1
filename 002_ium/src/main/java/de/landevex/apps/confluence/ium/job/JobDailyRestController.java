/*
 * Serves REST endpoints under /djob that configure, schedule, run and inspect IUMDailyJob. The
 * config GET combines three daily settings from DAO with scheduler status from MonitorJobRunner
 * into one flat string map, and the config POST writes the settings and then returns that same
 * view. start and stop replace or remove the schedule. runnow runs the job's processing at once on
 * a background LocalThread kept in a static field that all requests share, and jobcheck polls that
 * thread until it finishes, returning its results or error. A manual run saves one JobResult per
 * processed result, and jobresults lists stored results.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.DisabledUserManager;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/djob")
@Consumes({ MediaType.TEXT_HTML, MediaType.APPLICATION_JSON })
@Produces(MediaType.APPLICATION_JSON)
@Component
public class JobDailyRestController {

	private static final Logger LOG = LoggerFactory.getLogger(JobDailyRestController.class);
	@ComponentImport
	private final LocalNotificationService notificationService;
	private final MonitorJobRunner monitorJobRunner;
	private final IUMHelperService helperService;
	private final IUMHelperCacheService iumHelperCacheService;
	private final JobResultRepository jobResultRepository;
	private final HelperTrialProcessing helperTrialProcessing;
	@ComponentImport
	private final UserManager userManager;

	@Inject
	public JobDailyRestController(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository,
			IUMHelperService helperService, IUMHelperCacheService iumHelperCacheService,
			LocalNotificationService notificationService, HelperTrialProcessing helperTrialProcessing, UserManager userManager)
	{
		this.monitorJobRunner = monitorJobRunner;
		this.jobResultRepository = jobResultRepository;
		this.helperService = helperService;
		this.iumHelperCacheService = iumHelperCacheService;
		this.notificationService = notificationService;
		this.helperTrialProcessing = helperTrialProcessing;
		this.userManager = userManager;
	}

	// Each value is added only when the runner returns one, so absent entries are missing from the
	// map instead of being null. Every runner value is fetched twice: once for the check and once
	// for the put.
	@Path("/config")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCurrentConfig()
	{
		Map<String, String> map = new HashMap<>();
		map.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
		map.put("daily_starting_from", DAO.getDailyStartingFrom());
		map.put("dailyCronExpression", DAO.getDailyCronExpression());
		map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMDailyJob.class)));
		{
			if (monitorJobRunner.getJobDetails(IUMDailyJob.class) != null) {
				map.put("jobDetails", monitorJobRunner.getJobDetails(IUMDailyJob.class).toString());
			}
			// Every job registered under the runner key gets its own indexed entry; for example,
			// two jobs produce jobDetails0 and jobDetails1.
			List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMDailyJob.class);
			if (details != null) {
				for (int i = 0; i < details.size(); i++) {
					map.put("jobDetails" + i, details.get(i).toString());
				}
			}
			// Last-run and next-run entries are reported only while the runner says the job is
			// working.
			if (monitorJobRunner.isWorking(IUMDailyJob.class)) {
				if (monitorJobRunner.getLastRunForJob(IUMDailyJob.class) != null) {
					map.put("lastRunForJob", monitorJobRunner.getLastRunForJob(IUMDailyJob.class).toString());
				}

				if (monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyJob.class) != null) {
					map.put("lastSuccessfulRunForJob", monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyJob.class).toString());
				}

				if (monitorJobRunner.getNextRunDate(IUMDailyJob.class) != null) {
					map.put("nextRunDate", monitorJobRunner.getNextRunDate(IUMDailyJob.class).toString());
				}
			}
		}
		return Response.ok(map).build();
	}

	// This endpoint is for admins only. All three query values are written even when a parameter
	// is absent, in which case null is passed to the DAO. The response re-reads the config, so it
	// shows what was stored.
	@Path("/config")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval,
			@QueryParam("starting_from") String startingFrom,
			@QueryParam("dailyCronExpression") String dailyCronExpression) {
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		DAO.updateDailyRepeatInterval(repeatinterval);
		DAO.updateDailyStartingFrom(startingFrom);
		DAO.updateDailyCronExpression(dailyCronExpression);

		return getCurrentConfig();
	}

	// For admins only. The old schedule is removed, and the singleton job gets its services before
	// being scheduled with the data from createFakeIUMDailyJobData. A SchedulerServiceException
	// becomes a 400 response carrying its message.
	@Path("/start")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response startDebugJob() {
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			monitorJobRunner.doUnSchedule(IUMDailyJob.class);

			// quick job test

			IUMDailyJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService,
					jobResultRepository);
			String
			jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMDailyJobData(), IUMDailyJob.getInstance());
			if (LOG.isDebugEnabled()) {
				LOG.debug("jobKey= " + jobKey);
			}
			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	// For admins only. It removes the IUMDailyJob schedule, and a scheduler failure becomes a 400
	// response with the exception message.
	@Path("/stop")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response stopDebugJob() {
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			monitorJobRunner.doUnSchedule(IUMDailyJob.class);
			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	// There is one instance for all requests, so a second runnow request finds the first run's
	// thread here.
	private static LocalThread localThread = null;

	@Path("/runnow")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response runNowsJob() {
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		// The lock is taken on the class object, so two concurrent runnow calls cannot both pass
		// the busy check and start two threads.
		synchronized (JobDailyRestController.class) {
		// While a run is in progress, the request returns "processing" and starts no second run.
		if (localThread != null && localThread.isWorking) {
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}

		try {
			Map<String, Serializable> parameters = new HashMap<>();
			parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
			parameters.put("daily_starting_from", DAO.getDailyStartingFrom());
			parameters.put("dailyCronExpression", DAO.getDailyCronExpression());

			ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
			// Without an authenticated user, "IUMPlugin" is recorded; this name is later written
			// into every saved JobResult.
			parameters.put("current_user", currentUser != null ? currentUser.getName() : "IUMPlugin");

			DisabledUserManager disabledUserManager = ComponentLocator.getComponent(DisabledUserManager.class);
			IUMDailyJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService,
					jobResultRepository);
			IUMDailyJob.getInstance().injectService(disabledUserManager);

			localThread = new LocalThread(currentUser, parameters);
			// The flag is set before start() so that a jobcheck arriving right away sees
			// "processing" instead of a finished run with no results.
			localThread.isWorking = true;
			localThread.start();

			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();

		} catch (Exception e) {
			// Any failure while preparing or starting the thread returns a 500 response whose JSON
			// message is the exception text.
			String response = "{\"message\":\"" + e.getMessage() + "\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		}
	}

	// Poll states are: no run yet gives "not stating", a running thread gives "processing", a
	// recorded error gives 500 with that message, and otherwise the last run's result list is
	// returned.
	@Path("/jobcheck")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response runNowsCheckJob() {
		if (localThread == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.ok(response).build();
		}
		if (localThread.isWorking) {
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}

		try {
			if (localThread.errorMessage != null) {
				String response = "{\"message\":\"" + localThread.errorMessage + "\"}";
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
			}
			return Response.ok(localThread.processResultList).build();
		} catch (Exception e) {
			String response = "{\"message\":\"" + e.getMessage() + "\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
	}

	// Passes 0 and 10 to findAll with no job-name filter, unlike JobDailyEventService.findLatest,
	// and converts each result with fromAO in the repository's order.
	@Path("/jobresults")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLatestJobResults() {
		if (jobResultRepository == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResultRepository.findAll(0, 10))
				.map(jobResult -> JobResultDTO.fromAO(jobResult)).collect(Collectors.toList());
		return Response.ok(jobResultDTOList).build();
	}

	// The class is a non-static inner class so that run() can use the controller's services and
	// logger. Its fields are read by request threads calling jobcheck.
	class LocalThread extends Thread {
		Map<String, Serializable> parameters;
		ConfluenceUser currentUser;
		List<ProcessResult> processResultList = null;
		String errorMessage;
		boolean isWorking;

		public LocalThread(ConfluenceUser currentUser, Map<String, Serializable> parameters) {
			this.parameters = parameters;
			this.currentUser = currentUser;
			isWorking = false;
			errorMessage = null;
		}

		/**
		 * The elapsed time covers service injection and doProcessingJob but not saving. The
		 * results field is set before saving, yet jobcheck keeps reporting "processing" until
		 * finally clears the flag.
		 */
		@Override
		public void run() {
			try {

				long startTime = System.currentTimeMillis();
				localThread.isWorking = true;

				DisabledUserManager disabledUserManager = ComponentLocator.getComponent(DisabledUserManager.class);
				IUMDailyJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService,
						jobResultRepository);
				IUMDailyJob.getInstance().injectService(disabledUserManager);

				List<ProcessResult> processResultList = IUMDailyJob.getInstance().doProcessingJob(parameters);
				long stopTime = System.currentTimeMillis();
				long elapsedTime = stopTime - startTime; 
				localThread.processResultList = processResultList;
				// copy proc result in jobResult
				doSaveProcessResultList(processResultList, parameters, elapsedTime);

			} catch (Exception e) {
				LOG.error("Exception: " + e.getMessage(), e);
				try {
					// Only the message is kept, and jobcheck treats a non-null errorMessage as
					// failure even if results were already stored in processResultList.
					localThread.errorMessage = e.getMessage();
				} catch (Exception ex) {
					LOG.error("Exception: " + ex.getMessage(), ex);
					throw new RuntimeException(ex);
				}

			} finally {
				// The flag is cleared on success and on failure alike, so jobcheck stops returning
				// "processing" once run() exits.
				localThread.isWorking = false;
			}
		}
	}

	// Saves one JobResult per ProcessResult, each carrying the same user name and elapsed time;
	// for example, three results with 1200 ms give three rows, each with 1200. An empty list saves
	// nothing.
	private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
		String currentUser = (String) parameters.get("current_user");
		for (ProcessResult processResult : processResultList) {
			jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
		}
	}
}
