/*
 * Declares MapStruct conversions between ReleveDto and the Releve entity, with dateReleve carried
 * on the DTO side as yyyy-MM-dd HH:mm:ss text.
 */
package org.cyberix.mapper;

import eec.epi.dto.releve.ReleveDto;

import org.mapstruct.InheritInverseConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.factory.Mappers;
import org.cyberix.model.releve.Releve;

@Mapper
public interface ReleveMapper {

    ReleveMapper INSTANCE = Mappers.getMapper(ReleveMapper.class);

    @Mappings({
        @Mapping(target = "mesures", ignore = true),
        @Mapping(target = "dateReleve", source = "dateReleve", dateFormat = "yyyy-MM-dd HH:mm:ss"),
        @Mapping(target = "pds", ignore = true),
        @Mapping(target = "compteur", ignore = true)
    })
    Releve toEntity(ReleveDto dto);

    /**
     * Reuses the inverse of toEntity's settings and fills idPds from the entity's nested pds.
     */
    @InheritInverseConfiguration
    @Mapping(target = "idPds", source = "pds.idPds")
    ReleveDto toDto(Releve releve);

}
