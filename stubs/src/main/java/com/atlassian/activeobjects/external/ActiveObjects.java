// Stand-in for the host's API (ActiveObjects): only the members the plug-ins call.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Map;

import net.java.ao.Entity;
import net.java.ao.Query;

/** Access to the plug-in's entity tables. */
public interface ActiveObjects {
    /** Inserts a row with default values. */
    <T extends Entity> T create(Class<T> type);

    /** Inserts a row with the given column values (keys are column names). */
    <T extends Entity> T create(Class<T> type, Map<String, Object> values);

    /** The row with this ID, or null. */
    <T extends Entity> T get(Class<T> type, int id);

    <T extends Entity> T[] find(Class<T> type);

    <T extends Entity> T[] find(Class<T> type, Query query);

    void delete(Entity... entities);

    /** Deletes the rows matching the where clause; returns their number. */
    int deleteWithSQL(Class<? extends Entity> type, String criteria, Object... parameters);

    /** Facts about the module, such as the database kind. */
    ModuleMetaData moduleMetaData();

    /** Runs the callback with all its AO calls in one database transaction. */
    <T> T executeInTransaction(TransactionCallback<T> callback);
}
