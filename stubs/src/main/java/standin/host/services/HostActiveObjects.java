// Stand-in host: the part's ActiveObjects, with the entities of its "ao" modules.
package standin.host.services;

import com.atlassian.activeobjects.internal.JdbcActiveObjects;
import standin.host.Descriptor;
import standin.host.Host;

import javax.inject.Inject;
import javax.inject.Named;
import java.util.ArrayList;
import java.util.List;

/**
 * Tables are AO_&lt;prefix&gt;_&lt;ENTITY&gt;; the prefix is the host setting "ao.prefix" (the one the part's
 * raw SQL names, e.g. AO_DD5258), else one derived from the plug-in key.
 */
@Named
public class HostActiveObjects extends JdbcActiveObjects {
    @Inject
    public HostActiveObjects(Host host) {
        super(host.getDatabase().getDataSource(),
                host.getSettings().get("ao.prefix", JdbcActiveObjects.tablePrefixFor(host.getDescriptor().getPluginKey())),
                entities(host));
    }

    private static List<Class<?>> entities(Host host) {
        List<Class<?>> res = new ArrayList<>();
        for (Descriptor.Module m : host.getDescriptor().getModules("ao")) {
            for (String name : m.childTexts("entity")) {
                try {
                    res.add(Class.forName(name.trim(), true, Thread.currentThread().getContextClassLoader()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("ao entity not found: " + name, e);
                }
            }
        }
        return res;
    }
}
