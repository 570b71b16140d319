/*
 * Delegates each PDS call to EpiPdsService and turns the outcome into an HTTP response: 200 with
 * JSON for results, 404 for an unknown id and 204 after a delete. The static error method is the
 * shared failure path, also used by MessageFactureControllerImpl, and maps an exception to a 404
 * or a 500 with a plain-text message. The list import also logs how many of the PDS sent were
 * imported.
 */
package org.cyberix.api.rest.controller.impl;

import eec.epi.dto.pds.PdsDto;

import java.util.List;

import javax.ejb.EJBException;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityNotFoundException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.controller.PdsController;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.service.EpiPdsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pds REST Controller : import versionné (EpiPdsService), lecture, suppression et rejets d'import.
 */
@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class PdsControllerImpl extends BaseRs implements PdsController {
    private static final Logger log = LoggerFactory.getLogger(PdsControllerImpl.class);

    @Inject
    private EpiPdsService epiPdsService;

    @Override
    public Response create(PdsDto pdsDto) {
        try {
            return Response.ok(epiPdsService.importPds(pdsDto), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return error(e);
        }
    }

    @Override
    public Response create(List<PdsDto> pdsDtos) {
        try {
            // Rejected PDS are stored as import errors; the answer lists the imported ones.
            List<PdsDto> imported = epiPdsService.importPdsList(pdsDtos);
            // For example, if 10 PDS are sent and 8 are returned, the log reads "8 PDS importés
            // sur 10"; the other two can be seen through getAllErrors.
            log.info("{} PDS importés sur {}", imported.size(), pdsDtos.size());
            return Response.ok(imported, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return error(e);
        }
    }

    @Override
    public Response getListPds() {
        try {
            return Response.ok(epiPdsService.getList(), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return error(e);
        }
    }

    @Override
    public Response getPds(Long id) {
        try {
            PdsDto pdsDto = epiPdsService.getById(id);
            if (pdsDto == null) {
                // A null from the service gives a 404 with a plain-text body, the same status
                // error returns for an EntityNotFoundException.
                return Response.status(Response.Status.NOT_FOUND).entity("PDS introuvable").type(MediaType.TEXT_PLAIN).build();
            }
            return Response.ok(pdsDto, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return error(e);
        }
    }

    @Override
    public Response deletePds(Long id) {
        try {
            epiPdsService.deletePds(id);
            return Response.noContent().build();
        } catch (Exception e) {
            return error(e);
        }
    }

    @Override
    public Response getAllErrors() {
        try {
            return Response.ok(epiPdsService.getAllPdsErrors(), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * An entity not found (unknown PDS or exploitation) gives 404, anything else 500, with the message as plain text.
     */
    static Response error(Exception e) {
        // An EJBException is unwrapped one level to reach the exception the service threw. An
        // EJBException with no cause, or any other exception, is used as it is.
        Throwable cause = e instanceof EJBException && e.getCause() != null ? e.getCause() : e;
        log.error("Erreur : {}", cause.getMessage());
        // Only EntityNotFoundException maps to 404; an IllegalArgumentException from the service,
        // for example, gives 500. The body is the cause's message, which may be null.
        Response.Status status = cause instanceof EntityNotFoundException ? Response.Status.NOT_FOUND : Response.Status.INTERNAL_SERVER_ERROR;
        return Response.status(status).entity(cause.getMessage()).type(MediaType.TEXT_PLAIN).build();
    }
}
