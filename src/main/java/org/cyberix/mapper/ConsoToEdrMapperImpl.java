/*
 * Builds an EDR from a Conso and an event date by reading values along the chain consumption →
 * effective measure → reading → meter or delivery point, plus the previous measure. A private
 * helper fetches each nested value and returns null at the first missing link, so a partly
 * populated consumption still yields an EDR whose missing fields stay unset. Numbers and enums are
 * turned into strings for the generic parameter fields, and every returned EDR gets status OPEN,
 * timesTried 0 and version 1.
 */
package org.cyberix.mapper;

import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.mesure.Unite;

import java.math.BigDecimal;
import java.util.Date;

import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.rating.EDRStatusEnum;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;

public class ConsoToEdrMapperImpl implements ConsoToEdrMapper {

    @Override
    public EDR consoToEdr(Conso conso, Date eventDate) {
        // Null is returned only when both arguments are null; a null conso with a date still
        // yields an EDR holding just the date and the fixed status fields.
        if (conso == null && eventDate == null) {
            return null;
        }

        EDR eDR = new EDR();

        // All consumption-derived fields sit inside this block, so a null conso leaves them unset
        // instead of throwing.
        if (conso != null) {
            eDR.setAccessCode(consoEffectiveMesureRelevePdsIdPds(conso));
            eDR.setDateParam1(conso.getDateCurrentMesure());
            eDR.setDateParam2(conso.getDatePreviousMesure());
            Integer coefficientLecture = consoEffectiveMesureReleveCompteurCoefficientLecture(conso);
            if (coefficientLecture != null) {
                // The Integer coefficient becomes a BigDecimal of scale 0, e.g. 10 gives
                // decimalParam2 = 10.
                eDR.setDecimalParam2(BigDecimal.valueOf(coefficientLecture.intValue()));
            }
            // The guard matters because String.valueOf on a null Long gives the text "null"; id 42
            // gives originRecord "42".
            if (conso.getId() != null) {
                eDR.setOriginRecord(String.valueOf(conso.getId()));
            }
            // Enums are stored by name(), so renaming a PosteHorosaisonnier or Unite constant
            // changes the strings written to parameter2 and parameter3.
            PosteHorosaisonnier posteHorosaisonnier = consoEffectiveMesurePosteHorosaisonnier(conso);
            if (posteHorosaisonnier != null) {
                eDR.setParameter2(posteHorosaisonnier.name());
            }
            Unite unite = consoEffectiveMesureUnite(conso);
            if (unite != null) {
                eDR.setParameter3(unite.name());
            }
            Integer mesureEffective = consoEffectiveMesureMesureEffective(conso);
            if (mesureEffective != null) {
                eDR.setParameter4(String.valueOf(mesureEffective));
            }
            // The previous reading comes from getPreviousMesure, not from the effective measure,
            // so it can be missing while parameter4 is set.
            Integer previousMesureEffective = consoPreviousMesureMesureEffective(conso);
            if (previousMesureEffective != null) {
                eDR.setParameter5(String.valueOf(previousMesureEffective));
            }
            // numCompteur is already a String, so a null result just sets null and needs no guard.
            eDR.setParameter6(consoEffectiveMesureReleveCompteurNumCompteur(conso));
            Long id = consoEffectiveMesureReleveId(conso);
            if (id != null) {
                eDR.setParameter9(String.valueOf(id));
            }
            // Quantity is taken as stored on the consumption, not derived from the two readings.
            eDR.setQuantity(conso.getQuantite());
        }
        // These four assignments run even when conso is null.
        eDR.setEventDate(eventDate);
        eDR.setStatus(EDRStatusEnum.OPEN);
        eDR.setTimesTried(0);
        eDR.setVersion(1);

        return eDR;
    }

