/*
 * Handles REST calls on measures: reading one as a DTO, overriding its value, creating one and
 * deleting one. Creation finds the subscription by code and takes the pds and compteur from its
 * latest relève. It then adds the measure to the relève already at the request date for that pds,
 * or builds a new manual relève. Deletion is refused when the relève is in an invoice; otherwise
 * the consos go first, then the measure, and finally the relève and its EDRs once no measure is
 * left. Failures are reported differently per method: wrapped in BusinessApiException, or returned
 * as plain-text 404, 409 or 500.
 */
package org.cyberix.api.rest.controller.impl;

import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.StatutReleve;
import eec.epi.dto.mesure.CreateMesureRequestDto;
import eec.epi.dto.mesure.DeleteMesureRequestDto;
import eec.epi.dto.mesure.SurchargeRequestDto;
import eec.epi.dto.releve.MesureDto;
import eec.epi.exceptions.ExpectedException;

import java.util.List;
import java.util.Optional;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.cyberix.api.exception.BusinessApiException;
import org.cyberix.api.logging.WsRestApiInterceptor;
import org.cyberix.api.rest.controller.MesuresController;
import org.cyberix.api.rest.impl.BaseRs;
import org.cyberix.mapper.MesureMapper;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.cyberix.service.EpiConsoService;
import org.cyberix.service.EpiEdrService;
import org.cyberix.service.EpiMesureService;
import org.cyberix.service.EpiReleveService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mesures REST Controller
 */
@RequestScoped
@Interceptors({ WsRestApiInterceptor.class })
public class MesuresControllerImpl extends BaseRs  implements MesuresController {
    private static final Logger log = LoggerFactory.getLogger(MesuresControllerImpl.class);

    @Inject
    private EpiMesureService epiMesureService;
    @Inject
    EpiReleveService epiReleveService;
    @Inject
    EpiEdrService epiEdrService;
    @Inject
    EpiConsoService epiConsoService;
    @Inject
    SubscriptionService subscriptionService;

