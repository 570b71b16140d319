/*
 * Builds an energy operation whose EDR points to a reading carrying a cos φ value, runs the
 * surcharge/rebate script on it in process, and reads back the one-shot charges the script applied
 * to the subscription. energyOperation commits all data first. run then passes the operation as
 * the context record. Finally, charges formats each applied operation's amounts to two decimals,
 * so they compare as strings.
 */
package eec.epi.scripts.valo;

import static eec.epi.scripts.valo.ValoData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eec.epi.constant.enums.conso.TypeConso;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.exception.ScriptBusinessException;
import eec.epi.scripts.valo.minomajo.MajorationMinorationApplicationScript;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.catalog.OneShotChargeTemplate;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

/**
 * The surcharge or rebate on a rated HTA energy operation from the cos φ of its reading. The script takes the
 * operation as the record of its context.
 */
class MajorationMinorationApplicationScriptTest extends ContainerTest {

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Inject
    private WalletOperationService walletOperationService;

    @Test
    void aHighCosPhiGivesARebateOnTheEnergy() throws Exception {
        // A tax amount of zero marks the energy as already rated.
        WalletOperation energy = energyOperation("0.95", BigDecimal.ZERO);

        run(energy);

        // (0.95 - 0.90) / 5 x 1000 = 10 off, taxed at the energy's 10 %
        assertEquals(List.of(List.of("CH_UN_HTA_MINO_COUT_EA", "-10.00", "-11.00", "-1.00")), charges(energy));
    }

    @Test
    void aLowCosPhiGivesASurchargeAndTheMiddleBandNothing() throws Exception {
        WalletOperation low = energyOperation("0.70", BigDecimal.ZERO);
        WalletOperation middle = energyOperation("0.85", BigDecimal.ZERO);

        run(low);
        run(middle);

        // (0.80 - 0.70) / 100 x 1000 = 1 more
        assertEquals(List.of(List.of("CH_UN_HTA_MAJO_COUT_EA", "1.00", "1.10", "0.10")), charges(low));
        // 0.85 lies between the 0.80 and 0.90 of the two worked examples, so no charge is applied.
        assertEquals(List.of(), charges(middle));
    }

    @Test
    void anEnergyOperationNotYetRatedIsRefused() throws Exception {
        // A null tax amount is how the script sees an energy operation not yet rated.
        WalletOperation energy = energyOperation("0.95", null);

        ScriptBusinessException e = assertThrows(ScriptBusinessException.class, () -> run(energy));

        assertEquals("WO énergie pas encore calculée", e.getMessage());
        // The refusal applies no charge at all.
        assertEquals(List.of(), charges(energy));
    }

    /** An energy operation of 1000 (tax amount as given) whose EDR names a reading of that cos φ. */
    private WalletOperation energyOperation(String cosPhi, BigDecimal amountTax) throws Exception {
        return inTransaction(() -> {
            EntityManager em = walletOperationService.getEntityManager();
            ValoData data = new ValoData(em);
            // Both one-shot templates are created once and shared: the rebate uses the MINO code
            // and the surcharge the MAJO code.
            for (String code : List.of("CH_UN_HTA_MINO_COUT_EA", "CH_UN_HTA_MAJO_COUT_EA")) {
                if (em.createQuery("select t from OneShotChargeTemplate t where t.code = :code").setParameter("code", code).getResultList().isEmpty()) {
                    OneShotChargeTemplate template = new OneShotChargeTemplate();
                    template.setCode(code);
                    em.persist(template);
                }
            }
            // The reading has no meter, and with no pds() call it has no PDS either.
            Releve releve = data.releve(null, day(1, 31));
            Mesure mesure = new Mesure();
            mesure.setNatureMesure(NatureMesure.ER);
            mesure.setReleve(releve);
            em.persist(mesure);
            Conso conso = new Conso();
            // The cos φ is a consumption of type COSINUS_PHI on an ER measure of that reading.
            conso.setTypeConso(TypeConso.COSINUS_PHI);
            conso.setQuantite(new BigDecimal(cosPhi));
            conso.setCurrentMesure(mesure);
            em.persist(conso);
            EDR edr = new EDR();
            // The EDR's parameter9 holds the reading id as text; this is the link from the
            // operation to its cos φ.
            edr.setParameter9(releve.getId().toString());
            em.persist(edr);
            WalletOperation energy = data.walletOperation(day(1, 1), day(2, 1));
            energy.setEdr(edr);
            energy.setAmountWithoutTax(new BigDecimal("1000"));
            // amountTax comes from the caller: zero for a rated operation, null for one not yet
            // rated.
            energy.setAmountTax(amountTax);
            return energy;
        });
    }

    private void run(WalletOperation energy) {
        Map<String, Object> context = new HashMap<>();
        // This script takes the operation under CONTEXT_RECORD, not under CONTEXT_ENTITY as the
        // other valo scripts do.
        context.put(Script.CONTEXT_RECORD, energy);
        scriptInstanceService.execute(MajorationMinorationApplicationScript.class.getName(), context);
    }

    /** The one-shot charges applied on the energy's subscription: code, amounts without and with tax, tax. */
    private List<List<String>> charges(WalletOperation energy) throws Exception {
        // Lists only wallet operations on one-shot charge instances (charge type O) of the
        // subscription, so the energy operation itself, on a recurring charge, is left out.
        return sql("select w.code, w.amount_without_tax, w.amount_with_tax, w.amount_tax from billing_wallet_operation w join billing_charge_instance c"
                + " on c.id = w.charge_instance_id where c.charge_type = 'O' and w.subscription_id = ?", energy.getSubscription().getId()).stream()
                .map(row -> List.of((String) row.get("code"), amount(row, "amount_without_tax"), amount(row, "amount_with_tax"), amount(row, "amount_tax")))
                .toList();
    }

    private static String amount(Map<String, Object> row, String column) {
        // Rounds half up to two decimals and prints without exponent, so -10 becomes -10.00 and
        // 0.1 becomes 0.10.
        return ((BigDecimal) row.get(column)).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }
}
