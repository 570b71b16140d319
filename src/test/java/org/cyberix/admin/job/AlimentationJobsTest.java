/*
 * Integration tests for the accounting and invoicing feed jobs. Each test creates a job instance
 * from a template in a transaction, usually together with an exportable invoice from ElecFixture.
 * It then runs the job through JobTestSupport.run and checks the result status and the rows
 * written, using plain SQL. The ids returned by exportableInvoice are used as the invoice id
 * (index 0), the account operation id (index 1) and the dint key of the accounting lines (index
 * 2).
 */
package org.cyberix.admin.job;

import static org.cyberix.admin.job.ElecFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobExecutionResultStatusEnum;
import org.junit.jupiter.api.Test;

class AlimentationJobsTest extends JobTestSupport {

    @Test
    void comptaWritesTheAccountingLinesOfAPendingOperation() throws Exception {
        String jobCode = unique("AlimentationCompta");
        // The job instance and the invoice data are created in the same transaction, before the
        // job runs.
        Long[] ids = inTransaction(() -> {
            jobInstance(jobInstanceService.getEntityManager(), jobCode, "AlimentationComptaJob", null);
            return exportableInvoice(jobInstanceService.getEntityManager());
        });

        JobExecutionResultImpl result = run(jobCode, null);

        assertEquals(JobExecutionResultStatusEnum.COMPLETED, result.getStatus(), String.valueOf(result.getErrors()));
        // Ordering by dnolig fixes the line order as client, article, then tax, which the two list
        // assertions below depend on.
        List<Map<String, Object>> lines = sql("select rgen, dmont from ct_fan350p1 where dint = ? order by dnolig", ids[2]);
        // client line (with tax), article line, tax line
        assertEquals(3, lines.size());
        assertEquals(List.of(411000, 706000, 445710), lines.stream().map(line -> ((BigDecimal) line.get("rgen")).intValue()).toList());
        // The client amount is the sum of the other two: 200 + 22 = 222.
        assertEquals(List.of(222, 200, 22), lines.stream().map(line -> ((BigDecimal) line.get("dmont")).intValue()).toList());
        // The processed operation must carry the cf_ao_export_compta custom field afterwards.
        assertNotNull(sql("select cf_values->'cf_ao_export_compta' v from account_operation where id = ?", ids[1]).get(0).get("v"));
    }

    @Test
    void comptaRefusesABatchSizeOutOfRange() throws Exception {
        String jobCode = unique("AlimentationCompta");
        CustomFieldValues cfValues = new CustomFieldValues();
        // The value 501 is one past the upper bound of the allowed range 1 to 500, so the job must
        // fail before processing anything.
        cfValues.setValue("batchSize", 501L);
        inTransaction(() -> jobInstance(jobInstanceService.getEntityManager(), jobCode, "AlimentationComptaJob", cfValues));

        JobExecutionResultImpl result = run(jobCode, null);

        assertEquals(JobExecutionResultStatusEnum.FAILED, result.getStatus());
        assertEquals("batchSize doit être compris entre 1 et 500", result.getErrors().get(0));
    }

    @Test
    void factuWritesTheBtLineOfAPendingInvoice() throws Exception {
        String jobCode = unique("AlimentationFactu");
        Long[] ids = inTransaction(() -> {
            jobInstance(jobInstanceService.getEntityManager(), jobCode, "AlimentationFactuJob", null);
            return exportableInvoice(jobInstanceService.getEntityManager());
        });

        JobExecutionResultImpl result = run(jobCode, null);

        assertEquals(JobExecutionResultStatusEnum.COMPLETED, result.getStatus(), String.valueOf(result.getErrors()));
        String number = (String) sql("select invoice_number from billing_invoice where id = ?", ids[0]).get(0).get("invoice_number");
        // The invoice number is stored as text on billing_invoice but matched as an integer in
        // ct_factu_bt.
        List<Map<String, Object>> lines = sql("select * from ct_factu_bt where numero_facture = ?", Integer.valueOf(number));
        assertEquals(1, lines.size(), String.valueOf(result.getErrors()));
        assertEquals("OFFRE_BT_UD", lines.get(0).get("offre"));
        // The invoice must be flagged through its cf_i_export_factu custom field.
        assertNotNull(sql("select cf_values->'cf_i_export_factu' v from billing_invoice where id = ?", ids[0]).get(0).get("v"));
    }
}
