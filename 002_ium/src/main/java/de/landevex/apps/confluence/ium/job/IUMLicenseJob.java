/*
 * Keeps the total of shared queue seats within license limits by shrinking the comma-separated
 * queue sizes stored through DAO. doProcessingJob counts users with Confluence access through
 * other groups, sums the queue sizes with getLicenseFromQueues and reads the seat count from the
 * Confluence license. When the total is too high it records a LicenseJob result and calls
 * decrementLicenseFromQueues, which rewrites the stored sizes. Both injectService overloads must
 * run first: the helper service is used without a null check, while a missing LicenseService only
 * leaves the seat count at zero.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.license.LicenseService;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.Constants;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;
import de.landevex.apps.confluence.ium.util.ParseUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMLicenseJob implements IJob {

  private Logger LOG = LoggerFactory.getLogger(IUMLicenseJob.class);

  private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private IUMHelperService helperService;

  private IUMHelperCacheService iumHelperCacheService;

  private JobResultRepository jobResultRepository;

  private LicenseService licenseService;

  private static IUMLicenseJob instance;

  private HelperTrialProcessing helperTrialProcessing;

  private IUMLicenseJob() {
  }

  public static IUMLicenseJob getInstance() {
    if (instance == null) {
      instance = new IUMLicenseJob();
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
  public void injectService(LicenseService licenseService) {
    this.licenseService = licenseService;
  }

  @Override
  public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMLicenseJob Process #[" + SDF.format(new Date()) + "] ");
    }

    List<ProcessResult> processResultList = new ArrayList<>();

    int licenseConsumingPowerUsers = helperService.getUserNamesWithConfluenceAccessOtherIUM().size();
    int licenseFromQueues = getLicenseFromQueues();

    // Stays 0 when there is no license or it states no positive maximum, and with 0 a paid
    // installation never reduces queues. An unlimited license counts as Constants.SERVICE_SEATS.
    int serviceSeats = 0;
    if (licenseService != null && licenseService.retrieve() != null) {
      if (licenseService.retrieve().isUnlimitedNumberOfUsers()) {
        serviceSeats = Constants.SERVICE_SEATS;
      } else if (licenseService.retrieve().getMaximumNumberOfUsers() > 0) {
        serviceSeats = licenseService.retrieve().getMaximumNumberOfUsers();
      }
    }

    // The reserved seat count comes from configuration, with 3 passed to safeParseInt as the
    // fallback.
    int reservedLicense=ParseUtil.safeParseInt(DAO.getReservedLicense(),3);

    // The free version caps the queue total at 5, whatever the seat count: queues summing to 8 are
    // reduced by 3.
    if (ConditionEvaluatorIUMImpl.isFreeVersion()) {
      if (licenseFromQueues > 5) {
        int reducedSharedLicense = licenseFromQueues - 5;
        processResultList.add(new ProcessResult("LicenseJob", String.format("The shared license were reduced by %d", reducedSharedLicense), reducedSharedLicense));
        decrementLicenseFromQueues(reducedSharedLicense);
      }
    } else if (serviceSeats > 0 && licenseFromQueues + licenseConsumingPowerUsers + reservedLicense> serviceSeats) {
      processResultList.add(new ProcessResult("LicenseJob", String.format("Number of users %d vs %d", licenseFromQueues + licenseConsumingPowerUsers + reservedLicense, serviceSeats), licenseFromQueues + licenseConsumingPowerUsers + reservedLicense - serviceSeats));
      decrementLicenseFromQueues(licenseFromQueues + licenseConsumingPowerUsers +reservedLicense - serviceSeats);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMLicenseJob Processed #[" + SDF.format(new Date()) + "] ");
    }

    return processResultList;

  }

  /**
   * Sums every entry of the stored queue sizes, parsing each one with 0 as the fallback.
   */
  private int getLicenseFromQueues() {

    int licenseFromQueues = 0;
    String iumQueueSize[] = DAO.getQueueSize().split(",");
    for (int i = 0; i < iumQueueSize.length; i++) {
      licenseFromQueues += ParseUtil.safeParseInt(iumQueueSize[i], 0);
    }
    return licenseFromQueues;

  }

  // Reduces the queue sizes by cnt in order, leaving each exhausted queue at one seat
  private boolean decrementLicenseFromQueues(int cnt) {

    int licenseFromQueues = 0;
    String iumQueueSize[] = DAO.getQueueSize().split(",");
    // Example with sizes "3,4" and cnt 5: the first queue drops to 1 and frees 2 seats, leaving
    // cnt at 3; the second queue is larger than 3, becomes 1, and cnt ends at 0, so "1,1" is
    // stored and true is returned.
    for (int i = 0; i < iumQueueSize.length; i++) {
      int countQueue = ParseUtil.safeParseInt(iumQueueSize[i], 0);
      if (countQueue > cnt) {
        iumQueueSize[i] = String.valueOf(countQueue - cnt);
        cnt = 0;
        break;
      } else {
        // A queue at 0 is raised to 1 here and adds one to the remaining count. If every queue is
        // used up, the remainder stays positive and false is returned.
        iumQueueSize[i] = String.valueOf(1);
        cnt = cnt - countQueue + 1;
      }
    }
    // The whole list is written back even when cnt was not fully covered.
    DAO.updateQueueSize(String.join(",", iumQueueSize));
    return cnt == 0;
  }

}
