package org.cyberix.service;

import eec.epi.constant.enums.releve.StatutReleve;
import eec.epi.dto.releve.MesureDto;
import eec.epi.exceptions.ErrorMessage;
import eec.epi.exceptions.ExpectedException;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.hibernate.Hibernate;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.mapper.MesureMapper;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.cyberix.model.vue.VueReleve;
import org.cyberix.repository.MesureRepository;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.Vues.EpiVueReleveService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the measurements (Mesure) of a releve and applies manual overrides to them.
 */
@Stateless
public class EpiMesureService extends MesureRepository {

    private static final Logger log = LoggerFactory.getLogger(EpiMesureService.class);

    @Inject
    private EpiVueReleveService epiVueReleveService;
    @Inject
    private ConsoReplayService replayService;

    @Inject
    @CurrentUser
    private CyberixUser currentUser;


    /**
     * Retrieves a mesure by its ID and returns it as a DTO (Data Transfer Object).
     *
     * @param id the ID of the mesure to be retrieved
     * @return the mesure DTO if found, or null if not found
     */
    public MesureDto findByIdDto(Long id) {
        return convertToDto(findById(id));
    }

    /**
     * Creates a new measurement entity based on the provided DTO and associates it with the given releve.
     *
     * @param mesureDto the DTO containing the data for the new measurement
     * @param releve    the releve entity to which the measurement will be associated
     * @return the newly created measurement entity
     * This method runs in a new transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Mesure createMesure(MesureDto mesureDto, Releve releve) {
        Mesure mesure = MesureMapper.INSTANCE.toEntity(mesureDto);
        // This method runs in its own transaction, so merge attaches the releve to this
        // transaction's persistence context. The managed copy, not the caller's instance, is the
        // one linked to the mesure.
        releve = getEntityManager().merge(releve);
        mesure.setReleve(releve);
        create(mesure);
        return mesure;
    }

    /**
     * Creates a set of measurements (Mesure) and its entities associated with the given Releve.
     *
     * @param mesureDtos A set of MesureDto containing the mesure data to be created.
     * @param releve     The Releve to which the measurements will be associated.
     * @return A set of created Mesure entities.
     */
    public Set<Mesure> createAllMesures(Set<MesureDto> mesureDtos, Releve releve) {
        return mesureDtos.stream().map(mesureDto -> createMesure(mesureDto, releve)).collect(Collectors.toSet());
    }

    /**
     * Unlike createMesure, these entities get audit data from the current user. The releve is
     * linked as given, without merge, in the caller's transaction.
     */
    public List<Mesure> createAllMesuresFromDtos(Collection<MesureDto> mesureDtos, Releve releve) {
        List<Mesure> mesures = mesureDtos.stream().map(MesureMapper.INSTANCE::toEntity).collect(Collectors.toList());
        return createAllMesures(mesures, releve);
    }

    public List<Mesure> createAllMesures(List<Mesure> mesures, Releve releve) {
        // Mutates the given entities and returns the same list.
        mesures.forEach(mesure -> {
            mesure.setReleve(releve);
            mesure.updateAudit(currentUser);
            create(mesure);
        });
        return mesures;
    }

    /**
     * Converts a Mesure entity to a Mesure DTO.
     *
     * @param mesure the Mesure entity to be converted
     * @return the corresponding Mesure DTO
     */
    public MesureDto convertToDto(Mesure mesure) {
        return MesureMapper.INSTANCE.fromEntity(mesure);
    }

    /**
     * Retrieves a list of measurements for a given Releve identifier and initializes related entities.
     *
     * @param releveId The ID of the Releve for which to retrieve the measurements.
     * @return A list of Mesure entities associated with the given Releve ID.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<Mesure> findAllMesuresByReleveId(Long releveId) {
        // Retrieve all measurements for the given Releve identifier
        List<Mesure> mesures = findAllByReleveId(releveId);

        // Initialize related entities for each measurement
        for (Mesure mesure : mesures) {
            // Lazy associations are loaded while this separate transaction is open. Callers can
            // then read the releve, its mesures, compteur and pds after the entities are detached.
            // Every mesure must have a releve.
            Hibernate.initialize(mesure);
            Hibernate.initialize(mesure.getReleve());
            Hibernate.initialize(mesure.getReleve().getMesures());
            Hibernate.initialize(mesure.getReleve().getCompteur());
            Hibernate.initialize(mesure.getReleve().getPds());
        }

        // Return the list of measurements
        return mesures;
    }

    /**
     * Sets the measurement as overridden.
     *
     * @param id            the measurement ID
     * @param surcharge     the override value
     * @param motifSurcharge the reason for the override
     * @return the updated measurement as a DTO
     * @throws ExpectedException if the measurement is not editable or not found
     */
    public MesureDto surcharge(Long id, Integer surcharge, String motifSurcharge)
            throws ExpectedException {

        // The view is looked up by the mesure id. A view that is not editable rejects the override
        // with 403.
        VueReleve vueReleve = epiVueReleveService.getVueReleveById(id);

        if (!vueReleve.getEditable()) {
            throw new ExpectedException(ErrorMessage.MESURE_NOT_EDITABLE, Response.Status.FORBIDDEN);
        }

        // Loads the releve's mesures only to check that the id belongs to that releve. A mismatch
        // yields 404.
        List<Mesure> allMesuresLinkedToReleve = findAllMesuresByReleveId(vueReleve.getReleve().getId());

        Mesure currentMesure = allMesuresLinkedToReleve.stream()
                .filter(mesure -> mesure.getId().equals(id))
                .findFirst()
                .orElse(null);

        if (currentMesure == null) {
            throw new ExpectedException(ErrorMessage.MESURE_NOT_FOUND, Response.Status.NOT_FOUND);
        } else {
            // Reloaded because the list above came from a separate transaction and is detached.
            // Changes are made on the instance from this transaction.
            currentMesure = findById(id);

            // Called before any field changes, so it sees the releve's previous status and the
            // mesure's previous override.
            replayService.prepareCorrection(currentMesure.getReleve());

            currentMesure.setSurcharge(surcharge);
            // An override always sets the releve status to VALIDE.
            currentMesure.getReleve().setStatut(StatutReleve.VALIDE);
            currentMesure.setMotifSurcharge(motifSurcharge);
            currentMesure.setDateSurcharge(new Date());
            currentMesure.setUserSurcharge(this.resolveUserInfo());
            this.update(currentMesure);

            return convertToDto(currentMesure);
        }
    }

    /**
     * Label for the override author: full name, else email, else user name, even when the user
     * name is blank.
     */
    private String resolveUserInfo() {
        if (StringUtils.isNotBlank(currentUser.getFullName())) {
            return currentUser.getFullName();
        }
        if (StringUtils.isNotBlank(currentUser.getEmail())) {
            return currentUser.getEmail();
        }
        return currentUser.getUserName();
    }

}
