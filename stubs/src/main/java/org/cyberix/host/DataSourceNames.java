/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.host;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.openejb.assembler.classic.event.ContainerSystemPostCreate;
import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.observer.Observes;
import org.apache.openejb.spi.ContainerSystem;

/**
 * Makes the program's datasource known under the JNDI name the platform gives it
 * (java:jboss/datasources/CyberixAdminDatasource), before the applications deploy.
 */
public class DataSourceNames {

    public void bind(@Observes ContainerSystemPostCreate event) throws NamingException {
        Context context = SystemInstance.get().getComponent(ContainerSystem.class).getJNDIContext();
        context.bind("jboss/datasources/CyberixAdminDatasource", context.lookup("openejb/Resource/cyberixDS"));
    }
}
