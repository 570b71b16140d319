/*
 * Declares the JAX-RS GET endpoint /compressedFiles/{id}/download, taking the file id from the
 * path and the requester from the requester_id query parameter, and answering with ZIP or JSON.
 */
package com.obroto.api.rest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.cyberix.api.rest.IBaseRs;

@Path("/compressedFiles")
@Produces({ "application/zip", "application/json" })
public interface CompressedFileRs extends IBaseRs {

    @GET
    @Path("/{id}/download")
    Response download(@PathParam("id") String id, @QueryParam("requester_id") String requesterId);
}
