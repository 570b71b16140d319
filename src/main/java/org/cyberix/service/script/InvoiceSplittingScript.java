/*
 * Splits one incoming invoice-line group into several groups, each of which can become a separate
 * invoice. The execute method reads the default group and billing account from the context map and
 * checks the account's split custom field. If splitting is on, it buckets lines by each line's own
 * split key; if not, it moves every line into a single group. The resulting groups go back into
 * the context under RESULT_VALUE.
 */
package org.cyberix.service.script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.dto.Constantes;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLinesGroup;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;

public class InvoiceSplittingScript extends Script {

    /**
     * Resolved once at construction by looking the service up under its simple class name, then
     * reused for every custom-field read.
     */
    private final CustomFieldInstanceService customFieldInstanceService = (CustomFieldInstanceService) getServiceInterface(CustomFieldInstanceService.class .getSimpleName());

    @Override
    public void execute(Map<String, Object> context) throws BusinessException {
        long startTime = System.currentTimeMillis();
        log.info("Starting splitting..................");
        log.trace("EXECUTE context {}", context);

        // The group entry is skipped because it holds every invoice line and would flood the log.
        context.forEach((key, value) -> {
            if (!key.equals("invoiceLinesGroup")) {
                log.info("{}={}", key, value);
            }
        });

        InvoiceLinesGroup defaultGroup = (InvoiceLinesGroup) context.get("invoiceLinesGroup");
        Map<String, InvoiceLinesGroup> allInvoiceLinesGroups = new HashMap<>();

        BillingAccount billingAccount = (BillingAccount) context.get("CONTEXT_ENTITY");
        Double invoiceSplitFlag = (Double) customFieldInstanceService.getCFValue(billingAccount, Constantes.CF_BA.CF_BA_INVOICE_SPLIT.toString());
        // Only a present, non-zero value turns splitting on: 1.0 splits, while null or 0.0 keeps
        // one group.
        boolean splitIsActive = invoiceSplitFlag != null && invoiceSplitFlag != 0.0D;

        if (splitIsActive) {
            sortingInvoiceLines(allInvoiceLinesGroups, defaultGroup);
        } else {
            // Take all of the lines to a new group
            String invoiceKey = "SOFTWARE";
            InvoiceLinesGroup invoiceLinesGroup = defaultGroupToNewInvoiceLineGroupMapping(defaultGroup, invoiceKey);
            allInvoiceLinesGroups.put(invoiceKey, invoiceLinesGroup);
            invoiceLinesGroup.getInvoiceLines().addAll(defaultGroup.getInvoiceLines());
        }
        // Values come from a HashMap, so the order of groups in the result list is not defined.
        context.put("RESULT_VALUE", new ArrayList<>(allInvoiceLinesGroups.values()));

        long executionTime = System.currentTimeMillis() - startTime;
        // Line counts are read from the default group, which still holds all lines because they
        // were only added to new groups.
        log.trace("InvoiceSplittingScript executed in {} ms ({} lines, {} groups)", executionTime, defaultGroup.getInvoiceLines().size(), allInvoiceLinesGroups.size());
        log.info("Ending splitting..................");
    }

    private void sortingInvoiceLines(Map<String, InvoiceLinesGroup> allInvoiceLinesGroups, InvoiceLinesGroup defaultGroup) {
        for (InvoiceLine invoiceLine : defaultGroup.getInvoiceLines()) {
            String invoiceKey = (String) customFieldInstanceService.getCFValue(invoiceLine, "CF_INVOICE_LINE_SPLIT_MAP_KEY");

            // One group is created per distinct key; for lines keyed A, B, A this yields two
            // groups, with A holding two lines.
            InvoiceLinesGroup invoiceLinesGroup = allInvoiceLinesGroups.computeIfAbsent(invoiceKey, group -> defaultGroupToNewInvoiceLineGroupMapping(defaultGroup, group));
            invoiceLinesGroup.getInvoiceLines().add(invoiceLine);
        }
    }

    /**
     * Only the header fields are copied from the default group; no invoice lines are taken over,
     * so callers add them afterwards.
     */
    private InvoiceLinesGroup defaultGroupToNewInvoiceLineGroupMapping(InvoiceLinesGroup defaultGroup, String invoiceKey) {
        InvoiceLinesGroup invoiceLinesGroup = new InvoiceLinesGroup();
        invoiceLinesGroup.setInvoiceKey(invoiceKey);
        invoiceLinesGroup.setBillingAccount(defaultGroup.getBillingAccount());
        invoiceLinesGroup.setBillingCycle(defaultGroup.getBillingCycle());
        invoiceLinesGroup.setSeller(defaultGroup.getSeller());
        invoiceLinesGroup.setInvoiceType(defaultGroup.getInvoiceType());
        invoiceLinesGroup.setPaymentMethod(defaultGroup.getPaymentMethod());
        invoiceLinesGroup.setOpenOrderNumber(defaultGroup.getOpenOrderNumber());
        return invoiceLinesGroup;
    }

}
