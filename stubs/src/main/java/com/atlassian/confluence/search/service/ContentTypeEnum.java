// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE,
    BLOG,
    COMMENT,
    ATTACHMENT,
    SPACE_DESCRIPTION,
    PERSONAL_INFORMATION,
    CUSTOM
}
