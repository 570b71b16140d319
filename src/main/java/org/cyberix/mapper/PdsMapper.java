/*
 * Declares the Pds conversions for MapStruct: DTO to entity, entity to DTO, and import error to
 * its DTO. The annotations spell out the renamed flag, the yyyy-MM-dd date strings, the converted
 * typeRaccordement and the fields left unset.
 */
package org.cyberix.mapper;

import eec.epi.dto.pds.CtPdsImportErrorDto;
import eec.epi.dto.pds.PdsDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.pds.PdsImportError;

@Mapper
public interface PdsMapper {
    /**
     * From the DTO, releves and exploitation are left unset on the entity. typeRaccordement is
     * built by calling TypeRaccordement.fromValue instead of a name-based enum lookup.
     */
    @Mappings({

        @Mapping(target="transfoAvantBranchement", source="isTransfoAvantBranchement"),
        @Mapping(target="releves", ignore=true),
        @Mapping(target="dateResiliationContrat", source="dateResiliationContrat", dateFormat="yyyy-MM-dd"),
        @Mapping(target = "typeRaccordement", expression = "java(eec.epi.constant.enums.pds.TypeRaccordement.fromValue(pdsDto.getTypeRaccordement()))"),
        @Mapping(target="debutValidite", source="debutValidite", dateFormat="yyyy-MM-dd"),
        @Mapping(target="finValidite", source="finValidite", dateFormat="yyyy-MM-dd"),
        @Mapping(target="exploitation", ignore=true)

    })
    Pds pdsDtoToPds(PdsDto pdsDto);


    /**
     * In the reverse direction, exploitation flattens to the nested codeExploitation string.
     * numContrat and cfPuissanceSouscrite stay unset in the DTO.
     */
    @Mappings({

        @Mapping(target="isTransfoAvantBranchement", source="transfoAvantBranchement"),
        @Mapping(target="id", source="id"),
        @Mapping(target="dateResiliationContrat", source="dateResiliationContrat", dateFormat="yyyy-MM-dd"),
        @Mapping(target="debutValidite", source="debutValidite", dateFormat="yyyy-MM-dd"),
        @Mapping(target="finValidite", source="finValidite", dateFormat="yyyy-MM-dd"),
        @Mapping(target="numContrat", ignore=true),
        @Mapping(target="exploitation", source="exploitation.codeExploitation"),

        @Mapping(target="cfPuissanceSouscrite", ignore=true)
    })
    PdsDto pdsToPdsDto(Pds pds);


    /**
     * No explicit mappings are given, so fields pair up by matching names.
     */
    CtPdsImportErrorDto toCtPdsImportErrorDto(PdsImportError pdsImportError);

}
