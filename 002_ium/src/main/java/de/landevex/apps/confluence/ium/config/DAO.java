/*
 * Keeps this plugin's configuration as text values in the Atlassian SAL PluginSettings store. Each
 * value sits under a key made of a fixed prefix, a dot and one of the field-name constants, and a
 * PropertyCachedManager serves as a read cache once Spring has built the component. All access is
 * static: loadSettings supplies the shared PluginSettings, getValueByKey and setValue are the only
 * read and write paths, and the typed getters, update methods and section maps are thin wrappers
 * over those two. Reads also write: a missing key is stored back as "", and a cached value that
 * differs from the stored one is copied into the settings. loadSettings must run before any read,
 * because every read dereferences the shared settings object.
 */
package de.landevex.apps.confluence.ium.config;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import de.landevex.apps.confluence.ium.cache.PropertyCachedManager;
import de.landevex.apps.confluence.ium.util.ParseUtil;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Data Access Object (DAO) Class that reads and writes the plugin settings.
 */
@Component("DAO")
public class DAO {

	private static final Logger LOG = LoggerFactory.getLogger(DAO.class);
	
	public static final String LOGGER_KEY = "de.landevex.apps.confluence.ium";

    /**
     * Prefix of every stored key; for example, the field "queueSize" is stored under
     * "IUM4Confluence.queueSize".
     */
    private static final String MYUNIQUENAME = "IUM4Confluence";

    /**
     * The public string constants below are field names. getValueByKey and setValue add the prefix
     * to them to form the stored key, and the configuration maps at the end of the class use them
     * unchanged as map keys.
     */
    public static final String REST_ROUTE = "urlRest";

    public static final String REST_INIT = "initRest";

    public static final String RESERVED_LICENSE = "reservedLicense";

    public static final String INACTIVITY_DURATION = "inactivityDuration";

    public static final String REMOVAL_INACTIVITY_DURATION = "removalInactivityDuration";

    public static final String REPEAT_INTERVAL = "interval";

    public static final String STARTING_AT = "startingAt";

    public static final String STARTING_FROM = "startingFrom";

    public static final String REMOVAL_CRON_EXPRESSION = "removalCronExpression";

    public static final String SYNC_REPEAT_INTERVAL = "syncRepeatInterval";

    public static final String SYNC_STARTING_FROM = "syncStartingFrom";

    public static final String SYNC_CRON_EXPRESSION = "syncCronExpression";

    public static final String SYNC_STARTING_AT = "syncStartingAt";

    public static final String SYNC_ALL_SRC_GROUP = "syncAllSrcGroup";

    public static final String SYNC_ALL_TARGET_GROUP = "syncAllTargetGroup";

    public static final String WATCHER_REPEAT_INTERVAL = "watcherRepeatInterval";

    public static final String WATCHER_INACTIVITY_DURATION = "watcherInactivityDuration";

    public static final String WATCHER_GROUP_LEVEL = "watcherGroupLevel";

    public static final String WATCHER_REMOVAL_COUNT = "watcherRemovalCount";

    public static final String WATCHER_JOB = "watcherJob";

    public static final String WORKING_JOB = "workingJob";

    public static final String WORKING_SYNC_JOB = "workingSyncJob";

    public static final String AUTO_CONNECT = "autoConnect";
    
    public static final String LOGGER = "logger";
    
    public static final String MONTH = "month";
    
    public static final String YEAR = "year";

    public static final String DAILY_STARTING_FROM = "dailyStartingFrom";

    public static final String DAILY_REPEAT_INTERVAL = "dailyRepeatInterval";

    public static final String DAILY_CRON_EXPRESSION = "dailyCronExpression";

    public static final String WORKING_DAILY_JOB = "workingDailyJob";

    public static final String SYNC_LICENSE_INTERVAL = "syncLicenseInterval";

    public static final String ACTIVE_READER = "activeReader";

    public static final String AUDIT_STATUS = "auditStatus";

    public static final String SIDE_LICENSE = "sideLicense";

    public static final String IUM_GROUP = "IUMGroup";

    public static final String IUM_GROUP_DIS = "IUMGroupDIS";

    public static final String DURATION = "duration";

    public static final String QUEUE_SIZE = "queueSize";

    public static final String SAML_IDP = "samlIdp";

    public static final String SAML_MAPPING = "samlMapping";

    public static final String SAML_REGEX = "samlRegex";

    public static final String SAML_CERTIFICATE = "samlCertificate";

