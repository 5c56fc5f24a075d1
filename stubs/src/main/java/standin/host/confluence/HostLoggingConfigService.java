// Stand-in host service: bean "loggingConfigService", the logger levels an admin set on the host's logging page.
package standin.host.confluence;

import com.atlassian.confluence.impl.logging.admin.LoggingConfigEntry;

import javax.inject.Named;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Keeps the configured level per logger name and reports them as the product's logging page does. The stand-in
 * logs through slf4j-simple, whose levels are fixed at start, so the levels are recorded, not applied.
 */
@Named("loggingConfigService")
public class HostLoggingConfigService {
    private final Map<String, String> levels = new ConcurrentSkipListMap<>();

    public void setLevelForLogger(String loggerName, String level) {
        levels.put(loggerName, level.toUpperCase(Locale.ROOT));
    }

    public List<LoggingConfigEntry> getLoggerConfig() {
        return levels.entrySet().stream().map(e -> new LoggingConfigEntry(e.getKey(), e.getValue())).toList();
    }
}
