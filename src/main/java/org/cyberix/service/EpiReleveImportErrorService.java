/*
 * Builds and stores import errors for meter readings, each keyed by origin id and origin and
 * stamped with the current time. Callers can build an error without saving it, build and save in
 * one call, save a prepared error and get back its keys, or record one shared message for a whole
 * list of DTOs.
 */
package org.cyberix.service;

import eec.epi.dto.releve.ReleveDto;
import eec.epi.dto.releve.ReleveKeysDto;

import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.releve.ReleveImportError;
import org.cyberix.repository.ReleveImportErrorRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class EpiReleveImportErrorService extends ReleveImportErrorRepository {

    private static final Logger log = LoggerFactory.getLogger(EpiReleveImportErrorService.class);

    /**
     * Builds the error in memory only; nothing is persisted.
     */
    public ReleveImportError buildImportError(String idOrigine, String origine, String errorMessage) {

        return ReleveImportError.builder()
                .idOrigine(idOrigine)
                .origine(origine)
                .error(errorMessage)
                .date(new Date())
                .build();
    }

    /**
     * Same construction as buildImportError, followed by an immediate create.
     */
    public ReleveImportError buildAndCreateImportError(String idOrigine, String origine, String errorMessage) {

        var releveImportError = ReleveImportError.builder()
                .idOrigine(idOrigine)
                .origine(origine)
                .error(errorMessage)
                .date(new Date())
                .build();

        create(releveImportError);

        return releveImportError;
    }

    /**
     * Persists a prepared error and returns its origin id and origin as a keys DTO.
     */
    public ReleveKeysDto saveImportError( ReleveImportError releveImportError) {
        create(releveImportError);

        return new ReleveKeysDto(releveImportError.getIdOrigine(),releveImportError.getOrigine());
    }

    /**
     * Every DTO receives the same message; a failure for one entry is logged and the loop
     * continues with the rest.
     */
    public void createAll(List<ReleveDto> dtoList, String errorMessage) {
        for (ReleveDto dto : dtoList) {
            try {
                buildAndCreateImportError(dto.getIdOrigine(), dto.getOrigineReleve(), errorMessage);
            } catch (Exception exception) {
                // The log shows the DTO and the message being recorded, not the exception that
                // made the create fail.
                log.error("ERROR >>> Échec de la création de l'erreur d'import de relève : {} cause : {}", dto.toString(), errorMessage);
            }
        }
    }
}
