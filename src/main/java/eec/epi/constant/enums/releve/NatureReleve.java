/*
 * Names the kinds of meter reading, from real readings to estimated, event and user-entered ones.
 */
package eec.epi.constant.enums.releve;

public enum NatureReleve {
    REEL,
    POSE,
    DEPOSE,
    ESTIME,
    EVENEMENT,
    UTILISATEUR
}
