/*
 * Declares one contract: each component reports a name string.
 */
package de.landevex.apps.bitbucket.ium.api;

public interface IUMPluginComponent {
	String getName();
}
