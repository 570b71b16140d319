/*
 * Implements the BT mapper by running its three column lookups on the line's value set, building
 * the result from them and copying the line's value into the amount.
 */
package eec.epi.scripts.mapper;

import eec.epi.scripts.valo.redevance.matrix.GammeComparison;
import eec.epi.scripts.valo.redevance.matrix.IntegerRange;
import eec.epi.scripts.valo.redevance.matrix.RedevanceCompteurBTMatrixLine;

import org.cyberix.model.catalog.PricePlanMatrixLine;

public class RedevanceComptageBTMatrixLineMapperImpl implements RedevanceComptageBTMatrixLineMapper {

    @Override
    public RedevanceCompteurBTMatrixLine toRedevanceCompteurMatrixLine(PricePlanMatrixLine line) {
        // A null line gives a null result before any lookup runs.
        if ( line == null ) {
            return null;
        }

        Boolean transfoIntensite = null;
        IntegerRange nbFils = null;
        GammeComparison gamme = null;

        // Transfo-intensité is looked up first, so a line missing that column throws before the
        // other columns are parsed.
        transfoIntensite = mapTransfoIntensite( line.getPricePlanMatrixValues() );
        nbFils = mapNbFils( line.getPricePlanMatrixValues() );
        gamme = mapGamme( line.getPricePlanMatrixValues() );

        RedevanceCompteurBTMatrixLine redevanceCompteurBTMatrixLine = new RedevanceCompteurBTMatrixLine(
                transfoIntensite,
                nbFils,
                gamme
        );

        // The amount is not a constructor argument, so it is set after construction.
        redevanceCompteurBTMatrixLine.setMontant( line.getValue() );

        return redevanceCompteurBTMatrixLine;
    }
}
