package eec.epi.constant.enums.mesure;

/**
 * Unité d'une mesure, stockée par son nom (ct_mesure.unite, paramètre 3 des EDR).
 */
public enum Unite {
    KWH, KVARH, KW, KVA, A
}