    @Override
    public Response get(Long id) {
        // Any exception from the lookup is rethrown wrapped in BusinessApiException, so the HTTP
        // status is decided wherever that exception is handled.
        try {
            log.debug("Getting mesure with id: {}", id);
            return Response.ok(epiMesureService.findByIdDto(id), MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            throw new BusinessApiException(e);
        }
    }

    @Override
    public Response updateSurcharge(SurchargeRequestDto request) {
        try {


            // The id is not checked here; it goes to the service as received, null included.
            Long id = request.getId();


            // Stays null when the payload is absent or has a shape not handled below, for example
            // a Double or an empty list, and null is then passed to the service.
            Integer surcharge = null;
            Object surchargeObj = request.getSurcharge();


            // Three shapes are accepted. A list counts only when its first element is an Integer,
            // so [12, 5] gives 12 while [] or ["12"] give null. A bare Integer is used as is, and
            // a string is parsed, so "12" gives 12.
            if (surchargeObj instanceof List) {
                List<?> surchargeList = (List<?>) surchargeObj;
                if (!surchargeList.isEmpty() && surchargeList.get(0) instanceof Integer) {
                    surcharge = (Integer) surchargeList.get(0);
                }
            } else if (surchargeObj instanceof Integer) {
                surcharge = (Integer) surchargeObj;
            } else if (surchargeObj instanceof String) {
                // A non-numeric string throws NumberFormatException, which the catch below turns
                // into a plain-text error.
                surcharge = Integer.parseInt((String) surchargeObj);
            }

            // The motif is passed on unchanged, and the DTO the service returns is the JSON body
            // of the 200.
            MesureDto updatedMesure = epiMesureService.surcharge(id, surcharge, request.getMotif());

            return Response.ok(updatedMesure, MediaType.APPLICATION_JSON).build();

        } catch (ExpectedException | NumberFormatException e) {
            // TODO - Faire en sorte d'obtenir le code de l'exception, si a se faire
            log.error("Erreur : {}",e.getMessage() );
            // Only ExpectedException and NumberFormatException are mapped to a plain-text 500. Other exceptions propagate.
            return Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }

    @Override
    public Response createMesure(CreateMesureRequestDto request) {
        // The same DTO serves both branches below: it is handed to createMesure for an existing
        // relève, or mapped to an entity for a new one.
        MesureDto mesureDto = new MesureDto(request);
        // There is no try here. If the subscription is not found, a 404 is returned.
        Subscription subscription = subscriptionService.findByCode(request.getCodeSubscription());
        if (subscription == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("Souscription introuvable")
                    .type(MediaType.TEXT_PLAIN)
                    .build();
        }
        // A null result from the service is wrapped here, so it reaches the emptiness check below
        // instead of failing later.
        Optional<Releve> lastestReleve = Optional.ofNullable(epiReleveService.findLatestReleveBySubscriptionId(subscription.getId()));
        // Without a previous relève there is no pds or compteur to carry the measure: 404, nothing
        // is created.
        if (lastestReleve.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("Aucune relève pour cette souscription")
                    .type(MediaType.TEXT_PLAIN)
                    .build();
        }
        // Both come from the same latest relève, so a measure created below is tied to the pds and
        // compteur last read for this subscription. Either is null if that relève holds none.
        Pds pdsFromLast = lastestReleve.map(Releve::getPds).orElse(null);
        Compteur compteurFromLast = lastestReleve.map(Releve::getCompteur).orElse(null);


        // When a relève already exists for the request date on this pds, the measure is added to
        // it rather than opening a second relève for that date.
        Optional<Releve> releveOptional = Optional.ofNullable(epiReleveService.getReleveFromDateAndPds(request.getDate(), pdsFromLast));

        if (releveOptional.isPresent()) {
            Releve releve = releveOptional.get();
            Mesure createdMesure = epiMesureService.createMesure(mesureDto, releve);
            // The body here is the Mesure entity returned by the service, not a MesureDto; the
            // new-relève branch also returns an entity.
            return Response.ok(createdMesure, MediaType.APPLICATION_JSON).build();
        }

        // Sinon, créer un nouveau relevé
        Releve newReleve = new Releve();
        // The mapped entity is handed to createReleve together with the new relève, and this same
        // object is returned as the response body.
        Mesure mesure = MesureMapper.INSTANCE.toEntity(mesureDto);
        newReleve.setDateReleve(request.getDate());
        // Relèves made on this path always get MANUEL origin, VALIDE status, UTILISATEUR nature
        // and the request's date.
        newReleve.setOrigineReleve(OrigineReleve.MANUEL);
        newReleve.setStatut(StatutReleve.VALIDE);
        newReleve.setNatureReleve(NatureReleve.UTILISATEUR);
        newReleve.setCompteur(compteurFromLast);
        newReleve.setPds(pdsFromLast);
        epiReleveService.createReleve(newReleve, List.of(mesure));

        return Response.ok(mesure, MediaType.APPLICATION_JSON).build();
    }

    @Override
    public Response deleteMesure(DeleteMesureRequestDto request) {
        try {
            // Any exception on the delete path, including from this lookup, ends in the plain-text
            // 500 at the bottom.
            Mesure mesure = epiMesureService.findById(request.getIdMesure());

            if (mesure == null) {
                return Response.status(Response.Status.NOT_FOUND)
                        .entity("Mesure introuvable")
                        .type(MediaType.TEXT_PLAIN)
                        .build();
            }

            // Check si la relève est facturé
            boolean releveFacturee = epiReleveService.isReleveInInvoiceById(mesure.getReleve().getId());
            if (releveFacturee) {
                // The conflict is returned before anything is removed, so an invoiced relève keeps
                // all its measures.
                return Response.status(Response.Status.CONFLICT)
                        .entity("Impossible de supprimer cette mesure car la relève est associée à une facture facturée.")
                        .type(MediaType.TEXT_PLAIN)
                        .build();
            }


            // Consos tied to the measure id are deleted before the measure itself. The relève id
            // is still read afterwards from the in-memory mesure object.
            epiConsoService.deleteAllConsosByMesureId(mesure.getId());
            epiMesureService.remove(mesure);

            // Check si la relève n'a pas d'autre mesure
            Releve releve = epiReleveService.findByIdWithMesures(mesure.getReleve().getId());
            if (releve.getMesures() == null || releve.getMesures().isEmpty()) {
                epiEdrService.removeEdrsByReleveId(releve.getId());
                epiReleveService.removeReleve(releve);
            }

            // A successful delete answers 204 with no body.
            return Response.noContent().build();
        } catch (Exception e) {
            log.error("Erreur : {}", e.getMessage());
            return Response.serverError().entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }



}
