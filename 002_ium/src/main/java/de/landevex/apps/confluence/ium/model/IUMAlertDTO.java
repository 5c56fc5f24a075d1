package de.landevex.apps.confluence.ium.model;

/**
 * Plain copy of an IUM_ALERT row.
 */
public class IUMAlertDTO {
    private boolean active;
    private boolean admin;
    private boolean user;
    private String userName;
    private Integer type;
    private String message;

    public IUMAlertDTO() {
    }

    public static IUMAlertDTO fromAO(IUMAlert alert) {
        IUMAlertDTO dto = new IUMAlertDTO();
        dto.setActive(alert.isActive());
        dto.setAdmin(alert.isAdmin());
        dto.setUser(alert.isUser());
        dto.setUserName(alert.getUserName());
        dto.setType(alert.getType());
        dto.setMessage(alert.getMessage());
        return dto;
    }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public boolean isAdmin() { return admin; }
    public void setAdmin(boolean admin) { this.admin = admin; }
    public boolean isUser() { return user; }
    public void setUser(boolean user) { this.user = user; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public Integer getType() { return type; }
    public void setType(Integer type) { this.type = type; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
