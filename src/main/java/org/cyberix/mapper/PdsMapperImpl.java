/*
 * Converts Pds records between DTOs that hold dates and the isTransfoAvantBranchement flag as
 * strings and entities that hold them as Date and boolean values, and turns PdsImportError records
 * into their DTO. The exploitation link goes only one way: the DTO gets its codeExploitation
 * through a null-safe helper, while nothing in the DTO sets it on the entity. Inbound, nullable
 * DTO fields are mostly copied only when present. Outbound, most fields are copied without checks.
 */
package org.cyberix.mapper;

import eec.epi.constant.enums.pds.TypeRaccordement;
import eec.epi.dto.pds.CtPdsImportErrorDto;
import eec.epi.dto.pds.PdsDto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;

import org.cyberix.model.exploitation.Exploitation;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.pds.PdsImportError;

public class PdsMapperImpl implements PdsMapper {

    @Override
    public Pds pdsDtoToPds(PdsDto pdsDto) {
        if ( pdsDto == null ) {
            return null;
        }

        Pds pds = new Pds();

        if ( pdsDto.getIsTransfoAvantBranchement() != null ) {
            // Boolean.parseBoolean returns true only for "true" in any letter case. Values such as
            // "yes", "1" or an empty string become false, and a null string leaves the entity flag
            // at its initial value.
            pds.setTransfoAvantBranchement( Boolean.parseBoolean( pdsDto.getIsTransfoAvantBranchement() ) );
        }
        try {
            if ( pdsDto.getDateResiliationContrat() != null ) {
                // SimpleDateFormat is not thread-safe, so a new one is created per call. It is
                // lenient and uses the JVM default time zone, so the result is midnight in that
                // zone and an out-of-range field, such as month 13, rolls into the next year
                // instead of failing.
                pds.setDateResiliationContrat( new SimpleDateFormat( "yyyy-MM-dd" ).parse( pdsDto.getDateResiliationContrat() ) );
            }
        } catch ( ParseException e ) {
            // Text that cannot be parsed at all surfaces as an unchecked RuntimeException wrapping
            // the ParseException, which ends the whole conversion.
            throw new RuntimeException( e );
        }
        try {
            if ( pdsDto.getDebutValidite() != null ) {
                pds.setDebutValidite( new SimpleDateFormat( "yyyy-MM-dd" ).parse( pdsDto.getDebutValidite() ) );
            }
        } catch ( ParseException e ) {
            throw new RuntimeException( e );
        }
        try {
            if ( pdsDto.getFinValidite() != null ) {
                pds.setFinValidite( new SimpleDateFormat( "yyyy-MM-dd" ).parse( pdsDto.getFinValidite() ) );
            }
        } catch ( ParseException e ) {
            throw new RuntimeException( e );
        }
        pds.setId( pdsDto.getId() );
        pds.setIdPds( pdsDto.getIdPds() );
        pds.setBranchement( pdsDto.getBranchement() );
        pds.setTableau( pdsDto.getTableau() );
        pds.setInfoAdresse( pdsDto.getInfoAdresse() );
        pds.setAdresse_1( pdsDto.getAdresse_1() );
        pds.setAdresse_2( pdsDto.getAdresse_2() );
        pds.setAdresse_3( pdsDto.getAdresse_3() );
        pds.setAdresse_4( pdsDto.getAdresse_4() );
        pds.setQuartier( pdsDto.getQuartier() );
        pds.setCommune( pdsDto.getCommune() );
        if ( pdsDto.getPuissanceTransformateur() != null ) {
            // intValue narrows the value to int, so 2147483648 would wrap to -2147483648.
            pds.setPuissanceTransformateur( pdsDto.getPuissanceTransformateur().intValue() );
        }
        if ( pdsDto.getTransformateurIntensite() != null ) {
            // These nullable DTO values are copied only when present, so a missing one keeps the
            // entity's initial value.
            pds.setTransformateurIntensite( pdsDto.getTransformateurIntensite() );
        }
        if ( pdsDto.getLongueurConducteur() != null ) {
            pds.setLongueurConducteur( pdsDto.getLongueurConducteur() );
        }
        if ( pdsDto.getCoefTanPhi() != null ) {
            pds.setCoefTanPhi( pdsDto.getCoefTanPhi() );
        }
        if ( pdsDto.getPrimeMensuelRaccordement() != null ) {
            pds.setPrimeMensuelRaccordement( pdsDto.getPrimeMensuelRaccordement() );
        }
        if ( pdsDto.getPrimeMensuelTransformation() != null ) {
            pds.setPrimeMensuelTransformation( pdsDto.getPrimeMensuelTransformation() );
        }
        pds.setStatutPds( pdsDto.getStatutPds() );
        // Unlike the other nullable fields, typeRaccordement is passed to
        // TypeRaccordement.fromValue even when null, so that method decides what a missing value
        // becomes.
        pds.setTypeRaccordement( TypeRaccordement.fromValue( pdsDto.getTypeRaccordement() ));

        return pds;
    }

