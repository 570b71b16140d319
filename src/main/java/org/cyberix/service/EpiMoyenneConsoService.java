package org.cyberix.service;

import java.math.BigDecimal;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.model.conso.MoyenneConso;
import org.cyberix.repository.MoyenneConsoRepository;
import org.cyberix.service.base.PersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read service for MoyenneConso. The lookup delegates to MoyenneConsoRepository.
 */
@Stateless
public class EpiMoyenneConsoService extends PersistenceService<MoyenneConso> {

    private static final Logger log = LoggerFactory.getLogger(EpiMoyenneConsoService.class);

    @Inject
    private MoyenneConsoRepository moyenneConsoRepository;

    /**
     * Retrieves a MoyenneConso entity by its puissanceSouscrite value and offerId.
     *
     * @param puissanceSouscrite the puissanceSouscrite value to search for.
     * @param offerId            the offerId to search for.
     * @return the MoyenneConso entity associated with the given parameters, or null if not found.
     */
    public MoyenneConso findByPuissanceSouscriteAndOfferId(BigDecimal puissanceSouscrite, Long offerId) {
        // Both keys are passed unchanged. Matching and the not-found result depend on the
        // repository query.
        return moyenneConsoRepository.findByPuissanceSouscriteAndOfferId(puissanceSouscrite, offerId);
    }

}
