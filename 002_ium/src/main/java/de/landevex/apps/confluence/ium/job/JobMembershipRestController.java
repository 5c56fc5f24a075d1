/*
 * Exposes REST endpoints under /mjob for inspecting and driving the membership job through
 * MonitorJobRunner. The config endpoints report scheduler state, and start and stop replace or
 * remove the schedule. A manual run goes through runnow, which starts a background LocalThread
 * kept in the static localThread field. Callers then poll jobcheck until that thread's isWorking
 * flag drops, and get either its results or its error message. The thread saves each ProcessResult
 * through JobResultRepository, and jobresults reads stored results back as DTOs.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.repository.IUMAlertRepository;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.repository.PocketRepository;
import de.landevex.apps.confluence.ium.servlet.ServletHelper;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.Constants;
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
import jakarta.ws.rs.core.Response.Status;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * JAX-RS resource rooted at /mjob; request bodies may be HTML or JSON, and every response is JSON.
 */
@Path("/mjob")
@Consumes({ MediaType.TEXT_HTML, MediaType.APPLICATION_JSON })
@Produces(MediaType.APPLICATION_JSON)
@Component
public class JobMembershipRestController {

	private static final Logger LOG = LoggerFactory.getLogger(JobMembershipRestController.class);

	private final MonitorJobRunner monitorJobRunner;
	// These services are handed to the IUMMembershipJob singleton before every run, both when
	// scheduling in startDebugJob and inside LocalThread.run.
	private final IUMHelperService helperService;
	private final IUMHelperCacheService iumHelperCacheService;
	private final JobResultRepository jobResultRepository;

	private final IUMAlertRepository alertRepository;
	private final PocketRepository pocketRepository;
	private final HelperTrialProcessing helperTrialProcessing;
	// Used only for the admin checks in start, stop and runnow.
	@ComponentImport
	private final UserManager userManager;

	@Inject
	public JobMembershipRestController(MonitorJobRunner monitorJobRunner,
			IUMHelperService helperService,
			IUMHelperCacheService iumHelperCacheService,
			PocketRepository pocketRepository,
			JobResultRepository jobResultRepository,
			IUMAlertRepository alertRepository,
			HelperTrialProcessing helperTrialProcessing, UserManager userManager) {
		this.monitorJobRunner = monitorJobRunner;
		this.helperService = helperService;
		this.iumHelperCacheService = iumHelperCacheService;
		this.pocketRepository= pocketRepository;
		this.jobResultRepository = jobResultRepository;
		this.alertRepository = alertRepository;
		this.helperTrialProcessing = helperTrialProcessing;
		this.userManager = userManager;
	}

