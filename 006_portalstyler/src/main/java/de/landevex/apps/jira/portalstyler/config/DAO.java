package de.landevex.apps.jira.portalstyler.config;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Data-Access object for the configuration of the plugin
 */
public class DAO {

    private static final String PLUGIN_STORAGE_KEY = "de.landevex.apps.jira.PortalStyler";
    private static PluginSettingsFactory pluginSettingsFactory = ComponentAccessor.getOSGiComponentInstanceOfType(PluginSettingsFactory.class);

    static Map<String,String>  cacheMap = Collections.synchronizedMap(new HashMap<String,String>());

    private static final Logger log = LoggerFactory.getLogger(DAO.class);

    /**
     * Gets a value from the database.
     * Defaults to "" if nothing was set at first.
     */
    public static String  getValue(String field ) {
        String ourVal;
        ourVal = cacheMap.get(field);
        if (ourVal == null) {
            PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            Object value = pluginSettings.get(PLUGIN_STORAGE_KEY+"."+field);
            if (value == null) {
                pluginSettings.put(PLUGIN_STORAGE_KEY+"."+field,"");
                value = "";
            }
            if ("null".equals(value))
                return null;
            String res =  String.valueOf(value);
            // set it into cache
            cacheMap.put(field, String.valueOf(res));
            return res;
           }
        else
           return (ourVal);
    }

    /**
     * Sets the value and updates it in the cache
     */
    public static void  setValue(String field, String value ) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        pluginSettings.put(PLUGIN_STORAGE_KEY+"."+field, value);
        // Change cache-content
        cacheMap.put(field, value);
    }

    public static void  updateUserCSS(String value ) {
        setValue("userCSS",value);
    }

    /**
     * Get the user-specific CSS,
     * if it is NULL or "" then return it from a css contained in the project
     */
    public static String  getUserCSS() {
        String res  = getValue("userCSS");
        if (res == null || "".equals(res))
            res = readFromResources("css/accxiacss.csa") ;
        return res;
    }

    public static void  updateUserJS(String value ) {
        setValue("userJS", value);
    }

    public static String  getUserJS() {
        String res  = getValue("userJS");
        if (res == null || "".equals(res))
            res = "";
        return res;
    }

    public static void  updateSideLicense(String value ) {
        setValue("sideLicense",value);
    }

    /**
     * get the side license as string, "" if none is stored
     */
    public static String  getSideLicense() {
        String sideLicense  = getValue("sideLicense");
        if (sideLicense == null )
            sideLicense = "";
        return sideLicense;
    }


    private static String readFromResources(String pathAndFile) {
        try (InputStream in  = ClassLoaderUtils.getResourceAsStream(pathAndFile, DAO.class)) {
        String myRes = IOUtils.toString(in,"UTF-8");
        return myRes;
        }
        catch (Exception e) {
            return "";
        }

    }

}
