/*
 * Service exported under MyPluginComponent that, on construction, creates the global plugin
 * settings and passes them to DAO.setSettings, as the license evaluator's constructor also does
 * with its own global settings. getName reports a label built from the application's display name.
 */
package de.landevex.apps.confluence.webhookgen.impl;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.landevex.apps.confluence.webhookgen.ao.DAO;
import de.landevex.apps.confluence.webhookgen.api.MyPluginComponent;

import javax.inject.Inject;
import javax.inject.Named;

@ExportAsService(MyPluginComponent.class)
@Named("WebHookPluginComponent")
public class MyPluginComponentImpl implements MyPluginComponent
{
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;
    private PluginSettings settings = null;

    @Inject
    public MyPluginComponentImpl(final ApplicationProperties applicationProperties, final PluginSettingsFactory pluginSettingsFactory)
    {
        this.applicationProperties = applicationProperties;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.settings = pluginSettingsFactory.createGlobalSettings();
        DAO.setSettings(settings);
    }

    public String getName()
    {
        // Falls back to the bare label when no ApplicationProperties was injected; with a display
        // name such as Confluence, the result is myComponent:Confluence.
        if(null != applicationProperties)
        {
            return "myComponent:" + applicationProperties.getDisplayName();
        }
        
        return "myComponent";
    }
}
