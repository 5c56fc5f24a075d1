/*
 * Common contract for the IUM processing jobs. A caller first hands each job its repositories and
 * Bitbucket services through the injectService overloads, then runs doProcessingJob with a
 * name-to-value parameter map. The job returns one ProcessResult per unit of work it handled.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.crowd.exception.PermissionException;

import de.landevex.apps.bitbucket.ium.job.access.LandevexAccessMap;
import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface IJob {
    void injectService(
    		PocketRepository pocketRepository,
    		JobResultRepository jobResultRepository,
    		final SecurityService securityService,
            final UserAdminService userAdminService);
	/**
	 * Default does nothing, so jobs that need no PermissionService can ignore this overload.
	 */
	default void injectService(PermissionService permissionService) {
	}
	/**
	 * Default does nothing; only jobs that read the access map override it.
	 */
	default void injectService(LandevexAccessMap landevexAccessMap) {
	}
	/**
	 * Parameter keys and value types are defined by each job; the services must already be
	 * injected when this runs.
	 */
	public List<ProcessResult> doProcessingJob(Map<String /* name */, Serializable /* Object */>  parameters) throws PermissionException;
}
