// Stand-in host: evaluates a module's <condition>/<conditions> elements (web-items, web-resources ...).
package standin.host;

import com.atlassian.plugin.web.Condition;
import com.atlassian.webresource.api.QueryParams;
import com.atlassian.webresource.api.url.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class HostConditions {
    private final Host host;
    private final Map<Element, Object> instances = new ConcurrentHashMap<>();

    public HostConditions(Host host) {
        this.host = host;
    }

    /** True when all conditions directly under the module element pass (none = true). */
    public boolean passes(Element module, Map<String, Object> context) {
        for (Element c : Descriptor.children(module, null)) {
            if ("condition".equals(c.getTagName()) || "conditions".equals(c.getTagName())) {
                if (!evaluate(c, context)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean evaluate(Element e, Map<String, Object> context) {
        boolean result;
        if ("conditions".equals(e.getTagName())) {
            boolean or = "OR".equalsIgnoreCase(e.getAttribute("type"));
            result = !or;
            for (Element c : Descriptor.children(e, null)) {
                if (!"condition".equals(c.getTagName()) && !"conditions".equals(c.getTagName())) {
                    continue;
                }
                boolean r = evaluate(c, context);
                if (or && r) {
                    result = true;
                    break;
                }
                if (!or && !r) {
                    result = false;
                    break;
                }
            }
        } else {
            result = single(e, context);
        }
        return "true".equalsIgnoreCase(e.getAttribute("invert")) != result;
    }

    private boolean single(Element e, Map<String, Object> context) {
        Object cond = instances.computeIfAbsent(e, el -> {
            Object o = host.createObject(el.getAttribute("class"));
            Map<String, String> params = new HashMap<>();
            for (Element p : Descriptor.children(el, "param")) {
                String v = p.getAttribute("value");
                params.put(p.getAttribute("name"), v.isEmpty() ? p.getTextContent().trim() : v);
            }
            if (o instanceof Condition) {
                ((Condition) o).init(params);
            } else if (o instanceof UrlReadingCondition) {
                ((UrlReadingCondition) o).init(params);
            }
            return o;
        });
        if (cond instanceof Condition) {
            return ((Condition) cond).shouldDisplay(context == null ? new HashMap<>() : context);
        }
        if (cond instanceof UrlReadingCondition) {
            UrlReadingCondition u = (UrlReadingCondition) cond;
            Map<String, String> query = urlParams(u);
            // The query comes straight from the condition's own addToUrl and is read back at once,
            // whereas the web resource framework writes those parameters into the resource URL and
            // reads them from the request that serves it; anything the condition adds to the hash
            // is dropped by urlParams.
            return u.shouldDisplay(QueryParams.of(query));
        }
        throw new IllegalStateException("not a condition: " + cond.getClass());
    }

    /** What a URL-reading condition adds to the resource URL. */
    public static Map<String, String> urlParams(UrlReadingCondition u) {
        Map<String, String> query = new HashMap<>();
        u.addToUrl(new UrlBuilder() {
            public void addToQueryString(String key, String value) {
                query.put(key, value);
            }

            public void addToHash(String name, Object value) {
            }
        });
        return query;
    }
}
