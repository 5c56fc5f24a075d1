// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.issue.fields.rest.json.beans;

public interface JiraBaseUrls {
    String baseUrl();

    String restApi2BaseUrl();
}
