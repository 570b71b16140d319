/*
 * Declares JAX-RS POST endpoints under /extended/customBillingRun that pass a billing cycle code
 * from the URL and a CustomBillingRunDto or MultiBillingRunDto body to an implementing resource
 * class. Each method returns a raw Response, so the status and the entity are chosen by the
 * implementation. The @Operation annotations only feed the OpenAPI documentation. The body
 * parameters carry the Swagger RequestBody annotation, which documents them; JAX-RS binds them as
 * the entity because they are the only parameters without a JAX-RS annotation.
 */
package org.cyberix.api.rest.controller;

import eec.epi.dto.CustomBillingRunDto;
import eec.epi.dto.MultiBillingRunDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * JSON and XML are both accepted and produced, so each DTO type has to be readable by the provider
 * for whichever media type the client sends.
 */
@Path("/extended/customBillingRun")
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
public interface CustomBillingRunController {

    // Only a 200 response is declared, so error statuses returned by the implementation do not
    // appear in the generated API documentation.
    @Operation(
            tags = "Invoicing",
            summary = "Calculate Consos",
            description = "Calculate the consumptions based on the indexes (releves)",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Status changed successfully")
            })

    @POST
    @Path("/{billingCycleCode}/calculateConsos")
    Response calculateConsos(@PathParam("billingCycleCode") String billingCycleCode,
                             @RequestBody CustomBillingRunDto customBillingRunDto);


    @Operation(
            tags = "Invoicing",
            summary = "Conso to Invoice",
            description = "Execute the whole chain from Conso to Invoice",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Status changed successfully")
            })

    @POST
    @Path("/{billingCycleCode}/consoToInvoice")
    Response consoToInvoice(@PathParam("billingCycleCode") String billingCycleCode,
                             @RequestBody CustomBillingRunDto customBillingRunDto);

    // Takes the same path variable and body type as the two endpoints above. Only the last path
    // segment decides which operation the implementation runs.
    @Operation(
            tags = "Invoicing",
            summary = "Run full BillingCycle for Invoice",
            description = "Execute the whole chain from Conso to Invoice",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Status changed successfully")
            })

    @POST
    @Path("/{billingCycleCode}/run")
    Response runConsoToBillingCycle(@PathParam("billingCycleCode") String billingCycleCode,
                            @RequestBody CustomBillingRunDto customBillingRunDto);

    // Overloads runMultiple with the cycle code taken from the path. Java allows the overload
    // because the parameter lists differ, and JAX-RS tells the two apart by their paths.
    @Operation(
            tags = "Invoicing",
            summary = "Run full BillingCycle for Invoice",
            description = "Execute the whole chain from Conso to Invoice",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Status changed successfully")
            })

    @POST
    @Path("/{billingCycleCode}/run/multiple")
    Response runMultiple(@PathParam("billingCycleCode") String billingCycleCode,
                                    @RequestBody MultiBillingRunDto multibillingRunDto);


    // Same body type as the overload above, but there is no cycle code in the URL, so the
    // MultiBillingRunDto body is the only request input.
    @Operation(
            tags = "Invoicing",
            summary = "Run full BillingCycle for Invoice",
            description = "Execute the whole chain from Conso to Invoice",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Status changed successfully")
            })

    @POST
    @Path("/run/multiple")
    Response runMultiple(@RequestBody MultiBillingRunDto multibillingRunDto);
}
