/*
 * Records job messages through Active Objects and reads them back for listing and notification.
 * save maps a DTO onto columns inside one transaction. The readers filter on the integer flags
 * ADMIN_READ and VALID, where 0 means unset. markReadMessage sets ADMIN_READ to 1, so the row
 * drops out of the unread queries. Every reader orders by ID descending, so the row with the
 * highest ID comes first.
 */
package de.landevex.apps.confluence.ium.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.apps.confluence.ium.model.JobMessage;
import de.landevex.apps.confluence.ium.model.JobMessageDTO;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService({JobMessageRepository.class})
@Component("JobMessageRepository")
public class JobMessageRepository {

    private static final Logger logger = LoggerFactory.getLogger(JobMessageRepository.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public JobMessageRepository(ActiveObjects ao)
    {
        this.ao = ao;
    }

    public JobMessage save(JobMessageDTO jobMessageDTO) {
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put("ADMIN_READ", jobMessageDTO.getAdminRead());
        values.put("VALID", jobMessageDTO.getValid());
        values.put("USER_NAME", jobMessageDTO.getUserName());
        values.put("MESSAGE", jobMessageDTO.getMessage());
        values.put("CREATION_TIME", jobMessageDTO.getCreationTime());
        // The enum's getValue() result is stored, not the enum itself, so getMessageType() must
        // not return null here.
        values.put("MESSAGE_TYPE", jobMessageDTO.getMessageType().getValue());
        values.put("ADJUST_SEATS", jobMessageDTO.getAdjustSeats());
        JobMessage response = ao.executeInTransaction(new TransactionCallback<JobMessage>()
        {
            @Override
            public JobMessage doInTransaction()
            {
                JobMessage response = ao.create(JobMessage.class, values);
                return response;
            }
        });
        logger.debug("Successfully save for user {}",jobMessageDTO.getUserName());
        return response;
    }

    public JobMessage[] getLatestMessage(Date date)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getLatestMessage for date  {} ",date);
        }
        // Yields at most one row: the unread message with the highest ID whose creation time is
        // strictly after date. A message stamped exactly at date is skipped. An empty array means
        // there is no such message.
        JobMessage[] queryResult = ao.find(JobMessage.class, Query.select()
                .where("ADMIN_READ= ? AND CREATION_TIME > ? ", 0, date)
                .order("ID DESC")
                .limit(1));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for date  {} ",date);
        }
        return queryResult;
    }

    public JobMessage[] getUnreadMessage()
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getUnreadMessage");
        }
        // Both flags must equal 0, so a message marked read, or one with VALID set to any other
        // value, is excluded. No limit applies, so every matching row is returned.
        JobMessage[] queryResult = ao.find(JobMessage.class, Query.select()
                .where("ADMIN_READ = ?  AND VALID = ? ", 0, 0)
                .order("ID DESC"));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result ");
        }
        return queryResult;
    }

    public JobMessage[] getByUserName(final String userName, final int idx, final int ctx)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Called getByUserName for userName {} ", userName);
        }
        // idx is the number of rows skipped and ctx is the page size. For example, idx 20 and ctx
        // 10 return this user's 21st to 30th rows by descending ID.
        final JobMessage[] queryResult = ao.find(JobMessage.class, Query.select()
                .where("USER_NAME = ? ", userName)
                .order("ID DESC")
                .offset(idx)
                .limit(ctx));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for userName {} ", userName);
        }
        return queryResult;
    }


    public JobMessage[] findAll(int idx, int ctx)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Called findAll from  {} to {}",idx,ctx);
        }
        // Uses the same offset and limit paging as getByUserName, but over every user's messages.
        JobMessage[] queryResult = ao.find(JobMessage.class, Query.select().order("ID DESC").offset(idx).limit(ctx));
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully findAll from  {} to {}",idx,ctx);
        }
        return queryResult;
    }

    public boolean markReadMessage(long id)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Called markReadMessage for date  {} ",id);
        }
        // ID is the primary key, so this matches zero or one row, and the loop below saves at most
        // once.
        JobMessage[] queryResult = ao.find(JobMessage.class, Query.select()
                .where("ID = ? ", id));
        for (JobMessage jobMessage : queryResult) {
            jobMessage.setAdminRead(1);
            jobMessage.save();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully fetch result for date  {} ",id);
        }
        // Returns true only when a row with this id existed and was marked read.
        return queryResult.length > 0;
    }

}
