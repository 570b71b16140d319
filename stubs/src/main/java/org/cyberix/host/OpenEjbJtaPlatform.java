/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.host;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.apache.openejb.core.CoreUserTransaction;
import org.apache.openejb.loader.SystemInstance;
import org.hibernate.engine.transaction.jta.platform.internal.AbstractJtaPlatform;

/** Lets Hibernate join the container's transactions. */
public class OpenEjbJtaPlatform extends AbstractJtaPlatform {

    private static final long serialVersionUID = 1L;

    @Override
    protected TransactionManager locateTransactionManager() {
        return SystemInstance.get().getComponent(TransactionManager.class);
    }

    @Override
    protected UserTransaction locateUserTransaction() {
        return new CoreUserTransaction(locateTransactionManager());
    }
}
