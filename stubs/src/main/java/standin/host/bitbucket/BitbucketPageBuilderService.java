// Stand-in host service: the web resources required while serving the current request, written as
// script/link tags pointing at the host's /download/resources/<pluginKey>:<moduleKey>/<file>.
package standin.host.bitbucket;

import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.AssembledResources;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;
import com.atlassian.webresource.api.assembler.WebResourceSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.w3c.dom.Element;

import standin.host.Descriptor;
import standin.host.Host;

@Named
public class BitbucketPageBuilderService implements PageBuilderService {
    private final Host host;
    private final ThreadLocal<Set<String>> required = ThreadLocal.withInitial(LinkedHashSet::new);

    @Inject
    public BitbucketPageBuilderService(Host host) {
        this.host = host;
    }

    @Override
    public WebResourceAssembler assembler() {
        return new WebResourceAssembler() {
            @Override
            public RequiredResources resources() {
                return new RequiredResources() {
                    @Override
                    public RequiredResources requireWebResource(String moduleCompleteKey) {
                        required.get().add(moduleCompleteKey);
                        return this;
                    }
                };
            }

            @Override
            public AssembledResources assembled() {
                return () -> {
                    List<String> keys = new ArrayList<>(required.get());
                    required.remove();
                    return (writer, urlMode) -> write(keys, writer, urlMode);
                };
            }
        };
    }

    private void write(List<String> keys, java.io.Writer writer, UrlMode urlMode) {
        String pluginKey = host.getDescriptor().getPluginKey();
        String base = urlMode == UrlMode.ABSOLUTE ? host.getBaseUrl() : "";
        try {
            for (String key : keys) {
                int colon = key.indexOf(':');
                // A key whose plugin part is not the host descriptor's plugin key is skipped
                // without output, and dependency elements of a module are not followed. The real
                // web-resource manager serves modules of any plugin and includes their
                // dependencies.
                Descriptor.Module module = colon < 0 || !key.substring(0, colon).equals(pluginKey) ? null
                        : host.getDescriptor().getModule(key.substring(colon + 1));
                if (module == null) {
                    continue;
                }
                for (Element r : module.children("resource")) {
                    String name = r.getAttribute("name");
                    String url = base + "/download/resources/" + key + "/" + name;
                    // Only .js and .css names produce tags, one unbatched URL per file; resources
                    // with other names are dropped.
                    if (name.endsWith(".js")) {
                        writer.write("<script type=\"text/javascript\" src=\"" + url + "\"></script>\n");
                    } else if (name.endsWith(".css")) {
                        writer.write("<link type=\"text/css\" rel=\"stylesheet\" href=\"" + url + "\" media=\"all\">\n");
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
