/*
 * Contract for a component that reports a name through getName.
 */
package de.landevex.apps.jira.sw.tools.storypoints.api;

public interface StoryPointsPluginComponent {
    String getName();
}
