// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.plugins.rest.jackson2.service;

public class SearchServiceException extends Exception {
    public SearchServiceException(String message) {
        super(message);
    }
}
