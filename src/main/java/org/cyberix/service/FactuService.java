/*
 * Turns one invoice into export rows: FactuLineBt rows when the subscription's offer code contains
 * "_BT_", FactuLineHta rows when it contains "_HTA_", and a FactuLineError row when the export
 * fails. A public entry point builds an InvoiceExportContext, which resolves a single subscription
 * and lazily caches three things: the invoice's value lines, its latest EA validity date, and the
 * consumptions traced back through rated transactions, EDRs and their origin records.
 * initFactuLinesBt/Hta first fill one template row with header data, meter readings, summed line
 * families, fee lines and the tax breakdown. They then produce one row per index of the largest
 * EA/prime-fixe family and overlay that index's values. After the rows are created, the invoice's
 * export custom field is stamped with the current date.
 */
package org.cyberix.service;

import eec.epi.OCUtils;
import eec.epi.Utils;
import eec.epi.constant.enums.conso.StatutConso;
import eec.epi.constant.enums.conso.TypeConso;
import eec.epi.constant.enums.factu.CustomFieldsInvoice;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.offre.Offre;
import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.constant.enums.releve.TypeEnergie;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.transaction.Transactional;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceAgregate;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.TaxInvoiceAgregate;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.cpq.AttributeValue;
import org.cyberix.model.factu.FactuLine;
import org.cyberix.model.factu.FactuLineBt;
import org.cyberix.model.factu.FactuLineError;
import org.cyberix.model.factu.FactuLineHta;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;
import org.cyberix.repository.FactuLineBtRepository;
import org.cyberix.repository.FactuLineErrorRepository;
import org.cyberix.repository.FactuLineHtaRepository;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Being stateless, the bean keeps nothing per invoice in its fields; everything tied to one export
 * lives in the InvoiceExportContext created for that call.
 */
@Stateless
public class FactuService {

    /**
     * Used to look invoices up by id, to pass caller-supplied invoices through
     * retrieveIfNotManaged, and to save the export stamp.
     */
    @Inject
    private InvoiceService invoiceService;

    /**
     * Supplies the earliest and latest validity dates of the invoice's EA lines; these become each
     * row's period start and end, and the end date also drives the export-date check.
     */
    @Inject
    private EpiInvoiceLineService invoiceLineService;

    /**
     * Persists each BT row returned by initFactuLinesBt, one create call per row.
     */
    @Inject
    private FactuLineBtRepository factuLineBtRepository;

    /**
     * Persists each HTA row returned by initFactuLinesHta, one create call per row.
     */
    @Inject
    private FactuLineHtaRepository factuLineHtaRepository;

    /**
     * Receives error rows, only through createInNewTransaction.
     */
    @Inject
    private FactuLineErrorRepository factuLineErrorRepository;

    /**
     * Fallback source of EDRs: when a rated transaction carries none, the first wallet operation
     * listed for it is consulted.
     */
    @Inject
    WalletOperationService walletOperationService;

    /**
     * Loads consumptions by the ids parsed from EDR origin records.
     */
    @Inject
    EpiConsoService epiConsoService;

    /**
     * Maps EDR ids to their origin record strings in one batch call per invoice.
     */
    @Inject
    EpiEdrService epiEdrService;

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Date de référence pour l'export des données de facturation vers Factu :
     * seules les périodes de consommation se terminant après cette date sont exportées.
     */
    private static final LocalDate EXPORT_DATE_FIN_MIN = LocalDate.of(2024, 1, 1);

    /**
     * Article HTA d'énergie active {@code AR_HTA_EA}.
     */
    private static final Pattern HTA_ENERGY_ARTICLE = Pattern.compile("AR_HTA_EA");

    /**
     * Article BT d'énergie active {@code AR_BT_*_EA}, couvrant le comptage base et les
     * comptages horosaisonniers ({@code _EA}, {@code _EA_JOUR}/{@code _EA_NUIT},
     * {@code _EA_HP}/{@code _EA_HC}).
     */
    private static final Pattern BT_ENERGY_ARTICLE = Pattern.compile("AR_BT_[A-Z]+_EA(|_(JOUR|NUIT|HP|HC))");

    /**
     * Creates the factu lines from invoiceId.
     *
     * @param invoiceId          the invoice id
     * @param jobExecutionResult the job execution result
     */
    @Transactional
    public void createFactuLineFromInvoice(Long invoiceId, JobExecutionResultImpl jobExecutionResult) {
        // A missing invoice fails before any context exists, so no error row can be written for it
        // and the exception goes straight to the caller.
        final Invoice invoice = invoiceService.findById(invoiceId);
        if (invoice == null) {
            throw new BusinessException("Facture introuvable : " + invoiceId);
        }
        exportInvoice(invoice);
    }

    @Transactional
    public void createFactuLineFromInvoice(Invoice invoice, JobExecutionResultImpl jobExecutionResult) {
        // The instance returned by retrieveIfNotManaged, not the argument itself, is the one
        // exported and later stamped and updated.
        exportInvoice(invoiceService.retrieveIfNotManaged(invoice));
    }

    private void exportInvoice(Invoice invoice) {
        // The context resolves the subscription in its constructor; lines, dates and consumptions
        // are only loaded when first asked for.
        InvoiceExportContext context = new InvoiceExportContext(invoice);
        // Without exactly one subscription there is no offer code to choose BT or HTA. The reason
        // built by the context (none attached, or how many candidates) is therefore recorded as an
        // error row and thrown.
        if (context.subscription == null) {
            BusinessException error = new BusinessException(context.subscriptionError);
            persistError(context, error.getMessage(), error);
            throw error;
        }

        try {
            // Invoices whose latest EA validity date is not after the cut-off create no rows, and
            // neither do offers matching neither family; both still reach the stamp below.
            if (isConsumptionPeriodExportable(context)) {
                // The BT test runs first, so an offer code holding both "_BT_" and "_HTA_" is
                // exported as BT.
                if (context.offerCode.contains("_BT_")) {
                    // Rows are created in list order, the first being the template itself with
                    // sequence 1.
                    initFactuLinesBt(context).forEach(factuLineBtRepository::create);
                } else if (context.offerCode.contains("_HTA_")) {
                    initFactuLinesHta(context).forEach(factuLineHtaRepository::create);
                }
            }
            // The export date is stamped whatever the branch above did, so the stamp marks the
            // invoice as handled rather than as having produced rows.
            updateCfAoExportFactu(invoice);
        } catch (BusinessException e) {
            persistError(context, "Erreur rencontrée lors du JOB de redescente des infos de facturation: " + e, e);
            // Rethrown so the caller's @Transactional boundary sees the failure; under
            // javax.transaction.Transactional an unchecked exception rolls the export back, which
            // is why the error row goes through its own transaction.
            throw e;
        }
    }

    private void persistError(InvoiceExportContext context, String message, RuntimeException cause) {
        try {
            // initFactuLineError runs inside the try, so a failure while building the error row is
            // handled the same way as a failure while saving it.
            factuLineErrorRepository.createInNewTransaction(initFactuLineError(context, message));
        } catch (RuntimeException e) {
            log.error("Impossible de tracer l'erreur de redescente de la facture {}", context.invoice.getId(), e);
            cause.addSuppressed(e);
        }
    }

