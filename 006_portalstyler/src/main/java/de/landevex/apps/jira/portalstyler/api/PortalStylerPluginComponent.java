/*
 * Declares one contract: a component that reports its name as a string.
 */
package de.landevex.apps.jira.portalstyler.api;

public interface PortalStylerPluginComponent
{
    String getName();
}
