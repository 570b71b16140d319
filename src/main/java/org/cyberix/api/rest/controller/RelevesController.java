package org.cyberix.api.rest.controller;

import eec.epi.dto.releve.ReleveDto;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.rest.IBaseRs;

/**
 * GET "/" takes the id as a query parameter and is null when absent. POST on the same "/" path
 * takes a list of ReleveDto.
 */
@Path("/extended/releves")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public interface RelevesController extends IBaseRs {

    /**
     * Récupère un reléve par son ID
     *
     * @param id L'ID du reléve
     * @return La réponse contenant les détails du reléve
     */
    @GET
    @Path("/")
    Response get(@QueryParam("id") Long id);




    @GET
    @Path("/all")
    Response getAll();

    @POST
    @Path("/")
    Response createAll(List<ReleveDto> list);

    // The call takes no body and no parameters.
    @POST
    @Path("/factures/reassign-compteurs")
    Response reassignFactureCompteurs();


}
