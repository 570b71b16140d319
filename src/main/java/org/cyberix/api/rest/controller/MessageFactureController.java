/*
 * Declares the JAX-RS resource for MessageFactureDto records: create one or a list by POST, read
 * all or one by id, delete by id, and list errors.
 */
package org.cyberix.api.rest.controller;

import eec.epi.dto.messagefacture.MessageFactureDto;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.rest.IBaseRs;

@Path("/extended/messagefacture")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public interface MessageFactureController extends IBaseRs {

    @POST
    @Path("/")
    Response create(MessageFactureDto messageFactureDto);
    @POST
    @Path("/list")
    Response create(List<MessageFactureDto> messageFactureDtos);


    @GET
    @Path("/")
    Response getListMessageFacture();

    // JAX-RS prefers the literal /error path over this {id} template, so GET /error never reaches
    // this method. A non-numeric id cannot convert to Long and yields 404.
    @GET
    @Path("/{id}")
    Response getMessageFacture(@PathParam(value = "id") Long id);

    @DELETE
    @Path("/{id}")
    Response deleteMessageFacture(@PathParam(value = "id") Long id);

    @GET
    @Path("/error")
    Response getAllErrors();


}
