/*
 * Reports whether the service management application is installed and licensed, by asking
 * ApplicationAuthorizationService about SERVICE_DESK.
 */
package de.landevex.apps.jira.logViewer.utils;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Tells whether Jira Service Management is installed on this instance.
 */
@Component
public class ServiceManagementChecker {
    /**
     * Also used by LogsAnalyser to test each user's access.
     */
    public static final ApplicationKey SERVICE_DESK = ApplicationKey.valueOf("jira-servicedesk");

    @ComponentImport
    private final ApplicationAuthorizationService applicationAuthorizationService;

    @Inject
    public ServiceManagementChecker(ApplicationAuthorizationService applicationAuthorizationService) {
        this.applicationAuthorizationService = applicationAuthorizationService;
    }

    /**
     * True only when the application is both installed and licensed.
     */
    public boolean isServiceDeskInstalled() {
        return applicationAuthorizationService.isApplicationInstalledAndLicensed(SERVICE_DESK);
    }
}
