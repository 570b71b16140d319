/*
 * Serves relèves over REST: reading one or all as DTOs, importing a list, and moving FACTURE
 * relèves to another compteur. An import answers 200 with the created and failed relèves, even
 * when some failed. When the whole import throws, the submitted DTOs and the error message go to
 * the import-error service and an empty 500 is returned. The other methods wrap any failure in
 * BusinessApiException.
 */
package org.cyberix.api.rest.controller.impl;

import eec.epi.dto.releve.CreateAllRelevesDto;
import eec.epi.dto.releve.ReleveDto;

import java.util.Collections;
import java.util.List;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.exception.BusinessApiException;
import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.controller.RelevesController;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.service.EpiReleveImportErrorService;
import org.cyberix.service.EpiReleveService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Releves REST Controller
 */
@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class RelevesControllerImpl extends BaseRs  implements RelevesController {
    private static final Logger log = LoggerFactory.getLogger(RelevesControllerImpl.class);

    @Inject
    private EpiReleveService epiReleveService;
    @Inject
    private EpiReleveImportErrorService epiReleveImportErrorService;

    @Override
    public Response get(Long id) {
        try {
            log.debug("Getting releve with id: {}", id);
            // This "found" message is logged before the lookup runs, so it is written even when
            // findByIdDto then throws.
            log.info("Relève d'id {} trouvée", id);
            return Response.ok(epiReleveService.findByIdDto(id), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            throw new BusinessApiException(e);
        }
    }

    @Override
    public Response getAll() {
        try {
            log.debug("Getting all releves");
            List<ReleveDto> releveDtoList = epiReleveService.findAllDto();
            // A null list would fail on size() here and be wrapped like any other error.
            log.info("{} relèves trouvées", releveDtoList.size());
            return Response.ok(releveDtoList, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            throw new BusinessApiException(e);
        }
    }

    @Override
    public Response createAll(List<ReleveDto> releveDtos) {
        try {
            // A null body also fails here, inside the try, so it too reaches the catch and the
            // import-error service.
            log.debug("Importing {} releves", releveDtos.size());
            CreateAllRelevesDto createAllRelevesDto = epiReleveService.createAllReleves(releveDtos);
            // Relèves the service could not create are only listed in failedReleves; they do not
            // fail the request.
            log.info("{} relèves importées avec succès, relèves non importées (ids) : {}", createAllRelevesDto.getCreatedReleves().size(), createAllRelevesDto.getFailedReleves().toString());

            return Response.ok(createAllRelevesDto, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            log.error("ERROR >>> Erreur lors de la création des relèves (createAll) : {}", e.getMessage());
            // If recording the errors throws in turn, that exception leaves the method uncaught
            // and the 500 below is not built.
            epiReleveImportErrorService.createAll(releveDtos, e.getMessage());
            return Response.serverError().build();
        }
    }

    @Override
    public Response reassignFactureCompteurs() {
        try {
            log.info("Début de la réaffectation des compteurs des relèves FACTURE");
            int reassigned = epiReleveService.reassignAllFactureReleves();
            log.info("Réaffectation terminée : {} relève(s) FACTURE déplacée(s) vers un autre compteur", reassigned);
            // The body is a single-key JSON object; after three relèves are moved it reads
            // {"reassignedCount": 3}.
            return Response.ok(Collections.singletonMap("reassignedCount", reassigned), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            throw new BusinessApiException(e);
        }
    }

}
