// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.content.datasource;

/** An attachable piece of data (e.g. an avatar), named for its content id in mails. */
public interface DataSource extends jakarta.activation.DataSource {
}
