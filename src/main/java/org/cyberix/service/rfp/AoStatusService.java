package org.cyberix.service.rfp;

import javax.ejb.Stateless;

/**
 * Processing statuses of the RFP ("appel d'offres") work.
 */
@Stateless
public class AoStatusService {
}
