/*
 * Serves the accounting-line endpoints by delegating to EpiComptaLineService and returning its
 * results as JSON. Both handlers call the service through unwrap. An IllegalArgumentException from
 * the EJB therefore becomes a 400 with its message as plain text, and any other failure becomes a
 * 500 that carries the exception message.
 */
package org.cyberix.api.rest.controller.impl;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.ejb.EJBException;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.controller.ComptaController;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.service.EpiComptaLineService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A new instance is created for each request, and the interceptor wraps every endpoint method of
 * the class.
 */
@RequestScoped
@Interceptors(WsRestApiInterceptor.class)
public class ComptaControllerImpl extends BaseRs implements ComptaController {

    private static final Logger log = LoggerFactory.getLogger(ComptaControllerImpl.class);

    @Inject
    private EpiComptaLineService epiComptaLineService;

    @Override
    public Response pageFan350p1(String startDate, String endDate, long afterId, Long maxId, int pageSize) {
        try {
            // Through the interface's @DefaultValue, afterId defaults to 0 and pageSize to 1000; a
            // missing maxId arrives as null. No bound is checked here, so any validation that
            // leads to a 400 happens inside the service.
            var payload = unwrap(() -> epiComptaLineService.findPageBetweenDates(startDate, endDate, afterId, maxId, pageSize));
            // The media type is fixed to JSON, which overrides the XML option the interface also
            // advertises.
            return Response.ok(payload, MediaType.APPLICATION_JSON).build();
        } catch (IllegalArgumentException e) {
            log.error("Requête invalide pour la page de ComptaLine : {}", e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        } catch (Exception e) {
            log.error("Erreur lors de la récupération de la page de ComptaLine", e);
            return Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }

    @Override
    public Response listFan350p1(String startDate, String endDate) {
        try {
            log.debug("Getting ComptaLine (ct_fan350p1) between {} and {}", startDate, endDate);
            
            List<Map<String, Object>> comptaLines = unwrap(() -> epiComptaLineService.findBetweenDates(startDate, endDate));
            
            log.info("{} ComptaLine trouvées entre {} et {}", comptaLines.size(), startDate, endDate);
            
            return Response.ok(comptaLines, MediaType.APPLICATION_JSON).build();
        } catch (IllegalArgumentException e) {
            log.error("Requête invalide pour la liste de ComptaLine : {}", e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        } catch (Exception e) {
            log.error("Erreur lors de la récupération de la liste de ComptaLine : {}", e.getMessage(), e);
            return Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }

    /**
     * The services are EJBs: an IllegalArgumentException they throw reaches the caller wrapped in an
     * EJBException, and is unwrapped here so that it gives the 400 above.
     */
    static <T> T unwrap(Supplier<T> call) {
        try {
            return call.get();
        } catch (EJBException e) {
            if (e.getCause() instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e.getCause();
            }
            // Other EJBExceptions are rethrown unchanged, so the caller sees the original wrapper.
            throw e;
        }
    }
}
