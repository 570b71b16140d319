/*
 * Runs the SEPA reject job as a platform job on pain.002 status reports written into its input
 * directory under the chroot. Each test persists a lot of two requests whose payments exist, drops
 * one report file naming the lot and the rejected requests, then starts a job instance configured
 * through custom fields. The test waits for the job to stop running, then checks the job counters,
 * each request's rejected cause and where the file ended up. The input directory name contains a
 * dot, and the tests expect the archive and reject folders to sit beside the dropped file.
 */
package org.cyberix.sepa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.persistence.EntityManager;

import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.DDRequestBuilder;
import org.cyberix.model.payments.DDRequestItem;
import org.cyberix.model.payments.DDRequestLOT;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.service.job.JobExecutionResultService;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.service.payments.impl.DDRequestLOTService;
import org.cyberix.test.ContainerTest;
import org.junit.jupiter.api.Test;

/** CustomSepaRejectedTransactionsJobV3 run as a platform job on reject files dropped in its input directory. */
class SepaRejectedTransactionsJobTest extends ContainerTest {

    @Inject
    private DDRequestLOTService ddRequestLotService;
    @Inject
    private JobExecutionService jobExecutionService;
    @Inject
    private JobExecutionResultService jobExecutionResultService;
    @Inject
    private ParamBeanFactory paramBeanFactory;

    /**
     * Keeps the builder code, customer account and input directory of each run apart.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);
    /** A directory name with a dot in it, as "rejets.v3". */
    private final String inputDir = "/sepa_" + unique + "/rejets.v3";

    @Test
    void rejectsTheListedPaymentsAndArchivesTheFile() throws Exception {
        Long[] lot = lotOfTwoPayments();
        // Rejects the first request of the lot with AM04, plus a request id that does not exist.
        Path file = drop("REJ_1.xml", pain002(lot[0], "PART", lot[1], "AM04", 999999999L, "MD07"));

        JobExecutionResultImpl result = runJob("Credit");

        assertEquals(JobExecutionResultStatusEnum.COMPLETED, result.getStatus());
        assertEquals(1, result.getNbItemsToProcess());
        assertEquals(1, result.getNbItemsCorrectlyProcessed());
        // For this one file with two rejects, the job reports one item to process, one processed
        // correctly and one in error.
        assertEquals(1, result.getNbItemsProcessedWithError());
        assertEquals("AM04", rejectedCause(lot[1]));
        // The second request of the lot is not listed in the file and keeps no cause.
        assertNull(rejectedCause(lot[2]));
        // After processing, the file is moved into an archive folder next to where it was dropped.
        assertFalse(Files.exists(file));
        assertTrue(Files.exists(file.resolveSibling("archive/REJ_1.xml")));
        assertTrue(result.getReport().contains("Processing REJ_1.xml done"));
    }

    @Test
    void wholeLotFileRejectedMarksEveryRequest() throws Exception {
        Long[] lot = lotOfTwoPayments();
        // A group status of RJCT with no transaction lines rejects the whole lot.
        Path file = drop("REJ_2.xml", pain002(lot[0], "RJCT"));

        runJob("Credit");

        // Each request of the lot takes the group reason FF01.
        assertEquals("FF01", rejectedCause(lot[1]));
        assertEquals("FF01", rejectedCause(lot[2]));
        assertTrue(Files.exists(file.resolveSibling("archive/REJ_2.xml")));
    }

    @Test
    void paymentRejectsReadAsRefundsGoToTheRejectDirectory() throws Exception {
        Long[] lot = lotOfTwoPayments();
        Path file = drop("REJ_3.xml", pain002(lot[0], "PART", lot[1], "AM04"));

        // In debit mode the same file is read against refunds, so the listed payment is not
        // rejected and the file goes to the reject folder.
        JobExecutionResultImpl result = runJob("Debit");

        assertEquals(0, result.getNbItemsCorrectlyProcessed());
        assertEquals(1, result.getNbItemsProcessedWithError());
        assertNull(rejectedCause(lot[1]));
        assertTrue(Files.exists(file.resolveSibling("reject/REJ_3.xml")));
    }

    /** A lot of two requests whose payments were made: lot id, then the two request ids. */
    private Long[] lotOfTwoPayments() throws Exception {
        // The ids are returned in the order lot, first request, second request, which is how the
        // tests index lot[0], lot[1] and lot[2].
        return inTransaction(() -> {
            EntityManager em = ddRequestLotService.getEntityManager();
            CustomerAccount customerAccount = new CustomerAccount();
            customerAccount.setCode("CA_" + unique);
            em.persist(customerAccount);
            DDRequestBuilder builder = new DDRequestBuilder();
            builder.setCode("SEPA_" + unique);
            em.persist(builder);
            DDRequestLOT lot = new DDRequestLOT();
            lot.setDdRequestBuilder(builder);
            em.persist(lot);
            return new Long[] { lot.getId(), paidRequest(em, lot, customerAccount), paidRequest(em, lot, customerAccount) };
        });
    }

