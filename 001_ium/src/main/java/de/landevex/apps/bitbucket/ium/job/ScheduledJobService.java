/*
 * Holds a job class, a supplier of its JobData and a supplier of the job instance, and drives
 * MonitorJobRunner with them. Both suppliers are called on every start, so settings changed since
 * the last start take effect. Failures in start and stop are logged and reported as false instead
 * of thrown.
 */
package de.landevex.apps.bitbucket.ium.job;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and stops one scheduled job through the MonitorJobRunner; the subclasses name the job and its settings.
 */
public abstract class ScheduledJobService {
    private final Logger log = LoggerFactory.getLogger(getClass());

    protected final MonitorJobRunner monitorJobRunner;
    private final Class<? extends IJob> jobClass;
    private final Supplier<JobData> jobData;
    private final Supplier<? extends IJob> job;

    protected ScheduledJobService(MonitorJobRunner monitorJobRunner, Class<? extends IJob> jobClass, Supplier<JobData> jobData,
                                  Supplier<? extends IJob> job) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobClass = jobClass;
        this.jobData = jobData;
        this.job = job;
    }

    public boolean start() {
        try {
            // Unscheduling first makes start also a restart: any job already scheduled for this
            // class is replaced by one built from the current settings.
            monitorJobRunner.doUnSchedule(jobClass);
            monitorJobRunner.doSchedule(jobData.get(), job.get());
            return true;
        } catch (Exception e) {
            log.error("Exception " + e.getMessage(), e);
            return false;
        }
    }

    public boolean stop() {
        try {
            monitorJobRunner.doUnSchedule(jobClass);
            return true;
        } catch (Exception e) {
            log.error("Exception " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Answers from the runner's view of this job class. Unlike start and stop, exceptions here are
     * not caught.
     */
    public boolean isWorking() {
        return monitorJobRunner.isWorking(jobClass);
    }
}
