/*
 * Persists job run records through Active Objects and serves paged listings of them, highest ID
 * first. save copies a DTO into a column map and creates the row inside one transaction. The
 * finders filter by user name, by a list of PROCESS values, or by those PROCESS values plus a
 * positive USER_REMOVED count. The list filters build an SQL IN clause from processPlaceholders
 * and processParameters. Both helpers must be called on the same array, so that the placeholder
 * count matches the number of bound values. Only findWithUserRemovedAll changes its SQL by
 * database type.
 */
package de.landevex.apps.confluence.ium.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.apps.confluence.ium.model.JobResult;
import de.landevex.apps.confluence.ium.model.JobResultDTO;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService({JobResultRepository.class})
@Component("JobResultRepository")
public class JobResultRepository {

	
	private static final Logger logger = LoggerFactory.getLogger(JobResultRepository.class);
    
	@ComponentImport
    private final ActiveObjects ao;
	
	@Inject
    public JobResultRepository(ActiveObjects ao)
	{
        this.ao = ao;
    }
	
	public JobResult save(JobResultDTO jobResultDTO) {
		logger.debug("Called save for user {}",jobResultDTO.getUserName());
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put("USER_NAME", jobResultDTO.getUserName());
        values.put("USER_COPIED", jobResultDTO.getUserCopied());
        values.put("USER_REMOVED", jobResultDTO.getUserRemoved());
        values.put("SOURCE_GROUPS", jobResultDTO.getSourceGroups());
        values.put("TARGET_GROUP", jobResultDTO.getTargetGroup());
        values.put("START_TIME", jobResultDTO.getStartTime());
        values.put("END_TIME", jobResultDTO.getEndTime());
        values.put("PROCESS", jobResultDTO.getProcess());
        values.put("ERROR", jobResultDTO.getError());
        JobResult response = ao.executeInTransaction(new TransactionCallback<JobResult>()
        {
            @Override
            public JobResult doInTransaction()
            {
            	JobResult response = ao.create(JobResult.class, values);
                return response;
            }
        });
        logger.debug("Successfully save for user {}",jobResultDTO.getUserName());
        return response;
    }

    public JobResult [] getByUserName(String userName)
    {
		if (logger.isDebugEnabled()) {
			logger.debug("Called getByUserName for userName {} ",userName);
		}
    	// This overload is unpaged: it returns all of the user's results, highest ID first.
    	JobResult [] queryResult = ao.find(JobResult.class, Query.select()
    			.where("USER_NAME = ? ", userName)
    			.order("ID DESC"));
		if (logger.isDebugEnabled()) {
			logger.debug("Successfully fetch result for userName {} ",userName);
		}
        return queryResult;
    }
    
    public JobResult [] getByUserName(final String userName, final int idx, final int ctx)
    {
		if (logger.isDebugEnabled()) {
			logger.debug("Called getByUserName for userName {} ",userName);
		}
    	// idx skips rows and ctx caps the count. For example, idx 0 and ctx 25 give the first page
    	// of 25 results.
    	final JobResult [] queryResult = ao.find(JobResult.class, Query.select()
    			.where("USER_NAME = ? ", userName)
    			.order("ID DESC")
    			.offset(idx)
    			.limit(ctx));
		if (logger.isDebugEnabled()) {
			logger.debug("Successfully fetch result for userName {} ",userName);
		}
        return queryResult;
    }

    public JobResult [] findAll(int idx, int ctx)
	{
        if (logger.isDebugEnabled()) {
            logger.debug("Called findAll from  {} to {}",idx,ctx);
        }
        // Applies no filter, so paging runs over every stored result.
        JobResult [] queryResult = ao.find(JobResult.class, Query.select()
                .order("ID DESC")
                .offset(idx)
                .limit(ctx));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully findAll from  {} to {}",idx,ctx);
        }
        return queryResult;
    }
    
    public JobResult [] findAll(String [] process , int idx, int ctx)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Called findAll from  {} to {}",idx,ctx);
        }
        // For process {"a","b"}, the clause becomes PROCESS in ( ?,? ) bound to "a" and "b". The
        // String[] is passed straight in as the Object[] varargs, so each element binds to one
        // placeholder.
        JobResult [] queryResult = ao.find(JobResult.class, Query.select()
                .where("PROCESS in ( " + processPlaceholders(process) + " ) ", processParameters(process))
                .order("ID DESC")
                .offset(idx)
        		.limit(ctx));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully findAll from  {} to {}",idx,ctx);
        }
        return queryResult;
    }

    public JobResult [] findWithUserRemovedAll(String [] process , int idx, int ctx)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Called findWithUserRemovedAll from  {} to {}",idx,ctx);
        }
        JobResult [] queryResult = null;
        // PostgreSQL and Oracle read a double-quoted name as a case-sensitive identifier, so the
        // column is matched exactly as written. The condition USER_REMOVED >0 keeps only runs that
        // removed at least one user.
        if (ao.moduleMetaData().getDatabaseType() ==  DatabaseType.POSTGRESQL  || ao.moduleMetaData().getDatabaseType() ==  DatabaseType.ORACLE ) {
            queryResult = ao.find(JobResult.class, Query.select()
                    .where("PROCESS in ( " + processPlaceholders(process) + " ) AND \"USER_REMOVED\" >0 ", processParameters(process))
                    .order("ID DESC")
                    .offset(idx)
                    .limit(ctx));
        }else if (ao.moduleMetaData().getDatabaseType() ==  DatabaseType.MYSQL) {
            // In MySQL's default mode, double quotes mark a string literal, so the column name is
            // left unquoted here.
            queryResult = ao.find(JobResult.class, Query.select()
                    .where("PROCESS in ( " + processPlaceholders(process) + " ) AND USER_REMOVED >0 ", processParameters(process))
                    .order("ID DESC")
                    .offset(idx)
                    .limit(ctx));

        }else {
            // Any other database type gets the same quoted SQL as PostgreSQL and Oracle.
            queryResult = ao.find(JobResult.class, Query.select()
                    .where("PROCESS in ( " + processPlaceholders(process) + " ) AND \"USER_REMOVED\" >0 ", processParameters(process))
                    .order("ID DESC")
                    .offset(idx)
                    .limit(ctx));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully findAll from  {} to {}",idx,ctx);
        }
        return queryResult;
    }

    // One placeholder per process; an empty array falls back to a single empty-string parameter
    private static String processPlaceholders(String [] process)
    {
        // For example, three processes give "?,?,?", while zero give a single "?" so the IN list
        // is never empty.
        return process.length == 0 ? "?" : String.join(",", Collections.nCopies(process.length, "?"));
    }

    private static Object [] processParameters(String [] process)
    {
        // This pairs with processPlaceholders: the returned array's length always equals the
        // number of placeholders that method produced for the same input.
        return process.length == 0 ? new Object[]{""} : process;
    }
    
}
