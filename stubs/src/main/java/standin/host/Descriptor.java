// Stand-in host: the plug-in's atlassian-plugin.xml, read from the classpath.
package standin.host;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Descriptor {
    private final Element root;
    private final List<Module> modules = new ArrayList<>();
    private final URL location;

    public Descriptor(URL location) throws Exception {
        this.location = location;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        try (InputStream in = location.openStream()) {
            Document doc = f.newDocumentBuilder().parse(in);
            root = doc.getDocumentElement();
        }
        for (Element e : children(root, null)) {
            modules.add(new Module(e));
        }
    }

    /**
     * Reads the one atlassian-plugin.xml the context class loader finds, whereas the plug-in
     * framework reads a descriptor from each installed plug-in artifact.
     */
    public static Descriptor fromClasspath() throws Exception {
        URL url = Thread.currentThread().getContextClassLoader().getResource("atlassian-plugin.xml");
        if (url == null) {
            throw new IllegalStateException("no atlassian-plugin.xml on the classpath");
        }
        return new Descriptor(url);
    }

    public URL getLocation() {
        return location;
    }

    public String getPluginKey() {
        return root.getAttribute("key");
    }

    public String getPluginName() {
        return root.getAttribute("name");
    }

    public List<Module> getModules() {
        return modules;
    }

    public List<Module> getModules(String type) {
        List<Module> res = new ArrayList<>();
        for (Module m : modules) {
            if (m.getType().equals(type)) {
                res.add(m);
            }
        }
        return res;
    }

    public Module getModule(String key) {
        for (Module m : modules) {
            if (key.equals(m.getKey())) {
                return m;
            }
        }
        return null;
    }

    /** Locations of the i18n resource bundles (type="i18n"), e.g. "i18n/storypoints". */
    public List<String> getI18nLocations() {
        List<String> res = new ArrayList<>();
        for (Module m : getModules("resource")) {
            if ("i18n".equals(m.attr("type"))) {
                res.add(m.attr("location"));
            }
        }
        return res;
    }

    public static List<Element> children(Element parent, String tag) {
        List<Element> res = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                res.add((Element) n);
            }
        }
        return res;
    }

    /** One module element of the descriptor. */
    public static class Module {
        private final Element element;

        Module(Element element) {
            this.element = element;
        }

        public String getType() {
            return element.getTagName();
        }

        public String getKey() {
            return attr("key");
        }

        public String getClassName() {
            return attr("class");
        }

        public Element getElement() {
            return element;
        }

        public String attr(String name) {
            String v = element.getAttribute(name);
            return v == null || v.isEmpty() ? null : v;
        }

        public List<Element> children(String tag) {
            return Descriptor.children(element, tag);
        }

        public String childText(String tag) {
            List<Element> c = children(tag);
            return c.isEmpty() ? null : c.get(0).getTextContent().trim();
        }

        public List<String> childTexts(String tag) {
            List<String> res = new ArrayList<>();
            for (Element e : children(tag)) {
                res.add(e.getTextContent().trim());
            }
            return res;
        }

        /** The module's {@code <param name=".." value=".."/>} (or text) entries, also {@code <init-param>}. */
        public Map<String, String> params() {
            Map<String, String> res = new LinkedHashMap<>();
            for (Element p : children("param")) {
                String v = p.getAttribute("value");
                res.put(p.getAttribute("name"), v.isEmpty() ? p.getTextContent().trim() : v);
            }
            for (Element p : children("init-param")) {
                res.put(text(p, "param-name"), text(p, "param-value"));
            }
            return res;
        }

        private static String text(Element e, String tag) {
            List<Element> c = Descriptor.children(e, tag);
            return c.isEmpty() ? null : c.get(0).getTextContent().trim();
        }
    }
}
