// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
