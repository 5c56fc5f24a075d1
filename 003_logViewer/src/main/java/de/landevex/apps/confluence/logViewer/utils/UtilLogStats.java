/*
 * Keeps one LogStats per HTTP session under the logStats attribute, creating it on first access
 * and dropping it on clear.
 */
package de.landevex.apps.confluence.logViewer.utils;

import de.landevex.apps.confluence.logViewer.log.LogStats;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilLogStats {
    public static final String LOG_STATS = "logStats";
    private static final Logger LOG = LoggerFactory.getLogger(UtilLogStats.class);

    public static LogStats getLogStats(HttpSession session) {

        Object obj = session.getAttribute(LOG_STATS);
        if (obj != null) {
            try {
                // If the stored attribute is not a LogStats, this cast throws; the error is logged
                // and a new LogStats replaces it, which the cast below returns.
                return (LogStats) obj;
            } catch (Exception e) {
                LOG.error("Exception " + e.getMessage(), e);
                obj = new LogStats();
                session.setAttribute(LOG_STATS, obj);
            }
        } else {
            obj = new LogStats();
            session.setAttribute(LOG_STATS, obj);
        }

        final LogStats ls = (LogStats) obj;
        return ls;
    }


    public static void clearSession(HttpSession session) {
        try {
            if (session != null) {
                // Under the Servlet API a null value removes the attribute, so the next
                // getLogStats call starts a new LogStats.
                session.setAttribute(LOG_STATS, null);

            }
        } catch (Exception e) {
            LOG.error("Exception IUMListener " + e.getMessage(), e);
        }
    }

}
