/*
 * JAX-RS contract under /terminalReport with two POST endpoints, /slm and /self, that take the
 * same ReportRequestDTO JSON body and answer an ActionStatus. Only the path tells the
 * implementation which kind of report it received.
 */
package org.cyberix.api.rest.terminalreport;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.rest.IBaseRs;
import org.cyberix.dto.terminalreport.ReportRequestDTO;

/**
 * Receives the terminal reports: the monthly SLM report and the customer's self declaration.
 */
@Path("/terminalReport")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface TerminalReportRs extends IBaseRs {

    @POST
    @Path("/slm")
    ActionStatus integrateSLMReport(ReportRequestDTO postData);

    @POST
    @Path("/self")
    ActionStatus integrateSelfReport(ReportRequestDTO postData);
}
