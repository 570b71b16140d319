/*
 * Turns one price-plan matrix line into a BT meter fee line. The abstract method declares the
 * field mappings, and each of the three named default methods scans the line's matrix values for
 * one column code and converts that value. Transfo-intensité is required, and its absence throws
 * ScriptBusinessException. The wire-count and range columns are optional and yield null when
 * absent. The line's own value becomes the amount.
 */
package eec.epi.scripts.mapper;

import eec.epi.constant.enums.script.CustomAttributeRedevanceComptage;
import eec.epi.exception.ScriptBusinessException;
import eec.epi.scripts.valo.redevance.matrix.GammeComparison;
import eec.epi.scripts.valo.redevance.matrix.IntegerRange;
import eec.epi.scripts.valo.redevance.matrix.RedevanceCompteurBTMatrixLine;

import java.util.Optional;
import java.util.Set;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.factory.Mappers;
import org.cyberix.model.catalog.PricePlanMatrixLine;
import org.cyberix.model.catalog.PricePlanMatrixValue;

/**
 * Permet de convertir un PricePlanMatrixLine en RedevanceCompteurMatrixLine
 */
@SuppressWarnings("SameParameterValue")
@Mapper
public interface RedevanceComptageBTMatrixLineMapper {

    /**
     * Mappers.getMapper loads the implementation class named after this interface with the Impl
     * suffix, so callers of INSTANCE get a RedevanceComptageBTMatrixLineMapperImpl.
     */
    RedevanceComptageBTMatrixLineMapper INSTANCE = Mappers.getMapper(RedevanceComptageBTMatrixLineMapper.class);

    @Mappings({
            // Each qualifiedByName points at the @Named default method below that receives the
            // whole value set, since one set feeds three distinct targets.
            @Mapping(source = "pricePlanMatrixValues", target = "transfoIntensite", qualifiedByName = "mapTransfoIntensite"),
            @Mapping(source = "pricePlanMatrixValues", target = "nbFils", qualifiedByName = "mapNbFils"),
            @Mapping(source = "pricePlanMatrixValues", target = "gamme", qualifiedByName = "mapGamme"),
            @Mapping(source = "value", target = "montant") })
    RedevanceCompteurBTMatrixLine toRedevanceCompteurMatrixLine(PricePlanMatrixLine line);

    @Named("mapTransfoIntensite")
    default Boolean mapTransfoIntensite(Set<PricePlanMatrixValue> values) {
        // If several values carry the same column code, which one findFirst returns follows the
        // set's iteration order.
        Optional<PricePlanMatrixValue> transfoIntensite = values.stream()
                .filter(value -> value.getPricePlanMatrixColumn().getCode()
                        .equals(CustomAttributeRedevanceComptage.TRANSFO_INTENSITE.getCode()))
                .findFirst();
        if (transfoIntensite.isEmpty()) {
            throw new ScriptBusinessException(
                    "Attribut « Transfo Intensité » introuvable dans la ligne de grille tarifaire");
        }
        // The column's boolean value is returned directly, with no string parsing, unlike the two
        // other attributes.
        return transfoIntensite.get().getBooleanValue();
    }

    @Named("mapNbFils")
    default IntegerRange mapNbFils(Set<PricePlanMatrixValue> values) {
        Optional<PricePlanMatrixValue> nbFils = values.stream()
                .filter(value -> value.getPricePlanMatrixColumn().getCode()
                        .equals(CustomAttributeRedevanceComptage.NB_FILS.getCode()))
                .findFirst();
        // An absent column gives null rather than an error, and a present one has its string value
        // parsed by IntegerRange.of.
        return nbFils.map(pricePlanMatrixValue -> IntegerRange.of(pricePlanMatrixValue.getStringValue())).orElse(null);
    }

    @Named("mapGamme")
    default GammeComparison mapGamme(Set<PricePlanMatrixValue> values) {
        Optional<PricePlanMatrixValue> gamme = values.stream()
                .filter(value -> value.getPricePlanMatrixColumn().getCode()
                        .equals(CustomAttributeRedevanceComptage.GAMME.getCode()))
                .findFirst();
        // The range column follows the same rule: it is optional, and a present value is parsed
        // from its string by GammeComparison.of.
        return gamme.map(pricePlanMatrixValue -> GammeComparison.of(pricePlanMatrixValue.getStringValue())).orElse(null);
    }

}
