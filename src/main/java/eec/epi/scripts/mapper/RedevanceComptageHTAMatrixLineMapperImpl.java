/*
 * Implements the HTA mapper: a null line yields null, otherwise the meter-class lookup, which
 * throws when the column is missing, feeds the constructor and the line's value is set as the
 * amount.
 */
package eec.epi.scripts.mapper;

import eec.epi.scripts.valo.redevance.matrix.RedevanceCompteurHTAMatrixLine;

import org.cyberix.model.catalog.PricePlanMatrixLine;

public class RedevanceComptageHTAMatrixLineMapperImpl implements RedevanceComptageHTAMatrixLineMapper {

    @Override
    public RedevanceCompteurHTAMatrixLine toRedevanceCompteurMatrixLine(PricePlanMatrixLine line) {
        if ( line == null ) {
            return null;
        }

        String classe = null;

        classe = mapClasse( line.getPricePlanMatrixValues() );

        RedevanceCompteurHTAMatrixLine redevanceCompteurHTAMatrixLine = new RedevanceCompteurHTAMatrixLine(classe);

        redevanceCompteurHTAMatrixLine.setMontant( line.getValue() );

        return redevanceCompteurHTAMatrixLine;
    }
}
