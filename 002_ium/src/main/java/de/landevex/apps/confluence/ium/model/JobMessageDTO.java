package de.landevex.apps.confluence.ium.model;

import de.landevex.apps.confluence.ium.job.MessageType;
import de.landevex.apps.confluence.ium.job.ProcessResult;

import java.util.Date;

/**
 * Plain copy of a JOB_MESSAGE row (licence job messages shown as an admin banner).
 */
public class JobMessageDTO {
    private int id;
    private int adminRead;
    private int valid;
    private String userName;
    private String message;
    private Date creationTime;
    private MessageType messageType;
    private int adjustSeats;

    public static JobMessageDTO fromAO(JobMessage jobMessage) {
        JobMessageDTO dto = new JobMessageDTO();
        dto.id = jobMessage.getID();
        dto.adminRead = jobMessage.getAdminRead();
        dto.valid = jobMessage.getValid();
        dto.userName = jobMessage.getUserName();
        dto.message = jobMessage.getMessage();
        dto.creationTime = jobMessage.getCreationTime();
        dto.messageType = MessageType.fromValue(jobMessage.getMessageType());
        dto.adjustSeats = jobMessage.getAdjustSeats();
        return dto;
    }

    public static JobMessageDTO createJobMessage(ProcessResult processResult, MessageType messageType, String currentUser, long elapsedTime) {
        JobMessageDTO dto = new JobMessageDTO();
        dto.adminRead = 0;
        dto.valid = 1;
        dto.userName = currentUser;
        dto.message = processResult.getMessage();
        dto.creationTime = new Date();
        dto.messageType = messageType;
        dto.adjustSeats = processResult.getAdjustSeats();
        return dto;
    }

    public int getID() { return id; }
    public int getAdminRead() { return adminRead; }
    public int getValid() { return valid; }
    public String getUserName() { return userName; }
    public String getMessage() { return message; }
    public Date getCreationTime() { return creationTime; }
    public MessageType getMessageType() { return messageType; }
    public int getAdjustSeats() { return adjustSeats; }
}