    /**
     * Create a line of BT invoice.
     *
     * @param context the invoice export context
     * @return the invoice line
     */
    private FactuLineBt initFactuLineBt(InvoiceExportContext context) {
        // Template row for initFactuLinesBt. The EA and prime-fixe family sums set here are
        // overwritten index by index in applyBtIndexedValues wherever that family has a line at
        // the index; all other fields are shared by every row.
        FactuLineBt factuLine = new FactuLineBt();
        Invoice invoice = context.invoice;
        Subscription subscription = context.subscription;
        String offerCode = context.offerCode;
        // The subscription code is the policy number. A subscription is present here because
        // exportInvoice stops earlier when it is null.
        String numeroPolice = subscription.getCode();
        // Only the first consumption resolved from the invoice's energy EDRs supplies the
        // readings. Its effective measure is known to have a releve, because resolveInvoiceConsos
        // drops any that lack one.
        Conso conso = context.firstConso();
        Releve releve = conso != null ? conso.getEffectiveMesure().getReleve() : null;
        // With no consumption the measure list is empty, so every reading field below ends up 0
        // through getMesureVal.
        List<Mesure> mesures = releve != null ? releve.getMesures() : new ArrayList<>();
        // Measures lacking a nature, a time slot or an effective value are dropped, so
        // getMesureVal can compare enums and sum without null checks.
        List<MesureValeur> mesureValeurs = mesures.stream()
                .filter(m -> m.getNatureMesure() != null
                        && m.getPosteHorosaisonnier() != null
                        && m.getMesureEffective() != null)
                .map(m -> new MesureValeur(
                        m.getNatureMesure(),
                        m.getPosteHorosaisonnier(),
                        m.getMesureEffective()))
                .collect(Collectors.toList());

        // The period runs from the earliest to the latest validity date of the invoice's EA lines.
        // The end date is the cached value already used by the export-date check.
        factuLine.setDateDebut(Utils.dateToSimpleDate(invoiceLineService.getMinValidityDateForEA(invoice)));
        factuLine.setDateFin(Utils.dateToSimpleDate(context.maxValidityDateForEA()));
        factuLine.setDateEcheanceFacture(Utils.dateToSimpleDate(invoice.getDueDate()));
        factuLine.setDateFacture(Utils.dateToSimpleDate(invoice.getInvoiceDate()));
        factuLine.setOffre(offerCode);
        // The client number comes from the first user account of the billing account, so that list
        // must be non-empty. Utils.stringToInteger turns each account code into the numeric form
        // the row holds.
        factuLine.setNumeroClient(Utils.stringToInteger(invoice.getBillingAccount().getUsersAccounts().get(0).getCode()));
        factuLine.setNumeroPayeur(Utils.stringToInteger(invoice.getBillingAccount().getCustomerAccount().getCode()));
        factuLine.setNumeroPolice(Utils.stringToInteger(numeroPolice));
        factuLine.setExploitation(OCUtils.getExploitation(subscription));
        // Type "L" when the invoice belongs to a billing run, "I" otherwise.
        factuLine.setTypeFacture(invoice.getBillingRun() != null ? "L" : "I");
        // Uses the final invoice number, else the temporary one, and strips leading zeros while
        // keeping at least one digit. The lookahead (?!$) stops the match before the last
        // character, so "000123" becomes "123" and "000" becomes "0".
        factuLine.setNumeroFacture(Utils.stringToInteger((invoice.getInvoiceNumber() != null ? invoice.getInvoiceNumber() : invoice.getTemporaryInvoiceNumber()).replaceFirst("^0+(?!$)", "")));

        // Nature "E" when the consumption is flagged estimated, "R" otherwise, including when no
        // consumption was found.
        factuLine.setMesureNature(conso != null && conso.isEstime() ? "E" : "R");
        // Each reading sums the effective values of the measures with that nature and slot; EAi is
        // read on the BASE slot only.
        factuLine.setMesureEaBase(getMesureVal(mesureValeurs, NatureMesure.EA, PosteHorosaisonnier.BASE));
        factuLine.setMesureEaHp(getMesureVal(mesureValeurs, NatureMesure.EA, PosteHorosaisonnier.HP));
        factuLine.setMesureEaHc(getMesureVal(mesureValeurs, NatureMesure.EA, PosteHorosaisonnier.HC));
        factuLine.setMesureEaJour(getMesureVal(mesureValeurs, NatureMesure.EA, PosteHorosaisonnier.JOUR));
        factuLine.setMesureEaNuit(getMesureVal(mesureValeurs, NatureMesure.EA, PosteHorosaisonnier.NUIT));
        factuLine.setMesureEai(getMesureVal(mesureValeurs, NatureMesure.EAi, PosteHorosaisonnier.BASE));

        // These quantities are read from the invoice lines themselves by article-code suffix,
        // leaving out any "_COUT_EA" article. For "_EA", every article ending in "_EA" counts,
        // while HP/HC/JOUR/NUIT each take their own suffix; the buy-back quantity needs the whole
        // code "AR_BT_RACHAT_ENER" as its suffix.
        factuLine.setConsoEaBase(getConsoFromInvoice(invoice, "_EA"));
        factuLine.setConsoEaHp(getConsoFromInvoice(invoice, "_EA_HP"));
        factuLine.setConsoEaHc(getConsoFromInvoice(invoice, "_EA_HC"));
        factuLine.setConsoEaJour(getConsoFromInvoice(invoice, "_EA_JOUR"));
        factuLine.setConsoEaNuit(getConsoFromInvoice(invoice, "_EA_NUIT"));
        factuLine.setConsoEai(getConsoFromInvoice(invoice, "AR_BT_RACHAT_ENER"));
        // Quantities of the invoice's consumptions whose current reading is a dépose, for active
        // energy and production respectively; both are 0 when none qualify.
        factuLine.setConsoAvantDepose(getConsoAvantDepose(context));
        factuLine.setProductionAvantDepose(getProductionAvantDepose(context));

        // The value lines are built once per context and shared with initFactuLinesBt, so these
        // sums and the later per-index values come from the same list.
        List<LigneFactuValeur> ligneFactuValeurBtList = context.lignes();
        // Each family is selected by findLigneFactuValeurList and reduced field by field, skipping
        // nulls and starting at zero, so an absent family yields 0 rather than null. For "_EA",
        // only base codes qualify, so HP/HC/JOUR/NUIT lines are not counted twice.
        List<LigneFactuValeur> ligneFactuValeuEaList = findLigneFactuValeurList(ligneFactuValeurBtList, "_EA");
        factuLine.setQteEaBase(ligneFactuValeuEaList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuEaBase(ligneFactuValeuEaList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantEaBaseHt(ligneFactuValeuEaList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO,BigDecimal::add));
        factuLine.setMontantEaBaseTtc(ligneFactuValeuEaList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        // Slot families are matched by exact suffix, so a code continuing past "_EA_HP" would not
        // be counted here.
        List<LigneFactuValeur> ligneFactuValeuEaHpList = findLigneFactuValeurList(ligneFactuValeurBtList, "_EA_HP");
        factuLine.setQteEaHp(ligneFactuValeuEaHpList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuEaHp(ligneFactuValeuEaHpList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantEaHpHt(ligneFactuValeuEaHpList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO,BigDecimal::add));
        factuLine.setMontantEaHpTtc(ligneFactuValeuEaHpList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        List<LigneFactuValeur> ligneFactuValeuEaHcList = findLigneFactuValeurList(ligneFactuValeurBtList, "_EA_HC");
        factuLine.setQteEaHc(ligneFactuValeuEaHcList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuEaHc(ligneFactuValeuEaHcList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantEaHcHt(ligneFactuValeuEaHcList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO,BigDecimal::add));
        factuLine.setMontantEaHcTtc(ligneFactuValeuEaHcList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        List<LigneFactuValeur> ligneFactuValeuEaJourList = findLigneFactuValeurList(ligneFactuValeurBtList, "_EA_JOUR");
        factuLine.setQteEaJour(ligneFactuValeuEaJourList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuEaJour(ligneFactuValeuEaJourList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantEaJourHt(ligneFactuValeuEaJourList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO,BigDecimal::add));
        factuLine.setMontantEaJourTtc(ligneFactuValeuEaJourList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        List<LigneFactuValeur> ligneFactuValeuEaNuitList = findLigneFactuValeurList(ligneFactuValeurBtList, "_EA_NUIT");
        factuLine.setQteEaNuit(ligneFactuValeuEaNuitList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuEaNuit(ligneFactuValeuEaNuitList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantEaNuitHt(ligneFactuValeuEaNuitList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO,BigDecimal::add));
        factuLine.setMontantEaNuitTtc(ligneFactuValeuEaNuitList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        // The buy-back family is picked by the "_RACHAT_ENER" suffix on value lines, unlike the
        // quantity above, which required the full article code.
        List<LigneFactuValeur> ligneFactuValeurEaiList = findLigneFactuValeurList(ligneFactuValeurBtList, "_RACHAT_ENER");
        factuLine.setQteEai(ligneFactuValeurEaiList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuEai(ligneFactuValeurEaiList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantEaiHt(ligneFactuValeurEaiList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO,BigDecimal::add));
        factuLine.setMontantEaiTtc(ligneFactuValeurEaiList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        // "_EST1" and "_EST2" fall to the default contains-match of findLigneFactuValeurList; only
        // their amounts are exported, with no quantity or unit price.
        List<LigneFactuValeur> ligneFactuValeurEst1 = findLigneFactuValeurList(ligneFactuValeurBtList, "_EST1");
        factuLine.setMontantDeductionAnterieure1Ht(ligneFactuValeurEst1.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantDeductionAnterieure1Ttc(ligneFactuValeurEst1.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        List<LigneFactuValeur> ligneFactuValeurEst2 = findLigneFactuValeurList(ligneFactuValeurBtList, "_EST2");
        factuLine.setMontantDeductionAnterieure2Ht(ligneFactuValeurEst2.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantDeductionAnterieure2Ttc(ligneFactuValeurEst2.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        // Prime-fixe lines are matched by suffix, and this family also feeds the prime-fixe
        // discount total.
        List<LigneFactuValeur> ligneFactuValeurListPrimeFixe = findLigneFactuValeurList(ligneFactuValeurBtList, "_PRIME_FIXE");
        factuLine.setQtePrimeFixe(ligneFactuValeurListPrimeFixe.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuPrimeFixe(ligneFactuValeurListPrimeFixe.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantPrimeFixeHt(ligneFactuValeurListPrimeFixe.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantPrimeFixeTtc(ligneFactuValeurListPrimeFixe.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRemisePrimeFixe(ligneFactuValeurListPrimeFixe.stream().map(LigneFactuValeur::getDiscountAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        // The communal-tax family accepts codes ending in either "_TAX_COM" or "_TAXE_COM".
        List<LigneFactuValeur> ligneFactuValeurTaxComList = findLigneFactuValeurList(ligneFactuValeurBtList, "_TAX_COM");
        factuLine.setQteTaxeCom(ligneFactuValeurTaxComList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuTaxeCom(ligneFactuValeurTaxComList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantTaxeComHt(ligneFactuValeurTaxComList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantTaxeComTtc(ligneFactuValeurTaxComList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        // "_TAX_COM_DEDUC" is not a switch case in findLigneFactuValeurList, so it is matched with
        // contains. Such codes end in "_DEDUC", so these lines stay outside the communal-tax sums
        // above.
        List<LigneFactuValeur> ligneFactuValeurTaxComDeducList = findLigneFactuValeurList(ligneFactuValeurBtList, "_TAX_COM_DEDUC");
        factuLine.setMontantTaxeComDeducHt(ligneFactuValeurTaxComDeducList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        // Red-cpt lines are matched by suffix. The next statement takes the communal-tax discount
        // from the tax list built above, not from this one.
        List<LigneFactuValeur> ligneFactuValeurRedCptList = findLigneFactuValeurList(ligneFactuValeurBtList, "_RED_CPT");
        factuLine.setMontantRemiseTaxeCom(ligneFactuValeurTaxComList.stream().map(LigneFactuValeur::getDiscountAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setQteRedCpt(ligneFactuValeurRedCptList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuRedCpt(ligneFactuValeurRedCptList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRedCptHt(ligneFactuValeurRedCptList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRedCptTtc(ligneFactuValeurRedCptList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRemiseRedCpt(ligneFactuValeurRedCptList.stream().map(LigneFactuValeur::getDiscountAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        // The red-cpt period spans from the earliest start to the latest end among its lines.
        // Lines without the date are ignored, and the field stays unset when none has one.
        ligneFactuValeurRedCptList.stream()
                .filter(l -> l.getInvoiceLineValidFrom() != null)
                .min(Comparator.comparing(LigneFactuValeur::getInvoiceLineValidFrom))
                .ifPresent(l -> factuLine.setDateDebutRedCpt(l.getInvoiceLineValidFromStr()));

        ligneFactuValeurRedCptList.stream()
                .filter(l -> l.getInvoiceLineValidTo() != null)
                .max(Comparator.comparing(LigneFactuValeur::getInvoiceLineValidTo))
                .ifPresent(l -> factuLine.setDateFinRedCpt(l.getInvoiceLineValidToStr()));

        // Components are aggregated from rated transactions on invoice lines whose article
        // contains "_RED_CPT", keeping those whose charge code contains the given part; null means
        // no such transaction.
        LigneFactuValeur ligneFactuValeurRecCptEntCpt = findLigneFactuValeurForExtractOfChargeInstanceCode(invoice, "_RED_CPT", "_RED_CPT_ENT_CPT");
        if (ligneFactuValeurRecCptEntCpt != null) {
            // On BT the aggregate is exported as one unit whose unit price is its pre-tax total;
            // the HTA row uses the aggregated quantity and unit price instead.
            factuLine.setQteRedCptEntCpt(BigDecimal.valueOf(1));
            factuLine.setPuRedCptEntCpt(ligneFactuValeurRecCptEntCpt.getMontantWithoutTax());
            factuLine.setMontantRedCptEntCptHt(ligneFactuValeurRecCptEntCpt.getMontantWithoutTax());
            factuLine.setMontantRedCptEntCptTtc(ligneFactuValeurRecCptEntCpt.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurRedCptLocCpt = findLigneFactuValeurForExtractOfChargeInstanceCode(invoice, "_RED_CPT", "_RED_CPT_LOC_CPT");
        if (ligneFactuValeurRedCptLocCpt != null) {
            factuLine.setQteRedCptLocCpt(BigDecimal.valueOf(1));
            factuLine.setPuRedCptLocCpt(ligneFactuValeurRedCptLocCpt.getMontantWithoutTax());
            factuLine.setMontantRedCptLocCptHt(ligneFactuValeurRedCptLocCpt.getMontantWithoutTax());
            factuLine.setMontantRedCptLocCptTtc(ligneFactuValeurRedCptLocCpt.getMontantWithTax());
        }
        // Each one-off fee takes the first invoice line whose article contains the given part and
        // that has a service instance with charge instances. Later matching lines are not added,
        // and the fee fields stay unset when nothing matches.
        LigneFactuValeur ligneFactuValeurAbsenceRdv = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_ABSENCE_RDV");
        if (ligneFactuValeurAbsenceRdv != null) {
            factuLine.setQteFraisAbsenceRdv(ligneFactuValeurAbsenceRdv.getQuantity());
            factuLine.setPuFraisAbsenceRdv(ligneFactuValeurAbsenceRdv.getUnitPrice());
            factuLine.setMontantFraisAbsenceRdvHt(ligneFactuValeurAbsenceRdv.getMontantWithoutTax());
            factuLine.setMontantFraisAbsenceRdvTtc(ligneFactuValeurAbsenceRdv.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurFraisBrisScelle = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_BRIS_SCELLE");
        if (ligneFactuValeurFraisBrisScelle != null) {
            factuLine.setQteFraisBrisScelle(ligneFactuValeurFraisBrisScelle.getQuantity());
            factuLine.setPuFraisBrisScelle(ligneFactuValeurFraisBrisScelle.getUnitPrice());
            factuLine.setMontantFraisBrisScelleHt(ligneFactuValeurFraisBrisScelle.getMontantWithoutTax());
            factuLine.setMontantFraisBrisScelleTtc(ligneFactuValeurFraisBrisScelle.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurFraisCoupureImpayes = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_COUPURE_IMPAYES");
        if (ligneFactuValeurFraisCoupureImpayes != null) {
            factuLine.setQteFraisCoupureImpayes(ligneFactuValeurFraisCoupureImpayes.getQuantity());
            factuLine.setPuFraisCoupureImpayes(ligneFactuValeurFraisCoupureImpayes.getUnitPrice());
            factuLine.setMontantFraisCoupureImpayesHt(ligneFactuValeurFraisCoupureImpayes.getMontantWithoutTax());
            factuLine.setMontantFraisCoupureImpayesTtc(ligneFactuValeurFraisCoupureImpayes.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurFraisCoupurePoteau = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_COUPURE_POTEAU");
        if (ligneFactuValeurFraisCoupurePoteau != null) {
            factuLine.setQteFraisCoupurePoteau(ligneFactuValeurFraisCoupurePoteau.getQuantity());
            factuLine.setPuFraisCoupurePoteau(ligneFactuValeurFraisCoupurePoteau.getUnitPrice());
            factuLine.setMontantFraisCoupurePoteauHt(ligneFactuValeurFraisCoupurePoteau.getMontantWithoutTax());
            factuLine.setMontantFraisCoupurePoteauTtc(ligneFactuValeurFraisCoupurePoteau.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurFraisDepannageInjus = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_DEPANNAGE_INJUS");
        if (ligneFactuValeurFraisDepannageInjus != null) {
            factuLine.setQteFraisDepannageInjus(ligneFactuValeurFraisDepannageInjus.getQuantity());
            factuLine.setPuFraisDepannageInjus(ligneFactuValeurFraisDepannageInjus.getUnitPrice());
            factuLine.setMontantFraisDepannageInjusHt(ligneFactuValeurFraisDepannageInjus.getMontantWithoutTax());
            factuLine.setMontantFraisDepannageInjusTtc(ligneFactuValeurFraisDepannageInjus.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurDuplicata = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_DUPLICATA");
        if (ligneFactuValeurDuplicata != null) {
            factuLine.setQteFraisDuplicata(ligneFactuValeurDuplicata.getQuantity());
            factuLine.setPuFraisDuplicata(ligneFactuValeurDuplicata.getUnitPrice());
            factuLine.setMontantFraisDuplicataHt(ligneFactuValeurDuplicata.getMontantWithoutTax());
            factuLine.setMontantFraisDuplicataTtc(ligneFactuValeurDuplicata.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurEntretienSolaire = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_ENTRETIEN_SOLAIRE");
        if (ligneFactuValeurEntretienSolaire != null) {
            factuLine.setQteFraisEntretienSolaire(ligneFactuValeurEntretienSolaire.getQuantity());
            factuLine.setPuFraisEntretienSolaire(ligneFactuValeurEntretienSolaire.getUnitPrice());
            factuLine.setMontantFraisEntretienSolaireHt(ligneFactuValeurEntretienSolaire.getMontantWithoutTax());
            factuLine.setMontantFraisEntretienSolaireTtc(ligneFactuValeurEntretienSolaire.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurEquipementSolaire = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_EQUIPEMENT_SOLAIRE");
        if (ligneFactuValeurEquipementSolaire != null) {
            factuLine.setQteFraisEquipementSolaire(ligneFactuValeurEquipementSolaire.getQuantity());
            factuLine.setPuFraisEquipementSolaire(ligneFactuValeurEquipementSolaire.getUnitPrice());
            factuLine.setMontantFraisEquipementSolaireHt(ligneFactuValeurEquipementSolaire.getMontantWithoutTax());
            factuLine.setMontantFraisEquipementSolaireTtc(ligneFactuValeurEquipementSolaire.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurEtalonageCompteur = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_ETALONNAGE_COMPTEUR");
        if (ligneFactuValeurEtalonageCompteur != null) {
            factuLine.setQteFraisEtalonageCompteur(ligneFactuValeurEtalonageCompteur.getQuantity());
            factuLine.setPuFraisEtalonageCompteur(ligneFactuValeurEtalonageCompteur.getUnitPrice());
            factuLine.setMontantFraisEtalonageCompteurHt(ligneFactuValeurEtalonageCompteur.getMontantWithoutTax());
            factuLine.setMontantFraisEtalonageCompteurTtc(ligneFactuValeurEtalonageCompteur.getMontantWithTax());
        }
        // The search text is used exactly as written, so only article codes containing that same
        // spelling match.
        LigneFactuValeur ligneFactuValeurInterventionDiverse = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_INTERVENTON_DIVERSE");
        if (ligneFactuValeurInterventionDiverse != null) {
            factuLine.setQteFraisInterventionDiverse(ligneFactuValeurInterventionDiverse.getQuantity());
            factuLine.setPuFraisInterventionDiverse(ligneFactuValeurInterventionDiverse.getUnitPrice());
            factuLine.setMontantFraisInterventionDiverseHt(ligneFactuValeurInterventionDiverse.getMontantWithoutTax());
            factuLine.setMontantFraisInterventionDiverseTtc(ligneFactuValeurInterventionDiverse.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurPenaliteFraude = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_PENALITE_FRAUDE");
        if (ligneFactuValeurPenaliteFraude != null) {
            factuLine.setQteFraisPenaliteFraude(ligneFactuValeurPenaliteFraude.getQuantity());
            factuLine.setPuFraisPenaliteFraude(ligneFactuValeurPenaliteFraude.getUnitPrice());
            factuLine.setMontantFraisPenaliteFraudeHt(ligneFactuValeurPenaliteFraude.getMontantWithoutTax());
            factuLine.setMontantFraisPenaliteFraudeTtc(ligneFactuValeurPenaliteFraude.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurPenaliteRetardPaiement = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_PENALITE_RETARD_PAIEMENT");
        if (ligneFactuValeurPenaliteRetardPaiement != null) {
            factuLine.setQteFraisPenaliteRetardPaiement(ligneFactuValeurPenaliteRetardPaiement.getQuantity());
            factuLine.setPuFraisPenaliteRetardPaiement(ligneFactuValeurPenaliteRetardPaiement.getUnitPrice());
            factuLine.setMontantFraisPenaliteRetardPaiementHt(ligneFactuValeurPenaliteRetardPaiement.getMontantWithoutTax());
            factuLine.setMontantFraisPenaliteRetardPaiementTtc(ligneFactuValeurPenaliteRetardPaiement.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurFraisRelance = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_RELANCE");
        if (ligneFactuValeurFraisRelance != null) {
            factuLine.setQteFraisRelance(ligneFactuValeurFraisRelance.getQuantity());
            factuLine.setPuFraisRelance(ligneFactuValeurFraisRelance.getUnitPrice());
            factuLine.setMontantFraisRelanceHt(ligneFactuValeurFraisRelance.getMontantWithoutTax());
            factuLine.setMontantFraisRelanceTtc(ligneFactuValeurFraisRelance.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurReparationDegradation = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_REPARATION_DEGRADATION");
        if (ligneFactuValeurReparationDegradation != null) {
            factuLine.setQteFraisReparationDegradation(ligneFactuValeurReparationDegradation.getQuantity());
            factuLine.setPuFraisReparationDegradation(ligneFactuValeurReparationDegradation.getUnitPrice());
            factuLine.setMontantFraisReparationDegradationHt(ligneFactuValeurReparationDegradation.getMontantWithoutTax());
            factuLine.setMontantFraisReparationDegradationTtc(ligneFactuValeurReparationDegradation.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurVolFourniture = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_VOL_FOURNITURE");
        if (ligneFactuValeurVolFourniture != null) {
            factuLine.setQteFraisVolFourniture(ligneFactuValeurVolFourniture.getQuantity());
            factuLine.setPuFraisVolFourniture(ligneFactuValeurVolFourniture.getUnitPrice());
            factuLine.setMontantFraisVolFournitureHt(ligneFactuValeurVolFourniture.getMontantWithoutTax());
            factuLine.setMontantFraisVolFournitureTtc(ligneFactuValeurVolFourniture.getMontantWithTax());
        }
        // This search part has no leading underscore, so it matches that text anywhere in the
        // article code.
        LigneFactuValeur ligneFactuValeurMiseServiceSolaire = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "MISE_SERVICE_PHOTOVOLTAIQUE");
        if (ligneFactuValeurMiseServiceSolaire != null) {
            factuLine.setQteMiseServiceSolaire(ligneFactuValeurMiseServiceSolaire.getQuantity());
            factuLine.setPuMiseServiceSolaire(ligneFactuValeurMiseServiceSolaire.getUnitPrice());
            factuLine.setMontantMiseServiceSolaireHt(ligneFactuValeurMiseServiceSolaire.getMontantWithoutTax());
            factuLine.setMontantMiseServiceSolaireTtc(ligneFactuValeurMiseServiceSolaire.getMontantWithTax());
        }

        // The presence map always holds all four keys, so the Boolean unboxing in these tests
        // never meets null.
        Map<String, Boolean> hasServices = hasServices(invoice);
        if (hasServices.get("hasSubventions")) {
            // Once the invoice has at least one "_SUBVENTION_RR" article, DPASS and CCAS lines are
            // searched among every "_SUBVENTION_" article by label suffix.
            if (hasServices.get("hasSubventionsRr")) {
                LigneFactuValeur ligneFactuValeurDpass = findLignesFactuValeurForExtractsOfArticleCodeAndLabel(invoice, "_SUBVENTION_", "DPASS");
                if (ligneFactuValeurDpass != null) {
                    factuLine.setQteSubventionDpass(ligneFactuValeurDpass.getQuantity());
                    factuLine.setPuSubventionDpass(ligneFactuValeurDpass.getUnitPrice());
                    factuLine.setMontantSubventionDpassHt(ligneFactuValeurDpass.getMontantWithoutTax());
                    factuLine.setMontantSubventionDpassTtc(ligneFactuValeurDpass.getMontantWithTax());
                }
                LigneFactuValeur ligneFactuValeurCcas = findLignesFactuValeurForExtractsOfArticleCodeAndLabel(invoice, "_SUBVENTION_", "CCAS");
                if (ligneFactuValeurCcas != null) {
                    factuLine.setQteSubventionCcas(ligneFactuValeurCcas.getQuantity());
                    factuLine.setPuSubventionCcas(ligneFactuValeurCcas.getUnitPrice());
                    factuLine.setMontantSubventionCcasHt(ligneFactuValeurCcas.getMontantWithoutTax());
                    factuLine.setMontantSubventionCcasTtc(ligneFactuValeurCcas.getMontantWithTax());
                }
            }
            // The charter line requires an article containing "_SUBVENTION_OS" and a label ending
            // with exactly the text given, case included.
            if (hasServices.get("hasSubventionsOs")) {
                LigneFactuValeur ligneFactuValeurCharteEec = findLignesFactuValeurForExtractsOfArticleCodeAndLabel(invoice, "_SUBVENTION_OS", "CHARTE engagement EEC");
                if (ligneFactuValeurCharteEec != null) {
                    factuLine.setQteSubventionCharteEec(ligneFactuValeurCharteEec.getQuantity());
                    factuLine.setPuSubventionCharteEec(ligneFactuValeurCharteEec.getUnitPrice());
                    factuLine.setMontantSubventionCharteEecHt(ligneFactuValeurCharteEec.getMontantWithoutTax());
                    factuLine.setMontantSubventionCharteEecTtc(ligneFactuValeurCharteEec.getMontantWithTax());
                }
            }
        }
        // The first assistance line is mapped to one of four level-specific field groups, chosen
        // by an attribute on its service instance.
        if (hasServices.get("hasAssDep")) {
            applyAssistanceDepannage(factuLine, invoice);
        }
        // Discount totals sum every value line whose article contains "_REMISES".
        List<LigneFactuValeur> ligneFactuValeurRemiseList = findLigneFactuValeurList(ligneFactuValeurBtList, "_REMISES");
        factuLine.setMontantRemiseHt(ligneFactuValeurRemiseList.stream().map(LigneFactuValeur::getMontantWithoutTax)
                .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRemiseTtc(ligneFactuValeurRemiseList.stream().map(LigneFactuValeur::getMontantWithTax)
                .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        // The VAT breakdown comes from the invoice's tax aggregates, and the three totals below
        // are the invoice's own amounts, not sums of the exported lines.
        applyTaxAmounts(factuLine, invoice);
        factuLine.setMontantHt(invoice.getAmountWithoutTax());
        factuLine.setMontantTtc(invoice.getAmountWithTax());
        factuLine.setMontantTaxe(invoice.getAmountTax());
        return factuLine;
    }

    /**
     * Construit les lignes BT redescendues vers Factu à partir d'une facture BT.
     * <p>
     * On produit autant de lignes que la famille (EA base, HP, HC, jour, nuit, prime fixe)
     * comptant le plus de lignes de facture, au minimum une. Toutes partent de la même base
     * calculée dans {@link #initFactuLineBt}, puis reçoivent les valeurs de chaque famille
     * pour l'index correspondant, lorsqu'il existe.
     */
    private List<FactuLineBt> initFactuLinesBt(InvoiceExportContext context) {
        // Families are split from the same cached value lines. Unlike findLigneFactuValeurList,
        // the base family here takes only BT codes of the form AR_BT_X_EA, with X a single
        // letters-only segment.
        List<LigneFactuValeur> invoiceLines = context.lignes();

        List<LigneFactuValeur> eaBaseLines = invoiceLines.stream()
                .filter(lfv -> lfv.getCodeArticle() != null
                        && lfv.getCodeArticle().matches("AR_BT_[A-Z]+_EA")
                        && !lfv.getCodeArticle().endsWith("_COUT_EA"))
                .collect(Collectors.toList());
        List<LigneFactuValeur> eaHpLines = invoiceLines.stream()
                .filter(lfv -> lfv.getCodeArticle() != null && lfv.getCodeArticle().endsWith("_EA_HP"))
                .collect(Collectors.toList());
        List<LigneFactuValeur> eaHcLines = invoiceLines.stream()
                .filter(lfv -> lfv.getCodeArticle() != null && lfv.getCodeArticle().endsWith("_EA_HC"))
                .collect(Collectors.toList());
        List<LigneFactuValeur> eaJourLines = invoiceLines.stream()
                .filter(lfv -> lfv.getCodeArticle() != null && lfv.getCodeArticle().endsWith("_EA_JOUR"))
                .collect(Collectors.toList());
        List<LigneFactuValeur> eaNuitLines = invoiceLines.stream()
                .filter(lfv -> lfv.getCodeArticle() != null && lfv.getCodeArticle().endsWith("_EA_NUIT"))
                .collect(Collectors.toList());
        List<LigneFactuValeur> primeFixeLines = invoiceLines.stream()
                .filter(lfv -> lfv.getCodeArticle() != null && lfv.getCodeArticle().contains("_PRIME_FIXE"))
                .collect(Collectors.toList());

        // Example: 2 base lines, 3 HP lines and 1 prime-fixe line give a total of 3. When there
        // are no family lines at all, the floor keeps one row so the invoice is still exported.
        int total = Math.max(1, Collections.max(Arrays.asList(
                eaBaseLines.size(),
                eaHpLines.size(),
                eaHcLines.size(),
                eaJourLines.size(),
                eaNuitLines.size(),
                primeFixeLines.size())));

        // The template is built once, after the families, and holds the invoice-wide sums and
        // header data.
        FactuLineBt template = initFactuLineBt(context);
        List<FactuLineBt> result = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            // Index 0 uses the template object itself; every other index gets a new FactuLineBt
            // from the copy constructor, created when the loop reaches it.
            FactuLineBt line = i == 0 ? template : new FactuLineBt(template);
            applyBtIndexedValues(line, i,
                    eaBaseLines, eaHpLines, eaHcLines, eaJourLines, eaNuitLines, primeFixeLines);
            // Sequence numbers run from 1 to total and every row carries the same total, so each
            // row states its place in the set, for example 2 of 3.
            line.setNumSequence(i + 1);
            line.setNbTotal(total);
            result.add(line);
        }
        return result;
    }

    /**
     * Injecte dans la ligne la ligne de facture d'index donné (si elle existe) de chaque
     * famille EA / prime fixe. Les familles sans ligne à cet index gardent les valeurs de la base.
     */
    private void applyBtIndexedValues(FactuLineBt line, int index,
            List<LigneFactuValeur> eaBaseLines,
            List<LigneFactuValeur> eaHpLines,
            List<LigneFactuValeur> eaHcLines,
            List<LigneFactuValeur> eaJourLines,
            List<LigneFactuValeur> eaNuitLines,
            List<LigneFactuValeur> primeFixeLines) {
        // valueAt returns null past the end of a family, so a family shorter than the total leaves
        // the row's fields as they were. In the example with a total of 3, only the HP family
        // fills index 2.
        LigneFactuValeur eaBase = valueAt(eaBaseLines, index);
        if (eaBase != null) {
            line.setDateDebutEaBase(eaBase.getInvoiceLineValidFromStr());
            line.setDateFinEaBase(eaBase.getInvoiceLineValidToStr());
            // toFactuValue turns a null quantity or amount into 0, so an indexed line never writes
            // null over a template sum.
            line.setQteEaBase(toFactuValue(eaBase.getQuantity()));
            line.setPuEaBase(toFactuValue(eaBase.getUnitPrice()));
            line.setMontantEaBaseHt(toFactuValue(eaBase.getMontantWithoutTax()));
            line.setMontantEaBaseTtc(toFactuValue(eaBase.getMontantWithTax()));
            // The before-ristourne values and the discount are copied raw and may be null: they
            // come from custom fields that can be absent or non-numeric.
            line.setMontantEaBaseAvantRistourne(eaBase.getAmountBeforeRistourne());
            line.setQteEaBaseAvantRistourne(eaBase.getQuantityBeforeRistourne());
            line.setMontantRemiseEaBase(eaBase.getDiscountAmount());
        }
        LigneFactuValeur eaHp = valueAt(eaHpLines, index);
        if (eaHp != null) {
            // BT rows use the dd/MM/yyyy strings, in which a missing start gives null and a
            // missing end gives an empty string.
            line.setDateDebutEaHp(eaHp.getInvoiceLineValidFromStr());
            line.setDateFinEaHp(eaHp.getInvoiceLineValidToStr());
            line.setQteEaHp(toFactuValue(eaHp.getQuantity()));
            line.setPuEaHp(toFactuValue(eaHp.getUnitPrice()));
            line.setMontantEaHpHt(toFactuValue(eaHp.getMontantWithoutTax()));
            line.setMontantEaHpTtc(toFactuValue(eaHp.getMontantWithTax()));
        }
        LigneFactuValeur eaHc = valueAt(eaHcLines, index);
        if (eaHc != null) {
            line.setDateDebutEaHc(eaHc.getInvoiceLineValidFromStr());
            line.setDateFinEaHc(eaHc.getInvoiceLineValidToStr());
            line.setQteEaHc(toFactuValue(eaHc.getQuantity()));
            line.setPuEaHc(toFactuValue(eaHc.getUnitPrice()));
            line.setMontantEaHcHt(toFactuValue(eaHc.getMontantWithoutTax()));
            line.setMontantEaHcTtc(toFactuValue(eaHc.getMontantWithTax()));
        }
        LigneFactuValeur eaJour = valueAt(eaJourLines, index);
        if (eaJour != null) {
            line.setDateDebutEaJour(eaJour.getInvoiceLineValidFromStr());
            line.setDateFinEaJour(eaJour.getInvoiceLineValidToStr());
            line.setQteEaJour(toFactuValue(eaJour.getQuantity()));
            line.setPuEaJour(toFactuValue(eaJour.getUnitPrice()));
            line.setMontantEaJourHt(toFactuValue(eaJour.getMontantWithoutTax()));
            line.setMontantEaJourTtc(toFactuValue(eaJour.getMontantWithTax()));
        }
        LigneFactuValeur eaNuit = valueAt(eaNuitLines, index);
        if (eaNuit != null) {
            line.setDateDebutEaNuit(eaNuit.getInvoiceLineValidFromStr());
            line.setDateFinEaNuit(eaNuit.getInvoiceLineValidToStr());
            line.setQteEaNuit(toFactuValue(eaNuit.getQuantity()));
            line.setPuEaNuit(toFactuValue(eaNuit.getUnitPrice()));
            line.setMontantEaNuitHt(toFactuValue(eaNuit.getMontantWithoutTax()));
            line.setMontantEaNuitTtc(toFactuValue(eaNuit.getMontantWithTax()));
        }
        LigneFactuValeur primeFixe = valueAt(primeFixeLines, index);
        if (primeFixe != null) {
            line.setDateDebutPrimeFixe(primeFixe.getInvoiceLineValidFromStr());
            line.setDateFinPrimeFixe(primeFixe.getInvoiceLineValidToStr());
            line.setQtePrimeFixe(toFactuValue(primeFixe.getQuantity()));
            line.setPuPrimeFixe(toFactuValue(primeFixe.getUnitPrice()));
            line.setMontantPrimeFixeHt(toFactuValue(primeFixe.getMontantWithoutTax()));
            line.setMontantPrimeFixeTtc(toFactuValue(primeFixe.getMontantWithTax()));
        }
    }

    private BigDecimal getConsoFromInvoice(Invoice invoice, String ea) {
        // Reads the invoice entities directly rather than the cached value lines, so every line
        // must have an accounting article with a code; null quantities are skipped. Example: X_EA
        // with quantity 100 and X_COUT_EA with quantity 100 give 100 for "_EA".
        return invoice.getInvoiceLines().stream()
                .filter(il -> il.getAccountingArticle().getCode().endsWith(ea)
                        && !il.getAccountingArticle().getCode().endsWith("_COUT_EA"))
                .map(InvoiceLine::getQuantity)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Create a line of HTA invoice.
     *
     * @param context the invoice export context
     * @return the invoice line
     */
    private FactuLineHta initFactuLineHta(InvoiceExportContext context) {
        // HTA template row, filled like the BT one but with dates from Utils.dateToFullDate and
        // with consumption quantities read from the releve's current consos instead of invoice
        // lines.
        FactuLineHta factuLine = new FactuLineHta();
        Invoice invoice = context.invoice;
        Subscription subscription = context.subscription;
        String offerCode = context.offerCode;
        String numeroPolice = subscription != null ? subscription.getCode() : null;
        Conso conso = context.firstConso();
        Releve releve = conso != null ? conso.getEffectiveMesure().getReleve() : null;
        List<Mesure> mesures = releve != null ? releve.getMesures() : new ArrayList<>();
        List<MesureValeur> mesureValeurs = mesures.stream()
                .filter(m -> m.getNatureMesure() != null
                        && m.getPosteHorosaisonnier() != null
                        && m.getMesureEffective() != null)
                .map(m -> new MesureValeur(
                        m.getNatureMesure(),
                        m.getPosteHorosaisonnier(),
                        m.getMesureEffective()))
                .collect(Collectors.toList());

        // Every measure of the releve contributes its current consos, so a releve with several
        // measures gathers the consumptions of all of them.
        List<Conso> currentConsos = mesures.stream()
                .flatMap(mesure -> mesure.getCurrentConsos().stream())
                .collect(Collectors.toList());
        // Only consos with a type, status VALORISEE and a current measure are kept. The time slot
        // comes from that current measure, which is why it must be present.
        List<ConsoValeur> currentConsoValeurs = currentConsos.stream()
                .filter(c -> c.getTypeConso() != null
                        && c.getStatut().equals(StatutConso.VALORISEE)
                        && c.getCurrentMesure() != null)
                .map(c -> new ConsoValeur(
                        c.getTypeConso(),
                        c.getCurrentMesure().getPosteHorosaisonnier(),
                        c.getQuantite()))
                .collect(Collectors.toList());

        // Same EA period as BT, in the full date format.
        factuLine.setDateDebut(Utils.dateToFullDate(invoiceLineService.getMinValidityDateForEA(invoice)));
        factuLine.setDateFin(Utils.dateToFullDate(context.maxValidityDateForEA()));
        factuLine.setDateEcheanceFacture(Utils.dateToFullDate(invoice.getDueDate()));
        factuLine.setDateFacture(Utils.dateToFullDate(invoice.getInvoiceDate()));
        factuLine.setOffre(offerCode);
        factuLine.setTypeFacture(invoice.getBillingRun() != null ? "L" : "I");
    	factuLine.setNumeroClient(Utils.stringToInteger(invoice.getBillingAccount().getUsersAccounts().get(0).getCode()));
        factuLine.setNumeroPayeur(Utils.stringToInteger(invoice.getBillingAccount().getCustomerAccount().getCode()));
        factuLine.setNumeroPolice(Utils.stringToInteger(numeroPolice));
        factuLine.setExploitation(OCUtils.getExploitation(subscription));
        factuLine.setNumeroFacture(Utils.stringToInteger((invoice.getInvoiceNumber() != null ? invoice.getInvoiceNumber() : invoice.getTemporaryInvoiceNumber()).replaceFirst("^0+(?!$)", "")));

        // The reading coefficient is "" when the meter has none, and stays unset when there is no
        // releve or no meter.
        if (releve != null && releve.getCompteur() != null) {
            factuLine.setCoeffLecture(releve.getCompteur().getCoefficientLecture() != null ? releve.getCompteur().getCoefficientLecture().toString() : "");
        }

        if (subscription != null) {
            // Subscribed power is the subscription custom field value as of the invoice date; an
            // absent value is exported as "".
            Object ps = subscription.getCfValue("cf_puissance_souscrite", invoice.getInvoiceDate());
            factuLine.setPuissanceSouscrite(ps != null ? ps.toString() : "");
        }

        // All readings are taken on the BASE slot: EA, ER, EAi and PA.
        factuLine.setMesureEa(getMesureVal(mesureValeurs, NatureMesure.EA, PosteHorosaisonnier.BASE));
        factuLine.setMesureEr(getMesureVal(mesureValeurs, NatureMesure.ER, PosteHorosaisonnier.BASE));
        factuLine.setMesureEai(getMesureVal(mesureValeurs, NatureMesure.EAi, PosteHorosaisonnier.BASE));
        factuLine.setMesurePuissanceAtteinte(getMesureVal(mesureValeurs, NatureMesure.PA, PosteHorosaisonnier.BASE));

        // Each quantity sums the valued consos of that type on the BASE slot, giving 0 when none
        // match.
        factuLine.setConsoEa(getConsoVal(currentConsoValeurs, TypeConso.ENERGIE_ACTIVE, PosteHorosaisonnier.BASE));
        factuLine.setConsoEaSansPertes(getConsoVal(currentConsoValeurs, TypeConso.ENERGIE_ACTIVE_SANS_PERTES, PosteHorosaisonnier.BASE));
        factuLine.setConsoEr(getConsoVal(currentConsoValeurs, TypeConso.ENERGIE_REACTIVE, PosteHorosaisonnier.BASE));
        factuLine.setConsoPmaxKva(getConsoVal(currentConsoValeurs, TypeConso.PUISSANCE_MAX_ATTEINTE_KVA, PosteHorosaisonnier.BASE));
        factuLine.setConsoPmaxKw(getConsoVal(currentConsoValeurs, TypeConso.PUISSANCE_MAX_ATTEINTE_KW, PosteHorosaisonnier.BASE));
        factuLine.setConsoCosphi(getConsoVal(currentConsoValeurs, TypeConso.COSINUS_PHI, PosteHorosaisonnier.BASE));
        // Injected energy comes from PRODUCTION consos.
        factuLine.setConsoEai(getConsoVal(currentConsoValeurs, TypeConso.PRODUCTION, PosteHorosaisonnier.BASE));
        factuLine.setConsoAvantDepose(getConsoAvantDepose(context));
        factuLine.setProductionAvantDepose(getProductionAvantDepose(context));

        List<LigneFactuValeur> ligneFactuValeurHtaList = context.lignes();
        // For HTA the "_EA" family is the base code AR_HTA_EA (plus any AR_BT_X_EA line present),
        // and its discount is summed as well.
        List<LigneFactuValeur> ligneFactuValeurEaList = findLigneFactuValeurList(ligneFactuValeurHtaList, "_EA");
        factuLine.setQteEa(ligneFactuValeurEaList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuEa(ligneFactuValeurEaList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantEaHt(ligneFactuValeurEaList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO,BigDecimal::add));
        factuLine.setMontantEaTtc(ligneFactuValeurEaList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRemiseEa(ligneFactuValeurEaList.stream().map(LigneFactuValeur::getDiscountAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        // "_EAi" has no switch case, so lines whose code contains it are selected; the match is
        // case-sensitive.
        List<LigneFactuValeur> ligneFactuValeurEaiList = findLigneFactuValeurList(ligneFactuValeurHtaList, "_EAi");
        factuLine.setQteEai(ligneFactuValeurEaiList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuEai(ligneFactuValeurEaiList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantEaiHt(ligneFactuValeurEaiList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO,BigDecimal::add));
        factuLine.setMontantEaiTtc(ligneFactuValeurEaiList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        // The MINO and MAJO lines are matched by contains on their "_COUT_EA" codes, which both
        // the EA family and getConsoFromInvoice exclude.
        List<LigneFactuValeur> ligneFactuValeurMinoList = findLigneFactuValeurList(ligneFactuValeurHtaList, "_MINO_COUT_EA");
        factuLine.setQteMino(ligneFactuValeurMinoList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuMino(ligneFactuValeurMinoList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantMinoHt(ligneFactuValeurMinoList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO,BigDecimal::add));
        factuLine.setMontantMinoTtc(ligneFactuValeurMinoList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRemiseMino(ligneFactuValeurMinoList.stream().map(LigneFactuValeur::getDiscountAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        List<LigneFactuValeur> ligneFactuValeurMajoList = findLigneFactuValeurList(ligneFactuValeurHtaList, "_MAJO_COUT_EA");
        factuLine.setQteMajo(ligneFactuValeurMajoList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuMajo(ligneFactuValeurMajoList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantMajoHt(ligneFactuValeurMajoList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO,BigDecimal::add));
        factuLine.setMontantMajoTtc(ligneFactuValeurMajoList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRemiseMajo(ligneFactuValeurMajoList.stream().map(LigneFactuValeur::getDiscountAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));


        // Premiums and fees take only the first matching invoice line, as in BT; "_PRIME_RACCOR"
        // also matches any code that continues past it.
        LigneFactuValeur ligneFactuValeurPrimeRaccord = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_PRIME_RACCOR");
        if (ligneFactuValeurPrimeRaccord != null) {
            factuLine.setQtePrimeRaccordement(ligneFactuValeurPrimeRaccord.getQuantity());
            factuLine.setPuPrimeRaccordement(ligneFactuValeurPrimeRaccord.getUnitPrice());
            factuLine.setMontantPrimeRaccordementHt(ligneFactuValeurPrimeRaccord.getMontantWithoutTax());
            factuLine.setMontantPrimeRaccordementTtc(ligneFactuValeurPrimeRaccord.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurPrimeTransfo = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_PRIME_TRANSFO");
        if (ligneFactuValeurPrimeTransfo != null) {
            factuLine.setQtePrimeTransfo(ligneFactuValeurPrimeTransfo.getQuantity());
            factuLine.setPuPrimeTransfo(ligneFactuValeurPrimeTransfo.getUnitPrice());
            factuLine.setMontantPrimeTransfoHt(ligneFactuValeurPrimeTransfo.getMontantWithoutTax());
            factuLine.setMontantPrimeTransfoTtc(ligneFactuValeurPrimeTransfo.getMontantWithTax());
        }
        // Unlike BT, the HTA prime fixe comes from the first matching line alone, with its
        // discount; applyHtaIndexedValues then overrides it per index.
        LigneFactuValeur ligneFactuValeurPrimeFixe = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_PRIME_FIXE");
        if (ligneFactuValeurPrimeFixe != null) {
            factuLine.setQtePrimeFixe(ligneFactuValeurPrimeFixe.getQuantity());
            factuLine.setPuPrimeFixe(ligneFactuValeurPrimeFixe.getUnitPrice());
            factuLine.setMontantPrimeFixeHt(ligneFactuValeurPrimeFixe.getMontantWithoutTax());
            factuLine.setMontantPrimeFixeTtc(ligneFactuValeurPrimeFixe.getMontantWithTax());
            factuLine.setMontantRemisePrimeFixe(ligneFactuValeurPrimeFixe.getDiscountAmount());
        }

        // Communal tax, accepting both "_TAX_COM" and "_TAXE_COM" endings, with its discount taken
        // from the same lines.
        List<LigneFactuValeur> ligneFactuValeurTaxComList = findLigneFactuValeurList(ligneFactuValeurHtaList, "_TAX_COM");
        factuLine.setQteTaxeCom(ligneFactuValeurTaxComList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuTaxeCom(ligneFactuValeurTaxComList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantTaxeComHt(ligneFactuValeurTaxComList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantTaxeComTtc(ligneFactuValeurTaxComList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRemiseTaxeCom(ligneFactuValeurTaxComList.stream().map(LigneFactuValeur::getDiscountAmount).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));

        List<LigneFactuValeur> ligneFactuValeurRedCptList = findLigneFactuValeurList(ligneFactuValeurHtaList, "_RED_CPT");

        factuLine.setQteRedCpt(ligneFactuValeurRedCptList.stream().map(LigneFactuValeur::getQuantity).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setPuRedCpt(ligneFactuValeurRedCptList.stream().map(LigneFactuValeur::getUnitPrice).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRedCptHt(ligneFactuValeurRedCptList.stream().map(LigneFactuValeur::getMontantWithoutTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRedCptTtc(ligneFactuValeurRedCptList.stream().map(LigneFactuValeur::getMontantWithTax).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        // Same earliest-start/latest-end rule as BT, but the dates use the full format.
        ligneFactuValeurRedCptList.stream()
                .filter(l -> l.getInvoiceLineValidFrom() != null)
                .min(Comparator.comparing(LigneFactuValeur::getInvoiceLineValidFrom))
                .ifPresent(l -> factuLine.setDateDebutRedCpt(l.getInvoiceLineValidFromFullStr()));

        ligneFactuValeurRedCptList.stream()
                .filter(l -> l.getInvoiceLineValidTo() != null)
                .max(Comparator.comparing(LigneFactuValeur::getInvoiceLineValidTo))
                .ifPresent(l -> factuLine.setDateFinRedCpt(l.getInvoiceLineValidToFullStr()));

        // HTA exports the aggregated quantity and the first transaction's unit amount for these
        // components.
        LigneFactuValeur ligneFactuValeurRecCptEntCpt = findLigneFactuValeurForExtractOfChargeInstanceCode(invoice, "_RED_CPT", "_RED_CPT_ENT_CPT");
        if (ligneFactuValeurRecCptEntCpt != null) {
            factuLine.setQteRedCptEntCpt(ligneFactuValeurRecCptEntCpt.getQuantity());
            factuLine.setPuRedCptEntCpt(ligneFactuValeurRecCptEntCpt.getUnitPrice());
            factuLine.setMontantRedCptEntCptHt(ligneFactuValeurRecCptEntCpt.getMontantWithoutTax());
            factuLine.setMontantRedCptEntCptTtc(ligneFactuValeurRecCptEntCpt.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurRedCptLocCpt = findLigneFactuValeurForExtractOfChargeInstanceCode(invoice, "_RED_CPT", "_RED_CPT_LOC_CPT");
        if (ligneFactuValeurRedCptLocCpt != null) {
            factuLine.setQteRedCptLocCpt(ligneFactuValeurRedCptLocCpt.getQuantity());
            factuLine.setPuRedCptLocCpt(ligneFactuValeurRedCptLocCpt.getUnitPrice());
            factuLine.setMontantRedCptLocCptHt(ligneFactuValeurRedCptLocCpt.getMontantWithoutTax());
            factuLine.setMontantRedCptLocCptTtc(ligneFactuValeurRedCptLocCpt.getMontantWithTax());
        }
        // The power penalty also keeps the discount amount of its line.
        LigneFactuValeur ligneFactuValeurPenPuissance = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_PEN_PUI");
        if (ligneFactuValeurPenPuissance != null) {
            factuLine.setQtePenalitePuissance(ligneFactuValeurPenPuissance.getQuantity());
            factuLine.setPuPenalitePuissance(ligneFactuValeurPenPuissance.getUnitPrice());
            factuLine.setMontantPenalitePuissanceHt(ligneFactuValeurPenPuissance.getMontantWithoutTax());
            factuLine.setMontantPenalitePuissanceTtc(ligneFactuValeurPenPuissance.getMontantWithTax());
            factuLine.setMontantRemisePenPui(ligneFactuValeurPenPuissance.getDiscountAmount());
        }
        LigneFactuValeur ligneFactuValeurAbsenceRdv = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_ABSENCE_RDV");
        if (ligneFactuValeurAbsenceRdv != null) {
            factuLine.setQteFraisAbsenceRdv(ligneFactuValeurAbsenceRdv.getQuantity());
            factuLine.setPuFraisAbsenceRdv(ligneFactuValeurAbsenceRdv.getUnitPrice());
            factuLine.setMontantFraisAbsenceRdvHt(ligneFactuValeurAbsenceRdv.getMontantWithoutTax());
            factuLine.setMontantFraisAbsenceRdvTtc(ligneFactuValeurAbsenceRdv.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurFraisBrisScelle = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_BRIS_SCELLE");
        if (ligneFactuValeurFraisBrisScelle != null) {
            factuLine.setQteFraisBrisScelle(ligneFactuValeurFraisBrisScelle.getQuantity());
            factuLine.setPuFraisBrisScelle(ligneFactuValeurFraisBrisScelle.getUnitPrice());
            factuLine.setMontantFraisBrisScelleHt(ligneFactuValeurFraisBrisScelle.getMontantWithoutTax());
            factuLine.setMontantFraisBrisScelleTtc(ligneFactuValeurFraisBrisScelle.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurFraisCoupureImpayes = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_COUPURE_IMPAYES");
        if (ligneFactuValeurFraisCoupureImpayes != null) {
            factuLine.setQteFraisCoupureImpayes(ligneFactuValeurFraisCoupureImpayes.getQuantity());
            factuLine.setPuFraisCoupureImpayes(ligneFactuValeurFraisCoupureImpayes.getUnitPrice());
            factuLine.setMontantFraisCoupureImpayesHt(ligneFactuValeurFraisCoupureImpayes.getMontantWithoutTax());
            factuLine.setMontantFraisCoupureImpayesTtc(ligneFactuValeurFraisCoupureImpayes.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurFraisCoupurePoteau = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_COUPURE_POTEAU");
        if (ligneFactuValeurFraisCoupurePoteau != null) {
            factuLine.setQteFraisCoupurePoteau(ligneFactuValeurFraisCoupurePoteau.getQuantity());
            factuLine.setPuFraisCoupurePoteau(ligneFactuValeurFraisCoupurePoteau.getUnitPrice());
            factuLine.setMontantFraisCoupurePoteauHt(ligneFactuValeurFraisCoupurePoteau.getMontantWithoutTax());
            factuLine.setMontantFraisCoupurePoteauTtc(ligneFactuValeurFraisCoupurePoteau.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurFraisDepannageInjus = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_DEPANNAGE_INJUS");
        if (ligneFactuValeurFraisDepannageInjus != null) {
            factuLine.setQteFraisDepannageInjus(ligneFactuValeurFraisDepannageInjus.getQuantity());
            factuLine.setPuFraisDepannageInjus(ligneFactuValeurFraisDepannageInjus.getUnitPrice());
            factuLine.setMontantFraisDepannageInjusHt(ligneFactuValeurFraisDepannageInjus.getMontantWithoutTax());
            factuLine.setMontantFraisDepannageInjusTtc(ligneFactuValeurFraisDepannageInjus.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurDuplicata = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_DUPLICATA");
        if (ligneFactuValeurDuplicata != null) {
            factuLine.setQteFraisDuplicata(ligneFactuValeurDuplicata.getQuantity());
            factuLine.setPuFraisDuplicata(ligneFactuValeurDuplicata.getUnitPrice());
            factuLine.setMontantFraisDuplicataHt(ligneFactuValeurDuplicata.getMontantWithoutTax());
            factuLine.setMontantFraisDuplicataTtc(ligneFactuValeurDuplicata.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurEntretienSolaire = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_ENTRETIEN_SOLAIRE");
        if (ligneFactuValeurEntretienSolaire != null) {
            factuLine.setQteFraisEntretienSolaire(ligneFactuValeurEntretienSolaire.getQuantity());
            factuLine.setPuFraisEntretienSolaire(ligneFactuValeurEntretienSolaire.getUnitPrice());
            factuLine.setMontantFraisEntretienSolaireHt(ligneFactuValeurEntretienSolaire.getMontantWithoutTax());
            factuLine.setMontantFraisEntretienSolaireTtc(ligneFactuValeurEntretienSolaire.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurEquipementSolaire = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_EQUIPEMENT_SOLAIRE");
        if (ligneFactuValeurEquipementSolaire != null) {
            factuLine.setQteFraisEquipementSolaire(ligneFactuValeurEquipementSolaire.getQuantity());
            factuLine.setPuFraisEquipementSolaire(ligneFactuValeurEquipementSolaire.getUnitPrice());
            factuLine.setMontantFraisEquipementSolaireHt(ligneFactuValeurEquipementSolaire.getMontantWithoutTax());
            factuLine.setMontantFraisEquipementSolaireTtc(ligneFactuValeurEquipementSolaire.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurEtalonageCompteur = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_ETALONNAGE_COMPTEUR");
        if (ligneFactuValeurEtalonageCompteur != null) {
            factuLine.setQteFraisEtalonageCompteur(ligneFactuValeurEtalonageCompteur.getQuantity());
            factuLine.setPuFraisEtalonageCompteur(ligneFactuValeurEtalonageCompteur.getUnitPrice());
            factuLine.setMontantFraisEtalonageCompteurHt(ligneFactuValeurEtalonageCompteur.getMontantWithoutTax());
            factuLine.setMontantFraisEtalonageCompteurTtc(ligneFactuValeurEtalonageCompteur.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurInterventionDiverse = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_INTERVENTON_DIVERSE");
        if (ligneFactuValeurInterventionDiverse != null) {
            factuLine.setQteFraisInterventionDiverse(ligneFactuValeurInterventionDiverse.getQuantity());
            factuLine.setPuFraisInterventionDiverse(ligneFactuValeurInterventionDiverse.getUnitPrice());
            factuLine.setMontantFraisInterventionDiverseHt(ligneFactuValeurInterventionDiverse.getMontantWithoutTax());
            factuLine.setMontantFraisInterventionDiverseTtc(ligneFactuValeurInterventionDiverse.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurPenaliteFraude = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_PENALITE_FRAUDE");
        if (ligneFactuValeurPenaliteFraude != null) {
            factuLine.setQteFraisPenaliteFraude(ligneFactuValeurPenaliteFraude.getQuantity());
            factuLine.setPuFraisPenaliteFraude(ligneFactuValeurPenaliteFraude.getUnitPrice());
            factuLine.setMontantFraisPenaliteFraudeHt(ligneFactuValeurPenaliteFraude.getMontantWithoutTax());
            factuLine.setMontantFraisPenaliteFraudeTtc(ligneFactuValeurPenaliteFraude.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurPenaliteRetardPaiement = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_PENALITE_RETARD_PAIEMENT");
        if (ligneFactuValeurPenaliteRetardPaiement != null) {
            factuLine.setQteFraisPenaliteRetardPaiement(ligneFactuValeurPenaliteRetardPaiement.getQuantity());
            factuLine.setPuFraisPenaliteRetardPaiement(ligneFactuValeurPenaliteRetardPaiement.getUnitPrice());
            factuLine.setMontantFraisPenaliteRetardPaiementHt(ligneFactuValeurPenaliteRetardPaiement.getMontantWithoutTax());
            factuLine.setMontantFraisPenaliteRetardPaiementTtc(ligneFactuValeurPenaliteRetardPaiement.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurFraisRelance = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_RELANCE");
        if (ligneFactuValeurFraisRelance != null) {
            factuLine.setQteFraisRelance(ligneFactuValeurFraisRelance.getQuantity());
            factuLine.setPuFraisRelance(ligneFactuValeurFraisRelance.getUnitPrice());
            factuLine.setMontantFraisRelanceHt(ligneFactuValeurFraisRelance.getMontantWithoutTax());
            factuLine.setMontantFraisRelanceTtc(ligneFactuValeurFraisRelance.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurReparationDegradation = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_REPARATION_DEGRADATION");
        if (ligneFactuValeurReparationDegradation != null) {
            factuLine.setQteFraisReparationDegradation(ligneFactuValeurReparationDegradation.getQuantity());
            factuLine.setPuFraisReparationDegradation(ligneFactuValeurReparationDegradation.getUnitPrice());
            factuLine.setMontantFraisReparationDegradationHt(ligneFactuValeurReparationDegradation.getMontantWithoutTax());
            factuLine.setMontantFraisReparationDegradationTtc(ligneFactuValeurReparationDegradation.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurVolFourniture = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "_VOL_FOURNITURE");
        if (ligneFactuValeurVolFourniture != null) {
            factuLine.setQteFraisVolFourniture(ligneFactuValeurVolFourniture.getQuantity());
            factuLine.setPuFraisVolFourniture(ligneFactuValeurVolFourniture.getUnitPrice());
            factuLine.setMontantFraisVolFournitureHt(ligneFactuValeurVolFourniture.getMontantWithoutTax());
            factuLine.setMontantFraisVolFournitureTtc(ligneFactuValeurVolFourniture.getMontantWithTax());
        }
        LigneFactuValeur ligneFactuValeurMiseServiceSolaire = findLigneFactuValeurForExtractOfAccountingArticleCode(invoice, "MISE_SERVICE_PHOTOVOLTAIQUE");
        if (ligneFactuValeurMiseServiceSolaire != null) {
            factuLine.setQteMiseServiceSolaire(ligneFactuValeurMiseServiceSolaire.getQuantity());
            factuLine.setPuMiseServiceSolaire(ligneFactuValeurMiseServiceSolaire.getUnitPrice());
            factuLine.setMontantMiseServiceSolaireHt(ligneFactuValeurMiseServiceSolaire.getMontantWithoutTax());
            factuLine.setMontantMiseServiceSolaireTtc(ligneFactuValeurMiseServiceSolaire.getMontantWithTax());
        }

        // Discount totals and the VAT breakdown follow the same rules as BT.
        List<LigneFactuValeur> ligneFactuValeurRemiseList = findLigneFactuValeurList(ligneFactuValeurHtaList, "_REMISES");
        factuLine.setMontantRemiseHt(ligneFactuValeurRemiseList.stream().map(LigneFactuValeur::getMontantWithoutTax)
                .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        factuLine.setMontantRemiseTtc(ligneFactuValeurRemiseList.stream().map(LigneFactuValeur::getMontantWithTax)
                .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
        applyTaxAmounts(factuLine, invoice);
        factuLine.setMontantHt(invoice.getAmountWithoutTax());
        factuLine.setMontantTtc(invoice.getAmountWithTax());
        factuLine.setMontantTaxe(invoice.getAmountTax());
        return factuLine;
    }

    /**
     * Construit les lignes HTA redescendues vers Factu à partir d'une facture HTA.
     * <p>
     * Symétrique à {@link #initFactuLinesBt} : autant de lignes que la plus grande des
     * familles énergie active / prime fixe, au minimum une.
     */
    private List<FactuLineHta> initFactuLinesHta(InvoiceExportContext context) {
        List<LigneFactuValeur> invoiceLines = context.lignes();

        // The EA family takes codes that start with AR_HTA_ and end with _EA, minus the _COUT_EA
        // ones. For example, AR_HTA_EA qualifies and AR_HTA_MINO_COUT_EA does not.
        List<LigneFactuValeur> eaLines = invoiceLines.stream()
                .filter(lfv -> lfv.getCodeArticle() != null
                        && lfv.getCodeArticle().startsWith("AR_HTA_")
                        && lfv.getCodeArticle().endsWith("_EA")
                        && !lfv.getCodeArticle().endsWith("_COUT_EA"))
                .collect(Collectors.toList());
        List<LigneFactuValeur> primeFixeLines = invoiceLines.stream()
                .filter(lfv -> lfv.getCodeArticle() != null && lfv.getCodeArticle().contains("_PRIME_FIXE"))
                .collect(Collectors.toList());

        // Example: 1 EA line and 2 prime-fixe lines give a total of 2, with index 1 carrying only
        // the second prime-fixe values.
        int total = Math.max(1, Math.max(eaLines.size(), primeFixeLines.size()));
        FactuLineHta template = initFactuLineHta(context);
        List<FactuLineHta> result = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            // As in BT, index 0 is the template object and later indexes use the copy constructor.
            FactuLineHta line = i == 0 ? template : new FactuLineHta(template);
            applyHtaIndexedValues(line, i, eaLines, primeFixeLines);
            line.setNumSequence(i + 1);
            line.setNbTotal(total);
            result.add(line);
        }
        return result;
    }

    /**
     * Injecte dans la ligne la ligne de facture d'index donné (si elle existe) des familles
     * EA / prime fixe HTA. Les familles sans ligne à cet index gardent les valeurs de la base.
     */
    private void applyHtaIndexedValues(FactuLineHta line, int index,
            List<LigneFactuValeur> eaLines,
            List<LigneFactuValeur> primeFixeLines) {
        // EA values go to the base-EA date fields and to the same Qte/Pu/Montant fields the
        // template filled with family sums, so a present line replaces the sum on its row.
        LigneFactuValeur ea = valueAt(eaLines, index);
        if (ea != null) {
            line.setDateDebutEaBase(ea.getInvoiceLineValidFromFullStr());
            line.setDateFinEaBase(ea.getInvoiceLineValidToFullStr());
            line.setQteEa(toFactuValue(ea.getQuantity()));
            line.setPuEa(toFactuValue(ea.getUnitPrice()));
            line.setMontantEaHt(toFactuValue(ea.getMontantWithoutTax()));
            line.setMontantEaTtc(toFactuValue(ea.getMontantWithTax()));
        }
        LigneFactuValeur primeFixe = valueAt(primeFixeLines, index);
        if (primeFixe != null) {
            line.setDateDebutPrimeFixe(primeFixe.getInvoiceLineValidFromFullStr());
            line.setDateFinPrimeFixe(primeFixe.getInvoiceLineValidToFullStr());
            line.setQtePrimeFixe(toFactuValue(primeFixe.getQuantity()));
            line.setPuPrimeFixe(toFactuValue(primeFixe.getUnitPrice()));
            line.setMontantPrimeFixeHt(toFactuValue(primeFixe.getMontantWithoutTax()));
            line.setMontantPrimeFixeTtc(toFactuValue(primeFixe.getMontantWithTax()));
        }
    }

    private LigneFactuValeur valueAt(List<LigneFactuValeur> values, int index) {
        // Tolerates a null list and any index, returning null instead of throwing, which lets
        // callers loop up to the largest family size.
        return values != null && index >= 0 && index < values.size() ? values.get(index) : null;
    }

    private BigDecimal toFactuValue(BigDecimal value) {
        // Applied to indexed values so that a present line never writes a null quantity or amount.
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Create an error line for an invoice whose export failed.
     *
     * @param context the invoice export context
     * @param message the error message
     * @return the error line
     */
    private FactuLineError initFactuLineError(InvoiceExportContext context, String message) {
        // Runs for failures with or without a subscription; without one, the offer code and policy
        // number are null and Utils.stringToInteger receives null for the policy.
        Invoice invoice = context.invoice;
        Subscription subscription = context.subscription;
        FactuLineError factuLine = new FactuLineError();
        String offerCode = context.offerCode;
        String numeroPolice = subscription != null ? subscription.getCode() : null;

        factuLine.setOffre(offerCode);
    	// Still needs the billing account's first user account and an invoice or temporary number;
    	// a failure here is caught by persistError.
    	factuLine.setNumeroClient(Utils.stringToInteger(invoice.getBillingAccount().getUsersAccounts().get(0).getCode()));
        factuLine.setNumeroPayeur(Utils.stringToInteger(invoice.getBillingAccount().getCustomerAccount().getCode()));
        factuLine.setNumeroPolice(Utils.stringToInteger(numeroPolice));
        factuLine.setNumeroFacture(Utils.stringToInteger((invoice.getInvoiceNumber() != null ? invoice.getInvoiceNumber() : invoice.getTemporaryInvoiceNumber()).replaceFirst("^0+(?!$)", "")));
        factuLine.setErrorMessage(message);
        return factuLine;
    }

    /**
     * Build the value lines of all invoice lines of the invoice.
     *
     * @param invoice the invoice
     */
	  private List<LigneFactuValeur> findLigneFactuValeurForInvoiceByAccountingArticle(Invoice invoice) {

    	// Produces one value line per invoice line, in the invoice's order; it is called once per
    	// export through InvoiceExportContext.lignes().
    	List<InvoiceLine> lines = invoice.getInvoiceLines();
        List<LigneFactuValeur> ligneFactuValeurList = new ArrayList<LigneFactuValeur>();

        for (InvoiceLine il : lines) {
        	String codeArticle = null;
        	// Numeric fields default to zero so family sums never start from null; codes and dates
        	// stay null when absent.
        	BigDecimal quantity = BigDecimal.ZERO;
        	BigDecimal unitPrice = BigDecimal.ZERO;
        	String codeTaxe = null;
        	BigDecimal amountWithoutTax = BigDecimal.ZERO;
        	BigDecimal amountWithTax = BigDecimal.ZERO;
            Date invoiceLineValidFrom = null;
            Date invoiceLineValidTo = null;
        	// getAccountingArticle() and getTax() are dereferenced without a check, so each line
        	// must carry both.
        	if (il.getAccountingArticle().getCode() != null) {
        		codeArticle = il.getAccountingArticle().getCode();
        	}
        	if (il.getQuantity() != null) {
        		quantity = il.getQuantity();
        	}
        	if (il.getUnitPrice() != null) {
        		unitPrice = il.getUnitPrice();
        	}
        	if (il.getTax().getCode() != null) {
        		codeTaxe = il.getTax().getCode();
        	}
        	if (il.getAmountWithoutTax() != null) {
        		amountWithoutTax = il.getAmountWithoutTax();
        	}
        	if (il.getAmountWithTax() != null) {
        		amountWithTax = il.getAmountWithTax();
        	}
            // Validity is optional; either bound may be missing on its own.
            if (il.getValidity() != null) {
                if (il.getValidity().getFrom() != null) {
                    invoiceLineValidFrom = il.getValidity().getFrom();
                }

                if (il.getValidity().getTo() != null) {
                    invoiceLineValidTo = il.getValidity().getTo();
                }
            }
        	// The before-ristourne values come from custom fields and, like the discount, may be
        	// null, unlike the defaulted fields above.
        	LigneFactuValeur ligneFactuValeur = new LigneFactuValeur(codeArticle, quantity, unitPrice, codeTaxe, amountWithoutTax, amountWithTax, invoiceLineValidFrom, invoiceLineValidTo, readAmountBeforeRistourne(il), readQuantityBeforeRistourne(il), il.getDiscountAmount());
        	ligneFactuValeurList.add(ligneFactuValeur);
        }
    	return ligneFactuValeurList;
    }

    /**
     * Indique si la date de fin de consommation de la facture est postérieure à
     * {@link #EXPORT_DATE_FIN_MIN}, condition pour redescendre la facture vers Factu.
     *
     * @param context le contexte de la facture
     * @return {@code true} si la date de fin de consommation est postérieure au 01/01/2024
     */
    private boolean isConsumptionPeriodExportable(InvoiceExportContext context) {
        // Uses the context's cached end date, which is also written as the rows' end date.
        Date dateFin = context.maxValidityDateForEA();
        LocalDate dateFinDay = Utils.dateToLocalDate(dateFin);
        // isAfter is strict: an end date equal to the cut-off day is not exported, while the
        // following day is. A missing date also returns false.
        return dateFinDay != null && dateFinDay.isAfter(EXPORT_DATE_FIN_MIN);
    }

    /**
     * Applique, sur la ligne factu BT, la première ligne de facture d'assistance dépannage
     * ({@code _ASS_DEP}) : quantité, prix unitaire et montants HT/TTC sont posés sur la
     * rubrique du niveau d'assistance ({@code CODE_ASSISTANCE} AD1/AD2/AD3/AD4), lu sur
     * l'instance de service de la ligne.
     */
    private void applyAssistanceDepannage(FactuLineBt factuLine, Invoice invoice) {
        // A null line list ends the method. Otherwise only the first line whose article contains
        // "_ASS_DEP" is exported.
        if (invoice.getInvoiceLines() == null) {
            return;
        }
        InvoiceLine assDepLine = invoice.getInvoiceLines().stream()
                .filter(Objects::nonNull)
                .filter(il -> il.getAccountingArticle() != null
                        && il.getAccountingArticle().getCode() != null
                        && il.getAccountingArticle().getCode().contains("_ASS_DEP"))
                .findFirst()
                .orElse(null);
        if (assDepLine == null) {
            return;
        }
        // Nothing is set when the line's service instance has no CODE_ASSISTANCE value.
        String codeAssistance = resolveCodeAssistance(assDepLine);
        LigneFactuValeur valeur = getLigneFactuValeur(assDepLine);
        if (codeAssistance == null || valeur == null) {
            return;
        }
        // The code is trimmed and upper-cased first, so " ad2" selects AD2; any other value is
        // only logged.
        switch (codeAssistance.trim().toUpperCase()) {
            case "AD1":
                factuLine.setQteAssistanceDepannageAd1(valeur.getQuantity());
                factuLine.setPuAssistanceDepannageAd1(valeur.getUnitPrice());
                factuLine.setMontantAssistanceDepannageAd1Ht(valeur.getMontantWithoutTax());
                factuLine.setMontantAssistanceDepannageAd1Ttc(valeur.getMontantWithTax());
                break;
            case "AD2":
                factuLine.setQteAssistanceDepannageAd2(valeur.getQuantity());
                factuLine.setPuAssistanceDepannageAd2(valeur.getUnitPrice());
                factuLine.setMontantAssistanceDepannageAd2Ht(valeur.getMontantWithoutTax());
                factuLine.setMontantAssistanceDepannageAd2Ttc(valeur.getMontantWithTax());
                break;
            case "AD3":
                factuLine.setQteAssistanceDepannageAd3(valeur.getQuantity());
                factuLine.setPuAssistanceDepannageAd3(valeur.getUnitPrice());
                factuLine.setMontantAssistanceDepannageAd3Ht(valeur.getMontantWithoutTax());
                factuLine.setMontantAssistanceDepannageAd3Ttc(valeur.getMontantWithTax());
                break;
            case "AD4":
                factuLine.setQteAssistanceDepannageAd4(valeur.getQuantity());
                factuLine.setPuAssistanceDepannageAd4(valeur.getUnitPrice());
                factuLine.setMontantAssistanceDepannageAd4Ht(valeur.getMontantWithoutTax());
                factuLine.setMontantAssistanceDepannageAd4Ttc(valeur.getMontantWithTax());
                break;
            default:
                log.warn("CODE_ASSISTANCE inattendu '{}' pour la ligne d'assurance dépannage de la facture {}",
                        codeAssistance, invoice.getId());
                break;
        }
    }

    /**
     * Résout le code d'assistance porté par l'attribut {@code CODE_ASSISTANCE} de
     * l'instance de service de la ligne de facture.
     */
    private String resolveCodeAssistance(InvoiceLine invoiceLine) {
        // Returns the first non-null string value of an attribute instance whose attribute code is
        // CODE_ASSISTANCE, or null when the line has no service instance or attribute instances.
        if (invoiceLine.getServiceInstance() == null
                || invoiceLine.getServiceInstance().getAttributeInstances() == null) {
            return null;
        }
        return invoiceLine.getServiceInstance().getAttributeInstances().stream()
                .filter(Objects::nonNull)
                .filter(ai -> ai.getAttribute() != null
                        && "CODE_ASSISTANCE".equals(ai.getAttribute().getCode()))
                .map(AttributeValue::getStringValue)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Alimente les champs de ventilation de la TVA de la ligne Factu (types BT et HTA) :
     * montant de TVA pour les taux 3 et 6, et bases HT pour les taux 0, 3 et 6.
     * <p>
     * Les montants exportés sont lus sur les agrégats de TVA de la facture.
     *
     * @param factuLine la ligne Factu à renseigner
     * @param invoice   la facture exportée
     */
    private void applyTaxAmounts(FactuLine factuLine, Invoice invoice) {
        // Each field calls getTaxAggregateAmount with a rate and an extractor. Rates other than 0,
        // 3 and 6 are not exported, and neither is the rate-0 tax amount.
        factuLine.setMontantTaxe3(getTaxAggregateAmount(invoice, 3, InvoiceAgregate::getAmountTax));
        factuLine.setMontantTaxe6(getTaxAggregateAmount(invoice, 6, InvoiceAgregate::getAmountTax));
        factuLine.setBaseTaxe0(getTaxAggregateAmount(invoice, 0, InvoiceAgregate::getAmountWithoutTax));
        factuLine.setBaseTaxe3(getTaxAggregateAmount(invoice, 3, InvoiceAgregate::getAmountWithoutTax));
        factuLine.setBaseTaxe6(getTaxAggregateAmount(invoice, 6, InvoiceAgregate::getAmountWithoutTax));
    }

    /**
     * Somme une valeur (montant de TVA ou base HT) sur les agrégats de TVA d'un taux donné.
     * Compare les taux en valeur numérique afin de ne pas dépendre de l'échelle (0 vs 0.00).
     *
     * @param invoice         la facture
     * @param taxPercent      le taux recherché (0, 3 ou 6)
     * @param amountExtractor le champ à sommer (montant de TVA ou base HT)
     * @return la somme, 0 si aucun agrégat ne correspond
     */
    private BigDecimal getTaxAggregateAmount(Invoice invoice, int taxPercent,
            Function<TaxInvoiceAgregate, BigDecimal> amountExtractor) {
        if (invoice.getInvoiceAgregates() == null) {
            return BigDecimal.ZERO;
        }
        // compareTo ignores scale, so an aggregate at 6.00 matches a target of 6 where equals
        // would reject it. Non-tax aggregates and null rates are skipped, and several aggregates
        // at the same rate are added.
        BigDecimal target = BigDecimal.valueOf(taxPercent);
        return invoice.getInvoiceAgregates().stream()
                .filter(Objects::nonNull)
                .filter(TaxInvoiceAgregate.class::isInstance)
                .map(TaxInvoiceAgregate.class::cast)
                .filter(agg -> agg.getTaxPercent() != null && agg.getTaxPercent().compareTo(target) == 0)
                .map(amountExtractor)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Find invoice line for article code like.
     *
     * @param invoice                          the invoice
     * @param extractOfAccountingArticleCode   extract accounting Article code
     *
     */
    private LigneFactuValeur findLigneFactuValeurForExtractOfAccountingArticleCode(Invoice invoice, String extractOfAccountingArticleCode) {
        if (invoice.getInvoiceLines() == null) {
            return null;
        }
    	// Lines without a service instance or charge instances are skipped even when the article
    	// matches, and the article code itself is not null-checked. The first hit, or null, goes
    	// to getLigneFactuValeur.
    	InvoiceLine invoiceLine = invoice.getInvoiceLines().stream()
                    .filter(il -> il.getServiceInstance() != null
                            && il.getServiceInstance().getChargeInstances() != null
                            && il.getAccountingArticle() != null
                            && il.getAccountingArticle().getCode().contains(extractOfAccountingArticleCode))
            .findFirst().orElse(null);
            // The resulting value line carries no article or tax code, only amounts, dates and
            // ristourne values.
            return getLigneFactuValeur(invoiceLine);
    }

    /**
     * Find invoice line for article code like and(or) Charge Instance Code like.
     *
     * @param invoice                                the invoice
     * @param extractOfArticleCode                   extract article code
     * @param extractOfChargeInstanceCode            extract Charge Instance Code
     *
     */
    private LigneFactuValeur findLigneFactuValeurForExtractOfChargeInstanceCode(Invoice invoice, String extractOfArticleCode, String extractOfChargeInstanceCode) {
        if (invoice.getInvoiceLines() == null) {
            return null;
        }
    	InvoiceLine invoiceLine = null;
    	// Hors taxe communale : agrégation sur les transactions valorisées de la charge
    	if (!extractOfArticleCode.equals("_TAX_COM")) {
            return findLigneFactuValeurForChargeInstance(invoice, extractOfArticleCode, extractOfChargeInstanceCode);
    	} else {
    		// For the communal tax, the line must match either article spelling ("_TAX_COM" or
    		// "_TAXE_COM") and have a charge instance whose code contains the given part or its
    		// "_TAXE_COM_" spelling. Any other charge part leaves invoiceLine null.
    		if(extractOfChargeInstanceCode.equals("_TAX_COM_PF")) {
    			invoiceLine = invoice.getInvoiceLines().stream()
    	                .filter(il -> il.getServiceInstance() != null
    	    	                          && il.getServiceInstance().getChargeInstances() != null
                                          && il.getAccountingArticle() != null
                                          && (
                                                   il.getAccountingArticle().getCode().contains(extractOfArticleCode)
                                                || il.getAccountingArticle().getCode().contains("_TAXE_COM")
                                             )
    	    	                          && il.getServiceInstance().getChargeInstances().stream()
    		    								  .anyMatch(chargeInstance -> ((chargeInstance.getCode() != null) && (chargeInstance.getCode().contains(extractOfChargeInstanceCode)
                                                                                                                                  || chargeInstance.getCode().contains("_TAXE_COM_PF"))))
    	                )
    	    	        .findFirst().orElse(null);
    		} else if(extractOfChargeInstanceCode.equals("_TAX_COM_EA")) {
    			invoiceLine = invoice.getInvoiceLines().stream()
    	                .filter(il -> il.getServiceInstance() != null
    	    	                          && il.getServiceInstance().getChargeInstances() != null
                                          && il.getAccountingArticle() != null
                                          && (
                                                   il.getAccountingArticle().getCode().contains(extractOfArticleCode)
                                                || il.getAccountingArticle().getCode().contains("_TAXE_COM")
                                             )
    	    	                          && il.getServiceInstance().getChargeInstances().stream()
    		    								  .anyMatch(chargeInstance -> ((chargeInstance.getCode() != null) && (chargeInstance.getCode().contains(extractOfChargeInstanceCode)
                                                                                                                                  || chargeInstance.getCode().contains("_TAXE_COM_EA"))))
    	                )
    	    	        .findFirst().orElse(null);
    		}
	        if (invoiceLine == null) {
	                return null;
	        }
            // This branch uses the InvoiceLine constructor, which keeps the article and tax codes
            // but requires a non-null validity.
            return new LigneFactuValeur(invoiceLine);
    	}
    }

    /**
     * Construit une {@link LigneFactuValeur Ligne de valeur Facturation} pour une instance
     * de charge donnée : les montants et quantités sont agrégés sur les
     * {@link org.cyberix.model.billing.RatedTransaction RatedTransactions} rattachées aux
     * {@link InvoiceLine InvoiceLines} dont l'article comptable contient l'extrait donné.
     *
     * @param invoice                  la facture parcourue
     * @param extractOfArticleCode     sous-chaîne identifiant l'article comptable
     * @param extractOfChargeInstanceCode sous-chaîne identifiant le code de l'instance de charge
     * @return la ligne agrégée, ou {@code null} si aucune transaction ne correspond
     */
    private LigneFactuValeur findLigneFactuValeurForChargeInstance(Invoice invoice,
                                                                   String extractOfArticleCode,
                                                                   String extractOfChargeInstanceCode) {
        if (invoice.getInvoiceLines() == null) {
            return null;
        }
        // Rated transactions are gathered from every matching invoice line, then kept only when
        // their charge instance code contains the given part.
        List<RatedTransaction> matchingRts = invoice.getInvoiceLines().stream()
                .filter(il -> il.getAccountingArticle() != null
                        && il.getAccountingArticle().getCode().contains(extractOfArticleCode)
                        && il.getRatedTransactions() != null)
                .flatMap(il -> il.getRatedTransactions().stream())
                .filter(rt -> rt.getChargeInstance() != null
                        && rt.getChargeInstance().getCode() != null
                        && rt.getChargeInstance().getCode().contains(extractOfChargeInstanceCode))
                .collect(java.util.stream.Collectors.toList());
        if (matchingRts.isEmpty()) {
            return null;
        }
        // Example: two transactions with quantities 1 and 2 and pre-tax amounts 10 and 20 yield a
        // quantity of 3 and an amount of 30.
        BigDecimal qte = matchingRts.stream()
                .map(RatedTransaction::getQuantity)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal montantHt = matchingRts.stream()
                .map(RatedTransaction::getAmountWithoutTax)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal montantTtc = matchingRts.stream()
                .map(RatedTransaction::getAmountWithTax)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The unit price is the first non-null unit amount found, not an average, and 0 when none
        // has one.
        BigDecimal pu = matchingRts.stream()
                .map(RatedTransaction::getUnitAmountWithoutTax)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(BigDecimal.ZERO);
        // The period runs from the earliest start to the latest end over the matched transactions;
        // either bound is null when no transaction has it.
        Date from = matchingRts.stream()
                .map(RatedTransaction::getStartDate)
                .filter(Objects::nonNull)
                .min(Comparator.naturalOrder())
                .orElse(null);
        Date to = matchingRts.stream()
                .map(RatedTransaction::getEndDate)
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElse(null);
        // Article and tax codes are null, so this value line would not pass any
        // findLigneFactuValeurList filter.
        return new LigneFactuValeur(null, qte, pu, null,
                montantHt, montantTtc, from, to, null, null, null);
    }

    /**
     * Lit la valeur CF {@code cf_amount_before_ristourne} de la ligne de facture.
     *
     * @param invoiceLine la ligne exportée
     * @return le montant avant ristourne, ou null si la CF est absente ou non numérique
     */
    private static BigDecimal readAmountBeforeRistourne(InvoiceLine invoiceLine) {
        if (invoiceLine == null) {
            return null;
        }
        // The custom field is parsed from its toString, so a stored number and a numeric string
        // both work: "12.50" gives 12.50, while a non-numeric value gives null instead of an
        // exception.
        Object cf = invoiceLine.getCfValue("cf_amount_before_ristourne");
        if (cf == null) {
            return null;
        }
        try {
            return new BigDecimal(cf.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Lit la valeur CF {@code cf_quantity_before_ristourne} de la ligne de facture.
     *
     * @param invoiceLine la ligne exportée
     * @return la quantité avant ristourne, ou null si la CF est absente ou non numérique
     */
    private static BigDecimal readQuantityBeforeRistourne(InvoiceLine invoiceLine) {
        if (invoiceLine == null) {
            return null;
        }
        // Same parsing rule as readAmountBeforeRistourne, applied to the quantity custom field.
        Object cf = invoiceLine.getCfValue("cf_quantity_before_ristourne");
        if (cf == null) {
            return null;
        }
        try {
            return new BigDecimal(cf.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Build a {@link LigneFactuValeur Ligne de valeur Facturation} from an {@link InvoiceLine InvoiceLine}.
     *
     * @param invoiceLine the invoice line
     */
    private LigneFactuValeur getLigneFactuValeur(InvoiceLine invoiceLine) {
        if (invoiceLine == null) {
            return null;
        }
    	// Values are copied as they are, nulls included, unlike the zero defaults of
    	// findLigneFactuValeurForInvoiceByAccountingArticle, so callers that copy them straight
    	// into rows can write null.
    	BigDecimal pu = invoiceLine.getUnitPrice();
    	BigDecimal qte = invoiceLine.getQuantity();
    	BigDecimal amountWithoutTax = invoiceLine.getAmountWithoutTax();
    	BigDecimal amounWithTax = invoiceLine.getAmountWithTax();
        BigDecimal amountBeforeRistourne = readAmountBeforeRistourne(invoiceLine);
        BigDecimal quantityBeforeRistourne = readQuantityBeforeRistourne(invoiceLine);
        BigDecimal discountAmount = invoiceLine.getDiscountAmount();
        // Validity is optional here, whereas the InvoiceLine constructor of LigneFactuValeur
        // requires it.
        if (invoiceLine.getValidity() != null) {
    	    return new LigneFactuValeur(null, qte, pu, null, amountWithoutTax, amounWithTax,
                    invoiceLine.getValidity().getFrom(), invoiceLine.getValidity().getTo(),
                    amountBeforeRistourne, quantityBeforeRistourne, discountAmount);
        }
    	return new LigneFactuValeur(null, qte, pu, null, amountWithoutTax, amounWithTax,
                null, null, amountBeforeRistourne, quantityBeforeRistourne, discountAmount);
    }

    /**
     * Find invoice line for article code like and Label like.
     *
     * @param invoice                          the invoice
     * @param extractOfArticleCode   extract article code
     * @param extractOfLabel                extract of label
     *
     */
    private LigneFactuValeur findLignesFactuValeurForExtractsOfArticleCodeAndLabel(Invoice invoice, String extractOfArticleCode, String extractOfLabel) {
        if (invoice.getInvoiceLines() == null) {
            return null;
        }
    	// Requires both an article and a label: the article must contain the code part and the
    	// label must end with the given text, both matched case-sensitively. Only the first hit is
    	// used.
    	InvoiceLine invoiceLine = invoice.getInvoiceLines().stream()
    			                  .filter(il -> (il.getAccountingArticle() != null)
    			                          && (il.getLabel() != null)
                                              && il.getAccountingArticle().getCode().contains(extractOfArticleCode)
                                              && il.getLabel().endsWith(extractOfLabel))
    	        .findFirst().orElse(null);
        return getLigneFactuValeur(invoiceLine);
    }

    /**
     * Test the presence of subvention and/or assistance depannage lines.
     *
     * @param invoice the invoice
     * @return map containing presence indicators
     */
    private Map<String, Boolean> hasServices(Invoice invoice) {
    	
    	// Every key starts at false, so the map is complete even for a null invoice or a null line
    	// list.
    	Map<String, Boolean> mapToReturn = new HashMap<>();
    	
    	mapToReturn.put("hasSubventions", false);
    	mapToReturn.put("hasSubventionsOs", false);
    	mapToReturn.put("hasSubventionsRr", false);
    	mapToReturn.put("hasAssDep", false);
    	
        if (invoice != null && invoice.getInvoiceLines() != null) {
    		
    		boolean hasSubventions = invoice.getInvoiceLines().stream()
    	                                      .filter(Objects::nonNull)
                                              .anyMatch(il -> il.getAccountingArticle() != null
                                                              && il.getAccountingArticle().getCode() != null
                                                              && il.getAccountingArticle().getCode().contains("_SUBVENTION_"));
    		mapToReturn.put("hasSubventions", hasSubventions);
    		// The OS and RR flags are only computed when some "_SUBVENTION_" article exists; both
    		// search parts begin with that text, so they could not be true otherwise.
    		if(hasSubventions) {
    			boolean hasSubventionsOs = invoice.getInvoiceLines().stream()
    		                                      .filter(Objects::nonNull)
    		                                      .anyMatch(il -> il.getAccountingArticle() != null
    		                                                      && il.getAccountingArticle().getCode() != null
    		                                                      && il.getAccountingArticle().getCode().contains("_SUBVENTION_OS"));
    			boolean hasSubventionsRr = invoice.getInvoiceLines().stream()
        		                                      .filter(Objects::nonNull)
        		                                      .anyMatch(il -> il.getAccountingArticle() != null
        		                                                      && il.getAccountingArticle().getCode() != null
        		                                                      && il.getAccountingArticle().getCode().contains("_SUBVENTION_RR"));
    			mapToReturn.put("hasSubventionsOs", hasSubventionsOs);
    			mapToReturn.put("hasSubventionsRr", hasSubventionsRr);
    		}
    		
    		boolean hasAssDep = invoice.getInvoiceLines().stream()
    	                               .filter(Objects::nonNull)
                                       .anyMatch(il -> il.getAccountingArticle() != null
                                                       && il.getAccountingArticle().getCode() != null
                                                       && il.getAccountingArticle().getCode().contains("_ASS_DEP"));
            mapToReturn.put("hasAssDep", hasAssDep);
    		return mapToReturn;
    	}

        return mapToReturn;
    }

    /**
     * Update custom field AO Export_factu with current date.
     *
     * @param invoice the invoice
     *
     */
    private void updateCfAoExportFactu(Invoice invoice) {
    	// The stamp is the current time, saved through invoiceService.update on the instance that
    	// exportInvoice obtained from the lookup or from retrieveIfNotManaged.
    	invoice.setCfValue(CustomFieldsInvoice.EXPORT_FACTU.getCode(), new Date());
    	invoiceService.update(invoice);
    }

    /**
     * Résout les consommations à l'origine d'une facture via les EDRs des lignes d'énergie active.
     * <p>
     * Pour chaque transaction valorisée, l'EDR est pris sur la transaction ou, à défaut, sur sa
     * première wallet operation ; l'enregistrement d'origine de l'EDR porte l'id de la conso.
     *
     * @param offre   le code de l'offre de la souscription
     * @param invoice la facture à exporter
     * @return un map ordonné (id -> {@link Conso}) des consos dont la mesure effective a un relevé
     */
    private Map<Long, Conso> resolveInvoiceConsos(String offre, Invoice invoice) {
        // Insertion order is kept so that InvoiceExportContext.firstConso returns the conso of the
        // earliest matching EDR.
        Map<Long, Conso> consos = new LinkedHashMap<>();
        // With no offer code the map stays empty and the consumption-based fields fall back to
        // their empty values.
        if (offre == null || offre.isEmpty()) {
            return consos;
        }
        // HTA offers look for the single AR_HTA_EA article; every other offer uses the BT pattern
        // covering base and slot-specific EA articles.
        Pattern article = Offre.getTypeEnergie(offre).equals(TypeEnergie.HTA)
                ? HTA_ENERGY_ARTICLE
                : BT_ENERGY_ARTICLE;
        List<Long> edrIds = new ArrayList<>();
        for (InvoiceLine invoiceLine : invoice.getInvoiceLines()) {
            // matches() requires the whole code to fit, so a code that only contains an energy
            // article code is skipped.
            if (!article.matcher(invoiceLine.getAccountingArticle().getCode()).matches()) {
                continue;
            }
            for (RatedTransaction ratedTransaction : invoiceLine.getRatedTransactions()) {
                EDR edr = ratedTransaction.getEdr();
                if (edr == null) {
                    // One repository call is made per rated transaction lacking an EDR, and only
                    // the first wallet operation returned is consulted.
                    List<WalletOperation> walletOperations = walletOperationService.listByRatedTransactionId(ratedTransaction.getId());
                    if (walletOperations != null && !walletOperations.isEmpty()) {
                        edr = walletOperations.get(0).getEdr();
                    }
                }
                // EDR ids are kept in encounter order and may repeat when transactions share an
                // EDR.
                if (edr != null && edr.getId() != null) {
                    edrIds.add(edr.getId());
                }
            }
        }
        if (edrIds.isEmpty()) {
            return consos;
        }
        // One batch call resolves all origin records; an id missing from the returned map yields
        // null, which parseConsoId passes through and the loop skips.
        Map<Long, String> originRecords = epiEdrService.getOriginRecordsByEdrIds(edrIds);
        Map<Long, Conso> loadedConsos = new HashMap<>();
        for (Long edrId : edrIds) {
            Long consoId = parseConsoId(originRecords.get(edrId));
            if (consoId == null) {
                continue;
            }
            // Lookups are memoised per conso id, null results included (containsKey is true for a
            // stored null), so a conso shared by several EDRs is loaded once.
            Conso conso = loadedConsos.containsKey(consoId)
                    ? loadedConsos.get(consoId)
                    : epiConsoService.findById(consoId);
            loadedConsos.put(consoId, conso);
            // Consos without an effective measure or releve are left out, so callers can read
            // getEffectiveMesure().getReleve() without checks. putIfAbsent keeps the first
            // position of a repeated conso.
            if (conso != null
                    && conso.getId() != null
                    && conso.getEffectiveMesure() != null
                    && conso.getEffectiveMesure().getReleve() != null) {
                consos.putIfAbsent(conso.getId(), conso);
            }
        }
        return consos;
    }

    /**
     * Parse an EDR origin record as a conso id.
     *
     * @param originRecord the origin record, possibly {@code null} or malformed
     * @return the conso id, or {@code null} if unusable
     */
    private Long parseConsoId(String originRecord) {
        if (originRecord == null) {
            return null;
        }
        try {
            // An origin record such as "12345" gives 12345; any non-numeric content, including
            // surrounding spaces, gives null.
            return Long.parseLong(originRecord);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Somme une quantité sur les consos du contexte dont le relevé courant est de nature dépose.
     *
     * @param context  le contexte de la facture
     * @param typeConso le type de conso à sommer
     * @return la somme des quantités avant dépose
     */
    private BigDecimal getQuantiteAvantDepose(InvoiceExportContext context, TypeConso typeConso) {
        // Uses the current measure's releve, not the effective one used for readings, and compares
        // enums by identity. Null quantities are excluded before summing, giving 0 when nothing
        // qualifies.
        return context.consos().values().stream()
                .filter(c -> c.getQuantite() != null
                        && c.getTypeConso() == typeConso
                        && c.getCurrentMesure() != null
                        && c.getCurrentMesure().getReleve() != null
                        && c.getCurrentMesure().getReleve().getNatureReleve() == NatureReleve.DEPOSE)
                .map(Conso::getQuantite)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Compute the active energy consumption of dépose readings.
     *
     * @param context le contexte de la facture
     * @return la consommation avant dépose
     */
    private BigDecimal getConsoAvantDepose(InvoiceExportContext context) {
        return getQuantiteAvantDepose(context, TypeConso.ENERGIE_ACTIVE);
    }

    /**
     * Compute the production of dépose readings.
     *
     * @param context le contexte de la facture
     * @return la production avant dépose
     */
    private BigDecimal getProductionAvantDepose(InvoiceExportContext context) {
        return getQuantiteAvantDepose(context, TypeConso.PRODUCTION);
    }

    /**
     * Valeurs d'une ligne de facture utilisées pour l'export Factu.
     */
    public static class LigneFactuValeur {
    	
        /**
         * Every field is final and set once by one of the two constructors, so the single list
         * cached in InvoiceExportContext holds the same values for every builder that reads it.
         */
        private final String codeArticle;
        private final BigDecimal quantity;
        private final BigDecimal unitPrice;
        private final String codeTaxe;
        private final BigDecimal montantWithoutTax;
        private final BigDecimal montantWithTax;
        private final Date invoiceLineValidFrom;
        private final Date invoiceLineValidTo;
        private final BigDecimal amountBeforeRistourne;
        private final BigDecimal quantityBeforeRistourne;
        private final BigDecimal discountAmount;
        
        public LigneFactuValeur(InvoiceLine invoiceLine) {
        	// This constructor dereferences the line's article, tax and validity, so all three
        	// must be present.
        	this.codeArticle = invoiceLine.getAccountingArticle().getCode();
        	this.quantity = invoiceLine.getQuantity();
        	this.unitPrice = invoiceLine.getUnitPrice();
        	this.codeTaxe = invoiceLine.getTax().getCode();
        	this.montantWithoutTax = invoiceLine.getAmountWithoutTax();
        	this.montantWithTax = invoiceLine.getAmountWithTax();
            this.invoiceLineValidFrom = invoiceLine.getValidity().getFrom();
            this.invoiceLineValidTo = invoiceLine.getValidity().getTo();
            this.amountBeforeRistourne = readAmountBeforeRistourne(invoiceLine);
            this.quantityBeforeRistourne = readQuantityBeforeRistourne(invoiceLine);
            this.discountAmount = invoiceLine.getDiscountAmount();
        }

        /**
         * A new SimpleDateFormat is made per call because that class is not thread-safe; a missing
         * start date gives null.
         */
        public String getInvoiceLineValidFromStr() {
            if (invoiceLineValidFrom == null) {
                return null;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            return sdf.format(invoiceLineValidFrom);
        }

        public String getInvoiceLineValidToStr() {
            // A missing end date gives an empty string rather than null, unlike the start-date
            // variant.
            if (invoiceLineValidTo == null) {
                return "";
            }
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            return sdf.format(invoiceLineValidTo);
        }

        /**
         * Full-format variants used by HTA rows; null handling is left to Utils.dateToFullDate.
         */
        public String getInvoiceLineValidFromFullStr() {
            return Utils.dateToFullDate(invoiceLineValidFrom);
        }

        public String getInvoiceLineValidToFullStr() {
            return Utils.dateToFullDate(invoiceLineValidTo);
        }

        public String getCodeArticle() {
            return codeArticle;
        }

        public BigDecimal getQuantity() {
            return quantity;
        }

        public BigDecimal getUnitPrice() {
            return unitPrice;
        }

        public String getCodeTaxe() {
            return codeTaxe;
        }

        public BigDecimal getMontantWithoutTax() {
            return montantWithoutTax;
        }

        public BigDecimal getMontantWithTax() {
            return montantWithTax;
        }

        public Date getInvoiceLineValidFrom() {
            return invoiceLineValidFrom;
        }

        public Date getInvoiceLineValidTo() {
            return invoiceLineValidTo;
        }

        public BigDecimal getAmountBeforeRistourne() {
            return amountBeforeRistourne;
        }

        public BigDecimal getQuantityBeforeRistourne() {
            return quantityBeforeRistourne;
        }

        public BigDecimal getDiscountAmount() {
            return discountAmount;
        }

        /**
         * Positional constructor used by the builders that set codes, dates or ristourne values
         * explicitly, often to null.
         */
        public LigneFactuValeur(String codeArticle, BigDecimal quantity, BigDecimal unitPrice, String codeTaxe, BigDecimal montantWithoutTax, BigDecimal montantWithTax, Date invoiceLineValidFrom, Date invoiceLineValidTo, BigDecimal amountBeforeRistourne, BigDecimal quantityBeforeRistourne, BigDecimal discountAmount) {
        this.codeArticle = codeArticle;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.codeTaxe = codeTaxe;
        this.montantWithoutTax = montantWithoutTax;
        this.montantWithTax = montantWithTax;
            this.invoiceLineValidFrom = invoiceLineValidFrom;
            this.invoiceLineValidTo = invoiceLineValidTo;
            this.amountBeforeRistourne = amountBeforeRistourne;
            this.quantityBeforeRistourne = quantityBeforeRistourne;
            this.discountAmount = discountAmount;
        }
    }

    /**
     * Valeur d'une mesure par nature et poste horosaisonnier.
     */
    public static class MesureValeur {
        private final NatureMesure natureMesure;
        private final PosteHorosaisonnier posteHorosaisonnier;
        /**
         * Effective reading value; getMesureVal sums these as Integer, starting from 0.
         */
        private final Integer mesure;

        public NatureMesure getNatureMesure() {
            return natureMesure;
        }

        public PosteHorosaisonnier getPosteHorosaisonnier() {
            return posteHorosaisonnier;
        }

        public Integer getMesure() {
            return mesure;
        }

        public MesureValeur(NatureMesure natureMesure, PosteHorosaisonnier posteHorosaisonnier, Integer mesure) {
            this.natureMesure = natureMesure;
            this.posteHorosaisonnier = posteHorosaisonnier;
            this.mesure = mesure;
        }
    }

    /**
     * Quantité d'une conso par type et poste horosaisonnier.
     */
    public static class ConsoValeur {
        private final TypeConso typeConso;
        /**
         * Slot taken from the conso's current measure; the quantity may be null and is then
         * skipped by getConsoVal.
         */
        private final PosteHorosaisonnier posteHorosaisonnier;
        private final BigDecimal quantite;

        public TypeConso getTypeConso() {
            return typeConso;
        }

        public PosteHorosaisonnier getPosteHorosaisonnier() {
            return posteHorosaisonnier;
        }

        public BigDecimal getQuantite() {
            return quantite;
        }

        public ConsoValeur(TypeConso typeConso, PosteHorosaisonnier posteHorosaisonnier, BigDecimal quantite) {
            this.typeConso = typeConso;
            this.posteHorosaisonnier = posteHorosaisonnier;
            this.quantite = quantite;
        }
    }

    private List<LigneFactuValeur> findLigneFactuValeurList(List<LigneFactuValeur> list, String pattern) {
        // A new list is returned in every case, empty for a null input, so callers can stream the
        // result directly.
        List<LigneFactuValeur> ligneFactuValeurList = new ArrayList<>();
        if (list == null) {
            return ligneFactuValeurList;
        }

        switch (pattern) {
            case "_EA":
                // Base EA only: the regex accepts AR_HTA_EA and AR_BT_X_EA with one letters-only
                // segment, so AR_BT_X_EA_HP fails. AR_BT_COUT_EA would fit the regex and is
                // removed by the _COUT_EA test.
                ligneFactuValeurList = list.stream()
                        .filter(lfv -> lfv.getCodeArticle() != null
                                && lfv.getCodeArticle().matches("AR_(BT|HTA)_(|[A-Z]+_)EA")
                                && !lfv.getCodeArticle().endsWith("_COUT_EA"))
                        .collect(Collectors.toList());
                break;
            case "_EA_HP":
            case "_EA_HC":
            case "_EA_JOUR":
            case "_EA_NUIT":
            case "_RACHAT_ENER":
            case "_RED_CPT":
            case "_PRIME_FIXE":
                // Suffix match: "_EA_HP" takes AR_BT_X_EA_HP but not a code that continues after
                // it.
                ligneFactuValeurList = list.stream()
                        .filter(lfv -> lfv.getCodeArticle() != null
                                && lfv.getCodeArticle().endsWith(pattern))
                        .collect(Collectors.toList());
                break;
            case "_TAX_COM":
                // Both spellings are accepted, so a family built from "_TAX_COM" also holds
                // "_TAXE_COM" articles.
                ligneFactuValeurList = list.stream()
                        .filter(lfv -> lfv.getCodeArticle() != null
                                && (lfv.getCodeArticle().endsWith(pattern) || lfv.getCodeArticle().endsWith("_TAXE_COM")))
                        .collect(Collectors.toList());
                break;
            case "3":
            case "6":
                // The rate patterns select on tax code instead of article code: "3" keeps lines
                // whose tax code is exactly TAX_3_CONSO.
                ligneFactuValeurList = list.stream()
                        .filter(lfv -> lfv.getCodeTaxe() != null
                                && lfv.getCodeTaxe().equals("TAX_" + pattern + "_CONSO"))
                        .collect(Collectors.toList());
                break;
            default:
                // Any other pattern is a plain contains test, as used for _EST1, _REMISES, _EAi,
                // _TAX_COM_DEDUC and the cost lines.
                ligneFactuValeurList = list.stream()
                        .filter(lfv -> lfv.getCodeArticle() != null
                                && lfv.getCodeArticle().contains(pattern))
                        .collect(Collectors.toList());
                break;
        }

        return ligneFactuValeurList;
    }

    private Integer getMesureVal(List<MesureValeur> mesureValeurs, NatureMesure nature, PosteHorosaisonnier poste) {
        // Sums rather than picks, so two measures with the same nature and slot add up; no match
        // gives 0.
        return mesureValeurs.stream()
                .filter(m -> m.getNatureMesure() == nature && m.getPosteHorosaisonnier() == poste)
                .map(MesureValeur::getMesure)
                .filter(Objects::nonNull)
                .reduce(0, Integer::sum);
    }

    private BigDecimal getConsoVal(List<ConsoValeur> consoValeurs, TypeConso typeConso, PosteHorosaisonnier poste) {
        // Same rule for conso quantities, with BigDecimal.ZERO as the empty result.
        return consoValeurs.stream()
                .filter(c -> c.getTypeConso() == typeConso && c.getPosteHorosaisonnier() == poste)
                .map(ConsoValeur::getQuantite)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private final class InvoiceExportContext {
        /**
         * Inner, non-static class, so its lazy getters can call the enclosing service's
         * invoiceLineService and resolveInvoiceConsos.
         */
        private final Invoice invoice;
        private final Subscription subscription;
        private final String offerCode;
        private final String subscriptionError;
        /**
         * Lazily filled caches; each is computed on first use and then reused by every builder of
         * this export.
         */
        private List<LigneFactuValeur> lignes;
        private Date maxValidityDateForEA;
        private Map<Long, Conso> consos;

        private InvoiceExportContext(Invoice invoice) {
            this.invoice = invoice;
            // OCUtils is tried first. Only when it finds nothing are candidates gathered, from the
            // invoice's own subscriptions and, if those yield none, from every user account of the
            // billing account.
            Subscription resolved = OCUtils.getSubscription(invoice);
            List<Subscription> candidates = new ArrayList<>();
            if (resolved == null) {
                addSubscriptionCandidates(candidates, invoice.getSubscriptions());
                if (candidates.isEmpty()
                        && invoice.getBillingAccount() != null
                        && invoice.getBillingAccount().getUsersAccounts() != null) {
                    for (UserAccount userAccount : invoice.getBillingAccount().getUsersAccounts()) {
                        if (userAccount != null) {
                            addSubscriptionCandidates(candidates, userAccount.getSubscriptions());
                        }
                    }
                }
                // A subscription is adopted only when exactly one distinct candidate exists; two
                // or more are left unresolved rather than one being picked.
                if (candidates.size() == 1) {
                    resolved = candidates.get(0);
                }
            }
            this.subscription = resolved;
            // Error text read by exportInvoice; with three candidates it ends in "rattachement
            // ambigu, 3 souscriptions candidates".
            this.subscriptionError = resolved != null
                    ? null
                    : "Facture " + invoice.getId() + " : "
                            + (candidates.isEmpty()
                                    ? "aucune souscription rattachee"
                                    : "rattachement ambigu, " + candidates.size() + " souscriptions candidates");
            // The offer code drives the BT/HTA choice and the EDR article pattern; it is null
            // whenever no subscription was resolved.
            this.offerCode = subscription != null ? subscription.getOffer().getCode() : null;
        }

        private List<LigneFactuValeur> lignes() {
            // Built on first use and wrapped unmodifiable, so the template builders and the family
            // splitters all share one list that none of them can alter.
            if (lignes == null) {
                lignes = Collections.unmodifiableList(findLigneFactuValeurForInvoiceByAccountingArticle(invoice));
            }
            return lignes;
        }

        private Date maxValidityDateForEA() {
            // Cached after the first non-null answer; a null result is asked for again on each
            // call.
            if (maxValidityDateForEA == null) {
                maxValidityDateForEA = invoiceLineService.getMaxValidityDateForEA(invoice);
            }
            return maxValidityDateForEA;
        }

        private Map<Long, Conso> consos() {
            // Resolved at most once per context, because resolveInvoiceConsos never returns null.
            if (consos == null) {
                consos = resolveInvoiceConsos(offerCode, invoice);
            }
            return consos;
        }

        private Conso firstConso() {
            // Null when no conso was resolved; otherwise the first in EDR order.
            return consos().values().stream().findFirst().orElse(null);
        }
    }

    private void addSubscriptionCandidates(List<Subscription> candidates, List<Subscription> subscriptions) {
        // Null lists and null entries are ignored.
        if (subscriptions == null) {
            return;
        }
        for (Subscription candidate : subscriptions) {
            if (candidate == null) {
                continue;
            }
            // Duplicates are detected by identity or by an equal non-null id, so the same
            // subscription reached through two user accounts, or loaded twice with id 42, counts
            // once.
            boolean alreadyAdded = candidates.stream()
                    .anyMatch(existing -> existing == candidate
                            || (candidate.getId() != null && candidate.getId().equals(existing.getId())));
            if (!alreadyAdded) {
                candidates.add(candidate);
            }
        }
    }
}