    public static final String SAML_VALIDATE_SIGNATURE = "samlValidateSignature";

    public static final String FROM_GROUP = "fromgroup";

    public static final String TO_GROUP = "togroup";

    public static final String FILTER_GROUP = "filtergroup";

    public static final String NO_OF = "noof";

    public static final String URL_LOGO = "urlLogo";

    public static final String HEIGHT_LOGO = "heightLogo";

    public static final String QUEUE_MESSAGE = "queueMessage";

    public static final String TEMP_DISCONNECT = "tempDisconnect";

    // data for KBR
    public static final String KBR_COMPUTER_ACCOUNT = "kbrComputerAccount";

    /**
     * The only field whose value maskSecret replaces with asterisks in debug output; the other
     * Kerberos fields are logged as stored.
     */
    public static final String KBR_COMPUTER_PASSWORD = "kbrComputerPassword";

    public static final String KBR_REALM = "kbrRealm";

    public static final String KBR_KDC = "kbrKDC";

	/**
	 * Shared by every static method and null until loadSettings runs. getValueByKey calls get on
	 * it directly, so a read before loadSettings throws a NullPointerException, while
	 * syncSettingsPut alone tolerates null.
	 */
	private static PluginSettings settings = null;
	
    /**
     * Written by the constructor when Spring creates the component. While it is null,
     * getValueByKey reads straight from the settings and setValue skips the cache update.
     */
    public static PropertyCachedManager propertyCachedManager = null;

    @Inject
    public DAO(PropertyCachedManager aPropertyCachedManager) {
        DAO.propertyCachedManager = aPropertyCachedManager;
    }
	/**
	 * Stores the settings object first, because every getValueByKey call below dereferences it. It
	 * then reads a fixed list of fields, so any missing ones are created as "" and, when a cache
	 * manager exists, entered into the cache.
	 */
	public static void loadSettings (PluginSettings oSettings) {
		DAO.settings = oSettings;
		// Each call's return value is ignored; only the side effects of writing defaults and
		// filling the cache matter here.
		DAO.getValueByKey(SIDE_LICENSE);
		DAO.getValueByKey(IUM_GROUP);
		DAO.getValueByKey(IUM_GROUP_DIS);
		DAO.getValueByKey(DURATION);
		DAO.getValueByKey(QUEUE_SIZE);
		DAO.getValueByKey(SAML_IDP);
		DAO.getValueByKey(SAML_MAPPING);
		DAO.getValueByKey(SAML_REGEX);
		DAO.getValueByKey(FROM_GROUP);
		DAO.getValueByKey(TO_GROUP);
		DAO.getValueByKey(WATCHER_REPEAT_INTERVAL);
		DAO.getValueByKey(WATCHER_GROUP_LEVEL);
		DAO.getValueByKey(WATCHER_REMOVAL_COUNT);
		DAO.getValueByKey(WATCHER_JOB);
		DAO.getValueByKey(SYNC_CRON_EXPRESSION);
		DAO.getValueByKey(DAILY_STARTING_FROM);
		DAO.getValueByKey(DAILY_REPEAT_INTERVAL);
		DAO.getValueByKey(DAILY_CRON_EXPRESSION);
		DAO.getValueByKey(WORKING_DAILY_JOB);
		DAO.getValueByKey(ACTIVE_READER);
		DAO.getValueByKey(AUDIT_STATUS);
	}

    public static PluginSettings getSettings() {
        return settings;
    }

    /**
     * Turns null into "" so callers of getValueByKey on the cached path never see null; non-null
     * input passes through unchanged.
     */
    private static String emptyValueFromNull(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }

    // keeps secret values out of the log output
    private static String maskSecret(String field, String value) {
        return KBR_COMPUTER_PASSWORD.equals(field) ? "********" : value;
    }

