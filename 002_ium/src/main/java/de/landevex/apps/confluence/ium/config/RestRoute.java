package de.landevex.apps.confluence.ium.config;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The REST routes (URI parts) stored under "urlRest", separated by commas or line breaks, loaded
 * on first use. When any route is configured the built-in default route is held too; it is not
 * shown on the admin page.
 */
public final class RestRoute {

    public static final String DEFAULT_ROUTE = "/rest/IUM/latest/disable/";

    private static final RestRoute INSTANCE = new RestRoute();

    private volatile String[] routes;

    private RestRoute() {
    }

    public static RestRoute getInstance() {
        return INSTANCE;
    }

    public void updateRestRoute(String value) {
        Set<String> parsed = split(value);
        if (!parsed.isEmpty()) {
            parsed.add(DEFAULT_ROUTE);
        }
        routes = parsed.toArray(new String[0]);
    }

    public boolean isEmpty() {
        return getAllRestRoutes().length == 0;
    }

    public String[] getAllRestRoutes() {
        if (routes == null) {
            updateRestRoute(DAO.getUrlRest());
        }
        return routes;
    }

    /** The stored routes without the default one, comma separated, for display. */
    public static String removeDefaultRoute(String value) {
        Set<String> parsed = split(value);
        parsed.remove(DEFAULT_ROUTE);
        return String.join(",", parsed);
    }

    private static Set<String> split(String value) {
        if (value == null) {
            return new LinkedHashSet<>();
        }
        return Arrays.stream(value.split("[,\\r\\n]+")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
