/*
 * Static key-value store for the plugin's configuration, built on SAL PluginSettings, with
 * PropertyCachedManager as an optional cache in front. Each setting is stored under
 * "IUM4Bitbucket." plus a field name. getValueByKey reads through the cache when one is present
 * and writes empty strings for missing keys. setValue writes to both settings and cache when the
 * value changes. Per-field getters and update methods wrap these two, several turning null into ""
 * or a default. setSettings must run before any lookup, because every read path dereferences the
 * static settings; the injected constructor only supplies the cache.
 */
package de.landevex.apps.bitbucket.ium.config;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import de.landevex.apps.bitbucket.ium.cache.PropertyCachedManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(value = "DAO")
public class DAO{

    private static final Logger LOG = LoggerFactory.getLogger(DAO.class);

    /**
     * Prefix for every stored key; the field "duration" is kept as "IUM4Bitbucket.duration".
     */
    private static final String MYUNIQUENAME = "IUM4Bitbucket";

    public static final String REST_ROUTE = "urlRest";

    public static final String REST_INIT = "initRest";

    /**
     * Shared by all static methods and null until setSettings runs; any lookup before that throws
     * NullPointerException.
     */
    private static PluginSettings settings = null;

    public static final String INACTIVITY_DURATION = "inactivityDuration";

    public static final String REPEAT_INTERVAL = "interval";

    public static final String STARTING_AT = "startingAt";

    public static final String STARTING_FROM = "startingFrom";

    public static final String SYNC_REPEAT_INTERVAL = "syncRepeatInterval";

    public static final String SYNC_STARTING_AT = "syncStartingAt";

    public static final String SYNC_STARTING_FROM = "syncStartingFrom";

    public static final String SYNC_ALL_SRC_GROUP = "syncAllSrcGroup";

    public static final String SYNC_ALL_TARGET_GROUP = "syncAllTargetGroup";

    public static final String WORKING_JOB = "workingJob";

    public static final String WORKING_SYNC_JOB = "workingSyncJob";

    public static final String WORKING_DAILY_JOB = "workingDailyJob";

    public static final String DAILY_STARTING_FROM = "dailyStartingFrom";

    public static final String DAILY_REPEAT_INTERVAL = "dailyRepeatInterval";

    public static final String LOGGER = "logger";

    /**
     * Same text as PLUGIN_STORAGE_KEY, so both name one stored field,
     * "IUM4Bitbucket.de.landevex.apps.bitbucket.ium".
     */
    public static final String LOGGER_KEY = "de.landevex.apps.bitbucket.ium";

    private static final String PLUGIN_STORAGE_KEY = "de.landevex.apps.bitbucket.ium";

    /**
     * Set by the injected constructor. While it is null, getValueByKey reads and writes settings
     * directly.
     */
    public static PropertyCachedManager propertyCachedManager;

    @Inject
    public DAO(PropertyCachedManager propertyCachedManager) {
        DAO.propertyCachedManager = propertyCachedManager;
    }

    /**
     * Stores the settings, then reads each listed key once. Missing keys get "" written, and with
     * a cache present the values are copied into it. Keys not listed, such as the sync and daily
     * ones, are created only on their first read.
     */
    public static void setSettings(PluginSettings pluginSettings){
        settings = pluginSettings ;
        getValueByKey("sideLicense");
        getValueByKey("IUMGroup");
        getValueByKey("IUMGroupDIS");
        getValueByKey("queueSize");
        getValueByKey("duration");
        getValueByKey("internLicense");
        getValueByKey("urlLogo");
        getValueByKey("queueMessage");
        getValueByKey("samlIdp");
        getValueByKey("samlMapping");
        getValueByKey("samlAzure");
        getValueByKey("urlRest");
        getValueByKey(INACTIVITY_DURATION);
        getValueByKey("interval");
        getValueByKey(STARTING_AT);
        getValueByKey(STARTING_FROM);
        getValueByKey(WORKING_JOB);
        getValueByKey(LOGGER);
        getValueByKey(LOGGER_KEY);
        getValueByKey(PLUGIN_STORAGE_KEY);
    }

    public static PluginSettings getSettings(){
        return settings ;
    }