    /**
     * Takes the settings as a parameter and returns what PluginSettings.put returns. When no
     * settings object is given it writes nothing and returns null, so callers may pass the static
     * field before loadSettings.
     */
    public static Object syncSettingsPut( PluginSettings settings, String key, String value) {
        Object obj = null;
        if (settings == null) {
            return obj;
        }
        // Locks on the settings object itself, so concurrent puts through this helper run one at a
        // time; reads in this class do not take the lock.
        synchronized (settings) {
            obj = settings.put(key, value);
        }
        return obj;
    }
	/**
	 * Obtain the value of a property.
	 * @param field, value of field property to return.
	 * @return, String object with value/status of field property; empty string if none; or null of not in our plugin.
	 */
	public static String getValueByKey(final String field) {
        // Uncached path: the stored value is read and normalised on every call, and nothing is
        // remembered between calls.
        if (propertyCachedManager == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("DAO.propertyCachedManager is NULL");
            }
            // Stored keys always carry the prefix; the field name alone is never looked up.
            Object value = settings.get(MYUNIQUENAME + "." + field);
            // A key that was never written is reported as "" and persisted as "", so the next read
            // finds a stored value.
            if (value == null) {
                value = "";
                syncSettingsPut(settings, MYUNIQUENAME + "." + field, "");
            }
            // Only on this path does the stored text "null" come back as null. This is why several
            // getters below still map null to "".
            if ("null".equals(value)) {
                return null;
            }
            String res = String.valueOf(value);
            if (LOG.isDebugEnabled()) {
                LOG.debug("DAO.propertyCachedManager is NULL field={} value={}", field, maskSecret(field, res));
            }
            return emptyValueFromNull(res);
        }
        // Cached path: a cache miss loads the stored value, and a cache hit is treated as
        // authoritative over the settings.
        String ourVal = propertyCachedManager.getKeyValue(field);
        if (ourVal == null) {
            Object value = settings.get(MYUNIQUENAME+"."+field);
            // String.valueOf of a missing value yields the text "null", so a missing key and a
            // stored "null" both become "" here, and that "" is written to the settings.
            String res = String.valueOf(value);
            if (res == null || "null".equals(res)) {
                res = "";
                syncSettingsPut(settings, MYUNIQUENAME + "." + field, res);
            }
            // Puts the loaded or defaulted value into the cache, so later reads of this field take
            // the branch below.
            propertyCachedManager.setKeyValue(field, res);
            if (LOG.isDebugEnabled()) {
                LOG.debug("DAO.propertyCachedManager field={} value={}", field, maskSecret(field, res));
            }
            return emptyValueFromNull(res);
        }
        // if the stored setting differs from the cached value, write the cached value back to the settings
        if (ourVal == null || !ourVal.equals(settings.get(MYUNIQUENAME + "." + field))) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("DAO.propertyCachedManager update field={} value={}", field, maskSecret(field, ourVal));
            }
            syncSettingsPut(settings, MYUNIQUENAME+"."+field, ourVal);
        }
        // On a cache hit the method returns the cached value even when it had to overwrite a
        // different stored value first; for example, cache "10" against stored "8" writes "10" and
        // returns "10".
        return emptyValueFromNull(ourVal);
    }
    /**
     * Set the value of a property.
     * @param field, field property.
	 * @param value, new value of field property to set to.
	 * @return, the value that was passed in.
     */
	public static String setValue(final String field, String value) {
        // Compares against the current value read through getValueByKey, which may itself write a
        // default "". A null value always counts as a change, and an equal value writes nothing;
        // for example, setting "10" when "10" is current leaves both store and cache untouched.
        if (value == null || !value.equals(getValueByKey(field))) {
            syncSettingsPut(settings, MYUNIQUENAME+"."+field, value);
            // The settings are written before the cache, so a cache update only follows a put
            // attempt on the settings.
            if (propertyCachedManager != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("DAO.propertyCachedManager setValue field={} value={}", field, maskSecret(field, value));
                }
                propertyCachedManager.setKeyValue(field, value);
            }
        }
		// Returns the argument whether or not anything was written.
		return value;
	}

    public static void updateSideLicense(String value) {
        setValue(SIDE_LICENSE, value);
    }

    /**
     * The cast and the null check matter only on the uncached path, where a stored "null" comes
     * back as null; the result is never null.
     */
    public static String getSideLicense () {
        String sideLicense = (String) getValueByKey(SIDE_LICENSE);
        return sideLicense == null ? "" : sideLicense;
    }

    public static void updateIUMGroup(String value) {
        setValue(IUM_GROUP, value);
    }

    public static String getIUMGroups () {
        String IUMGroup = getValueByKey(IUM_GROUP);
        return IUMGroup == null ? "":IUMGroup;
    }

    public static void updateIUMGroupDisabled(String value) {
        setValue(IUM_GROUP_DIS, value);
    }

    public static String getIUMGroupsDisabled () {
        String IUMGroupDIS = getValueByKey(IUM_GROUP_DIS);
        return IUMGroupDIS == null ? "":IUMGroupDIS;
    }

    public static void updateDuration (String value) {
        setValue(DURATION, value);
    }

    public static String getDuration() {
        String duration = getValueByKey(DURATION);
        return duration == null ? "" : duration;
    }

    public static void updateQueueSize (String value) {
        setValue(QUEUE_SIZE, value);
    }

    public static String getQueueSize () {
        String queueSize = getValueByKey(QUEUE_SIZE);
        return queueSize == null ? "" : queueSize;
    }

    //advanced customization
    public static void updateUrlLogo (String value) {
        setValue(URL_LOGO, value);
    }

    /**
     * Unlike the getters above, the logo, message and REST route getters return the raw result and
     * can yield null when the cache manager is absent and the stored text is "null".
     */
    public static String getUrlLogo () {
        String urlLogo = getValueByKey(URL_LOGO);
        return urlLogo;
    }

    public static void updateHeightLogo (String value) {
        setValue(HEIGHT_LOGO, value);
    }

    public static String getHeightLogo () {
        String heightLogo = getValueByKey(HEIGHT_LOGO);
        return heightLogo;
    }

    public static void updateQueueMessage (String value) {
        setValue(QUEUE_MESSAGE, value);
    }

    public static String getQueueMessage () {
        String queueMessage = getValueByKey(QUEUE_MESSAGE);
        return queueMessage;
    }

    public static void updateTempDisconnectMessage (String value) {
        setValue(TEMP_DISCONNECT, value);
    }

    public static String getTempDisconnectMessage () {
        String tempDisconnect = getValueByKey(TEMP_DISCONNECT);
        return tempDisconnect;
    }

    public static void updateUrlRest (String value) {
        setValue(REST_ROUTE, value);
    }

    public static String getUrlRest () {
        String urlRest = getValueByKey(REST_ROUTE);
        return urlRest;
    }

    //SAML
    public static void updateSamlIdp (String value) {
        setValue(SAML_IDP, value);
    }

    public static String getSamlIdp () {
        String samlIdp = getValueByKey(SAML_IDP);
        return samlIdp == null ? "":samlIdp;
    }

    public static void updateSamlMapping (String value) {
        setValue(SAML_MAPPING, value);
    }

    public static String getSamlMapping () {
        String samlMapping = getValueByKey(SAML_MAPPING);
        return samlMapping == null ? "":samlMapping;
    }

    public static void updateSamlRegex (String value) {
        setValue(SAML_REGEX, value);
    }

    public static String getSamlRegex () {
        String samlRegex = getValueByKey(SAML_REGEX);
        return samlRegex == null?"":samlRegex;
    }

    /** PEM or base64 certificate of the IdP; "" when none is stored. */
    public static String getSamlCertificate () {
        String samlCertificate = getValueByKey(SAML_CERTIFICATE);
        return samlCertificate == null ? "" : samlCertificate;
    }

    /** Whether SAML responses must be signed with the stored certificate's key ("true"). */
    public static boolean getSamlValidateSignature () {
        // Case-insensitive match on "true": "TRUE" enables validation, while "", "yes" or a
        // missing value disable it.
        return "true".equalsIgnoreCase(getValueByKey(SAML_VALIDATE_SIGNATURE));
    }

    /**
     * Supplies "3" when the stored value is null or empty and persists it through setValue, so
     * later reads see "3" without defaulting again.
     */
    public static String getReservedLicense () {
        String reservedLicense = (String) getValueByKey(RESERVED_LICENSE);
        if (reservedLicense == null || "".equals(reservedLicense)) {
            reservedLicense = String.valueOf(3);
            updateReservedLicense(reservedLicense);
        }
        return reservedLicense;
    }

    public static void updateReservedLicense (String value) {
        setValue(RESERVED_LICENSE, value);
    }

    /**
     * Defaults to "5" when the stored value is null or empty and persists the default; any
     * non-empty text, even non-numeric, is returned unchanged.
     */
    public static String getInactivityDuration() {
        String inactivityDuration = getValueByKey(INACTIVITY_DURATION);
        if (inactivityDuration == null || "".equals(inactivityDuration)) {
            if (LOG.isDebugEnabled()) {
                // Logs the empty or null value found before the default replaces it.
                LOG.debug("DAO found {} = {}",INACTIVITY_DURATION, inactivityDuration);
            }
            inactivityDuration = "5";
            updateInactivityDuration(inactivityDuration);
        }
        return inactivityDuration;
    }
    
    public static void updateInactivityDuration(String value) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("DAO updateInactivityDuration {} = {}",INACTIVITY_DURATION, value);
        }
        setValue(INACTIVITY_DURATION, value);
    }

    /**
     * The scheduling getters from here on apply no default, so an unset field comes back as "" (or
     * null on the uncached path); callers must handle the empty value.
     */
    public static String getRepeatInterval() {
        String repeatInterval = getValueByKey(REPEAT_INTERVAL);
        return repeatInterval;
    }
    
    public static void updateRepeatInterval(String value) {
        setValue(REPEAT_INTERVAL, value);
    }

    public static void updateStartingAt(String value) {
        setValue(STARTING_AT, value);
    }

    public static String getStartingAt() {
        String startingAt = getValueByKey(STARTING_AT);
        return startingAt;
    }

    public static void updateStartingFrom(String value) {
        setValue(STARTING_FROM, value);
    }

    public static String getStartingFrom() {
        String startingFrom = getValueByKey(STARTING_FROM);
        return startingFrom;
    }

    public static void updateRemovalCronExpression(String value) {
        setValue(REMOVAL_CRON_EXPRESSION, value);
    }

    public static String getRemovalCronExpression() {
        String removalCronExpression = getValueByKey(REMOVAL_CRON_EXPRESSION);
        return removalCronExpression;
    }

    /**
     * Same defaulting rule as getInactivityDuration, using "5" and persisting it on first empty
     * read.
     */
    public static String getRemovalInactivityDuration() {
        String removalInactivityDuration = getValueByKey(REMOVAL_INACTIVITY_DURATION);
        // setting default value
        if (removalInactivityDuration == null || "".equals(removalInactivityDuration)){
            removalInactivityDuration = "5";
            updateRemovalInactivityDuration(removalInactivityDuration);
        }
        return removalInactivityDuration;
    }

    public static void updateRemovalInactivityDuration(String value) {
        setValue(REMOVAL_INACTIVITY_DURATION, value);
    }

    public static void updateWorkingJob(String value) {
        setValue(WORKING_JOB, value);
    }

    public static String getWorkingJob() {
        String workingJob = getValueByKey(WORKING_JOB);
        return workingJob;
    }

    /**
     * The sync group setters and getters go through setValue and getValueByKey with no extra
     * handling.
     */
    public static void updateSyncAllSrcGoups(String value) {
        setValue(SYNC_ALL_SRC_GROUP, value);
    }

    public static String getSyncAllSrcGoups () {
        String syncAllSrcGroup = getValueByKey(SYNC_ALL_SRC_GROUP);
        return syncAllSrcGroup;
    }

    public static void updateSyncAllTargetGoups(String value) {
        setValue(SYNC_ALL_TARGET_GROUP, value);
    }

    public static String getSyncAllTargetGoups () {
        String syncAllTargetGroup = getValueByKey(SYNC_ALL_TARGET_GROUP);
        return syncAllTargetGroup;
    }

    public static String getSyncRepeatInterval() {
        String repeatInterval = getValueByKey(SYNC_REPEAT_INTERVAL);
        return repeatInterval;
    }

    public static void updateSyncRepeatInterval(String value) {
        setValue(SYNC_REPEAT_INTERVAL, value);
    }

    public static void updateSyncStartingAt(String value) {
        setValue(SYNC_STARTING_AT, value);
    }

    public static String getSyncStartingAt() {
        String syncStartingAt = getValueByKey(SYNC_STARTING_AT);
        return syncStartingAt;
    }

    public static void updateSyncStartingFrom(String value) {
        setValue(SYNC_STARTING_FROM, value);
    }

    public static String getSyncStartingFrom() {
        String syncStartingFrom = getValueByKey(SYNC_STARTING_FROM);
        return syncStartingFrom;
    }

    public static void updateSyncCronExpression(String value) {
        setValue(SYNC_CRON_EXPRESSION, value);
    }

    public static String getSyncCronExpression() {
        String syncCronExpression = getValueByKey(SYNC_CRON_EXPRESSION);
        return syncCronExpression;
    }

    public static void updateSyncWorkingJob(String value) {
        setValue(WORKING_SYNC_JOB, value);
    }

    public static String getSyncWorkingJob() {
        String workingJob = getValueByKey(WORKING_SYNC_JOB);
        return workingJob;
    }

    public static String getWatcherInactivityDuration() {
        String watcherInactivityDuration = getValueByKey(WATCHER_INACTIVITY_DURATION);
        return watcherInactivityDuration;
    }

    public static void updateWatcherInactivityDuration(String value) {
        setValue(WATCHER_INACTIVITY_DURATION, value);
    }

    public static String getWatcherGroupLevel() {
        String watcherGroupLevel = getValueByKey(WATCHER_GROUP_LEVEL);
        return watcherGroupLevel;
    }

    public static void updateWatcherGroupLevel(String value) {
        setValue(WATCHER_GROUP_LEVEL, value);
    }

    public static String getWatcherRemovalCount() {
        String watcherRemovalCount = getValueByKey(WATCHER_REMOVAL_COUNT);
        return watcherRemovalCount;
    }

    public static void updateWatcherRemovalCount(String value) {
        setValue(WATCHER_REMOVAL_COUNT, value);
    }

    public static String getWatcherJob() {
        String watcherJob = getValueByKey(WATCHER_JOB);
        return watcherJob;
    }

    public static void updateWatcherJob(String value) {
        setValue(WATCHER_JOB, value);
    }

    public static String getAutoConnect() {
        String autoConnect = getValueByKey(AUTO_CONNECT);
        return autoConnect;
    }

    /**
     * True only for the exact lowercase text "on", so "ON", "true" or "" all give false.
     */
    public static boolean getAutoConnectAsBool() {
        String autoConnect = getValueByKey(AUTO_CONNECT);
        return "on".equals(autoConnect);
    }

    public static void updateAutoConnect(String value) {
        setValue(AUTO_CONNECT, value);
    }

    public static String getDailyRepeatInterval() {
        String repeatInterval = getValueByKey(DAILY_REPEAT_INTERVAL);
        return repeatInterval;
    }

    public static void updateDailyRepeatInterval(String value) {
        setValue(DAILY_REPEAT_INTERVAL, value);
    }

    public static String getDailyStartingFrom() {
        String dailyStartingFrom = getValueByKey(DAILY_STARTING_FROM);
        return dailyStartingFrom;
    }

    public static void updateDailyStartingFrom(String value) {
        setValue(DAILY_STARTING_FROM, value);
    }

    public static String getDailyCronExpression() {
        String dailyCronExpression = getValueByKey(DAILY_CRON_EXPRESSION);
        return dailyCronExpression;
    }

    public static void updateDailyCronExpression(String value) {
        setValue(DAILY_CRON_EXPRESSION, value);
    }

    public static void updateDailyWorkingJob(String value) {
        setValue(WORKING_DAILY_JOB, value);
    }

    public static String getDailyWorkingJob() {
        String workingJob = getValueByKey(WORKING_DAILY_JOB);
        return workingJob;
    }
    
	/**
	 * Get the level of the java logger.
	 * @return Boolean, state of logger.
	 */
	public static Boolean getLoggerLevel() {
		// Boolean.valueOf is true only for "true" in any letter case, so an unset "" gives FALSE;
		// the null check covers the uncached "null" case.
		String logger = getValueByKey(LOGGER);
		return logger!=null?Boolean.valueOf(logger):Boolean.FALSE;
	}
	
	/**
	 * Update logger variable to change java log level.
	 * @param variable, new log level.
	 */
	public static void updateLoggerLevel(boolean variable) {
		// Stores "true" or "false", the same texts getLoggerLevel parses back.
		setValue(LOGGER, String.valueOf(variable));
	}

    /**
     * Hands the stored text and -1 to ParseUtil.safeParseInt; an unset month reaches it as "".
     */
    public static int getMonthAudit() {
        String month = getValueByKey(MONTH);
        return ParseUtil.safeParseInt(month, -1);
    }

    public static void updateMonthAudit(String month) {
        setValue(MONTH, month);
    }

    /**
     * Same handling as the month, reading the YEAR field with -1 as the second argument.
     */
    public static int getYearAudit() {
        String year = getValueByKey(YEAR);
        return ParseUtil.safeParseInt(year, -1);
    }

    public static void updateYearAudit(String year) {
        setValue(YEAR, year);
    }

    /**
     * Delegates parsing of the stored text, which is "" while unset, to
     * ParseUtil.safeParseBoolean.
     */
    public static boolean getAuditStatus() {
        String auditStatus = getValueByKey(AUDIT_STATUS);
        return ParseUtil.safeParseBoolean(auditStatus);
    }

    public static void updateAuditStatus(String auditStatus) {
        setValue(AUDIT_STATUS, auditStatus);
    }

    public static String getSyncLicenseInterval() {
        String syncLicenseInterval = (String)getValueByKey(SYNC_LICENSE_INTERVAL);
        return syncLicenseInterval;
    }

    public static void updateSyncLicenseInterval(String value) {
        setValue(SYNC_LICENSE_INTERVAL, value);
    }

    public static String getActiveReader () {
        String activeReader = getValueByKey(ACTIVE_READER);
        return activeReader;
    }

    /**
     * Same exact "on" rule as getAutoConnectAsBool, applied to the ACTIVE_READER field.
     */
    public static boolean getActiveReaderAsBool () {
        String activeReader = getValueByKey(ACTIVE_READER);
        return "on".equals(activeReader);
    }

    public static void updateActiveReader (String value) {
        setValue(ACTIVE_READER, value);
    }

    public static String getKbrComputerAccount () {
        String kbrComputerAccount = getValueByKey(KBR_COMPUTER_ACCOUNT);
        return kbrComputerAccount;
    }

    public static void updateKbrComputerAccount (String value) {
        setValue(KBR_COMPUTER_ACCOUNT, value);
    }

    /**
     * Returns the password as stored; masking happens only in the debug logging inside
     * getValueByKey and setValue.
     */
    public static String getKbrComputerPassword () {
        String kbrComputerPassword = getValueByKey(KBR_COMPUTER_PASSWORD);
        return kbrComputerPassword;
    }

    public static void updateKbrComputerPassword (String value) {
        setValue(KBR_COMPUTER_PASSWORD, value);
    }

    public static String getKbrRealm () {
        String kbrRealm = getValueByKey(KBR_REALM);
        return kbrRealm;
    }

    public static void updateKbrRealm (String value) {
        setValue(KBR_REALM, value);
    }

    public static String getKbrKDC () {
        String kbrKDC = getValueByKey(KBR_KDC);
        return kbrKDC;
    }

    public static void updateKbrKDC (String value) {
        setValue(KBR_KDC, value);
    }

    /**
     * Each map method builds a new HashMap for one configuration section on every call. It reads
     * through getValueByKey, so missing fields are created as "" as a side effect, and each
     * entry's key equals the field constant.
     */
    public static Map<String, String> getMainConfigurationMap() {
        Map<String,String> mainConfigurationMap = new HashMap<String, String>();
        mainConfigurationMap.put(IUM_GROUP, getValueByKey(IUM_GROUP));
        mainConfigurationMap.put(IUM_GROUP_DIS, getValueByKey(IUM_GROUP_DIS));
        mainConfigurationMap.put(QUEUE_SIZE, getValueByKey(QUEUE_SIZE));
        // Reads RESERVED_LICENSE and, below, INACTIVITY_DURATION without their defaulting getters,
        // so these entries can be "" where getReservedLicense would return "3" and
        // getInactivityDuration "5".
        mainConfigurationMap.put(RESERVED_LICENSE, (String) getValueByKey(RESERVED_LICENSE));
        mainConfigurationMap.put(DURATION, getValueByKey(DURATION));
        mainConfigurationMap.put(INACTIVITY_DURATION, getValueByKey(INACTIVITY_DURATION));
        return mainConfigurationMap;
    }

    /**
     * Mixes license sync, reader, REST route, daily cron and sync job fields; missing fields come
     * back as "", since no defaults apply here.
     */
    public static Map<String, String> getAdvConfigurationMap() {
        Map<String,String> advConfigurationMap = new HashMap<String, String>();
        advConfigurationMap.put(SYNC_LICENSE_INTERVAL, (String) getValueByKey(SYNC_LICENSE_INTERVAL));
        advConfigurationMap.put(ACTIVE_READER, getValueByKey(ACTIVE_READER));
        advConfigurationMap.put(REST_ROUTE, getValueByKey(REST_ROUTE));
        advConfigurationMap.put(DAILY_CRON_EXPRESSION, getValueByKey(DAILY_CRON_EXPRESSION));
        advConfigurationMap.put(WORKING_SYNC_JOB, getValueByKey(WORKING_SYNC_JOB));
        return advConfigurationMap;
    }

    /**
     * Collects the logo and message fields; values can be null only on the uncached path when the
     * stored text is "null".
     */
    public static Map<String, String> getDesignConfigurationMap() {
        Map<String,String> designConfigurationMap = new HashMap<String, String>();
        designConfigurationMap.put(URL_LOGO, getValueByKey(URL_LOGO));
        designConfigurationMap.put(HEIGHT_LOGO, getValueByKey(HEIGHT_LOGO));
        designConfigurationMap.put(QUEUE_MESSAGE, getValueByKey(QUEUE_MESSAGE));
        designConfigurationMap.put(TEMP_DISCONNECT, getValueByKey(TEMP_DISCONNECT));
        return designConfigurationMap;
    }

    /**
     * Groups the removal duration, removal cron expression and auto-connect fields;
     * REMOVAL_INACTIVITY_DURATION is read raw, so its "5" default is not applied.
     */
    public static Map<String, String> getAutomaticRemovalConfigurationMap() {
        Map<String,String> automaticRemovalConfigurationMap = new HashMap<String, String>();
        automaticRemovalConfigurationMap.put(REMOVAL_INACTIVITY_DURATION, getValueByKey(REMOVAL_INACTIVITY_DURATION));
        automaticRemovalConfigurationMap.put(REMOVAL_CRON_EXPRESSION, getValueByKey(REMOVAL_CRON_EXPRESSION));
        automaticRemovalConfigurationMap.put(AUTO_CONNECT, getValueByKey(AUTO_CONNECT));
        return automaticRemovalConfigurationMap;
    }

    /**
     * Besides the stored sync fields, this map carries two entries under literal keys instead of
     * the constants used above.
     */
    public static Map<String, String> getAutomaticUserSyncConfigurationMap() {
        Map<String,String> automaticUserSyncConfigurationMap = new HashMap<String, String>();
        automaticUserSyncConfigurationMap.put(SYNC_ALL_SRC_GROUP, getValueByKey(SYNC_ALL_SRC_GROUP));
        automaticUserSyncConfigurationMap.put(SYNC_ALL_TARGET_GROUP, getValueByKey(SYNC_ALL_TARGET_GROUP));
        automaticUserSyncConfigurationMap.put(SYNC_CRON_EXPRESSION, getValueByKey(SYNC_CRON_EXPRESSION));
        automaticUserSyncConfigurationMap.put(WORKING_SYNC_JOB, getValueByKey(WORKING_SYNC_JOB));
        // The literal "duration" has the same text as DURATION, so the entry matches the key used
        // in getMainConfigurationMap.
        automaticUserSyncConfigurationMap.put("duration", getValueByKey(DURATION));
        // Constant entry: the map always reports "true" for "cronSync", whatever is stored.
        automaticUserSyncConfigurationMap.put("cronSync", Boolean.toString(true));
        return automaticUserSyncConfigurationMap;
    }

    /**
     * Groups the watcher duration, group level and removal count fields with auto-connect;
     * AUTO_CONNECT is shared with the automatic removal map.
     */
    public static Map<String, String> getGroupLevelRemovalConfigurationMap() {
        Map<String,String> groupLevelRemovalConfigurationMap = new HashMap<String, String>();
        groupLevelRemovalConfigurationMap.put(WATCHER_INACTIVITY_DURATION, getValueByKey(WATCHER_INACTIVITY_DURATION));
        groupLevelRemovalConfigurationMap.put(WATCHER_GROUP_LEVEL, getValueByKey(WATCHER_GROUP_LEVEL));
        groupLevelRemovalConfigurationMap.put(WATCHER_REMOVAL_COUNT, getValueByKey(WATCHER_REMOVAL_COUNT));
        groupLevelRemovalConfigurationMap.put(AUTO_CONNECT, getValueByKey(AUTO_CONNECT));
        return groupLevelRemovalConfigurationMap;
    }

    /**
     * Holds only the identity provider, mapping and regex fields; the certificate and signature
     * flag are not in this map.
     */
    public static Map<String, String> getSAMLConfigurationMap() {
        Map<String,String> samlConfigurationMap = new HashMap<String, String>();
        samlConfigurationMap.put(SAML_IDP, getValueByKey(SAML_IDP));
        samlConfigurationMap.put(SAML_MAPPING, getValueByKey(SAML_MAPPING));
        samlConfigurationMap.put(SAML_REGEX, getValueByKey(SAML_REGEX));
        return samlConfigurationMap;
    }

    /**
     * Returns the audit fields as stored text, without the int and boolean parsing that
     * getMonthAudit, getYearAudit and getAuditStatus apply.
     */
    public static Map<String, String> getAuditReportConfigurationMap() {
        Map<String,String> auditReportConfigurationMap = new HashMap<String, String>();
        auditReportConfigurationMap.put(AUDIT_STATUS, getValueByKey(AUDIT_STATUS));
        auditReportConfigurationMap.put(MONTH, getValueByKey(MONTH));
        auditReportConfigurationMap.put(YEAR, getValueByKey(YEAR));
        return auditReportConfigurationMap;
    }
}
