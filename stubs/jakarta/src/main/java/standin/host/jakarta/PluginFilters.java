// Stand-in host (jakarta web layer): the part's servlet-filter modules, by location, weight and url-pattern.
package standin.host.jakarta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import standin.host.Descriptor;
import standin.host.Host;

class PluginFilters implements Filter {
    static final List<String> LOCATIONS = List.of("after-encoding", "before-login", "before-decoration", "before-dispatch");

    private static class Entry {
        Filter filter;
        int location;
        int weight;
        List<Pattern> patterns = new ArrayList<>();
    }

    private final List<Entry> entries = new ArrayList<>();

    /** The filters whose location is one of the given ones. */
    PluginFilters(Host host, ServletContext servletContext, List<String> locations) throws ServletException {
        for (Descriptor.Module m : host.getDescriptor().getModules("servlet-filter")) {
            String loc = m.attr("location") == null ? "before-dispatch" : m.attr("location");
            if (!locations.contains(loc)) {
                continue;
            }
            Entry e = new Entry();
            e.filter = (Filter) host.moduleObject(m);
            e.location = LOCATIONS.indexOf(loc);
            e.weight = m.attr("weight") == null ? 100 : Integer.parseInt(m.attr("weight"));
            for (String p : m.childTexts("url-pattern")) {
                e.patterns.add(Pattern.compile(Pattern.quote(p).replace("*", "\\E.*\\Q")));
            }
            Map<String, String> params = m.params();
            e.filter.init(new FilterConfig() {
                public String getFilterName() {
                    return m.getKey();
                }

                public ServletContext getServletContext() {
                    return servletContext;
                }

                public String getInitParameter(String name) {
                    return params.get(name);
                }

                public java.util.Enumeration<String> getInitParameterNames() {
                    return java.util.Collections.enumeration(params.keySet());
                }
            });
            entries.add(e);
        }
        entries.sort(Comparator.comparingInt((Entry e) -> e.location).thenComparingInt(e -> e.weight));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        String path = req.getRequestURI().substring(req.getContextPath().length());
        List<Filter> matching = new ArrayList<>();
        for (Entry e : entries) {
            for (Pattern p : e.patterns) {
                if (p.matcher(path).matches()) {
                    matching.add(e.filter);
                    break;
                }
            }
        }
        new FilterChain() {
            int next = 0;

            public void doFilter(ServletRequest rq, ServletResponse rs) throws IOException, ServletException {
                if (next < matching.size()) {
                    matching.get(next++).doFilter(rq, rs, this);
                } else {
                    chain.doFilter(rq, rs);
                }
            }
        }.doFilter(request, response);
    }

    @Override
    public void destroy() {
        for (Entry e : entries) {
            e.filter.destroy();
        }
    }
}
