/*
 * Converts Mesure entities to and from DTOs in which PosteHorosaisonnier, NatureMesure and Unite
 * travel as strings holding the enum constant names. The mesure value is copied as is, and the
 * releve link is never touched in either direction.
 */
package org.cyberix.mapper;

import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.mesure.Unite;
import eec.epi.dto.releve.MesureDto;

import org.cyberix.model.releve.Mesure;

public class MesureMapperImpl implements MesureMapper {

    @Override
    public Mesure toEntity(MesureDto dto) {
        if ( dto == null ) {
            return null;
        }

        Mesure mesure = new Mesure();

        if ( dto.getPosteHorosaisonnier() != null ) {
            // Enum.valueOf needs the exact, case-sensitive constant name and throws
            // IllegalArgumentException for anything else, such as a lowercase variant, which
            // aborts the whole conversion. A null string is skipped and leaves the field unset.
            mesure.setPosteHorosaisonnier( Enum.valueOf( PosteHorosaisonnier.class, dto.getPosteHorosaisonnier() ) );
        }
        if ( dto.getNatureMesure() != null ) {
            mesure.setNatureMesure( Enum.valueOf( NatureMesure.class, dto.getNatureMesure() ) );
        }
        mesure.setMesure( dto.getMesure() );
        if ( dto.getUnite() != null ) {
            mesure.setUnite( Enum.valueOf( Unite.class, dto.getUnite() ) );
        }

        return mesure;
    }

    @Override
    public MesureDto fromEntity(Mesure mesure) {
        if ( mesure == null ) {
            return null;
        }

        MesureDto mesureDto = new MesureDto();

        if ( mesure.getPosteHorosaisonnier() != null ) {
            // name() yields the exact constant name that toEntity's Enum.valueOf expects, so these
            // strings round-trip.
            mesureDto.setPosteHorosaisonnier( mesure.getPosteHorosaisonnier().name() );
        }
        if ( mesure.getNatureMesure() != null ) {
            mesureDto.setNatureMesure( mesure.getNatureMesure().name() );
        }
        mesureDto.setMesure( mesure.getMesure() );
        if ( mesure.getUnite() != null ) {
            mesureDto.setUnite( mesure.getUnite().name() );
        }

        return mesureDto;
    }
}
