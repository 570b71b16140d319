/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.enterprise.event.Event;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.event.qualifier.Created;
import org.cyberix.event.qualifier.InvoiceNumberAssigned;
import org.cyberix.event.qualifier.Updated;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.IBillableEntity;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLineStatusEnum;
import org.cyberix.model.billing.InvoiceLinesGroup;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.InvoiceType;
import org.cyberix.model.billing.RatedTransactionAction;
import org.cyberix.model.billing.RatedTransactionStatusEnum;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.filter.Filter;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.w3c.dom.Document;

/** Invoices: creation from open invoice lines, numbering, cancellation. Fires @Created / @Updated / @InvoiceNumberAssigned. */
@Stateless
public class InvoiceService extends PersistenceService<Invoice> {

    @Inject
    @Created
    private Event<BaseEntity> createdEvent;

    @Inject
    @Updated
    private Event<BaseEntity> updatedEvent;

    @Inject
    @InvoiceNumberAssigned
    private Event<Invoice> numberAssignedEvent;

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Override
    public void create(Invoice invoice) {
        super.create(invoice);
        createdEvent.fire(invoice);
    }

    @Override
    public Invoice update(Invoice invoice) {
        Invoice updated = super.update(invoice);
        updatedEvent.fire(updated);
        return updated;
    }

    /** Gives the invoice its definitive number (the invoice id, zero-padded to 9 digits). */
    public void assignInvoiceNumber(Invoice invoice) {
        invoice.setInvoiceNumber(String.format("%09d", invoice.getId()));
        numberAssignedEvent.fire(invoice);
    }

    /** The invoices of the type linked to the invoice, as rows [id, invoice number, amount with tax, invoice date]. */
    public List<Object[]> findLinkedInvoicesByIdAndType(Long invoiceId, String invoiceTypeCode) {
        return getEntityManager().createQuery("select li.id, li.invoiceNumber, li.amountWithTax, li.invoiceDate from Invoice i join i.linkedInvoices li"
            + " where i.id = :id and li.invoiceType.code = :type order by li.id", Object[].class).setParameter("id", invoiceId)
            .setParameter("type", invoiceTypeCode).getResultList();
    }

    /**
     * Runs the validation script of the invoice's type on it (context CONTEXT_ENTITY). The script answers
     * InvoiceValidation.STATUS: true, or the status of a failed rule (REJECTED or SUSPECT), which the invoice
     * takes with the reason InvoiceValidation.REASON behind "Rejected by rule " or "Suspected by rule ".
     */
    private void applyValidationScript(Invoice invoice) {
        if (invoice.getInvoiceType() == null || invoice.getInvoiceType().getInvoiceValidationScript() == null) {
            return;
        }
        flush();
        Map<String, Object> context = new HashMap<>();
        context.put(Script.CONTEXT_ENTITY, invoice);
        scriptInstanceService.execute(invoice.getInvoiceType().getInvoiceValidationScript().getCode(), context);
        Object status = context.get("InvoiceValidation.STATUS");
        if (status instanceof InvoiceStatusEnum) {
            invoice.setStatus((InvoiceStatusEnum) status);
            invoice.setStatusDate(new Date());
            invoice.setRejectReason((status == InvoiceStatusEnum.SUSPECT ? "Suspected by rule " : "Rejected by rule ") + context.get("InvoiceValidation.REASON"));
        }
    }

    /**
     * Writes the XML of the invoice to <provider directory>/invoices/xml/<number>.xml through the XML script of
     * its type.
     */
    public File produceInvoiceXml(Invoice invoice) {
        Invoice managed = retrieveIfNotManaged(invoice);
        if (managed.getInvoiceType() == null || managed.getInvoiceType().getInvoiceXmlScript() == null) {
            throw new BusinessException("Invoice type of invoice " + managed.getId() + " has no XML script");
        }
        IXmlInvoiceCreatorScript script = (IXmlInvoiceCreatorScript) scriptInstanceService.getScriptInstance(managed.getInvoiceType().getInvoiceXmlScript().getCode());
        Document document = script.createDocument(managed, false, false);
        String path = ParamBean.getInstance().getChrootDir() + File.separator + "invoices" + File.separator + "xml" + File.separator
            + managed.getInvoiceNumberOrTemporaryNumber() + ".xml";
        return script.createFile(document, managed, path);
    }

