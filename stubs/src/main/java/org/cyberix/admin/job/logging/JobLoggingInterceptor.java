/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job.logging;

import java.io.Serializable;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.cyberix.model.jobs.JobInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs the start and end of a job bean's work, naming the job instance among the arguments. */
public class JobLoggingInterceptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(JobLoggingInterceptor.class);

    @AroundInvoke
    public Object logJob(InvocationContext context) throws Exception {
        String job = context.getTarget().getClass().getSimpleName();
        for (Object parameter : context.getParameters()) {
            if (parameter instanceof JobInstance) {
                job = ((JobInstance) parameter).getCode();
            }
        }
        log.info("Job {} starts {}", job, context.getMethod().getName());
        try {
            return context.proceed();
        } finally {
            log.info("Job {} ends {}", job, context.getMethod().getName());
        }
    }
}
