/*
 * Applies pending access changes held in a shared LandevexAccessMap. On each run it walks the
 * map's user names and picks out entries of type IntentRemoveAccess. For each of those it removes
 * the user from the entry's enable groups under elevated admin permission, drops the entry from
 * the map and records a ProcessResult. The single instance comes from getInstance, and its
 * services and map must be injected before doProcessingJob runs.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.crowd.exception.PermissionException;

import de.landevex.apps.bitbucket.ium.job.access.LandevexAccessMap;
import de.landevex.apps.bitbucket.ium.job.access.IUMBaseAccess;
import de.landevex.apps.bitbucket.ium.job.access.IntentRemoveAccess;
import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMAccessJob implements IJob {
	
    private Logger LOG = LoggerFactory.getLogger(IUMAccessJob.class);
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Created lazily by getInstance; the injectService methods write through this reference, so
	 * getInstance must run before them or they throw NullPointerException.
	 */
	private static IUMAccessJob instance = null;
    
    private PermissionService permissionService;
    private PocketRepository pocketRepository;
    private JobResultRepository jobResultRepository;
    private SecurityService securityService;
    private UserAdminService userAdminService;
    private LandevexAccessMap landevexAccessMap;

    private IUMAccessJob() {
    }

    public static IUMAccessJob getInstance() {
		if (instance == null) {
			instance = new IUMAccessJob();
		}
		return instance;
	}

	@Override
	public void injectService(
			PocketRepository pocketRepository, 
			JobResultRepository jobResultRepository,
			SecurityService securityService,
	        final UserAdminService userAdminService) {
		instance.pocketRepository = pocketRepository;
		instance.jobResultRepository = jobResultRepository;
		instance.securityService = securityService;
		instance.userAdminService = userAdminService;
	}

    @Override
    public void injectService(final PermissionService permissionService) {
		instance.permissionService = permissionService;
    }

	@Override
	public void injectService(LandevexAccessMap landevexAccessMap) {
		this.landevexAccessMap = landevexAccessMap;
	}

	/**
	 * The parameters map is not read; all input comes from the injected access map.
	 */
	@Override
    public List<ProcessResult> doProcessingJob(Map<String /* name */, Serializable /* Object */> parameters) throws PermissionException {
		
		long timestamp = System.currentTimeMillis();
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMAccessJob start process #[" + SDF.format(new Date()) + "] ");
		}

		List<ProcessResult> processResultList = new ArrayList<>();
		
        for (String username : landevexAccessMap.getKeys()) {
        	IUMBaseAccess baseAccess = landevexAccessMap.getValue(username);
			if (LOG.isDebugEnabled()) {
				LOG.debug("IUMAccessJob groups = {} -> {}  at [ {} ] ", 
						baseAccess.getDisableGroups(), 
						baseAccess.getEnableGroups(), 
						SDF.format(new Date()));
			}
            // Entries of any other access type stay in the map untouched for a later run.
            if (baseAccess instanceof IntentRemoveAccess) {
				// The boolean result is not checked, so the map entry is removed and a result
				// recorded even when a group removal failed.
				removeUserFromGroup(username, baseAccess.getArrayEnableGroups());
				
				landevexAccessMap.remove(username);
				
				ProcessResult processResult = new ProcessResult("AccessJob", baseAccess.getEnableGroups(), baseAccess.getDisableGroups());	
				processResultList.add(processResult);
        	}
        }

		if (LOG.isDebugEnabled()) {
			// Elapsed time is whole seconds by integer division, e.g. 1999 ms is logged as 1.
			LOG.debug("IUMAccessJob end process #[" + SDF.format(new Date()) + "]  time spent (sec) = " + String.valueOf((System.currentTimeMillis() - timestamp) / 1000));
		}
        return processResultList;
    }
    
	/**
	 * Runs the removals as an admin under the "Landevex" context. The loop stops at the first
	 * group that throws, so later groups are not tried and false is returned; true means every
	 * group was processed.
	 */
	private boolean removeUserFromGroup(String usename, String[] groups) {
		
		boolean retVal = securityService
		.withPermission(Permission.ADMIN, "Landevex")
		.call(() -> {
				try {
					for (String group : groups) {
						userAdminService.removeUserFromGroup(group, usename);
					}
			    } catch (Exception e) {
				    LOG.error("Exception[removeUserFromGroup]: " + e.getMessage());
				    return false;
			    }
		
				return true;
			});
			
		return retVal;
	}

	/**
	 * Adds the user to each group with one call per group, passing a one-element set. As with
	 * removal, the first exception stops the loop and yields false.
	 */
	private boolean addUserToGroup(String usename, String[] groups) {
		
		boolean retVal = securityService
		.withPermission(Permission.ADMIN, "Landevex")
		.call(() -> {
				try {
		    	  for (String group : groups) {
		    		  userAdminService.addUserToGroups(usename, Collections.singleton(group));
		    	  }
		      } catch (Exception e) {
		    	  LOG.error("Exception[removeUserFromGroup]: " + e.getMessage());
		    	  return false;
		      }

				return true;
		});
			
		return retVal;
	}
}