    public static String getValueByKey(String field){
        String value = null;
        // Direct path: a missing key is written as "" and returned as "", stored text "null"
        // returns Java null, and anything else comes back through String.valueOf.
        if (propertyCachedManager==null){
            if (LOG.isDebugEnabled()) LOG.debug("DAO.propertyCachedManager is NULL");
            Object stored = DAO.settings.get(MYUNIQUENAME+"."+field);
            if (stored == null){
                stored = "";
                settings.put(MYUNIQUENAME+"."+field, "");
            }
            if ("null".equals(stored)){
                return null;
            }
            value = String.valueOf(stored);
            if (LOG.isDebugEnabled()) LOG.debug("DAO.propertyCachedManager is NULL field={} value={}",field,value);
        } else{
            // Cache path. On a miss, String.valueOf turns an absent setting into the text "null".
            // The check below replaces it with "", writes "" back, and caches it. So unlike the
            // direct path, a stored "null" is returned here as "".
            String ourVal = propertyCachedManager.getKeyValue(field);
            if (ourVal==null){
                value = String.valueOf(DAO.settings.get(MYUNIQUENAME+"."+field));
                if (value == null || "null".equals(value)){
                    value = "";
                    settings.put(MYUNIQUENAME+"."+field, value);
                }
                propertyCachedManager.setKeyValue(field,value);
                if (LOG.isDebugEnabled()) LOG.debug("DAO.propertyCachedManager field={} value={}",field,value);
            }else
            {
                // On a cache hit the cached text wins. If the stored setting differs, it is
                // overwritten with the cached value, so the two are brought back in line.
                if(ourVal == null || !ourVal.equals(DAO.settings.get(MYUNIQUENAME+"."+field))){
                    if (LOG.isDebugEnabled()) LOG.debug("DAO.propertyCachedManager update field={} value={}",field,ourVal);
                    settings.put(MYUNIQUENAME+"."+field, ourVal);
                }
                value = ourVal;
            }
        }
        return value;
    }

    /**
     * Writes only when the value differs from what getValueByKey returns. For example, with "10"
     * stored, setValue("duration", "10") writes nothing. A null value always goes to settings.put
     * and to the cache. The comparison read can itself write "" for a key not yet stored. Returns
     * the argument unchanged.
     */
    public static String setValue(String group, String value){
        if (value==null || !value.equals(getValueByKey(group))){
            settings.put(MYUNIQUENAME+"."+group, value);
            if (propertyCachedManager!=null){
                if (LOG.isDebugEnabled()) LOG.debug("DAO.propertyCachedManager setValue field={} value={}",group,value);
                propertyCachedManager.setKeyValue(group,value);
            }
        }
        return value;
    }

    public static void updateSideLicense(String value){
       setValue("sideLicense",value);
    }

    /**
     * Null from getValueByKey, which the direct path returns for stored "null", becomes "". The
     * WRONGSIDELICENSE check in the evaluator relies on this.
     */
    public static String getSideLicense() {
        final String sideLicense = getValueByKey("sideLicense");
        return (sideLicense == null) ? "" : sideLicense;
    }

    public static void updateIUMGroup(String value){
        setValue("IUMGroup",value);
    }

    public static String getIUMGroups() {
        String IUMGroup = getValueByKey("IUMGroup");
        return (IUMGroup == null) ? "" : IUMGroup;
    }

    public static void updateIUMGroupDisabled(String value){
        setValue("IUMGroupDIS",value);
    }

    public static String getIUMGroupsDisabled() {

        String IUMGroupDIS = getValueByKey("IUMGroupDIS");
        return (IUMGroupDIS == null) ? "" : IUMGroupDIS;
    }

    public static void updateDuration(String value){
        setValue("duration",value);
    }

    public static String getDuration() {
        String duration = getValueByKey("duration");
        return (duration == null) ? "" : duration;
    }

    public static void updateInternLicense(String value){
        setValue("internLicense",value);
    }

    public static String getInternLicense() {
        String internLicense = getValueByKey("internLicense");
        return (internLicense == null) ? "" : internLicense;
    }

    public static void updateQueueSize(String value){
        setValue("queueSize",value);
    }

    public static String getQueueSize() {
        String queueSize = getValueByKey("queueSize");
        return (queueSize == null) ? "" : queueSize;
    }

    public static void updateUrlLogo(String value){
        setValue("urlLogo",value);
    }

    /**
     * Unlike most getters here, this one and getQueueMessage return getValueByKey's result as is,
     * null included.
     */
    public static String getUrlLogo() {
        return getValueByKey("urlLogo");
    }

    public static void updateQueueMessage(String value){
        setValue("queueMessage",value);
    }

    public static String getQueueMessage() {
        return getValueByKey("queueMessage");
    }

    public static void updateSamlIdp(String value){
        setValue("samlIdp",value);
    }

    public static String getSamlIdp() {
        String samlIdp = getValueByKey("samlIdp");
        return (samlIdp == null) ? "" : samlIdp;
    }

    public static void updateSamlMapping(String value){
        setValue("samlMapping",value);
    }

    public static String getSamlMapping() {
        String samlMapping = getValueByKey("samlMapping");
        return (samlMapping == null) ? "" : samlMapping;
    }

    /**
     * Stores only a flag: any non-null argument becomes "on", and null becomes "off". Passing the
     * text "false" therefore stores "on".
     */
    public static void updateSamlAzure(String value){
        setValue("samlAzure",value == null ? "off" : "on");
    }

    public static String getSamlAzure() {
        String samlAzure = getValueByKey("samlAzure");

        // Only null reads as "off"; an empty stored value is returned as "".
        return (samlAzure == null) ? "off" : samlAzure;
    }

    public static String getRestRoute() {
        String val = getValueByKey("urlRest");
        return (val == null) ? "" : val;
    }

    public static void updateRestRoute(String value){
        // Null is mapped to "", so null is never written for this key.
        if (value == null ) value = "";
        setValue("urlRest", value);
    }

