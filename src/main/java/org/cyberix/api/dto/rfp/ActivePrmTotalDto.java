package org.cyberix.api.dto.rfp;

import java.io.Serializable;

/**
 * A total of the active PRMs of an RFP, as RfpDto lists them.
 */
public class ActivePrmTotalDto implements Serializable {
}
