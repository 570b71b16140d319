/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.jobs;

/** State of one job execution. */
public enum JobExecutionResultStatusEnum {
    RUNNING, COMPLETED, FAILED, CANCELLED, SHUTDOWN
}
