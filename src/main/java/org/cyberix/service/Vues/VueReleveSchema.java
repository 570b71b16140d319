package org.cyberix.service.Vues;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Crée au démarrage la vue vue_releve lue par VueReleve : une ligne par mesure, avec la souscription et le client
 * de l'accès valide à la date du relevé, et editable = relevé ni CALCULE ni sur une facture autre que DRAFT.
 */
@Singleton
@Startup
public class VueReleveSchema {

    private static final String CREATE_VIEW = "CREATE OR REPLACE VIEW vue_releve AS "
            + "SELECT DISTINCT ON (m.id) m.id, m.poste_horosaisonnier, m.nature_mesure, m.mesure, m.surcharge, m.unite, m.releve_id, "
            + "s.code AS code_subscription, ua.code AS code_client, "
            + "(r.statut IS DISTINCT FROM 'CALCULE' AND NOT EXISTS (SELECT 1 FROM rating_edr e "
            + "JOIN billing_wallet_operation wo ON wo.edr_id = e.id "
            + "JOIN billing_rated_transaction rt ON rt.id = wo.rated_transaction_id "
            + "JOIN billing_invoice_line il ON il.id = rt.invoice_line_id "
            + "JOIN billing_invoice i ON i.id = il.invoice_id "
            + "WHERE e.parameter_9 = CAST(r.id AS text) AND i.status <> 'DRAFT')) AS editable "
            + "FROM ct_mesure m JOIN ct_releve r ON r.id = m.releve_id "
            + "LEFT JOIN ct_pds p ON p.id = r.pds_id "
            + "LEFT JOIN medina_access a ON a.acces_user_id = p.id_pds AND a.start_date <= r.date_releve "
            + "AND (a.end_date IS NULL OR a.end_date >= r.date_releve) "
            + "LEFT JOIN billing_subscription s ON s.id = a.subscription_id "
            + "LEFT JOIN billing_user_account ua ON ua.id = s.user_account_id "
            + "ORDER BY m.id, a.start_date DESC";

    @PersistenceContext
    private EntityManager entityManager;

    @PostConstruct
    void createView() {
        entityManager.createNativeQuery(CREATE_VIEW).executeUpdate();
    }
}
