package org.cyberix.api.rest.controller;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.rest.IBaseRs;

/**
 * Lance l'instance de job de ce code avec les paramètres donnés (objet JSON) ; répond l'id de l'exécution.
 */
@Path("/extended/job")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface JobController extends IBaseRs {

    @POST
    @Path("/{jobName}/execute")
    Response execute(@PathParam("jobName") String jobName, Map<String, Object> parameters);
}
