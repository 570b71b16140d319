/*
 * Converts a ReleveDto to a Releve and back field by field, returning null for a null input. Enum
 * fields travel as their constant names on the DTO side. dateReleve is parsed from or formatted to
 * yyyy-MM-dd HH:mm:ss text with a new SimpleDateFormat per call. toEntity leaves pds unset, while
 * toDto reads idPds from it.
 */
package org.cyberix.mapper;

import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.TypeEnergie;
import eec.epi.dto.releve.ReleveDto;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Releve;

public class ReleveMapperImpl implements ReleveMapper {

    @Override
    public Releve toEntity(ReleveDto dto) {
        if (dto == null) {
            return null;
        }

        Releve releve = new Releve();

        try {
            if (dto.getDateReleve() != null) {
                // Text that does not start with the yyyy-MM-dd HH:mm:ss layout raises
                // ParseException, which is rethrown unchecked, so no entity is returned.
                releve.setDateReleve(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dto.getDateReleve()));
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        releve.setId(dto.getId());
        if (dto.getNatureReleve() != null) {
            // Enum.valueOf needs the exact constant name, case included; any other text throws
            // IllegalArgumentException.
            releve.setNatureReleve(Enum.valueOf(NatureReleve.class, dto.getNatureReleve()));
        }
        releve.setIdOrigine(dto.getIdOrigine());
        if (dto.getOrigineReleve() != null) {
            releve.setOrigineReleve(Enum.valueOf(OrigineReleve.class, dto.getOrigineReleve()));
        }
        releve.setCodeReleve(dto.getCodeReleve());
        releve.setCodeObservation(dto.getCodeObservation());
        releve.setCodeRfe(dto.getCodeRfe());
        releve.setLot(dto.getLot());
        releve.setTournee(dto.getTournee());
        if (dto.getTypeEnergie() != null) {
            releve.setTypeEnergie(Enum.valueOf(TypeEnergie.class, dto.getTypeEnergie()));
        }

        return releve;
    }

    @Override
    public ReleveDto toDto(Releve releve) {
        if (releve == null) {
            return null;
        }

        ReleveDto releveDto = new ReleveDto();

        // The helper returns null when pds or its idPds is null, so a reading without a pds still
        // maps.
        releveDto.setIdPds(relevePdsIdPds(releve));
        if (releve.getDateReleve() != null) {
            // Formatting uses the same pattern that toEntity parses, so the text keeps its layout
            // in both directions.
            releveDto.setDateReleve(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(releve.getDateReleve()));
        }
        releveDto.setId(releve.getId());
        if (releve.getNatureReleve() != null) {
            // name() yields the constant's name, which Enum.valueOf in toEntity accepts back.
            releveDto.setNatureReleve(releve.getNatureReleve().name());
        }
        releveDto.setIdOrigine(releve.getIdOrigine());
        if (releve.getOrigineReleve() != null) {
            releveDto.setOrigineReleve(releve.getOrigineReleve().name());
        }
        releveDto.setCodeReleve(releve.getCodeReleve());
        releveDto.setCodeObservation(releve.getCodeObservation());
        releveDto.setCodeRfe(releve.getCodeRfe());
        releveDto.setLot(releve.getLot());
        releveDto.setTournee(releve.getTournee());
        if (releve.getTypeEnergie() != null) {
            releveDto.setTypeEnergie(releve.getTypeEnergie().name());
        }

        return releveDto;
    }

    private String relevePdsIdPds(Releve releve) {
        if (releve == null) {
            return null;
        }
        Pds pds = releve.getPds();
        if (pds == null) {
            return null;
        }
        String idPds = pds.getIdPds();
        if (idPds == null) {
            return null;
        }
        return idPds;
    }
}