    /**
     * A NEW invoice of the security deposit, dated today, on its billing account, seller and subscription, for
     * its amount without tax.
     */
    public Invoice createBasicInvoiceFromSD(SecurityDeposit securityDeposit) {
        Invoice invoice = new Invoice();
        invoice.setBillingAccount(securityDeposit.getBillingAccount());
        invoice.setSeller(securityDeposit.getSeller());
        invoice.setSubscription(securityDeposit.getSubscription());
        invoice.setInvoiceDate(new Date());
        invoice.setDueDate(invoice.getInvoiceDate());
        invoice.setStatus(InvoiceStatusEnum.NEW);
        invoice.setStatusDate(invoice.getInvoiceDate());
        invoice.setAmountWithoutTax(securityDeposit.getAmount());
        invoice.setAmountTax(BigDecimal.ZERO);
        invoice.setAmountWithTax(securityDeposit.getAmount());
        invoice.setNetToPay(securityDeposit.getAmount());
        invoice.setDueBalance(securityDeposit.getAmount());
        create(invoice);
        return invoice;
    }

    /**
     * Cancels the invoice, keeping it and its lines (CANCELED); the rated transactions are reopened (free for a
     * new invoice line) or cancelled.
     */
    public void cancelInvoiceWithoutDeleteAndRTAction(Invoice invoice, RatedTransactionAction rtAction) {
        Invoice managed = retrieveIfNotManaged(invoice);
        List<Long> rtIds = getEntityManager().createQuery("select rt.id from RatedTransaction rt where rt.invoiceLine.invoice.id = :id", Long.class)
            .setParameter("id", managed.getId()).getResultList();
        if (!rtIds.isEmpty()) {
            if (rtAction == RatedTransactionAction.REOPEN) {
                getEntityManager().createNamedQuery("RatedTransaction.reopenRatedTransactions").setParameter("rtIds", rtIds).setParameter("now", new Date())
                    .executeUpdate();
            } else {
                getEntityManager().createQuery("update RatedTransaction rt set rt.status = :status where rt.id in :ids")
                    .setParameter("status", RatedTransactionStatusEnum.CANCELED).setParameter("ids", rtIds).executeUpdate();
            }
        }
        getEntityManager().createQuery("update InvoiceLine il set il.status = :status where il.invoice.id = :id")
            .setParameter("status", InvoiceLineStatusEnum.CANCELED).setParameter("id", managed.getId()).executeUpdate();
        managed.setStatus(InvoiceStatusEnum.CANCELED);
        managed.setStatusDate(new Date());
        update(managed);
    }