    /**
     * Returns the delivery point id used as accessCode, walking effective measure → reading → Pds
     * and returning null at the first missing object.
     */
    private String consoEffectiveMesureRelevePdsIdPds(Conso conso) {
        if (conso == null) {
            return null;
        }
        Mesure effectiveMesure = conso.getEffectiveMesure();
        if (effectiveMesure == null) {
            return null;
        }
        Releve releve = effectiveMesure.getReleve();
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

    /**
     * Returns the meter's reading coefficient through effective measure → reading → meter, or null
     * at the first missing link.
     */
    private Integer consoEffectiveMesureReleveCompteurCoefficientLecture(Conso conso) {
        if (conso == null) {
            return null;
        }
        Mesure effectiveMesure = conso.getEffectiveMesure();
        if (effectiveMesure == null) {
            return null;
        }
        Releve releve = effectiveMesure.getReleve();
        if (releve == null) {
            return null;
        }
        Compteur compteur = releve.getCompteur();
        if (compteur == null) {
            return null;
        }
        Integer coefficientLecture = compteur.getCoefficientLecture();
        if (coefficientLecture == null) {
            return null;
        }
        return coefficientLecture;
    }

    /**
     * Only one hop below the consumption, so any effective measure without a time-of-use period
     * yields null.
     */
    private PosteHorosaisonnier consoEffectiveMesurePosteHorosaisonnier(Conso conso) {
        if (conso == null) {
            return null;
        }
        Mesure effectiveMesure = conso.getEffectiveMesure();
        if (effectiveMesure == null) {
            return null;
        }
        PosteHorosaisonnier posteHorosaisonnier = effectiveMesure.getPosteHorosaisonnier();
        if (posteHorosaisonnier == null) {
            return null;
        }
        return posteHorosaisonnier;
    }

    private Unite consoEffectiveMesureUnite(Conso conso) {
        if (conso == null) {
            return null;
        }
        Mesure effectiveMesure = conso.getEffectiveMesure();
        if (effectiveMesure == null) {
            return null;
        }
        Unite unite = effectiveMesure.getUnite();
        if (unite == null) {
            return null;
        }
        return unite;
    }

    /**
     * Current reading value for parameter4, null when the effective measure or its value is
     * missing.
     */
    private Integer consoEffectiveMesureMesureEffective(Conso conso) {
        if (conso == null) {
            return null;
        }
        Mesure effectiveMesure = conso.getEffectiveMesure();
        if (effectiveMesure == null) {
            return null;
        }
        Integer mesureEffective = effectiveMesure.getMesureEffective();
        if (mesureEffective == null) {
            return null;
        }
        return mesureEffective;
    }

    /**
     * Starts from getPreviousMesure rather than the effective measure, so a consumption without a
     * previous measure leaves parameter5 unset.
     */
    private Integer consoPreviousMesureMesureEffective(Conso conso) {
        if (conso == null) {
            return null;
        }
        Mesure previousMesure = conso.getPreviousMesure();
        if (previousMesure == null) {
            return null;
        }
        Integer mesureEffective = previousMesure.getMesureEffective();
        if (mesureEffective == null) {
            return null;
        }
        return mesureEffective;
    }

    /**
     * Meter number for parameter6, via effective measure → reading → meter.
     */
    private String consoEffectiveMesureReleveCompteurNumCompteur(Conso conso) {
        if (conso == null) {
            return null;
        }
        Mesure effectiveMesure = conso.getEffectiveMesure();
        if (effectiveMesure == null) {
            return null;
        }
        Releve releve = effectiveMesure.getReleve();
        if (releve == null) {
            return null;
        }
        Compteur compteur = releve.getCompteur();
        if (compteur == null) {
            return null;
        }
        String numCompteur = compteur.getNumCompteur();
        if (numCompteur == null) {
            return null;
        }
        return numCompteur;
    }

    /**
     * Reading id for parameter9, null when the effective measure or its reading is missing.
     */
    private Long consoEffectiveMesureReleveId(Conso conso) {
        if (conso == null) {
            return null;
        }
        Mesure effectiveMesure = conso.getEffectiveMesure();
        if (effectiveMesure == null) {
            return null;
        }
        Releve releve = effectiveMesure.getReleve();
        if (releve == null) {
            return null;
        }
        Long id = releve.getId();
        if (id == null) {
            return null;
        }
        return id;
    }
}
