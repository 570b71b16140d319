/*
 * Declares MapStruct mappings between the invoice message entity and its DTO, plus the conversion
 * of import errors to their DTO. MapStruct generates the implementation at build time. Fields
 * debut and fin are converted with the yyyy-MM-dd pattern, and all other fields are matched by
 * name.
 */
package org.cyberix.mapper;

import eec.epi.dto.messagefacture.MessageFactureDto;
import eec.epi.dto.messagefacture.MessageFactureImportErrorDto;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.cyberix.model.messagefacture.MessageFacture;
import org.cyberix.model.messagefacture.MessageFactureImportError;

@Mapper
public interface MessageFactureMapper {

    @Mappings({
            @Mapping(target = "debut", source = "debut", dateFormat = "yyyy-MM-dd"),
            @Mapping(target = "fin", source = "fin", dateFormat = "yyyy-MM-dd")
    })
    MessageFacture toEntity(MessageFactureDto messageFactureDto);

    /**
     * Updates an existing entity in place instead of creating one. The id is ignored, so the
     * entity keeps its own identifier whatever the DTO holds.
     */
    @Mappings({
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "debut", source = "debut", dateFormat = "yyyy-MM-dd"),
            @Mapping(target = "fin", source = "fin", dateFormat = "yyyy-MM-dd")
    })
    void toEntity(MessageFactureDto dto, @MappingTarget MessageFacture entity);

    @Mappings({
            @Mapping(target = "debut", source = "debut", dateFormat = "yyyy-MM-dd"),
            @Mapping(target = "fin", source = "fin", dateFormat = "yyyy-MM-dd")
    })
    MessageFactureDto toDto(MessageFacture messageFacture);

    /**
     * Has no explicit mappings, so only properties with matching names are copied.
     */
    MessageFactureImportErrorDto toDto(MessageFactureImportError entity);
}
