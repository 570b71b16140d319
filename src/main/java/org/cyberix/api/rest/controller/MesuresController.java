package org.cyberix.api.rest.controller;

import eec.epi.dto.mesure.CreateMesureRequestDto;
import eec.epi.dto.mesure.DeleteMesureRequestDto;
import eec.epi.dto.mesure.SurchargeRequestDto;

import io.swagger.v3.oas.annotations.parameters.RequestBody;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.rest.IBaseRs;

/**
 * Measure endpoints under /extended/mesures. GET takes the id as a query parameter, not a path
 * segment, so the id is null when omitted rather than giving a 404.
 */
@Path("/extended/mesures")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public interface MesuresController extends IBaseRs {

    /**
     * Récupère une mesure par son ID
     *
     * @param id L'ID de la mesure
     * @return La réponse contenant les détails de la mesure
     */
    @GET
    @Path("/")
    Response get(@QueryParam("id") Long id);

    /**
     * Met à jour une surcharge de mesure
     *
     * @param surchargeRequestDto La mesure à mettre à jour
     * @return La réponse contenant le résultat de la mise à jour
     */
    @PUT
    @Path("/updateSurcharge")
    Response updateSurcharge(@RequestBody SurchargeRequestDto surchargeRequestDto);

    @POST
    @Path("/createMesure")
    Response createMesure(@RequestBody  CreateMesureRequestDto createMesureRequestDto);

    // The deletion criteria travel in the request body of a DELETE, not in the path.
    @DELETE
    @Path("/deleteMesure")
    Response deleteMesure (@RequestBody  DeleteMesureRequestDto deleteMesureRequestDto);
}
