package org.cyberix.service.exportorder;

import javax.ejb.Stateless;

/**
 * Export of orders; injected by the payload aggregation, which calls none of it yet.
 */
@Stateless
public class ExportOrderService {
}