    /**
     * In its own transaction: one DRAFT invoice per billing account from the OPEN invoice lines of the entity (a
     * subscription or a billing account) that belong to the run or to no run, or one per group the splitting script
     * of the run's cycle makes of them. The lines and their rated transactions become BILLED.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<Invoice> createAggregatesAndInvoiceWithILInNewTransaction(IBillableEntity entity, BillingRun billingRun, Filter filter,
            String orderingFields, Date firstTransactionDate, Date lastTransactionDate, List<Long> invoiceLineIds, boolean isDraft,
            boolean automaticInvoiceCheck, boolean isDepositInvoice) {
        BillingRun run = getEntityManager().find(BillingRun.class, billingRun.getId());
        String owner = entity instanceof Subscription ? "subscription" : "billingAccount";
        List<InvoiceLine> lines = getEntityManager().createQuery("select il from InvoiceLine il where il." + owner + ".id = :id and il.status = :status"
            + " and (il.billingRun.id = :runId or il.billingRun is null) order by il.id", InvoiceLine.class)
            .setParameter("id", entity.getId()).setParameter("status", InvoiceLineStatusEnum.OPEN).setParameter("runId", run.getId()).getResultList();
        Map<Long, List<InvoiceLine>> byBillingAccount = new LinkedHashMap<>();
        lines.forEach(il -> byBillingAccount.computeIfAbsent(il.getBillingAccount().getId(), id -> new ArrayList<>()).add(il));
        InvoiceType commercial = getEntityManager().createQuery("select t from InvoiceType t where t.code = 'COM'", InvoiceType.class).getResultList()
            .stream().findFirst().orElse(null);

        ScriptInstance splittingScript = run.getBillingCycle().getSplittingScript();
        List<List<InvoiceLine>> groups = new ArrayList<>();
        byBillingAccount.values().forEach(accountLines -> groups.addAll(splittingScript == null ? List.of(accountLines) : split(splittingScript, run, accountLines)));

        List<Invoice> invoices = new ArrayList<>();
        for (List<InvoiceLine> group : groups) {
            Invoice invoice = new Invoice();
            InvoiceLine first = group.get(0);
            invoice.setBillingAccount(first.getBillingAccount());
            invoice.setSeller(first.getSeller());
            invoice.setSubscription(entity instanceof Subscription ? (Subscription) entity : first.getSubscription());
            invoice.setBillingRun(run);
            invoice.setInvoiceType(commercial);
            invoice.setTradingCurrency(first.getBillingAccount().getTradingCurrency());
            invoice.setInvoiceDate(run.getInvoiceDate() != null ? run.getInvoiceDate() : new Date());
            invoice.setDueDate(invoice.getInvoiceDate());
            invoice.setStatus(InvoiceStatusEnum.DRAFT);
            invoice.setStatusDate(new Date());
            invoice.setAmountWithoutTax(sum(group, InvoiceLine::getAmountWithoutTax));
            invoice.setAmountTax(sum(group, InvoiceLine::getAmountTax));
            invoice.setAmountWithTax(sum(group, InvoiceLine::getAmountWithTax));
            invoice.setNetToPay(invoice.getAmountWithTax());
            create(invoice);
            invoice.setTemporaryInvoiceNumber("TMP" + invoice.getId());
            for (InvoiceLine line : group) {
                line.setInvoice(invoice);
                line.setBillingRun(run);
                line.setStatus(InvoiceLineStatusEnum.BILLED);
                invoice.getInvoiceLines().add(line);
            }
            getEntityManager().flush();
            getEntityManager().createQuery("update RatedTransaction rt set rt.status = :status, rt.invoice = :invoice where rt.invoiceLine in :lines")
                .setParameter("status", RatedTransactionStatusEnum.BILLED).setParameter("invoice", invoice).setParameter("lines", group).executeUpdate();
            if (automaticInvoiceCheck) {
                applyValidationScript(invoice);
            }
            invoices.add(invoice);
        }
        return invoices;
    }

    /** The lines of a billing account as the splitting script groups them (invoiceLinesGroup, CONTEXT_ENTITY the account). */
    @SuppressWarnings("unchecked")
    private List<List<InvoiceLine>> split(ScriptInstance splittingScript, BillingRun run, List<InvoiceLine> lines) {
        InvoiceLinesGroup group = new InvoiceLinesGroup();
        group.setBillingAccount(lines.get(0).getBillingAccount());
        group.setBillingCycle(run.getBillingCycle());
        group.setSeller(lines.get(0).getSeller());
        group.getInvoiceLines().addAll(lines);
        Map<String, Object> context = new HashMap<>();
        context.put("invoiceLinesGroup", group);
        context.put(Script.CONTEXT_ENTITY, group.getBillingAccount());
        scriptInstanceService.execute(splittingScript.getCode(), context);
        return ((List<InvoiceLinesGroup>) context.get(Script.RESULT_VALUE)).stream().map(InvoiceLinesGroup::getInvoiceLines).collect(Collectors.toList());
    }

    private static BigDecimal sum(List<InvoiceLine> lines, Function<InvoiceLine, BigDecimal> amount) {
        return lines.stream().map(amount).filter(a -> a != null).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
