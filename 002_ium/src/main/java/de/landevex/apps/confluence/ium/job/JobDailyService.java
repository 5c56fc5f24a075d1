/*
 * Exports start, stop and status operations for the scheduled IUMDailyJob as a plugin service,
 * with every call going through MonitorJobRunner keyed by the job class. start removes the current
 * schedule before registering a new one from createIUMDailyJobData. Exceptions in start and stop
 * are logged and returned as false. findLatest returns stored job results as DTOs without
 * filtering by job name.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.apps.confluence.ium.model.JobResult;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService(JobDailyService.class)
@Component("JobDailyService")
public class JobDailyService {
	
	private static final Logger LOG = LoggerFactory.getLogger(JobDailyService.class);

	@ComponentImport
	private final LocalNotificationService notificationService;
	private final MonitorJobRunner monitorJobRunner;
	private final IUMHelperService helperService;
	private final JobResultRepository jobResultRepository;

	@Inject
	public JobDailyService(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository,
			IUMHelperService helperService, LocalNotificationService notificationService)
	{
		this.monitorJobRunner = monitorJobRunner;
		this.jobResultRepository = jobResultRepository;
		this.helperService = helperService;
		this.notificationService = notificationService;
	}

	/**
	 * Unscheduling first means a repeated start replaces the schedule. If scheduling then fails,
	 * the job is left unscheduled and false is returned.
	 */
	public boolean start() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobDailyService call start");
			}
			monitorJobRunner.doUnSchedule(IUMDailyJob.class);
			monitorJobRunner.doSchedule(JobDataUtils.createIUMDailyJobData(), IUMDailyJob.getInstance());
			return true;
		} catch (Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception" + msg, e);
			return false;
		}
	}

	/**
	 * Returns false only when the runner throws, after logging the exception.
	 */
	public boolean stop() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobDailyService doStop");
			}
			monitorJobRunner.doUnSchedule(IUMDailyJob.class);
			return true;
		} catch (Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception" + msg, e);
			return false;
		}
	}

	/**
	 * The status getters return whatever the runner reports for IUMDailyJob.class, including null.
	 */
	public boolean isWorking() {
		return monitorJobRunner.isWorking(IUMDailyJob.class);
	}

	public JobDetails getJobDetails() {
		return monitorJobRunner.getJobDetails(IUMDailyJob.class);
	}

	public Date getNextRunDate() {
		return monitorJobRunner.getNextRunDate(IUMDailyJob.class);
	}

	public RunDetails getLastSuccessfulRunForJob() {
		return monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyJob.class);
	}
	
	/**
	 * Unlike JobDailyEventService.findLatest, no name filter is passed, so idx and ctx alone shape
	 * the query. An empty result gives an empty list.
	 */
	public List<JobResultDTO> findLatest(int idx, int ctx) {
		JobResult[] jobResults = jobResultRepository.findAll(idx, ctx);
		List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResults).map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());
		return jobResultDTOList;
	}

}
