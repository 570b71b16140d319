/*
 * Fixes the table and date pattern of the generic Factu export for BT lines.
 */
package org.cyberix.repository;

import javax.ejb.Stateless;

import org.cyberix.model.factu.FactuLineBt;

/** Lignes BT : dates au format dd/MM/yyyy. */
@Stateless
public class FactuLineBtRepository extends FactuLineExportRepository<FactuLineBt> {

    public FactuLineBtRepository() {
        // A SQL TO_DATE pattern, not a Java one: it is pasted into the native query.
        super("ct_factu_bt", "DD/MM/YYYY");
    }
}
