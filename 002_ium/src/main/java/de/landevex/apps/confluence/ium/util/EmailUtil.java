package de.landevex.apps.confluence.ium.util;

import com.atlassian.spring.container.ContainerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mail checks.
 */
public final class EmailUtil {
    private static final Logger LOG = LoggerFactory.getLogger(EmailUtil.class);

    private EmailUtil() {
    }

    /** True when the host has a mail server set up (its "mailServerManager" component). */
    public static boolean checkMailServer() {
        try {
            return ContainerManager.getComponent("mailServerManager") != null;
        } catch (Exception e) {
            LOG.debug("No mail server: " + e.getMessage());
            return false;
        }
    }
}