    /**
     * Falls back to "5" for a null or empty value and persists it, so the first read of an unset
     * key stores "5".
     */
    public static String getInactivityDuration() {
        String val = getValueByKey(INACTIVITY_DURATION);
        if (val == null || "".equals(val)){
            val = "5";
            updateInactivityDuration(val);
        }
        return val;
    }

    public static void updateInactivityDuration(String value){
        setValue(INACTIVITY_DURATION, value);
    }

    /**
     * Plain pass-through getters like this one can return null or "" when the key is unset.
     */
    public static String getRepeatInterval() {
        return getValueByKey(REPEAT_INTERVAL);
    }

    public static void updateRepeatInterval(String value){
        setValue(REPEAT_INTERVAL, value);
    }

    public static void updateStartingAt(String value){
        setValue(STARTING_AT, value);
    }

    public static String getStartingAt() {
        return getValueByKey(STARTING_AT);
    }

    public static void updateStartingFrom(String value){
        setValue(STARTING_FROM, value);
    }

    public static String getStartingFrom() {
        return getValueByKey(STARTING_FROM);
    }

    public static void updateWorkingJob(String value){
        setValue(WORKING_JOB, value);
    }

    public static String getWorkingJob() {
        return getValueByKey(WORKING_JOB);
    }

    public static void updateSyncAllSrcGoups(String value){
        setValue(SYNC_ALL_SRC_GROUP, value);
    }

    public static String getSyncAllSrcGoups() {
        String value = getValueByKey(SYNC_ALL_SRC_GROUP);
        return value;
    }

    public static void updateSyncAllTargetGoups(String value){
        setValue(SYNC_ALL_TARGET_GROUP, value);
    }

    public static String getSyncAllTargetGoups() {
        String value = getValueByKey(SYNC_ALL_TARGET_GROUP);
        return value;
    }

    public static String getSyncRepeatInterval() {
        String value = getValueByKey(SYNC_REPEAT_INTERVAL);
        return value;
    }

    public static void updateSyncRepeatInterval(String value){
        setValue(SYNC_REPEAT_INTERVAL, value);
    }

    public static void updateSyncStartingAt(String value){
        setValue(SYNC_STARTING_AT, value);
    }

    public static String getSyncStartingAt() {
        return getValueByKey(SYNC_STARTING_AT);
    }

    public static void updateSyncStartingFrom(String value){
        setValue(SYNC_STARTING_FROM, value);
    }

    public static String getSyncStartingFrom() {
        return getValueByKey(SYNC_STARTING_FROM);
    }

    public static void updateSyncWorkingJob(String value){
        setValue(WORKING_SYNC_JOB, value);
    }

    public static String getSyncWorkingJob() {
        return getValueByKey(WORKING_SYNC_JOB);
    }

    public static String getDailyRepeatInterval() {
        String value = getValueByKey(DAILY_REPEAT_INTERVAL);
        return value;
    }

    public static void updateDailyRepeatInterval(String value){
        setValue(DAILY_REPEAT_INTERVAL, value);
    }

    public static String getDailyStartingFrom() {
        String value = getValueByKey(DAILY_STARTING_FROM);
        return value;
    }

    public static void updateDailyStartingFrom(String value){
        setValue(DAILY_STARTING_FROM, value);
    }

    public static void updateDailyWorkingJob(String value){
        setValue(WORKING_DAILY_JOB, value);
    }

    /**
     * Boolean.valueOf is true only for "true", ignoring case. "", "1" or any other text gives
     * false, and null also gives false.
     */
    public static Boolean getLoggerLevel(){
        String value = getValueByKey(LOGGER);
        return (value!=null) ? Boolean.valueOf(value) : Boolean.FALSE;
    }

    /**
     * Stored as the text "true" or "false".
     */
    public static void updateLoggerLevel(boolean value){
        setValue(LOGGER, String.valueOf(value));
    }
    
    /**
     * Builds a new map on each call. Its keys differ from the stored names, for example
     * "IUMGroups" for IUMGroup. Reading inactivityDuration can write the default "5" as a side
     * effect. loggerLevel is its Boolean rendered as text. Sync, daily, urlLogo, queueMessage,
     * samlAzure and urlRest values are not included.
     */
    public static Map<String, String> getValues(){
        Map<String, String> map = new HashMap<>();
        map.put("IUMGroups", getIUMGroups());
        map.put("IUMGroupsDisabled", getIUMGroupsDisabled());
        map.put("duration", getDuration());
        map.put("queueSize", getQueueSize());
        map.put("samlIdp", getSamlIdp());
        map.put("samlMapping", getSamlMapping());
        map.put("sideLicense", getSideLicense());
        map.put("inactivityDuration", getInactivityDuration());
        map.put("repeatInterval", getRepeatInterval());
        map.put("startingAt", getStartingAt());
        map.put("startingFrom", getStartingFrom());
        map.put("workingJob", getWorkingJob());
        map.put("loggerLevel", String.valueOf(getLoggerLevel()));
        return map;
    }
}
