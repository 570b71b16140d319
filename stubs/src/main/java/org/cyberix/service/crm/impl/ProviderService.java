/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.crm.impl;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.model.crm.Provider;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.util.ApplicationProvider;

/** Providers (tenants). */
@Stateless
public class ProviderService extends PersistenceService<Provider> {

    @Inject
    @ApplicationProvider
    private Provider appProvider;

    /** The provider the application runs for. */
    public Provider getProvider() {
        return appProvider;
    }
}