    /**
     * A credit of 10 recorded as the payment of a new item in the lot; the item id is what the
     * report uses as the end-to-end id.
     */
    private static Long paidRequest(EntityManager em, DDRequestLOT lot, CustomerAccount customerAccount) {
        AccountOperation payment = new AccountOperation();
        payment.setTransactionCategory(OperationCategoryEnum.CREDIT);
        payment.setAmount(BigDecimal.TEN);
        payment.setCustomerAccount(customerAccount);
        em.persist(payment);
        DDRequestItem item = new DDRequestItem();
        item.setDdRequestLOT(lot);
        item.setAmount(BigDecimal.TEN);
        item.setPayment(payment);
        em.persist(item);
        return item.getId();
    }

    /** A payment status report on the lot; pairs of request id and reason code list the rejected requests. */
    private static String pain002(Long lotId, String groupStatus, Object... rejects) {
        StringBuilder transactions = new StringBuilder();
        // Each pair of arguments adds one rejected transaction line: the request id as the
        // end-to-end id, then the reason code.
        for (int i = 0; i < rejects.length; i += 2) {
            transactions.append("<TxInfAndSts><OrgnlEndToEndId>").append(rejects[i]).append("</OrgnlEndToEndId><TxSts>RJCT</TxSts>")
                .append("<StsRsnInf><Rsn><Cd>").append(rejects[i + 1]).append("</Cd></Rsn></StsRsnInf></TxInfAndSts>");
        }
        // The FF01 group reason is written only when the whole group is rejected.
        String groupReason = "RJCT".equals(groupStatus) ? "<StsRsnInf><Rsn><Cd>FF01</Cd></Rsn></StsRsnInf>" : "";
        // The lot id goes in OrgnlMsgId, which links the report to the lot.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.002.001.03\"><CstmrPmtStsRpt>"
            + "<GrpHdr><MsgId>STS</MsgId></GrpHdr><OrgnlGrpInfAndSts><OrgnlMsgId>" + lotId + "</OrgnlMsgId><OrgnlMsgNmId>pain.008.001.02</OrgnlMsgNmId>"
            + "<GrpSts>" + groupStatus + "</GrpSts>" + groupReason + "</OrgnlGrpInfAndSts><OrgnlPmtInfAndSts>" + transactions
            + "</OrgnlPmtInfAndSts></CstmrPmtStsRpt></Document>";
    }

    private Path drop(String name, String content) throws Exception {
        // The directory is resolved under the platform chroot dir and created if missing.
        Path dir = new File(paramBeanFactory.getChrootDir() + inputDir).toPath();
        Files.createDirectories(dir);
        return Files.writeString(dir.resolve(name), content);
    }

    /**
     * Each run uses a fresh job code, and the instance is persisted in its own transaction before
     * it is executed. The builder custom field is a reference by class name and code, so it names
     * this run's builder.
     */
    private JobExecutionResultImpl runJob(String creditOrDebit) throws Exception {
        JobInstance instance = new JobInstance();
        instance.setCode("REJECTS_" + UUID.randomUUID());
        instance.setJobTemplate("CustomSepaRejectedTransactionsJobV3");
        instance.setCfValue("RejectSepaJob_inputDir", inputDir);
        instance.setCfValue("RejectSepaJob_fileNamePrefix", "REJ_");
        instance.setCfValue("RejectSepaJob_fileNameExtension", ".xml");
        instance.setCfValue("RejectSepaJob_ddRequestBuilder", new EntityReferenceWrapper(DDRequestBuilder.class.getName(), "SEPA_" + unique));
        instance.setCfValue("RejectSepaJob_creditOrDebit", creditOrDebit);
        inTransaction(() -> {
            ddRequestLotService.getEntityManager().persist(instance);
            return null;
        });
        Long resultId = jobExecutionService.executeJob(instance, Map.of(), JobLauncherEnum.API);
        // Polls the result every 100 ms, up to 300 times (about 30 seconds), and returns as soon
        // as the status is no longer RUNNING.
        for (int i = 0; i < 300; i++) {
            JobExecutionResultImpl result = jobExecutionResultService.findById(resultId);
            if (result.getStatus() != JobExecutionResultStatusEnum.RUNNING) {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("job still running");
    }

    /**
     * Reads the rejected cause column of one request item; null means it was never rejected.
     */
    private static String rejectedCause(Long itemId) throws Exception {
        return (String) sql("select rejected_cause from ar_ddrequest_item where id = ?", itemId).get(0).get("rejected_cause");
    }
}
