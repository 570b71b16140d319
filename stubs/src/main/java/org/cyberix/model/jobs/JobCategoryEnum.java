/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.jobs;

/** Category a job is listed under. */
public interface JobCategoryEnum {

    String getName();
}
