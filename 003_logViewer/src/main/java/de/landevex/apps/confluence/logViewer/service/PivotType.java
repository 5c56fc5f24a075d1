/*
 * String constants for pivot types; CsvJobService matches "confluence" ignoring case.
 */
package de.landevex.apps.confluence.logViewer.service;

public class PivotType
{
    public static final String JIRA = "jira";
    public static final String JSM = "jsm";
    public static final String CONFLUENCE = "confluence";
}
