/*
 * Logs its resolved configuration and returns a single CleanJob result without changing any users
 * or groups. It reads the IUM group list from DAO for both sides of the result. It takes the
 * inactivity interval, repeat interval and starting point from the parameters and replaces
 * non-positive values with defaults. Like the other jobs it is a lazily created singleton whose
 * services are set through injectService.
 */
package de.landevex.apps.confluence.ium.job;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMFakeJob implements IJob {

  private Logger LOG = LoggerFactory.getLogger(IUMFakeJob.class);

  private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private static IUMFakeJob instance;

  private IUMHelperService helperService;

  private IUMHelperCacheService iumHelperCacheService;

  private JobResultRepository jobResultRepository;

  private HelperTrialProcessing helperTrialProcessing;

  private IUMFakeJob() {

  }

  public static IUMFakeJob getInstance() {

    if (instance == null) {
      instance = new IUMFakeJob();
    }
    return instance;
  }

  @Override
  public void injectService(HelperTrialProcessing helperTrialProcessing,IUMHelperService helperService, IUMHelperCacheService iumHelperCacheService,
                            JobResultRepository jobResultRepository) {
    instance.helperService = helperService;
    this.iumHelperCacheService = iumHelperCacheService;
    this.jobResultRepository = jobResultRepository;
    this.helperTrialProcessing=helperTrialProcessing;
  }

  @Override
  public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMFakeJob Process #[" + SDF.format(new Date()) + "] ");
    }

    List<ProcessResult> processResultList = new ArrayList<ProcessResult>();

    String enableGroups = DAO.getIUMGroups();
    String disableGroups = DAO.getIUMGroups();

    // The map must hold a Long under this key and under repeat_interval, and an Integer under
    // starting_from. A missing key fails on unboxing with a NullPointerException; a different type
    // fails with a ClassCastException.
    long inactivityInterval = (Long) parameters.get("inactivity_interval");
    // Zero or a negative value falls back to JobData.DEFAULT_USER_INACTIVITY_INTERVAL. The repeat
    // interval falls back to 60 and the starting point to 1 in the same way.
    if (inactivityInterval <= 0) {
      inactivityInterval = JobData.DEFAULT_USER_INACTIVITY_INTERVAL;
    }

    long repeatInterval = (Long) parameters.get("repeat_interval");
    if (repeatInterval <= 0) {
      repeatInterval = 60;
    }

    int startingFrom = (Integer) parameters.get("starting_from");
    if (startingFrom <= 0) {
      startingFrom = 1;
    }

    String removalCronExpression = (String) parameters.get("removalCronExpression");

    // Added before any logging, so the returned list holds exactly this one entry.
    ProcessResult processResult = new ProcessResult("CleanJob", enableGroups, disableGroups);
    processResultList.add(processResult);

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMFakeJob Process with groups={} interval={} at [ {} ] ", enableGroups, inactivityInterval, SDF.format(new Date()));
    }

    // Logged at warn level so the resolved values appear even when debug logging is off.
    LOG.warn("IUMFakeJob Process with groups={}/{} interval={} [{} / {}] at [ {} ] ", disableGroups, enableGroups, inactivityInterval, repeatInterval, startingFrom, SDF.format(new Date()));

    processResult.setElapsedTime(System.currentTimeMillis() - processResult.getStartTimestamp());

    return processResultList;
  }

}
