/*
 * Declares the Mesure conversion in both directions, leaving the entity's releve link unset, and
 * exposes a shared instance that MapStruct's Mappers.getMapper loads.
 */
package org.cyberix.mapper;

import eec.epi.dto.releve.MesureDto;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;
import org.cyberix.model.releve.Mesure;

@Mapper
public interface MesureMapper {

    MesureMapper INSTANCE = Mappers.getMapper(MesureMapper.class);

    @Mapping(target = "releve", ignore = true) // Ignorer la relation avec Releve
    Mesure toEntity(MesureDto mesureDto);

    /**
     * Reuses toEntity's mapping in reverse.
     */
    @InheritInverseConfiguration
    MesureDto fromEntity(Mesure mesure);
}
