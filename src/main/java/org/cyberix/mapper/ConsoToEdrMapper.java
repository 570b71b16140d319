/*
 * Declares through MapStruct annotations how one consumption record (Conso) plus an event date
 * becomes a new EDR. Each EDR target property is either read from a path through the consumption's
 * effective measure, its reading, the reading's meter and delivery point, or the previous measure;
 * set to a constant; or explicitly ignored, which keeps MapStruct from reporting unmapped targets.
 * ConsoToEdrMapperImpl carries out these rules in plain Java.
 */
package org.cyberix.mapper;

import java.util.Date;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.rating.EDR;

@Mapper
public interface ConsoToEdrMapper {

    /**
     * Nested source paths such as conso.effectiveMesure.releve.pds.idPds are null-checked hop by
     * hop in the generated code, so a missing link leaves that EDR field null instead of throwing.
     * Enum sources become strings through their names, integer readings and ids become decimal
     * text, and the coefficient becomes a BigDecimal. status needs an expression because it is an
     * enum constant, while the constants "0" and "1" are converted to the numeric types of
     * timesTried and version.
     */
    @Mappings({
            // id is never copied, so each call yields an EDR without an identifier whatever the
            // source holds.
            @Mapping(target = "id", ignore = true),

            // === Access code & linked entities ===
            @Mapping(target = "accessCode", source = "conso.effectiveMesure.releve.pds.idPds"),
            @Mapping(target = "walletOperation", ignore = true),
            @Mapping(target = "subscription", ignore = true),
            @Mapping(target = "headerEDR", ignore = true),

            // === Tracking & status ===
            @Mapping(target = "status", expression = "java(org.cyberix.model.rating.EDRStatusEnum.OPEN)"),
            @Mapping(target = "rejectReason", ignore = true),
            @Mapping(target = "quantityLeftToRate", ignore = true),
            @Mapping(target = "timesTried", constant = "0"),
            @Mapping(target = "version", constant = "1"),
            @Mapping(target = "updated", ignore = true),
            @Mapping(target = "created", ignore = true),
            @Mapping(target = "businessKey", ignore = true),

            // === Date fields ===
            @Mapping(target = "dateParam1", source = "conso.dateCurrentMesure"),
            @Mapping(target = "dateParam2", source = "conso.datePreviousMesure"),
            @Mapping(target = "dateParam3", ignore = true),
            @Mapping(target = "dateParam4", ignore = true),
            @Mapping(target = "dateParam5", ignore = true),

            // === Decimal fields ===
            @Mapping(target = "decimalParam1", ignore = true),
            @Mapping(target = "decimalParam2", source = "conso.effectiveMesure.releve.compteur.coefficientLecture"),
            @Mapping(target = "decimalParam3", ignore = true),
            @Mapping(target = "decimalParam4", ignore = true),
            @Mapping(target = "decimalParam5", ignore = true),

            // === String parameters ===
            @Mapping(target = "parameter1", ignore = true),
            @Mapping(target = "parameter2", source = "conso.effectiveMesure.posteHorosaisonnier"),
            @Mapping(target = "parameter3", source = "conso.effectiveMesure.unite"),
            @Mapping(target = "parameter4", source = "conso.effectiveMesure.mesureEffective"),
            @Mapping(target = "parameter5", source = "conso.previousMesure.mesureEffective"),
            @Mapping(target = "parameter6", source = "conso.effectiveMesure.releve.compteur.numCompteur"),
            @Mapping(target = "parameter7", ignore = true),
            @Mapping(target = "parameter8", ignore = true),
            @Mapping(target = "parameter9", source = "conso.effectiveMesure.releve.id"),

            // === Event & source tracking ===
            @Mapping(target = "eventKey", ignore = true),
            @Mapping(target = "eventDate", source = "eventDate"),
            @Mapping(target = "eventVersion", ignore = true),
            @Mapping(target = "originRecord", source = "conso.id"),

            // === Batch processing ===
            @Mapping(target = "originBatch", ignore = true),

            // === Quantity ===
            @Mapping(target = "quantity", source = "conso.quantite"),

            // === Extra parameter ===
            @Mapping(target = "extraParameter", ignore = true)
    })
    EDR consoToEdr(Conso conso, Date eventDate);
}
