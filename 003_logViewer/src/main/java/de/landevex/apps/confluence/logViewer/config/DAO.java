/*
 * Stores and reads this app's settings as strings in the global SAL plugin settings, building each
 * key from a fixed prefix, a dot and a field name. Typed accessors for the log directory, regex
 * and file filter wrap getValue and setValue and substitute a default when the stored text is
 * empty. A separate read-only path reads disabled group names under another prefix. The settings
 * object is created on first use and then reused by every call.
 */
package de.landevex.apps.confluence.logViewer.config;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DAO {
	private static final Logger LOG = LoggerFactory.getLogger(DAO.class);
	/**
	 * Prefix for this app's own keys; for example field logDir is stored under this value followed
	 * by .logDir.
	 */
	private static final String PLUGIN_STORAGE_KEY = "de.landevex.apps.confluence.LogViewer";
	private static final String PLUGIN_IUM4CONF_STORAGE_KEY = "IUM4Confluence";

	public final static String IUMGroup="IUMGroup";
	public final static String IUMGroupDIS="IUMGroupDIS";

	@ComponentImport
	private final PluginSettingsFactory pluginSettingsFactory;
	@ComponentImport
	private final BootstrapManager bootstrapManager;
	
	private PluginSettings globalPluginSettings=null;
	
	@Inject
	public DAO(PluginSettingsFactory pluginSettingsFactory, BootstrapManager bootstrapManager) {
		this.pluginSettingsFactory = pluginSettingsFactory;
		this.bootstrapManager=bootstrapManager;
	}

	/**
	 * Returns the stored text or an empty string, never null. A missing entry or the literal text
	 * null is written back as an empty string, so a first read of an unknown field also creates
	 * it.
	 */
	public String getValue(String field) {
		PluginSettings pluginSettings = getPluginSettings();
		Object value=pluginSettings.get(PLUGIN_STORAGE_KEY+"." + field);

		if(value == null || "null".equals(value)) {
			value="";
			pluginSettings.put(PLUGIN_STORAGE_KEY+"." + field,"");
		}
		String res=String.valueOf(value);
		
		return res;
	}
	public void setValue(String field,String value) {
		PluginSettings pluginSettings = getPluginSettings();
		pluginSettings.put(PLUGIN_STORAGE_KEY+"." + field,value);
	}

	/**
	 * Splits the comma-separated setting, trimming each name, so "a, b" yields "a" and "b". An empty
	 * setting gives an empty list. The Arrays.asList result is fixed-size.
	 */
	public List<String> getConfluenceDisableGroups()
	{
		String groupsDisabled=getIUM4ConfValue(DAO.IUMGroupDIS);
		if(StringUtils.isEmpty(groupsDisabled))
		{
			return Collections.emptyList();
		}
		String[] disableGroupNames=groupsDisabled.trim().split("\\s*,\\s*");
		List<String> disabledGroupNames = Arrays.asList(disableGroupNames);
		return disabledGroupNames;
	}
	/**
	 * Reads under the IUM4Confluence prefix with the same null handling as getValue, but writes
	 * nothing back.
	 */
	private String getIUM4ConfValue(String field) {
		PluginSettings pluginSettings = getPluginSettings();
		Object value=pluginSettings.get(PLUGIN_IUM4CONF_STORAGE_KEY+"." + field);

		if(value == null || "null".equals(value)) {
			value="";
		}
		String res=String.valueOf(value);

		return res;
	}

	public void updateLogDir(String value)
	{
		setValue("logDir",value);
	}

	public String getLogDir()
	{
		String res=getValue("logDir");
		// An empty setting falls back to the path of Confluence's local home directory.
		return (res==null || "".equals(res))?bootstrapManager.getLocalHome().getPath():res;
	}

	public void updateRegEx(String value)
	{
		setValue("regEx",value);
	}

	public String getRegEx()
	{
		String res=getValue("regEx");
		// Empty falls back to the first entry of the built-in regex list.
		return (res==null || "".equals(res))?RegexConstant.KNOW_REGEX_LIST.get(0):res;
	}
	public String getRegEx(String def)
	{
		String res=getValue("regEx");
		return (res==null || "".equals(res))?def:res;
	}
	public void updateFileFilter(String value)
	{
		setValue("fileFilter",value);
	}

	public String getFileFilter()
	{
		String res=getValue("fileFilter");
		// Empty falls back to the pattern *.
		return StringUtils.isEmpty(res)?"*":res;

	}

	/**
	 * Initializes the global settings storage if not yet initialized.
	 */
	private PluginSettings getPluginSettings() {
		if (globalPluginSettings == null) {
			globalPluginSettings = pluginSettingsFactory.createGlobalSettings();
		}
		return globalPluginSettings;
	}
}
