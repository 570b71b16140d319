/*
 * MapStruct contract for converting meters (Compteur) to and from CompteurDto, and import errors
 * one way to CompteurImportErrorDto, implemented by CompteurMapperImpl.
 */
package org.cyberix.mapper;

import eec.epi.dto.compteur.CompteurDto;
import eec.epi.dto.compteur.CompteurImportErrorDto;

import org.mapstruct.Mapper;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.compteur.CompteurImportError;

@Mapper
public interface CompteurMapper {
    Compteur toEntity(CompteurDto compteurDto);
    CompteurDto toDto(Compteur compteur);
    CompteurImportErrorDto toDto(CompteurImportError compteurImportError);
}
