/*
 * Turns one price-plan matrix line into an HTA meter fee line whose only attribute is the meter
 * class, read as a string from the matching column, and maps the line's value to the amount.
 * Mappers.getMapper resolves RedevanceComptageHTAMatrixLineMapperImpl for INSTANCE.
 */
package eec.epi.scripts.mapper;

import eec.epi.constant.enums.script.CustomAttributeRedevanceComptage;
import eec.epi.exception.ScriptBusinessException;
import eec.epi.scripts.valo.redevance.matrix.RedevanceCompteurHTAMatrixLine;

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
 * Permet de convertir un PricePlanMatrixLine en RedevanceCompteurHTAMatrixLine
 */
@SuppressWarnings("SameParameterValue")
@Mapper
public interface RedevanceComptageHTAMatrixLineMapper {

    RedevanceComptageHTAMatrixLineMapper INSTANCE = Mappers.getMapper(RedevanceComptageHTAMatrixLineMapper.class);

    @Mappings({
            @Mapping(source = "pricePlanMatrixValues", target = "classe", qualifiedByName = "mapClasse"),
            @Mapping(source = "value", target = "montant") })
    RedevanceCompteurHTAMatrixLine toRedevanceCompteurMatrixLine(PricePlanMatrixLine line);

    @Named("mapClasse")
    default String mapClasse(Set<PricePlanMatrixValue> values) {
        // Keeps the first value whose column code equals the meter-class code; when codes are
        // duplicated, the pick follows the set's iteration order.
        Optional<PricePlanMatrixValue> classe = values.stream()
                .filter(value -> value.getPricePlanMatrixColumn().getCode()
                        .equals(CustomAttributeRedevanceComptage.CLASSE_COMPTEUR.getCode()))
                .findFirst();
        // The class is mandatory: a line lacking it throws ScriptBusinessException instead of
        // producing a line with a null class.
        if (classe.isEmpty()) {
            throw new ScriptBusinessException("Attribut « classe » introuvable dans la ligne de grille tarifaire");
        }
        return classe.get().getStringValue();
    }

}
