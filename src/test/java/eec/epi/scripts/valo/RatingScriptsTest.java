/*
 * Rates wallet operations with the prime and meter-fee scripts and checks the amounts each writes
 * onto the operation. Each test commits a ValoData setup (PDS, price versions, lines, meters,
 * readings) inside one transaction and keeps only ids. It then runs the script by name, either
 * over the HTTP endpoint or through run, which reloads the operation. assertAmounts reads the row
 * back with SQL, and business failures surface as ScriptBusinessException with a message naming
 * the PDS or the subscription.
 */
package eec.epi.scripts.valo;

import static eec.epi.scripts.valo.ValoData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eec.epi.constant.enums.pds.TypeRaccordement;
import eec.epi.exception.ScriptBusinessException;
import eec.epi.scripts.valo.prime.PrimeRaccordement;
import eec.epi.scripts.valo.prime.PrimeTransformation;
import eec.epi.scripts.valo.redevance.RatingScriptRedevanceCompteurBT;
import eec.epi.scripts.valo.redevance.RatingScriptRedevanceCompteurHTA;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

/** The rating scripts run as the platform runs them: on the wallet operation of the context, amounts and tax set on it. */
class RatingScriptsTest extends ContainerTest {

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Inject
    private WalletOperationService walletOperationService;

    @Test
    void primeRaccordementProratesThePriceOverTheBilledDays() throws Exception {
        Long woId = inTransaction(() -> {
            ValoData data = new ValoData(walletOperationService.getEntityManager());
            // The connection type decides whether a prime applies; BORNE_POSTE gets the monthly
            // prime of 2.
            data.pds(TypeRaccordement.BORNE_POSTE).setPrimeMensuelRaccordement(2L);
            // One open-ended price version of 31, starting on the first day of the month.
            data.version(day(1, 1), null, "31");
            // The operation runs from day 1 to day 12 with the end excluded: 11 days.
            return data.walletOperation(day(1, 1), day(1, 12)).getId();
        });

        String answer = http("POST", "/scripts/" + PrimeRaccordement.class.getName() + "/execute",
                "{\"CONTEXT_ENTITY\":{\"entity\":\"WalletOperation\",\"id\":" + woId + "}}").body();

        // The endpoint returns the request context unchanged.
        assertEquals("{\"CONTEXT_ENTITY\":{\"entity\":\"WalletOperation\",\"id\":" + woId + "}}", answer);
        // 31 / 31 days x 11 days x prime 2 = 22, an amount with tax at the provider's default (prices with tax)
        assertAmounts(woId, "20.00", "2.00", "22.00");
    }

    @Test
    void primeTransformationAddsEachPriceVersionTimesTheReservedPower() throws Exception {
        Long woId = inTransaction(() -> {
            ValoData data = new ValoData(walletOperationService.getEntityManager());
            data.pds(TypeRaccordement.BORNE_POSTE).setPrimeMensuelTransformation(2L);
            // Reserved power is a custom field of the subscription and multiplies the price.
            data.subscription.setCfValue("cf_puissance_reservee", 3L);
            // Two versions split the month at day 16: 15 days at 31, then 16 days at 62, each
            // price spread over the 31 days.
            data.version(day(1, 1), day(1, 16), "31");
            data.version(day(1, 16), null, "62");
            return data.walletOperation(day(1, 1), day(2, 1)).getId();
        });

        // Prices include tax, so 282 at 10 % splits into 282 / 1.1 = 256.36 without tax and 25.64
        // of tax.
        run(PrimeTransformation.class, woId);

        // (31 / 31 x 15 + 62 / 31 x 16) x 2 x 3 = 282
        assertAmounts(woId, "256.36", "25.64", "282.00");
    }

    @Test
    void aPrivateConnectionHasNoPrime() throws Exception {
        Long woId = inTransaction(() -> {
            ValoData data = new ValoData(walletOperationService.getEntityManager());
            // A private connection gets no prime even though a monthly prime is set.
            data.pds(TypeRaccordement.PRIVE).setPrimeMensuelRaccordement(2L);
            data.version(day(1, 1), null, "31");
            return data.walletOperation(day(1, 1), day(2, 1)).getId();
        });

        run(PrimeRaccordement.class, woId);

        // The operation is still rated, at zero, and still carries the 10 % tax percent.
        assertAmounts(woId, "0.00", "0.00", "0.00");
    }

    @Test
    void redevanceCompteurBTProratesEachMeterOnItsMatchingLine() throws Exception {
        Long woId = inTransaction(() -> {
            ValoData data = new ValoData(walletOperationService.getEntityManager());
            data.pds(TypeRaccordement.DEFAUT);
            // This version has no price: the fee comes from the amount of the line each meter
            // matches.
            PricePlanMatrixVersion version = data.version(day(1, 1), null, null);
            // Matches a meter without transformer, with 2 wires and a range of B or above; the
            // meter of range C fits it.
            data.line(version, "3100", "Transfo Intensite", false, "Nombre Fils", "[2;2]", "Gamme", ">= B");
            // Matches 3 or 4 wires and takes any range through its empty value; the 4-wire meter
            // of range A fits it.
            data.line(version, "6200", "Transfo Intensite", false, "Nombre Fils", "[3;4]", "Gamme", "");
            // The transformer line matches neither meter here.
            data.line(version, "9300", "Transfo Intensite", true);
            // the first meter is read (and taken off) on 11 January, the second one runs to the end of the month
            Compteur first = data.compteur(2, "C", null);
            data.releve(first, day(1, 2));
            data.releve(first, day(1, 11));
            data.releve(data.compteur(4, "A", null), day(1, 31));
            return data.walletOperation(day(1, 1), day(2, 1)).getId();
        });

        // Prices include tax: 5200 / 1.1 = 4727.27 without tax and 472.73 of tax.
        run(RatingScriptRedevanceCompteurBT.class, woId);

        // 3100 / 31 x 10 days (1 to 11 January) + 6200 / 31 x 21 days (11 January to 1 February) = 5200
        assertAmounts(woId, "4727.27", "472.73", "5200.00");
    }

