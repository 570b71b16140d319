/*
 * Declares the JAX-RS resource for PdsDto records: creation of one record or a list, listing,
 * lookup and deletion by numeric id, and an error listing.
 */
package org.cyberix.api.rest.controller;

import eec.epi.dto.pds.PdsDto;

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

@Path("/extended/pds")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public interface PdsController extends IBaseRs {

    @POST
    @Path("/")
    Response create(PdsDto pdsDto);
    // A separate /list path is needed because both create overloads are POSTs. On a single path,
    // JAX-RS cannot choose between them by body type alone.
    @POST
    @Path("/list")
    Response create(List<PdsDto> pdsDtos);


    @GET
    @Path("/")
    Response getListPds();

    @GET
    @Path("/{id}")
    Response getPds(@PathParam(value = "id") Long id);

    @DELETE
    @Path("/{id}")
    Response deletePds(@PathParam(value = "id") Long id);

    @GET
    @Path("/error")
    Response getAllErrors();

}
