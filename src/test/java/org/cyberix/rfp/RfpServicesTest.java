/*
 * Runs the PRM and RFP services inside the container against the database. Each test creates its
 * fixtures through the services, or through an EntityManager inside inTransaction, and checks the
 * stored rows with raw SQL. A random eight-character suffix keeps references, company names,
 * supplier names and profiles apart from other runs that share the database. The tests cover PRM
 * creation, measure counters from billed readings, RFP-detail links and status filters, projected
 * curves, the load-curve volumes of an RFP's PRM, and site counts per profile.
 */
package org.cyberix.rfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.rfp.BilledMeterReading;
import org.cyberix.model.rfp.BinaryCurve;
import org.cyberix.model.rfp.CdcOptimized;
import org.cyberix.model.rfp.Curve;
import org.cyberix.model.rfp.CurveTypeEnum;
import org.cyberix.model.rfp.ElecDistributionCompany;
import org.cyberix.model.rfp.LoadCurve;
import org.cyberix.model.rfp.Prm;
import org.cyberix.model.rfp.ProjectedCurve;
import org.cyberix.model.rfp.ReNbrReFaPP;
import org.cyberix.model.rfp.Rfp;
import org.cyberix.model.rfp.RfpDetail;
import org.cyberix.model.rfp.RfpStatusEnum;
import org.cyberix.model.rfp.StepEnum;
import org.cyberix.service.rfp.BilledMeterReadingService;
import org.cyberix.service.rfp.PrmService;
import org.cyberix.service.rfp.PrmService.PrmCurveRef;
import org.cyberix.service.rfp.ProjectedCurveService;
import org.cyberix.service.rfp.ReNbrReFaPPService;
import org.cyberix.service.rfp.ReNbrReFaPPService.NbrAggregateDTO;
import org.cyberix.service.rfp.RfpDetailService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

/** The PRM / RFP services on PRMs, RFPs, readings and curves made by the tests. */
class RfpServicesTest extends ContainerTest {

    @Inject
    private PrmService prmService;
    @Inject
    private RfpDetailService rfpDetailService;
    @Inject
    private ProjectedCurveService projectedCurveService;
    @Inject
    private BilledMeterReadingService billedMeterReadingService;
    @Inject
    private ReNbrReFaPPService reNbrReFaPPService;

