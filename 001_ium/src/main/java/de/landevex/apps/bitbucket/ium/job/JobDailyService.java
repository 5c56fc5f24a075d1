/*
 * Exported service that wraps MonitorJobRunner for IUMDailyJob. start and stop change its schedule
 * and report success as a boolean, and the getters pass through the runner's status for that job.
 * findLatest reads stored job results as DTOs. Unlike /djob/start, it schedules with
 * createIUMDailyJobData rather than the fake data.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.apps.bitbucket.ium.model.JobResult;
import de.landevex.apps.bitbucket.ium.model.JobResultDTO;
import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ExportAsService({JobDailyService.class})
@Named("JobDailyService")
public class JobDailyService
{
	private static final Logger LOG = LoggerFactory.getLogger(JobDailyService.class);

	private final MonitorJobRunner monitorJobRunner;
	private final JobResultRepository jobResultRepository;
	
	@Inject
	public JobDailyService(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository) {
		this.monitorJobRunner = monitorJobRunner;
		this.jobResultRepository = jobResultRepository;
	}

    // Unschedules and then schedules the singleton. Any exception from either step is logged and
    // returned as false instead of being thrown, so callers must check the result.
    public boolean start() {
		try {
			if ( LOG.isDebugEnabled() ) {
				  LOG.debug("JobDailyService call start");
			}
		    monitorJobRunner.doUnSchedule(IUMDailyJob.class);
		    monitorJobRunner.doSchedule( JobDataUtils.createIUMDailyJobData() , IUMDailyJob.getInstance() );
		    return true;
		} catch (Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception" + msg, e );
			return false;
		}
    }

    // Returns false, after logging, if unscheduling throws.
    public boolean stop() {
		try {
			if ( LOG.isDebugEnabled() ) {
				  LOG.debug("JobDailyService doStop");
			}
		    monitorJobRunner.doUnSchedule(IUMDailyJob.class);
		    return true;
		} catch (Exception e) {
			  String msg = e.getMessage();
			  LOG.error("Exception" + msg, e );
			  return false;
		}
    }
    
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
    
    // idx and ctx are handed to findAll unchanged, and each JobResult becomes a DTO through
    // fromAO, in the order findAll returns them.
    public List<JobResultDTO> findLatest(int idx, int ctx) {
    	JobResult[] jobResults = jobResultRepository.findAll(idx, ctx);
    	List<JobResultDTO> jobResultDTOList = 
    			Arrays.stream( jobResults )
			 	   .map(jobResult -> JobResultDTO.fromAO(jobResult) )
        		   .collect(Collectors.toList());
    	return jobResultDTOList;
    }
    
}
