/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.job;

import javax.ejb.Stateless;

import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.base.PersistenceService;

/** Job instances. */
@Stateless
public class JobInstanceService extends PersistenceService<JobInstance> {
}
