// Stand-in host service: TemplateRenderer over Velocity with $i18n (signed-in user's locale) and $baseurl.
package standin.host.services;

import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.Host;
import standin.host.HostVelocity;

@Named
public class HostTemplateRenderer implements TemplateRenderer {
    private final Host host;
    private final HostI18nFactory i18n;

    @Inject
    public HostTemplateRenderer(Host host, HostI18nFactory i18n) {
        this.host = host;
        this.i18n = i18n;
    }

    private Map<String, Object> context(Map<String, Object> given) {
        Map<String, Object> ctx = new HashMap<>(host.defaultTemplateContext());
        ctx.put("i18n", i18n.current());
        if (given != null) {
            ctx.putAll(given);
        }
        return ctx;
    }

    public void render(String templateName, Writer writer) throws RenderingException, IOException {
        render(templateName, new HashMap<>(), writer);
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException {
        try {
            HostVelocity.render(templateName, context(context), writer);
            writer.flush();
        } catch (RuntimeException e) {
            throw new RenderingException("cannot render " + templateName, e);
        }
    }

    public String renderFragment(String fragment, Map<String, Object> context) throws RenderingException {
        return HostVelocity.evaluate(fragment, context(context));
    }

    public boolean resolve(String templateName) {
        return HostVelocity.exists(templateName);
    }
}