    @Test
    void aMeterWithoutMatchingLineIsNotRated() throws Exception {
        // One-element array, so the lambda can hand the PDS id out of the transaction.
        String[] idPds = new String[1];
        Long woId = inTransaction(() -> {
            ValoData data = new ValoData(walletOperationService.getEntityManager());
            idPds[0] = data.pds(TypeRaccordement.DEFAUT).getIdPds();
            PricePlanMatrixVersion version = data.version(day(1, 1), null, null);
            data.line(version, "3100", "Transfo Intensite", false, "Nombre Fils", "[2;2]", "Gamme", ">= B");
            // Range A is below B, so the only line does not match this 2-wire meter.
            data.releve(data.compteur(2, "A", null), day(1, 31));
            return data.walletOperation(day(1, 1), day(2, 1)).getId();
        });

        ScriptBusinessException e = assertThrows(ScriptBusinessException.class, () -> run(RatingScriptRedevanceCompteurBT.class, woId));

        assertEquals("Aucune ligne de redevance compteur trouvée pour le PDS : " + idPds[0], e.getMessage());
        // The refusal leaves the operation unrated, with its amount without tax still null.
        assertEquals(null, walletOperationService.findById(woId).getAmountWithoutTax());
    }

    @Test
    void redevanceCompteurHTAPricesTheMeterOfItsClass() throws Exception {
        Long woId = inTransaction(() -> {
            ValoData data = new ValoData(walletOperationService.getEntityManager());
            data.pds(TypeRaccordement.DEFAUT);
            PricePlanMatrixVersion version = data.version(day(1, 1), null, null);
            // Lines matched on the meter class: 0.2 is priced 3100 and 0.5 is priced 6200.
            data.line(version, "3100", "classe", "0.2");
            data.line(version, "6200", "classe", "0.5");
            // A class-0.5 meter read at month end, so the 6200 line applies over the whole month:
            // 6200 with tax, 5636.36 without.
            data.releve(data.compteur(null, null, 0.5f), day(1, 31));
            return data.walletOperation(day(1, 1), day(2, 1)).getId();
        });

        run(RatingScriptRedevanceCompteurHTA.class, woId);

        assertAmounts(woId, "5636.36", "563.64", "6200.00");
    }

    @Test
    void aSubscriptionWithoutAccessPointHasNoPds() throws Exception {
        // Returns both the operation id and the subscription id; the latter is needed for the
        // expected message.
        Long[] ids = inTransaction(() -> {
            ValoData data = new ValoData(walletOperationService.getEntityManager());
            // With no pds() call, no Access links the subscription to a PDS.
            data.version(day(1, 1), null, "31");
            return new Long[] { data.walletOperation(day(1, 1), day(2, 1)).getId(), data.subscription.getId() };
        });

        ScriptBusinessException e = assertThrows(ScriptBusinessException.class, () -> run(PrimeRaccordement.class, ids[0]));

        assertEquals("La souscription " + ids[1] + " n'a aucun point d'accès", e.getMessage());
    }

    /**
     * Reloads the operation by id outside the setup transaction and passes the entity itself, so a
     * script exception reaches assertThrows.
     */
    private void run(Class<? extends Script> script, Long woId) {
        Map<String, Object> context = new HashMap<>();
        context.put(Script.CONTEXT_ENTITY, walletOperationService.findById(woId));
        scriptInstanceService.execute(script.getName(), context);
    }

    /**
     * Checks the tax percent too: every operation here is taxed through ValoData's 10 % tax class.
     */
    private void assertAmounts(Long woId, String withoutTax, String tax, String withTax) throws Exception {
        Map<String, Object> row = sql("select amount_without_tax, amount_tax, amount_with_tax, tax_percent from billing_wallet_operation where id = ?", woId)
                .get(0);
        // tax_percent is brought back to scale 0 because BigDecimal.equals compares scale, and
        // BigDecimal.TEN has scale 0.
        assertEquals(List.of(new BigDecimal(withoutTax), new BigDecimal(tax), new BigDecimal(withTax), BigDecimal.TEN),
                List.of(scaled(row, "amount_without_tax"), scaled(row, "amount_tax"), scaled(row, "amount_with_tax"), scaled(row, "tax_percent").setScale(0)));
    }

    private static BigDecimal scaled(Map<String, Object> row, String column) {
        // setScale without rounding throws ArithmeticException when non-zero digits follow the
        // second decimal, so stored amounts must already be rounded to cents.
        return ((BigDecimal) row.get(column)).setScale(2);
    }
}
