/*
 * Forwards each MessageFactureController call to EpiMessageFactureService and sends the result
 * back as JSON. Every method catches any exception and passes it to PdsControllerImpl.error, which
 * turns an entity not found into a 404 and any other failure into a 500, with the message as plain
 * text. Beyond that, the controller adds only a 404 when the service returns null for an id and a
 * 204 after a delete.
 */
package org.cyberix.api.rest.controller.impl;

import eec.epi.dto.messagefacture.MessageFactureDto;

import java.util.List;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.controller.MessageFactureController;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.service.EpiMessageFactureService;

/**
 * MessageFacture REST Controller : import des messages de facture (etat "X" supprime), lecture, suppression et
 * rejets d'import.
 */
@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class MessageFactureControllerImpl extends BaseRs implements MessageFactureController {

    @Inject
    private EpiMessageFactureService epiMessageFactureService;

    @Override
    public Response create(MessageFactureDto messageFactureDto) {
        try {
            // The body is whatever the service returns, sent unchanged; the list variant below
            // works the same way.
            return Response.ok(epiMessageFactureService.importMessageFacture(messageFactureDto), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return PdsControllerImpl.error(e);
        }
    }

    @Override
    public Response create(List<MessageFactureDto> messageFactureDtos) {
        try {
            return Response.ok(epiMessageFactureService.importMessageFactureList(messageFactureDtos), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return PdsControllerImpl.error(e);
        }
    }

    @Override
    public Response getListMessageFacture() {
        try {
            return Response.ok(epiMessageFactureService.getList(), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return PdsControllerImpl.error(e);
        }
    }

    @Override
    public Response getMessageFacture(Long id) {
        try {
            MessageFactureDto dto = epiMessageFactureService.getById(id);
            // A null from the service gives a 404 here, while an EntityNotFoundException thrown by
            // the service gives one through error.
            if (dto == null) {
                return Response.status(Response.Status.NOT_FOUND).entity("Message de facture introuvable").type(MediaType.TEXT_PLAIN).build();
            }
            return Response.ok(dto, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return PdsControllerImpl.error(e);
        }
    }

    @Override
    public Response deleteMessageFacture(Long id) {
        try {
            epiMessageFactureService.deleteMessageFacture(id);
            // Answers 204 with no body as soon as the service returns without throwing.
            return Response.noContent().build();
        } catch (Exception e) {
            return PdsControllerImpl.error(e);
        }
    }

    @Override
    public Response getAllErrors() {
        try {
            // Returns the stored import rejects, not the imported messages.
            return Response.ok(epiMessageFactureService.getAllMessageFactureErrors(), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            return PdsControllerImpl.error(e);
        }
    }
}