    @Override
    public PdsDto pdsToPdsDto(Pds pds) {
        if ( pds == null ) {
            return null;
        }

        PdsDto pdsDto = new PdsDto();

        // String.valueOf renders "true" or "false", which parseBoolean on the inbound side reads
        // back as the same flag.
        pdsDto.setIsTransfoAvantBranchement( String.valueOf( pds.isTransfoAvantBranchement() ) );
        pdsDto.setId( pds.getId() );
        if ( pds.getDateResiliationContrat() != null ) {
            // Formatting also uses the default time zone, matching the parse side, so a date
            // parsed by pdsDtoToPds prints back as the same day on the same JVM.
            pdsDto.setDateResiliationContrat( new SimpleDateFormat( "yyyy-MM-dd" ).format( pds.getDateResiliationContrat() ) );
        }
        if ( pds.getDebutValidite() != null ) {
            pdsDto.setDebutValidite( new SimpleDateFormat( "yyyy-MM-dd" ).format( pds.getDebutValidite() ) );
        }
        if ( pds.getFinValidite() != null ) {
            pdsDto.setFinValidite( new SimpleDateFormat( "yyyy-MM-dd" ).format( pds.getFinValidite() ) );
        }
        // This is null when the Pds has no exploitation or the exploitation has no code.
        pdsDto.setExploitation( pdsExploitationCodeExploitation( pds ) );
        pdsDto.setIdPds( pds.getIdPds() );
        pdsDto.setBranchement( pds.getBranchement() );
        pdsDto.setTableau( pds.getTableau() );
        pdsDto.setInfoAdresse( pds.getInfoAdresse() );
        pdsDto.setAdresse_1( pds.getAdresse_1() );
        pdsDto.setAdresse_2( pds.getAdresse_2() );
        pdsDto.setAdresse_3( pds.getAdresse_3() );
        pdsDto.setAdresse_4( pds.getAdresse_4() );
        pdsDto.setCommune( pds.getCommune() );
        pdsDto.setQuartier( pds.getQuartier() );
        // Widening an int to long never loses a value.
        pdsDto.setPuissanceTransformateur( (long) pds.getPuissanceTransformateur() );
        pdsDto.setTransformateurIntensite( pds.isTransformateurIntensite() );
        pdsDto.setLongueurConducteur( pds.getLongueurConducteur() );
        if ( pds.getTypeRaccordement() != null ) {
            // The DTO receives the constant name; whether it converts back depends on what
            // TypeRaccordement.fromValue accepts.
            pdsDto.setTypeRaccordement( pds.getTypeRaccordement().name() );
        }
        pdsDto.setCoefTanPhi( pds.isCoefTanPhi() );
        pdsDto.setPrimeMensuelRaccordement( pds.getPrimeMensuelRaccordement() );
        pdsDto.setPrimeMensuelTransformation( pds.getPrimeMensuelTransformation() );
        pdsDto.setStatutPds( pds.getStatutPds() );

        return pdsDto;
    }

    @Override
    public CtPdsImportErrorDto toCtPdsImportErrorDto(PdsImportError ctPdsImportError) {
        if ( ctPdsImportError == null ) {
            return null;
        }

        Long id = null;
        String idPds = null;
        String error = null;
        Instant date = null;

        id = ctPdsImportError.getId();
        idPds = ctPdsImportError.getIdPds();
        error = ctPdsImportError.getError();
        if ( ctPdsImportError.getDate() != null ) {
            date = ctPdsImportError.getDate().toInstant();
        }

        CtPdsImportErrorDto ctPdsImportErrorDto = new CtPdsImportErrorDto( id, idPds, error, date );

        return ctPdsImportErrorDto;
    }

    /**
     * Walks from pds to exploitation to codeExploitation and returns null at the first missing
     * link instead of throwing NullPointerException.
     */
    private String pdsExploitationCodeExploitation(Pds pds) {
        if ( pds == null ) {
            return null;
        }
        Exploitation exploitation = pds.getExploitation();
        if ( exploitation == null ) {
            return null;
        }
        String codeExploitation = exploitation.getCodeExploitation();
        if ( codeExploitation == null ) {
            return null;
        }
        return codeExploitation;
    }

}
