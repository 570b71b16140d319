/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.security.Interceptor;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Checks the caller's access to the business entities a call names. The stand-in has no sign-in and no
 * entity-level restrictions (see CyberixUser), so every call proceeds.
 */
public class SecuredBusinessEntityMethodInterceptor {

    @AroundInvoke
    public Object aroundInvoke(InvocationContext context) throws Exception {
        return context.proceed();
    }
}
