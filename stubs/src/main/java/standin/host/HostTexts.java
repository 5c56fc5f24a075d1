// Stand-in host: i18n texts from the host's bundle and the part's i18n resources, per locale.
package standin.host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class HostTexts {
    private final List<String> bases = new ArrayList<>();
    private final Map<Locale, Properties> cache = new ConcurrentHashMap<>();

    public HostTexts(Descriptor descriptor) {
        bases.add("standin/host-i18n");
        if (descriptor != null) {
            for (String loc : descriptor.getI18nLocations()) {
                bases.add(loc.contains("/") ? loc : loc.replace('.', '/'));
            }
        }
    }

    public String text(Locale locale, String key, Object... args) {
        String v = texts(locale).getProperty(key);
        if (v == null) {
            return key;
        }
        return args == null || args.length == 0 ? v : MessageFormat.format(v, args);
    }

    public boolean has(Locale locale, String key) {
        return texts(locale).getProperty(key) != null;
    }

    private Properties texts(Locale locale) {
        return cache.computeIfAbsent(locale, l -> {
            Properties p = new Properties();
            List<String> suffixes = List.of("", "_" + l.getLanguage(), "_" + l);
            for (String base : bases) {
                for (String suffix : suffixes) {
                    load(p, base + suffix + ".properties");
                }
            }
            return p;
        });
    }

    private static void load(Properties into, String path) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                into.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }
}
