/*
 * Runs a job, looked up by its code, through the job execution service with the caller's
 * parameters, and marks the launch as coming from the API. The Long the service returns becomes
 * the body of a 200 response. Any exception raised while running the job becomes a 500 response
 * whose body is the exception message.
 */
package org.cyberix.api.rest.controller.impl;

import java.util.Map;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.controller.JobController;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.service.job.JobInstanceService;

/**
 * Job REST Controller
 * 
 */
@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class JobControllerImpl extends BaseRs implements JobController {

	@Inject
	private JobInstanceService jobInstanceService;
	@Inject
	private JobExecutionService jobExecutionService;

	@Override
	public Response execute(String jobName, Map<String, Object> parameters) {
		// The lookup sits outside the try, so an exception from findByCode is not turned into the
		// 500 below. Whatever it returns is passed on to executeJob unchanged.
		JobInstance job = jobInstanceService.findByCode(jobName);
		try {
			Long jobExecutionResult = jobExecutionService.executeJob(job, parameters,
					JobLauncherEnum.API);
			return Response.ok(jobExecutionResult).build();
		} catch (Exception e) {
			return Response.serverError().entity(e.getMessage()).build();
		}
	}
}
