/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.logging;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs each REST call and how long it took. */
public class WsRestApiInterceptor {

    private static final Logger log = LoggerFactory.getLogger(WsRestApiInterceptor.class);

    @AroundInvoke
    public Object aroundInvoke(InvocationContext invocationContext) throws Exception {
        long start = System.currentTimeMillis();
        String method = invocationContext.getMethod().getDeclaringClass().getSimpleName() + "." + invocationContext.getMethod().getName();
        try {
            return invocationContext.proceed();
        } finally {
            log.debug("REST {} took {} ms", method, System.currentTimeMillis() - start);
        }
    }
}
