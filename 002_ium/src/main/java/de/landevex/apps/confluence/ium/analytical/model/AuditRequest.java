/*
 * Bean a JSON mapper fills through the no-argument constructor and the setter; if the body has no
 * auditStatus it stays false.
 */
package de.landevex.apps.confluence.ium.analytical.model;

/**
 * JSON body of POST /charts/auditstatus.
 */
public class AuditRequest {
    private boolean auditStatus;

    public AuditRequest() {
    }

    public boolean isAuditStatus() { return auditStatus; }
    public void setAuditStatus(boolean auditStatus) { this.auditStatus = auditStatus; }

    @Override
    public String toString() {
        return "AuditRequest{auditStatus=" + auditStatus + '}';
    }
}
