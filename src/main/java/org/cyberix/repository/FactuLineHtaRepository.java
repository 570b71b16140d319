/*
 * Configures the export repository of HTA factu lines with the table ct_factu_hta and the date
 * pattern YYYY-MM-DD.
 */
package org.cyberix.repository;

import javax.ejb.Stateless;

import org.cyberix.model.factu.FactuLineHta;

/** Lignes HTA : dates au format yyyy-MM-dd. */
@Stateless
public class FactuLineHtaRepository extends FactuLineExportRepository<FactuLineHta> {

    public FactuLineHtaRepository() {
        super("ct_factu_hta", "YYYY-MM-DD");
    }
}
