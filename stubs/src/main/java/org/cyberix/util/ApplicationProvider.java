/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.util;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.ElementType.TYPE;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.inject.Qualifier;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.cyberix.model.crm.Provider;

/** Qualifies the provider (tenant) the application runs for. */
@Qualifier
@Retention(RUNTIME)
@Target({ TYPE, METHOD, FIELD, PARAMETER })
public @interface ApplicationProvider {

    /**
     * The provider named by the setting cyberix.provider (default "default"), read from crm_provider;
     * one with the platform's default settings when that table has no such row.
     */
    @ApplicationScoped
    class Producer {

        @PersistenceContext
        private EntityManager entityManager;

        @Produces
        @ApplicationProvider
        public Provider provider() {
            String code = System.getProperty("cyberix.provider", "default");
            return entityManager.createQuery("select p from Provider p where p.code = :code", Provider.class).setParameter("code", code)
                .getResultList().stream().findFirst().orElseGet(() -> {
                    Provider provider = new Provider();
                    provider.setCode(code);
                    return provider;
                });
        }
    }
}
