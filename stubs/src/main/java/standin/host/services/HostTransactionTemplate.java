// Stand-in host service: SAL's TransactionTemplate; the callback's ActiveObjects calls share one database transaction.
package standin.host.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import javax.inject.Named;

import standin.host.HostContext;

@Named
public class HostTransactionTemplate implements TransactionTemplate {
    public <T> T execute(TransactionCallback<T> action) {
        ActiveObjects ao = HostContext.getComponent(ActiveObjects.class);
        return ao == null ? action.doInTransaction() : ao.executeInTransaction(action);
    }
}
