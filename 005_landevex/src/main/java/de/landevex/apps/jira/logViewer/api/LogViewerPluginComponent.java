/*
 * Declares one method that supplies a component's name as a string.
 */
package de.landevex.apps.jira.logViewer.api;

public interface LogViewerPluginComponent
{
    String getName();
}
