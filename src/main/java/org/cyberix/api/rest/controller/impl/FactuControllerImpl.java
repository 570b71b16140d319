/*
 * Serves BT and HTA invoice lines over REST, either as a full list between two dates or as one
 * page read from an id cursor. Each handler passes its service call through
 * ComptaControllerImpl.unwrap and turns the outcome into a response. Success gives JSON with
 * status 200. An IllegalArgumentException gives plain text with 400, and any other exception gives
 * plain text with 500 carrying the exception message. The handlers share only the injected
 * services and the logger.
 */
package org.cyberix.api.rest.controller.impl;

import java.util.List;
import java.util.Map;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.controller.FactuController;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.service.EpiFactuLineBtService;
import org.cyberix.service.EpiFactuLineHtaService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see FactuController
 */

@RequestScoped
@Interceptors(WsRestApiInterceptor.class)
public class FactuControllerImpl extends BaseRs implements FactuController {

    private static final Logger log = LoggerFactory.getLogger(FactuControllerImpl.class);

    @Inject
    private EpiFactuLineBtService epiFactuLineBtService;

    @Inject
    private EpiFactuLineHtaService epiFactuLineHtaService;

    /**
     * The date strings, afterId, maxId and pageSize go to the service unchanged, and this method
     * checks none of them itself.
     */
    @Override
    public Response pageHta(String startDate, String endDate, long afterId, Long maxId, int pageSize) {
        try {
            var page = ComptaControllerImpl.unwrap(() -> epiFactuLineHtaService.findPageBetweenDates(startDate, endDate, afterId, maxId, pageSize));
            return Response.ok(page, MediaType.APPLICATION_JSON).build();
        } catch (IllegalArgumentException e) {
            log.error("Requête invalide pour la page de FactuLineHta : {}", e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        } catch (Exception e) {
            // The exception itself goes to the logger so the stack trace is kept, while the client
            // only receives the message text.
            log.error("Erreur lors de la récupération de la page de FactuLineHta", e);
            return Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }

    @Override
    public Response listBt(String startDate, String endDate) {
        try {
            log.debug("Getting FactuLineBt between {} and {}", startDate, endDate);

            List<Map<String, Object>> factuLines = ComptaControllerImpl.unwrap(() -> epiFactuLineBtService.findBetweenDates(startDate, endDate));
            // The count is read from the returned list, so a null result would throw
            // NullPointerException here and be answered with 500 by the general catch.
            log.info("{} FactuLineBt trouvées entre {} et {}", factuLines.size(), startDate, endDate);

            return Response.ok(factuLines, MediaType.APPLICATION_JSON).build();
        } catch (IllegalArgumentException e) {
            log.error("Requête invalide pour la liste de FactuLineBt : {}", e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        } catch (Exception e) {
            log.error("Erreur lors de la récupération de la liste de FactuLineBt : {}", e.getMessage(), e);
            // The message is logged as a placeholder value and the exception again as the last
            // argument, so SLF4J also prints its stack trace.
            return Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }

    /**
     * Works like listBt, but calls the HTA service and uses the HTA wording in its logs.
     */
    @Override
    public Response listHta(String startDate, String endDate) {
        try {
            log.debug("Getting FactuLineHta between {} and {}", startDate, endDate);

            List<Map<String, Object>> factuLines = ComptaControllerImpl.unwrap(() -> epiFactuLineHtaService.findBetweenDates(startDate, endDate));
            log.info("{} FactuLineHta trouvées entre {} et {}", factuLines.size(), startDate, endDate);

            return Response.ok(factuLines, MediaType.APPLICATION_JSON).build();
        } catch (IllegalArgumentException e) {
            log.error("Requête invalide pour la liste de FactuLineHta : {}", e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        } catch (Exception e) {
            log.error("Erreur lors de la récupération de la liste de FactuLineHta : {}", e.getMessage(), e);
            // The body is the bare exception message, which can be null for some exceptions and
            // then gives a response without text.
            return Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }

    /**
     * Same mapping as pageHta, applied to the BT service: an IllegalArgumentException gives 400,
     * anything else gives 500.
     */
    @Override
    public Response pageBt(String startDate, String endDate, long afterId, Long maxId, int pageSize) {
        try {
            var page = ComptaControllerImpl.unwrap(() -> epiFactuLineBtService.findPageBetweenDates(startDate, endDate, afterId, maxId, pageSize));
            return Response.ok(page, MediaType.APPLICATION_JSON).build();
        } catch (IllegalArgumentException e) {
            log.error("Requête invalide pour la page de FactuLineBt : {}", e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        } catch (Exception e) {
            log.error("Erreur lors de la récupération de la page de FactuLineBt", e);
            return Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }
}
