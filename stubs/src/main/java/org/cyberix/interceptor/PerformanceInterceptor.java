/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.interceptor;

import java.io.Serializable;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs how long an intercepted method took. */
public class PerformanceInterceptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(PerformanceInterceptor.class);

    @AroundInvoke
    public Object measure(InvocationContext context) throws Exception {
        long start = System.currentTimeMillis();
        try {
            return context.proceed();
        } finally {
            log.debug("{}.{} took {} ms", context.getTarget().getClass().getSimpleName(), context.getMethod().getName(),
                System.currentTimeMillis() - start);
        }
    }
}
