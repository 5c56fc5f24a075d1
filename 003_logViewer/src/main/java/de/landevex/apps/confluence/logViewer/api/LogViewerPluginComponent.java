/*
 * Declares one contract: implementers expose a name through getName.
 */
package de.landevex.apps.confluence.logViewer.api;

public interface LogViewerPluginComponent
{
    String getName();
}
