package org.cyberix.api.rest.controller;

import eec.epi.dto.contrat.ContratDto;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.rest.IBaseRs;

/**
 * Import de contrats : souscription, comptes, accès (idPds) et services de chaque contrat ; les contrats en
 * erreur sont lisibles sous "/error".
 */
@Path("/extended/contrat")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public interface ContratController extends IBaseRs {

    @POST
    @Path("/list")
    Response create(List<ContratDto> contratDtos);

    @GET
    @Path("/error")
    Response getAllErrors();
}
