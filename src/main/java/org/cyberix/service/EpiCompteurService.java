/*
 * Imports batches of Compteur DTOs and exposes lookups, inheriting create, update and find methods
 * from CompteurRepository. An import first deletes earlier import errors for the batch's numbers
 * and loads the existing Compteur rows in one query. It then validates each DTO and creates or
 * updates the matching entity, recording a CompteurImportError whenever validation or persistence
 * fails. The errors are saved after the loop. Only the imported DTOs are returned, in input order.
 */
package org.cyberix.service;

import eec.epi.dto.compteur.CompteurDto;
import eec.epi.dto.compteur.CompteurImportErrorDto;
import eec.epi.validator.ValidatorUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.EntityNotFoundException;

import org.mapstruct.factory.Mappers;
import org.cyberix.mapper.CompteurMapper;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.compteur.CompteurImportError;
import org.cyberix.repository.CompteurImportErrorRepository;
import org.cyberix.repository.CompteurRepository;

@Stateless
public class EpiCompteurService extends CompteurRepository {

    @Inject
    CompteurImportErrorRepository errorRepository;

    @Inject
    ValidatorUtils<CompteurDto> validator;

    CompteurMapper mapper = Mappers.getMapper(CompteurMapper.class);

    /**
     * DTOs that fail produce no entry in the result. A number repeated within the batch updates
     * the entity already created or updated earlier in the same batch.
     */
    public List<CompteurDto> importCompteurList(List<CompteurDto> compteurDtos) {
        List<CompteurImportError> errorsToInsert = new ArrayList<>();
        List<CompteurDto> importedCompteurDtos = new ArrayList<>();
        // Les erreurs d'import précédentes des numéros du lot sont supprimées et les compteurs
        // existants sont chargés en une seule requête.
        Set<String> numCompteurs = compteurDtos.stream()
                .map(CompteurDto::getNumCompteur)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Old errors are deleted for every number in the batch, including ones that will fail
        // again and receive a fresh error. DTOs with a null number are still processed.
        errorRepository.removeByNumCompteurs(numCompteurs);
        // En cas de doublons en base, le compteur de plus petit id est retenu.
        Map<String, Compteur> compteurByNum = new HashMap<>();
        findAllByNumCompteurs(new ArrayList<>(numCompteurs)).stream()
                .sorted(Comparator.comparing(Compteur::getId))
                .forEach(c -> compteurByNum.putIfAbsent(c.getNumCompteur(), c));

        for (CompteurDto dto : compteurDtos) {
            CompteurDto importedDto = null;
            try {
                // A present Optional holds the validation message; such a DTO is recorded as an
                // error and nothing is written.
                Optional<String> validationErrors = validator.validate(dto);
                if (validationErrors.isPresent()) {
                    errorsToInsert.add(createNewCompteurImportError(dto.getNumCompteur(), validationErrors.get()));
                } else {
                    Compteur compteur = importCompteur(dto, Optional.ofNullable(compteurByNum.get(dto.getNumCompteur())));
                    // Registers a newly created entity so a later DTO with the same number updates
                    // it instead of creating a duplicate.
                    compteurByNum.put(compteur.getNumCompteur(), compteur);
                    importedDto = mapper.toDto(compteur);
                }
            } catch (EJBException e) {
                // The message comes from the EJBException's cause when there is one.
                errorsToInsert.add(createNewCompteurImportError(dto.getNumCompteur(), e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            } catch (Exception e) {
                errorsToInsert.add(createNewCompteurImportError(dto.getNumCompteur(), e.getMessage()));
            }
            if (importedDto != null) {
                importedCompteurDtos.add(importedDto);
            }
        }
        // Errors are persisted only after every DTO has been handled.
        errorsToInsert.forEach(error -> errorRepository.create(error));

        return importedCompteurDtos;
    }

    /**
     * An existing entity equal to the mapped one is returned without a write. Otherwise only six
     * fields are copied onto it before update, and any other DTO field is not applied.
     */
    private Compteur importCompteur(CompteurDto dto, Optional<Compteur> currentCompteur) {
        Compteur compteur = mapper.toEntity(dto);
        if (currentCompteur.isPresent()) {
            Compteur existing = currentCompteur.get();
            if (existing.equals(compteur)) {
                return existing;
            }
            existing.setNbCadrans(compteur.getNbCadrans());
            existing.setNbRoues(compteur.getNbRoues());
            existing.setNbFils(compteur.getNbFils());
            existing.setCoefficientLecture(compteur.getCoefficientLecture());
            existing.setGamme(compteur.getGamme());
            existing.setClasse(compteur.getClasse());
            update(existing);
            return existing;
        }
        create(compteur);
        return compteur;
    }

    /**
     * Missing numbers raise EntityNotFoundException with the number in its message.
     */
    public Compteur getByNumCompteur(String numCompteur) throws EntityNotFoundException {
        Optional<Compteur> compteurOptional = findByNumCompteur(numCompteur);
        if (compteurOptional.isEmpty()) {
            throw new EntityNotFoundException("Compteur introuvable pour le numéro : " + numCompteur);
        }
        return compteurOptional.get();
    }

    public List<CompteurImportErrorDto> getAllCompteurErrors() {
        return errorRepository.findAll()
                .stream()
                .map(mapper::toDto)
                .collect(Collectors.toList());
    }

    /**
     * Each error is stamped with the current time.
     */
    private CompteurImportError createNewCompteurImportError(String numCompteur, String error) {
        return CompteurImportError.builder()
                .numCompteur(numCompteur)
                .error(error)
                .date(new Date())
                .build();
    }
}
