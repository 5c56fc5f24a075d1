// Stand-in for the host's API (Confluence): only the members the plug-ins call.
package com.atlassian.confluence.pages;

public class BlogPost extends AbstractPage {
}
