/*
 * Converts Compteur entities to and from CompteurDto by copying the same eight properties one
 * setter at a time, and turns a CompteurImportError into an immutable-style DTO built through its
 * constructor. Each method answers a null argument with null and otherwise builds a new target
 * object, so callers must null-check the result.
 */
package org.cyberix.mapper;

import eec.epi.dto.compteur.CompteurDto;
import eec.epi.dto.compteur.CompteurImportErrorDto;

import java.time.Instant;

import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.compteur.CompteurImportError;

public class CompteurMapperImpl implements CompteurMapper {

    @Override
    public Compteur toEntity(CompteurDto compteurDto) {
        // A null source yields null rather than an empty entity.
        if (compteurDto == null) {
            return null;
        }

        Compteur compteur = new Compteur();

        compteur.setId(compteurDto.getId());
        compteur.setNumCompteur(compteurDto.getNumCompteur());
        compteur.setNbCadrans(compteurDto.getNbCadrans());
        compteur.setNbRoues(compteurDto.getNbRoues());
        compteur.setNbFils(compteurDto.getNbFils());
        compteur.setCoefficientLecture(compteurDto.getCoefficientLecture());
        compteur.setGamme(compteurDto.getGamme());
        compteur.setClasse(compteurDto.getClasse());

        return compteur;
    }

    @Override
    public CompteurDto toDto(Compteur compteur) {
        if (compteur == null) {
            return null;
        }

        CompteurDto compteurDto = new CompteurDto();

        // The id is copied too, so a DTO round-trips to an entity with the same identifier.
        compteurDto.setId(compteur.getId());
        compteurDto.setNumCompteur(compteur.getNumCompteur());
        compteurDto.setNbCadrans(compteur.getNbCadrans());
        compteurDto.setNbRoues(compteur.getNbRoues());
        compteurDto.setNbFils(compteur.getNbFils());
        compteurDto.setCoefficientLecture(compteur.getCoefficientLecture());
        compteurDto.setGamme(compteur.getGamme());
        compteurDto.setClasse(compteur.getClasse());

        return compteurDto;
    }

    @Override
    public CompteurImportErrorDto toDto(CompteurImportError compteurImportError) {
        if (compteurImportError == null) {
            return null;
        }

        // The locals start as null so that any value the source lacks reaches the constructor as
        // null.
        Long id = null;
        String numCompteur = null;
        String error = null;
        Instant date = null;

        id = compteurImportError.getId();
        numCompteur = compteurImportError.getNumCompteur();
        error = compteurImportError.getError();
        // The date is converted only when present, because calling toInstant on null would throw;
        // an absent date leaves the DTO's Instant null.
        if (compteurImportError.getDate() != null) {
            date = compteurImportError.getDate().toInstant();
        }

        // Arguments are positional (id, numCompteur, error, date), and numCompteur and error are
        // both Strings, so reordering the constructor's parameters would swap them silently.
        CompteurImportErrorDto compteurImportErrorDto = new CompteurImportErrorDto(
                id,
                numCompteur,
                error,
                date
        );

        return compteurImportErrorDto;
    }
}
