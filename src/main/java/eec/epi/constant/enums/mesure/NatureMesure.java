/*
 * Plain enum of nine constants: names only, no fields.
 */
package eec.epi.constant.enums.mesure;

public enum NatureMesure {
    EA, ER, EAi, ERi, Imax, PA, DD, VOL, VOLR
}
