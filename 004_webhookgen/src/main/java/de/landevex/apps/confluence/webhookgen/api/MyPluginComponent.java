/*
 * Declares a single method that returns a component name as a string.
 */
package de.landevex.apps.confluence.webhookgen.api;

public interface MyPluginComponent
{
    String getName();
}
