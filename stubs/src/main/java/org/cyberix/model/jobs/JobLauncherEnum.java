/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.jobs;

/** Who launched a job execution. */
public enum JobLauncherEnum {
    TRIGGER, API, GUI, JOB
}
