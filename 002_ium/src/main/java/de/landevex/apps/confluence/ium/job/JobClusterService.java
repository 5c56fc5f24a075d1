/*
 * Controls the cleanup job IUMClusterJob through MonitorJobRunner and reads back its results.
 * start and restart both drop any existing schedule and set a new one from
 * JobDataUtils.createIUMJobData; restart differs only by adding a restart flag to the job
 * parameters. The status calls pass straight to the runner, and findLatest reads stored CleanJob
 * results from JobResultRepository. Scheduling failures are logged and returned as false.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.apps.confluence.ium.model.JobResult;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService(JobClusterService.class)
@Component("JobClusterService")
public class JobClusterService {
	private static final Logger LOG = LoggerFactory.getLogger(JobClusterService.class);
	
	private final MonitorJobRunner monitorJobRunner;
	private final JobResultRepository jobResultRepository;
	
	@Inject
    public JobClusterService(final MonitorJobRunner monitorJobRunner, final JobResultRepository jobResultRepository) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
    }

	
	public boolean start() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobClusterService call start");
			}
			
			// Unscheduling before scheduling lets the new schedule, built from the settings as
			// they are now, take the place of the old one.
			this.monitorJobRunner.doUnSchedule(IUMClusterJob.class);
			this.monitorJobRunner.doSchedule(JobDataUtils.createIUMJobData(), IUMClusterJob.getInstance());
		  
		
			return true;
		} catch(Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception"+msg, e);
			return false;
		}
	}
	
	
	public boolean restart() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobClusterService call restart");
			}
			
			this.monitorJobRunner.doUnSchedule(IUMClusterJob.class);
			
			JobData jobData = JobDataUtils.createIUMJobData();
			// The flag is added after the data is built, so restart keeps every other value
			// createIUMJobData sets and only adds this key.
			jobData.getParameters().put("restart", Boolean.TRUE);
			
			this.monitorJobRunner.doSchedule(jobData, IUMClusterJob.getInstance());
		  
			return true;
		} catch(Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception"+msg, e);
			return false;
		}
	}
	
	
	
	public boolean stop() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobClusterService doStop");
			}
			
			this.monitorJobRunner.doUnSchedule(IUMClusterJob.class);
		  
			return true;
		} catch(Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception"+msg, e);
			return false;
		}
	}
	
	
	public boolean isWorking() {
		return this.monitorJobRunner.isWorking(IUMClusterJob.class);
	}
	
	public JobDetails getJobDetails() {
		return this.monitorJobRunner.getJobDetails(IUMClusterJob.class);
	}
	
	public Date getNextRunDate() {
		return this.monitorJobRunner.getNextRunDate(IUMClusterJob.class);
	}
	
	public RunDetails getLastSuccessfulRunForJob() {
		return this.monitorJobRunner.getLastSuccessfulRunForJob(IUMClusterJob.class);
	}
	
	public List<JobResultDTO> findLatest(int idx, int ctx) {
		
		// Only results stored under the process name CleanJob are requested; idx and ctx go to the
		// repository unchanged.
		JobResult[] jobResults = jobResultRepository.findWithUserRemovedAll(new String[]{"CleanJob"}, idx, ctx);
		// Each stored row becomes a DTO through JobResultDTO.fromAO, in the order the repository
		// returned them.
		List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResults)
				.map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());
		return jobResultDTOList;
	}
}
