/*
 * Declares one method through which a plugin component reports its name.
 */
package de.landevex.apps.confluence.ium.api;

public interface IUMPluginComponent {
	 String getName();
}