    /**
     * Appended to each reference and name, so repeated runs never collide on unique columns or
     * pick up each other's rows in filtered queries.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void prmCreationDerivesTheSirenAndUsesTheStoredCompany() throws Exception {
        // The company row is inserted by SQL before the PRM, so the name given to prm(...) matches
        // an existing row.
        sql("insert into ao_elec_distribution_company (edc_id, edc_name) values (nextval('ao_elec_distribution_company_seq'), ?)", "EDC " + unique);
        Prm prm = prm("A", "12345678901234", "EDC " + unique);

        Prm found = prmService.findByReference("P" + unique + "A").orElseThrow();
        // The SIREN is taken as the first nine digits of the fourteen-digit SIRET: 12345678901234
        // gives 123456789.
        assertEquals("123456789", found.getSirenNumber());
        // The join shows that the PRM points at the row inserted above, matched by name.
        assertEquals(List.of(Map.of("edc_name", "EDC " + unique)), sql("select edc_name from ao_prm join ao_elec_distribution_company "
            + "on edc_id = prm_elec_distribution_company_id where prm_id = ?", prm.getId()));

        // A SIREN of "-" is expected to be stored as null after update.
        found.setSirenNumber("-");
        prmService.update(found);
        assertEquals(null, sql("select prm_siren_number from ao_prm where prm_id = ?", prm.getId()).get(0).get("prm_siren_number"));
        // A company name with no matching row makes creation fail, and the message names the table
        // that was searched.
        BusinessException unknownCompany = assertThrows(BusinessException.class, () -> prm("B", null, "Nobody " + unique));
        assertTrue(unknownCompany.getMessage().contains("ao_elec_distribution_company"));
    }

    @Test
    void measureCountersCountSupplierReadingsOnly() throws Exception {
        Prm prm = prm("M", null, null);
        // Only the first two readings use the supplier calendar; the third is a distributor
        // reading that is both cancelled and regularised.
        billedMeterReadingService.addBmrList(List.of(reading(prm, "Fournisseur", "Annulé", "Index"), reading(prm, "Fournisseur", "Validé", "Régularisé"),
            reading(prm, "Distributeur", "Annulé", "Régularisé")), "tester");
        // This reading repeats the first one in a second call; the count of 3 shows that it adds
        // no row.
        billedMeterReadingService.addBmrList(List.of(reading(prm, "Fournisseur", "Annulé", "Index")), "tester");
        assertEquals(3L, sql("select count(*) as n from ao_billed_meter_readings where bmr_prm_id = ?", prm.getId()).get(0).get("n"));

        prmService.updateMeasureStatus(List.of(prm.getId()), "tester");
        // Only supplier readings count: the cancelled Index reading gives the cancelled counter 1,
        // and the validated Régularisé reading gives the regularised counter 1, while the
        // distributor reading changes neither.
        assertEquals(List.of(Map.of("prm_canceled_measure", 1L, "prm_regularized_measure", 1L)),
            sql("select prm_canceled_measure, prm_regularized_measure from ao_prm where prm_id = ?", prm.getId()));
    }

    @Test
    void rfpDetailsLinkPrmsAndListThemByStatus() throws Exception {
        Rfp rfp = rfp();
        Prm ok = prm("S1", null, null);
        Prm ko = prm("S2", null, null);
        detail(rfp, ok);
        detail(rfp, ko);
        // Only ko gets a status, so ok keeps whatever status a new detail starts with.
        prmService.updateLoadCurveIntegrationByPrm(ko.getId(), RfpStatusEnum.KO.getId());

        assertTrue(rfpDetailService.isPrmAndRfpLinked(ok.getReference(), rfp.getId()));
        assertEquals(List.of(ko.getReference()), rfpDetailService.listPrmByRfpIdOrStatus(List.of(rfp.getId()), RfpStatusEnum.KO, "loadCurveIntegrationStatusId"));
        // ok being listed as NOT_STARTED shows that to be the starting load-curve integration
        // status.
        assertEquals(List.of(ok.getReference()), rfpDetailService.listPrmByRfpIdOrStatus(List.of(rfp.getId()), RfpStatusEnum.NOT_STARTED, "loadCurveIntegrationStatusId"));
        // Adding 1000 yields an RFP id this PRM is not linked to, and the lookup is expected to
        // throw instead of returning empty.
        BusinessException notLinked = assertThrows(BusinessException.class, () -> rfpDetailService.findDetailByPrmAndRpf(ok.getReference(), rfp.getId() + 1000));
        assertTrue(notLinked.getMessage().contains("is not linked to RFP"));
    }

    @Test
    void projectedCurvesOfAnRfp() throws Exception {
        Rfp rfp = rfp();
        Prm withCurve = prm("C1", null, null);
        Prm withoutCurve = prm("C2", null, null);
        detail(rfp, withCurve);
        detail(rfp, withoutCurve);
        ProjectedCurve projected = new ProjectedCurve();
        projected.setPrm(withCurve);
        projectedCurveService.create(projected);

        assertEquals(List.of(projected.getId()), projectedCurveService.findByRfpId(rfp.getId()).stream().map(ProjectedCurve::getId).collect(Collectors.toList()));
        // Only the PRM that has no projected curve is listed for the RFP.
        assertEquals(List.of(withoutCurve.getReference()), projectedCurveService.findPrmsNotHavingProjectedCurve(rfp.getId()));
        // Linking the same PRM to a second RFP still leaves one projected curve per PRM reference,
        // not one per RFP.
        detail(rfp(), withCurve);
        assertEquals(1, projectedCurveService.findByPrmRef(withCurve.getReference()).size());
    }

    @Test
    void loadCurveOfAnRfpPrmGivesItsVolumes() throws Exception {
        Rfp rfp = rfp();
        Prm prm = prm("L", null, null);
        detail(rfp, prm);
        ZonedDateTime start = ZonedDateTime.of(2024, 1, 8, 0, 0, 0, 0, ZoneId.of("Europe/Paris"));
        double[] values = new double[48];
        java.util.Arrays.fill(values, 10.0);
        // The curve, its binary data and the load curve are persisted in one transaction. The
        // binary curve is linked back to its curve before persisting.
        inTransaction(() -> {
            EntityManager em = prmService.getEntityManager();
            Curve curve = new Curve();
            curve.setCurveType(CurveTypeEnum.CDC);
            curve.setStep(StepEnum.SemiHoraire);
            curve.setStartDate(start);
            // 47 steps of 30 minutes end at 23:30, matching the 48 values.
            curve.setEndDate(start.plusMinutes(30 * 47));
            curve.setBinaryCurve(new BinaryCurve());
            curve.getBinaryCurve().setCurve(curve);
            curve.getBinaryCurve().setData(CdcOptimized.convertDoublesToBytes(values));
            em.persist(curve);
            LoadCurve loadCurve = new LoadCurve();
            loadCurve.setPrm(em.find(Prm.class, prm.getId()));
            loadCurve.setBusinessStep("CDC_R50");
            loadCurve.setCurve(curve);
            em.persist(loadCurve);
            return null;
        });

        // Only load curves whose business step is in the given list are returned for the RFP's
        // PRMs.
        List<PrmCurveRef> refs = prmService.findTeleReleveCurveRefsByRfp(rfp.getId(), List.of("CDC_R50"));
        assertEquals(1, refs.size());
        assertEquals("CDC_R50", refs.get(0).getLabel());
        // findCurvesByIds returns a map keyed by curve id. Loading and computing the totals happen
        // in the same transaction.
        Curve curve = inTransaction(() -> {
            Curve loaded = prmService.findCurvesByIds(List.of(refs.get(0).getCurveId())).get(refs.get(0).getCurveId());
            CdcOptimized.calculateCurveTotals(loaded);
            return loaded;
        });
        // 48 half-hours at 10, each counted for half an hour, give 48 × 10 × 0.5 = 240.
        assertEquals(240.0, curve.getTotalVolume());
        assertEquals(240.0, curve.getAnnualVolume());
    }

    @Test
    void siteCountsAreSummedPerDayAndProfileWithoutArchivedRanges() {
        // A March 2031 day between the 1st and 27th, chosen from the suffix: the absolute
        // remainder of hashCode by 27 lies in 0..26. This keeps this run's rows on a day other
        // runs are less likely to use.
        LocalDateTime day = LocalDateTime.of(2031, 3, 1 + Math.abs(unique.hashCode() % 27), 0, 0);
        for (String range : List.of("P1", "P2", "P3")) {
            ReNbrReFaPP count = new ReNbrReFaPP();
            count.setProfil("RES1_" + unique);
            count.setPlagePuissance(range);
            count.setDate(day);
            count.setFournisseur("F" + unique);
            count.setNbSite(10L);
            reNbrReFaPPService.create(count);
        }
        // Three ranges of 10 sites each are stored; only P1 and P2 are passed here.
        reNbrReFaPPService.updateNbrPlages("RES1_" + unique, day, List.of("P1", "P2"));

        // The aggregate covers every profile of the day, so it is filtered to this run's profile.
        List<NbrAggregateDTO> totals = reNbrReFaPPService.getNbrAggregatedByDateAndProfile(day, day).stream()
            .filter(total -> total.getSubProfil().equals("RES1_" + unique)).collect(Collectors.toList());
        assertEquals(1, totals.size());
        // The total of 20 shows that only the two ranges passed to updateNbrPlages are summed, and
        // P3 no longer counts.
        assertEquals(20L, totals.get(0).getTotal());
        assertEquals(day, totals.get(0).getDate().toLocalDateTime());
    }

    /**
     * The company is given only by name, in an unsaved entity, so creation has to resolve it
     * against stored companies.
     */
    private Prm prm(String suffix, String siret, String company) {
        Prm prm = new Prm();
        prm.setReference("P" + unique + suffix);
        prm.setSiretNumber(siret);
        if (company != null) {
            ElecDistributionCompany byName = new ElecDistributionCompany();
            byName.setName(company);
            prm.setElecDistributionCompany(byName);
        }
        prmService.create(prm);
        return prm;
    }

    /**
     * The RFP is persisted directly through the entity manager inside a transaction, and its
     * generated id is then available to callers.
     */
    private Rfp rfp() throws Exception {
        return inTransaction(() -> {
            Rfp rfp = new Rfp();
            prmService.getEntityManager().persist(rfp);
            return rfp;
        });
    }

    private void detail(Rfp rfp, Prm prm) {
        RfpDetail detail = new RfpDetail();
        detail.setRfp(rfp);
        detail.setPrm(prm);
        rfpDetailService.create(detail);
    }

    private static BilledMeterReading reading(Prm prm, String calendar, String status, String name) {
        BilledMeterReading reading = new BilledMeterReading();
        reading.setPrm(prm);
        reading.setCalendar(calendar);
        reading.setTemporalClass("HP");
        reading.setReason("CYCL");
        reading.setBusinessStep("FACTU");
        reading.setStartDate(LocalDate.of(2024, 1, 1));
        reading.setEndDate(LocalDate.of(2024, 2, 1));
        reading.setMeasureStatus(status);
        reading.setMeasureName(name);
        return reading;
    }
}
