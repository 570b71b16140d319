/*
 * Imports a batch of contract DTOs. It preloads the offer-to-product mapping, builds one import
 * context, clears earlier import errors for the batch's subscription codes, imports each DTO on
 * its own, and records a ContratImportError for each DTO that fails. Because failures are caught
 * per DTO, the response lists only the contracts that imported.
 */
package org.cyberix.api.rest.controller.impl;

import eec.epi.dto.contrat.ContratDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.Response;

import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.controller.ContratController;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.model.contrat.ContratImportError;
import org.cyberix.model.cpq.Product;
import org.cyberix.repository.ArticleMappingLineRepository;
import org.cyberix.service.EpiContratService;

@RequestScoped
@Interceptors(WsRestApiInterceptor.class)
public class ContratControllerImpl extends BaseRs implements ContratController {

    @Inject
    EpiContratService epiContratService;
    @Inject
    ArticleMappingLineRepository articleMappingLineRepository;


    @Override
    public Response create(List<ContratDto> list) {
        try {

            var createdList = new ArrayList<ContratDto>();
            var errorsToInsert = new ArrayList<ContratImportError>();

            // pré-chargements
            var mapOfferToProducts =
                    list.isEmpty()
                            ? Collections.<String, List<Product>>emptyMap()
                            : articleMappingLineRepository.mapOfferToProductsSafe();

            // The context is built once from the whole batch and the mapping, then shared by every
            // importContrat call below. An empty batch skips the repository lookup and passes an
            // empty map.
            var ctx = epiContratService.prepareImportContext(list, mapOfferToProducts);

            // récupère les codes pour supprimer les erreurs précédentes
            var codesSub = new HashSet<String>();
            for (var dto : list) {
                // Null DTOs and DTOs without a subscription code are skipped only here. They still
                // go through the import loop, and their older errors are not cleared. Duplicate
                // codes collapse into one entry in the set.
                if (dto != null && dto.getSubscription() != null && dto.getSubscription().getCode() != null) {
                    codesSub.add(dto.getSubscription().getCode());
                }
            }
            // Removing the old errors before the loop means that a DTO which now imports
            // successfully leaves no stale error behind.
            epiContratService.removeContratImportErrors(codesSub);

            // import principal
            for (var dto : list) {
                try {
                    var contrat = epiContratService.importContrat(dto, ctx);
                    createdList.add(contrat);
                } catch (Exception e) {
                    // Falls back to toString when the exception has no message, so the stored
                    // error still carries text.
                    var msg = (e.getMessage() != null) ? e.getMessage() : e.toString();
                    errorsToInsert.add(epiContratService.createNewContratImportError(dto, msg));
                }
            }

            // persistance des erreurs
            errorsToInsert.forEach(epiContratService::createContratImportError);

            return Response.ok(createdList).build();
        } catch (Exception e) {
            // A failure outside the per-DTO catch, for example in preloading, clearing errors or
            // saving errors, returns 500 and drops the list of contracts already imported.
            return Response.serverError().entity(e.getMessage()).build();
        }
    }


    @Override
    public Response getAllErrors() {
        try {
            List<ContratImportError> list = epiContratService.getAllContratErrors();
            return Response.ok(list).build();
        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }
}
