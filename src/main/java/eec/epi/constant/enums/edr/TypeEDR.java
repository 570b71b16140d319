/*
 * Plain enum of five constants with no fields or behaviour.
 */
package eec.epi.constant.enums.edr;

public enum TypeEDR {
	EA,
	EAi,
	MAJORATION,
	MINORATION,
	PENALITE_PUISSANCE
}
