/*
 * Reads and writes this plugin's configuration in Jira's global plugin settings, where every key
 * is a fixed namespace prefix, a dot and a field name. The typed accessors for log directory,
 * regex and file filter wrap the generic getValue/setValue pair and substitute defaults when the
 * stored value is empty. Two more accessors read a comma-separated group list stored under a
 * second namespace and each pick one position from it. All access goes through one lazily created
 * PluginSettings instance cached in the object, which the constructor creates up front.
 */
package de.landevex.apps.jira.logViewer.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DAO {
    private static final Logger LOG = LoggerFactory.getLogger( DAO.class );

    /**
     * Prefix for this plugin's own keys; for example, the field "logDir" is stored as
     * "de.landevex.apps.jira.LogViewer.logDir".
     */
    private static final String PLUGIN_STORAGE_KEY = "de.landevex.apps.jira.LogViewer";

    /**
     * Prefix under which getIUM4JiraValue looks up fields such as IUMGroupDIS, outside this
     * plugin's own namespace.
     */
    private static final String PLUGIN_IUM4JIRA_STORAGE_KEY = "de.landevex.jira.addons.usermanager";
    public static final String IUMGroup = "IUMGroup";
    public static final String IUMGroupDIS = "IUMGroupDIS";

    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    @ComponentImport
    private final JiraHome jiraHome;


    /**
     * Cached by getPluginSettings so that each read and write shares one settings object.
     */
    private PluginSettings globalPluginSettings = null;

    /**
     * Only the settings factory is injected; JiraHome is fetched through ComponentAccessor, and
     * the settings cache is filled before the first use.
     */
    @Inject
    public DAO( final PluginSettingsFactory pluginSettingsFactory ) {
        this.jiraHome = ComponentAccessor.getComponent( JiraHome.class );
        this.pluginSettingsFactory = pluginSettingsFactory;
        getPluginSettings();
    }

    /**
     * A missing value or the literal text "null" is turned into "" and written back, so even a
     * read can create a key. Callers never receive null.
     */
    public String getValue(String field )
    {
        PluginSettings pluginSettings = getPluginSettings();
        Object value  = pluginSettings.get( PLUGIN_STORAGE_KEY + "." + field );
        if ( value == null || "null".equals(value) )
        {
            pluginSettings.put(PLUGIN_STORAGE_KEY + "." + field, (value = ""));
        }
        String res = String.valueOf(value);
        return res;
    }

    /**
     * Stores the value as given under the prefixed key, with no check on empty input.
     */
    public void setValue(String field, String value )
    {
        PluginSettings pluginSettings = getPluginSettings();
        pluginSettings.put(PLUGIN_STORAGE_KEY + "." + field, value );
    }

    /**
     * Erwartet z.B. SoftwareGroupDis,ServicedeskGroupDis
     */
    public String getSoftwareDisableGroups()
    {
        // Takes position 0 of the comma list; for "SoftwareGroupDis,ServicedeskGroupDis" this
        // yields "SoftwareGroupDis". An unset value returns "".
        String groupsDisabled = getIUM4JiraValue( IUMGroupDIS );
        if ( StringUtils.isEmpty( groupsDisabled ) )
        {
            return "";
        }

        String[] disableGroupNames = groupsDisabled.split(",");
        String jiraDisabledGroupName = disableGroupNames.length > 0 ? disableGroupNames[0] : "";  // Einzig relevant für Jira Software

        return jiraDisabledGroupName;
    }

    /**
     * Erwartet z.B. SoftwareGroupDis,ServicedeskGroupDis
     */
    public String getServiceDeskDisableGroups()
    {
        String groupsDisabled = getIUM4JiraValue( IUMGroupDIS );
        if ( StringUtils.isEmpty( groupsDisabled ) )
        {
            return "";
        }

        String[] disableGroupNames = groupsDisabled.split(",");
        // Position 1 exists only when the list has a second entry. With "A" or "A," the call gives
        // "", because split drops trailing empty strings.
        String jsmDisabledGroupName = disableGroupNames.length > 1 ? disableGroupNames[1] : "";

        return jsmDisabledGroupName;
    }




    //----------------------------------------------------------------------------
    /**
     * Daten auslesen aus den Daten des PlugIn "IUM for Jira"
     *
     * @param field Feldname
     * @return Wert
     */
    private String getIUM4JiraValue(String field)
    {
        // Reads under the second namespace prefix and treats null and "null" the same way getValue
        // does.
        PluginSettings pluginSettings = getPluginSettings();
        Object value  = pluginSettings.get( PLUGIN_IUM4JIRA_STORAGE_KEY + "." + field );
        if ( value == null || "null".equals(value) )
        {
            pluginSettings.put(PLUGIN_STORAGE_KEY + "." + field, (value = ""));
        }
        String res = String.valueOf(value);
        return res;
    }

    public void updateLogDir(String value) {
        setValue("logDir", value);
    }

    /**
     * An empty stored directory falls back to the Jira home path, so the result is a usable
     * directory string.
     */
    public String getLogDir() {
        String res = getValue("logDir");
        if (res != null && !"".equals(res)) {
            return res;
        }
        return ComponentAccessor.getComponentOfType(JiraHome.class).getHome().getPath();
    }

    public void updateRegEx(String value) {
        setValue("regEx", value);
    }

    public String getRegEx() {
        String res = getValue("regEx");
        return (res != null && !"".equals(res)) ? res : "";
    }

    /**
     * Same lookup as getRegEx(), but the caller chooses what an empty stored regex becomes.
     */
    public String getRegEx(String def) {
        String res = getValue("regEx");
        return (res != null && !"".equals(res)) ? res : def;
    }

    public void updateFileFilter(String value) {
        setValue("fileFilter", value);
    }

    public String getFileFilter() {
        String res = getValue("fileFilter");
        // An empty filter becomes "*".
        return StringUtils.isEmpty( res) ? "*" : res;
    }

    /**
     * Creates the global settings on first call only; later calls reuse the cached instance.
     */
    private PluginSettings getPluginSettings()
    {
        if ( globalPluginSettings == null ) {
            globalPluginSettings = pluginSettingsFactory.createGlobalSettings();
        }
        return globalPluginSettings;
    }
}