	@Path("/config")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getCurrentConfig() {
		// Every value is stored as a string, so the response is a flat JSON object of string
		// fields.
		Map<String, String > map = new HashMap();

		map.put("membership_repeat_interval", String.valueOf(Constants.MEMBERSHIP_REPEAT_INTERVAL));
		map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMMembershipJob.class)));

		// getJobDetails is called once for the null check and again for the value, so each call
		// goes to the runner separately.
		if(monitorJobRunner.getJobDetails(IUMMembershipJob.class) != null) {
			map.put("jobDetails", convert2String(monitorJobRunner.getJobDetails(IUMMembershipJob.class)));
		}
		// Each job under this runner key gets an indexed key; two jobs produce jobDetails0 and
		// jobDetails1 next to the single jobDetails entry.
		List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMMembershipJob.class);
		if (details != null) {
			for (int i = 0; i < details.size(); i++) {
				map.put("jobDetails" + i, details.get(i).toString());
			}
		}
		// Run timestamps are added only while the runner reports the job as working;
		// convert2String turns a missing date or run into an empty string.
		if(monitorJobRunner.isWorking(IUMMembershipJob.class)) {
			map.put("lastRunForJob", convert2String(monitorJobRunner.getLastRunForJob(IUMMembershipJob.class)));
			map.put("lastSuccessfulRunForJob", convert2String(monitorJobRunner.getLastSuccessfulRunForJob(IUMMembershipJob.class)));
			map.put("nextRunDate", convert2String(monitorJobRunner.getNextRunDate(IUMMembershipJob.class)));
		}

		return Response.ok(map).build();
	}

	@Path("/config")
	@POST
    @Produces(MediaType.APPLICATION_JSON)
	public Response setCurrentConfig(@QueryParam("membership_repeat_interval") String repeatinterval) {
		// Answers with the same configuration map that the GET variant builds.
		return getCurrentConfig();
	}

	@Path("/start")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response startDebugJob() {
		// Non-admins get 403 before the scheduler is touched.
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Status.FORBIDDEN).build();
		}
		try {

			// Any existing schedule for this runner key is removed first, so only one schedule
			// exists afterwards; a SchedulerServiceException from either step becomes a 400
			// carrying its message.
			monitorJobRunner.doUnSchedule(IUMMembershipJob.class);

			// The singleton gets its services before scheduling, so it has them when the scheduler
			// later invokes it.
			IUMMembershipJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
			IUMMembershipJob.getInstance().injectService(alertRepository);
			String jobKey = monitorJobRunner.doSchedule(
					JobDataUtils.createFakeIUMMembershipJobData(),
					IUMMembershipJob.getInstance());
			if (LOG.isDebugEnabled()) {
				LOG.debug("jobKey= " + jobKey);
			}
			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	@Path("/stop")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response stopDebugJob() {
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Status.FORBIDDEN).build();
		}
		try {
			monitorJobRunner.doUnSchedule(IUMMembershipJob.class);
			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	// Shared by all requests, it holds the most recent manual run, and jobcheck reads it; it is
	// null until the first runnow.
	private static LocalThread localThread = null;

	@Path("/runnow")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response runNowsJob() {
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Status.FORBIDDEN).build();
		}
		// Locking on the class object means two concurrent runnow calls cannot both find no
		// running thread and each start one.
		synchronized (JobMembershipRestController.class) {
		// While a run is in progress, the caller gets the same processing answer and no second
		// thread is started.
		if(localThread!=null && localThread.isWorking ) {
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}

		try {
			Map<String, Serializable> parameters = new HashMap<String, Serializable>();
			parameters.put("membership_repeat_interval", String.valueOf(Constants.MEMBERSHIP_REPEAT_INTERVAL));
			// This fallback name is recorded when no user is bound to the request thread.
			String currentUser = "IUMPlugin";
			if(AuthenticatedUserThreadLocal.get()!=null) {
				currentUser = AuthenticatedUserThreadLocal.get().getName();
			}
			parameters.put("current_user", currentUser);

			// isWorking is set before start(), so a jobcheck arriving before run() begins sees
			// processing rather than a finished run with null results.
			localThread = new LocalThread(currentUser, parameters);
			localThread.isWorking = true;
			localThread.start();

			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		} catch (Exception e) {
			// A failure while building or starting the thread gives a 500 with the exception
			// message in a message field.
			String response = "{\"message\":\"" + e.getMessage() + "\"}";
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		}
	}

	@Path("/jobcheck")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response runNowsCheckJob() {
		// Before any runnow call, there is nothing to report.
		if(localThread==null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.ok(response).build();
		}
		if(localThread.isWorking ) {
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}

		try {
			// errorMessage is set only by the thread's catch block, so a failed run answers 500
			// with that message.
			if(localThread.errorMessage!=null) {
				String response = "{\"message\":\"" + localThread.errorMessage + "\"}";
				return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
			}
			// On success, the ProcessResult list from the last run is returned as the JSON body.
			return Response.ok(localThread.processResultList).build();
		} catch (Exception e) {
			String response = "{\"message\":\"" + e.getMessage() + "\"}";
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
	}

	@Path("/jobresults")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getLatestJobResults() {
		if(jobResultRepository==null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}


		// findAll receives the fixed arguments 0 and 10, and each stored JobResult is mapped to a
		// JobResultDTO.
		List<JobResultDTO> jobResultDTOList = Arrays
				.stream(jobResultRepository.findAll(0, 10))
				.map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());

		return Response.ok(jobResultDTOList).build();
	}

	// An inner class so that run() can reach the controller's injected services and
	// doSaveProcessResultList.
	class LocalThread extends Thread {
		Map<String, Serializable> parameters;
		String currentUser;
		List<ProcessResult> processResultList = null;
		String errorMessage;
		boolean isWorking;

		public LocalThread(String currentUser, Map<String, Serializable> parameters) {
			this.parameters = parameters;
			this.currentUser = currentUser;
			this.isWorking = false;
			this.errorMessage = null;
		}

		@Override
		public void run() {
			try {
				// The elapsed time covers service injection and processing, but not saving the
				// results.
				long startTime = System.currentTimeMillis();
				// State is written through the static localThread, not this, so a request reading
				// localThread sees it.
				localThread.isWorking = true;

				// set up all the needed services
				IUMMembershipJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
				IUMMembershipJob.getInstance().injectService(alertRepository);

				parameters.put("current_user", currentUser);
				List<ProcessResult> processResultList = IUMMembershipJob.getInstance()
						.doProcessingJob(parameters);
				long stopTime = System.currentTimeMillis();
				long elapsedTime = stopTime - startTime;

				// Results are published on the shared thread before saving; jobcheck returns them
				// only after the finally block clears isWorking.
				localThread.processResultList = processResultList;

				// One JobResult row is saved per ProcessResult, each stamped with the same user
				// and elapsed time.
				doSaveProcessResultList(processResultList, parameters,  elapsedTime);
			} catch (Exception e) {
				// After a failure, only the message is kept for jobcheck, and no results are
				// saved.
				LOG.error("Exception: " + e.getMessage(), e);
				try {
					localThread.errorMessage = e.getMessage();

				} catch (Exception ex) {
					LOG.error("Exception: " + ex.getMessage(), ex);
					throw new RuntimeException(ex);
				}
			} finally {
				// Cleared in every case, so jobcheck moves from processing to either the results
				// or the error.
				localThread.isWorking = false;
			}
		}
	}

	private void doSaveProcessResultList(List<ProcessResult> processResultList,
			Map<String, Serializable> parameters,
			long elapsedTime) {
		// Reads back the user name that runNowsJob and run() put into the parameters.
		String currentUser = (String) parameters.get("current_user");
		for (ProcessResult processResult : processResultList) {
			jobResultRepository
					.save(JobResultDTO
						.createJobResult(processResult, currentUser, elapsedTime));

		}

	}

	// A null value becomes an empty string, so an absent next run date is reported as "" rather
	// than "null".
	private <T> String convert2String(T t) {
		return t != null ? t.toString() : "";
	}
}
