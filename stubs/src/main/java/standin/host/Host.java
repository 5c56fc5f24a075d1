// Stand-in host: loads one plug-in (the atlassian-plugin.xml on the classpath) the way the product does.
package standin.host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * Start: {@code Host.start(new HostSettings().set("schema", "x"), Map.of())}. Components: host services
 * (the @Named classes of package standin.host.services and of the packages listed in the classpath
 * resources META-INF/standin-host-services), replaced ones first (primary), then the part's
 * components (@Named, @Component, @ExportAsService ... in the part's packages and its component modules).
 */
public class Host implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(Host.class);
    public static final String SERVICES_PACKAGE = "standin.host.services";

    private final HostSettings settings;
    private final Map<Class<?>, Object> replacements;
    private HostDatabase database;
    private Seed seed;
    private HostUsers users;
    private Descriptor descriptor;
    private HostTexts texts;
    private HostConditions conditions;
    private HostWeb web;
    private String baseUrl;
    private AnnotationConfigApplicationContext context;
    private final Map<String, Object> moduleObjects = new ConcurrentHashMap<>();
    private final Set<String> disabledModules = ConcurrentHashMap.newKeySet();

    private Host(HostSettings settings, Map<Class<?>, Object> replacements) {
        this.settings = settings;
        this.replacements = replacements == null ? Map.of() : replacements;
    }

    public static Host start(HostSettings settings, Map<Class<?>, Object> replacements) throws Exception {
        Host host = new Host(settings, replacements);
        host.doStart();
        return host;
    }

    private void doStart() throws Exception {
        database = new HostDatabase(settings);
        seed = Seed.load(settings.get("seed"));
        database.seed(seed);
        users = new HostUsers(database, seed);
        descriptor = Descriptor.fromClasspath();
        texts = new HostTexts(descriptor);
        conditions = new HostConditions(this);
        web = (HostWeb) Class.forName(settings.get("web", defaultWeb())).getDeclaredConstructor().newInstance();
        int port = web.open(this);
        baseUrl = "http://127.0.0.1:" + port;

        context = new AnnotationConfigApplicationContext();
        context.setClassLoader(Thread.currentThread().getContextClassLoader());
        HostContext.setContext(context);
        context.getBeanFactory().registerSingleton("standinHost", this);
        ClassPathBeanDefinitionScanner services = new ClassPathBeanDefinitionScanner(context, true);
        addComponentFilters(services);
        services.scan(servicePackages().toArray(new String[0]));
        for (Map.Entry<Class<?>, Object> r : replacements.entrySet()) {
            registerReplacement(r.getKey(), r.getValue());
        }
        ClassPathBeanDefinitionScanner part = new ClassPathBeanDefinitionScanner(context, true);
        addComponentFilters(part);
        part.scan(partPackages().toArray(new String[0]));
        for (Descriptor.Module m : descriptor.getModules("component")) {
            context.registerBean(m.getKey(), Class.forName(m.getClassName(), true, context.getClassLoader()));
        }
        context.refresh();
        // Only PluginEnabledEvent is published on start; the plug-in framework also publishes
        // PluginEnablingEvent before it and an enabled event for each module, and listeners here
        // never receive those.
        publish(new PluginEnabledEvent(getPlugin()));
        web.start(this);
        System.out.println("Stand-in host started for " + descriptor.getPluginKey() + " at " + baseUrl);
    }

    /** The jakarta web layer (module stubs/jakarta) when the part has it on its classpath, else the javax one. */
    private static String defaultWeb() {
        try {
            Class.forName("standin.host.jakarta.JakartaWeb", false, Thread.currentThread().getContextClassLoader());
            return "standin.host.jakarta.JakartaWeb";
        } catch (ClassNotFoundException e) {
            return "standin.host.web.JettyWeb";
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerReplacement(Class type, Object instance) {
        context.registerBean("replaced." + type.getName(), type, () -> instance, bd -> bd.setPrimary(true));
    }

    private static void addComponentFilters(ClassPathBeanDefinitionScanner scanner) {
        scanner.addIncludeFilter(new AnnotationTypeFilter(javax.inject.Named.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(jakarta.inject.Named.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(ExportAsService.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(ConfluenceComponent.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(BitbucketComponent.class));
    }

    private Set<String> servicePackages() throws Exception {
        Set<String> res = new LinkedHashSet<>();
        res.add(SERVICES_PACKAGE);
        if ("bitbucket".equals(seed.product)) {
            res.add("standin.host.bitbucket");
        }
        if ("confluence".equals(seed.product)) {
            res.add("standin.host.confluence");
        }
        if ("jira".equals(seed.product)) {
            res.add("standin.host.jira");
        }
        Enumeration<URL> lists = Thread.currentThread().getContextClassLoader().getResources("META-INF/standin-host-services");
        while (lists.hasMoreElements()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(lists.nextElement().openStream(), StandardCharsets.UTF_8))) {
                r.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).forEach(res::add);
            }
        }
        String extra = settings.get("services");
        if (extra != null) {
            for (String p : extra.split(",")) {
                res.add(p.trim());
            }
        }
        return res;
    }

    /** The setting "scan", else the common package of the classes the descriptor names. */
    public List<String> partPackages() {
        String scan = settings.get("scan");
        if (scan != null) {
            return List.of(scan.split(","));
        }
        List<String> pkgs = new ArrayList<>();
        for (Descriptor.Module m : descriptor.getModules()) {
            String c = m.getClassName();
            if (c != null && c.contains(".") && !c.startsWith("java.")) { // webwork1 modules name java.lang.Object
                pkgs.add(c.substring(0, c.lastIndexOf('.')));
            }
            m.childTexts("package").stream().filter(t -> t.matches("[\\w.]+")).forEach(pkgs::add); // rest packages, not xwork ones
            org.w3c.dom.NodeList actions = m.getElement().getElementsByTagName("action"); // xwork/webwork1 action classes
            for (int i = 0; i < actions.getLength(); i++) {
                org.w3c.dom.Element a = (org.w3c.dom.Element) actions.item(i);
                String ac = a.getAttribute("class").isEmpty() ? a.getAttribute("name") : a.getAttribute("class");
                if (ac.contains(".")) {
                    pkgs.add(ac.substring(0, ac.lastIndexOf('.')));
                }
            }
        }
        if (pkgs.isEmpty()) {
            throw new IllegalStateException("descriptor names no classes; set host.scan");
        }
        String common = pkgs.get(0);
        for (String p : pkgs) {
            while (!common.isEmpty() && !(p.equals(common) || p.startsWith(common + "."))) {
                common = common.contains(".") ? common.substring(0, common.lastIndexOf('.')) : "";
            }
        }
        return common.split("\\.").length >= 2 ? List.of(common) : new ArrayList<>(new LinkedHashSet<>(pkgs));
    }

    /** Builds a class named in the descriptor with constructor injection from the context. */
    public Object createObject(String className) {
        try {
            Class<?> cls = Class.forName(className, true, context.getClassLoader());
            return context.getAutowireCapableBeanFactory().createBean(cls);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("class not found: " + className, e);
        }
    }

    /** The one object of a module's class (servlet, filter, custom field type ...), built on first use. */
    public Object moduleObject(Descriptor.Module module) {
        return moduleObjects.computeIfAbsent(module.getType() + ":" + module.getKey(), k -> createObject(module.getClassName()));
    }

    /** Module state as the product's plug-in controller sets it; completeKey = "pluginKey:moduleKey". */
    public void setModuleEnabled(String completeKey, boolean enabled) {
        // Only the stored state changes here: no module enabled or disabled event is published,
        // unlike the product's plug-in controller.
        if (enabled) {
            disabledModules.remove(completeKey);
        } else {
            disabledModules.add(completeKey);
        }
    }

    public boolean isModuleEnabled(String moduleKey) {
        // Each module counts as enabled until setModuleEnabled turns it off, so a module the
        // descriptor marks with state="disabled" is still reported as enabled here, whereas the
        // plug-in framework starts such a module disabled.
        return !disabledModules.contains(descriptor.getPluginKey() + ":" + moduleKey);
    }

    public void publish(Object event) {
        EventPublisher publisher = HostContext.getComponent(EventPublisher.class);
        if (publisher != null) {
            publisher.publish(event);
        }
    }

    public Plugin getPlugin() {
        return new Plugin() {
            public String getKey() {
                return descriptor.getPluginKey();
            }

            public String getName() {
                return descriptor.getPluginName();
            }
        };
    }

    @Override
    public void close() throws Exception {
        try {
            // Only PluginDisablingEvent is published on close; PluginDisabledEvent, which the
            // framework sends once the plug-in is down, is not.
            publish(new PluginDisablingEvent(getPlugin()));
            web.stop();
        } finally {
            context.close();
            if (HostContext.getContext() == context) {
                HostContext.setContext(null);
            }
            log.info("Stand-in host stopped");
        }
    }

    public <T> T getComponent(Class<T> type) {
        return context.getBean(type);
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    public HostSettings getSettings() {
        return settings;
    }

    public HostDatabase getDatabase() {
        return database;
    }

    public Seed getSeed() {
        return seed;
    }

    public HostUsers getUsers() {
        return users;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }

    public HostTexts getTexts() {
        return texts;
    }

    public HostConditions getConditions() {
        return conditions;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** Login page URL with a return address. */
    public String loginUrl(String returnTo) {
        // Every product gets the same /login.jsp path here, though Confluence signs in at
        // /login.action and Bitbucket at /login.
        return baseUrl + "/login.jsp" + (returnTo == null ? "" : "?os_destination=" + java.net.URLEncoder.encode(returnTo, StandardCharsets.UTF_8));
    }

    /** Velocity context entries the host puts into every template it renders. */
    public Map<String, Object> defaultTemplateContext() {
        // Only the base URL goes in, under two spellings; product templates that expect
        // host-supplied entries such as $i18n find nothing under those names here.
        Map<String, Object> ctx = new LinkedHashMap<>();
        ctx.put("baseurl", baseUrl);
        ctx.put("baseUrl", baseUrl);
        return ctx;
    }
}
