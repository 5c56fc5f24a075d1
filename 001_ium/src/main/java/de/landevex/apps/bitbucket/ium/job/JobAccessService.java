package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Starts and stops the scheduled IUMAccessJob (settings from JobDataUtils.createIUMAccessJobData).
 */
@ExportAsService({JobAccessService.class})
@Component("JobAccessService")
public class JobAccessService {
    private static final Logger LOG = LoggerFactory.getLogger(JobAccessService.class);

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;

    @Inject
    public JobAccessService(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
    }

    public boolean start() {
        try {
            monitorJobRunner.doUnSchedule(IUMAccessJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createIUMAccessJobData(), IUMAccessJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return false;
        }
    }

    public boolean stop() {
        try {
            monitorJobRunner.doUnSchedule(IUMAccessJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return false;
        }
    }

    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMAccessJob.class);
    }
}
