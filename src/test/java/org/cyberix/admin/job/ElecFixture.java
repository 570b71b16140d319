/*
 * Builds and persists electricity test data through a caller's EntityManager, inside the caller's
 * transaction. That data covers billing cycles, offers, a subscription chain of billing account,
 * user account, subscription and access on a PDS, meters, validated readings, consumptions, and a
 * complete exportable invoice with its recorded invoice. Most codes come from unique or number, so
 * fixtures built by separate tests do not collide on codes. The methods are meant to be chained:
 * offer, pds and billingCycle feed subscription; releve feeds conso; exportableInvoice composes
 * most of the others. The accounting helper is private to exportableInvoice.
 */
package org.cyberix.admin.job;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.cyberix.model.DatePeriod;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.AccountingCode;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.crm.CustomerCategory;
import org.cyberix.model.exploitation.Exploitation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.cyberix.model.payments.RecordedInvoice;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.BillingEntityTypeEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.mediation.Access;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Mesure;
import org.cyberix.model.releve.Releve;

import eec.epi.constant.enums.conso.StatutConso;
import eec.epi.constant.enums.conso.TypeConso;
import eec.epi.Utils;
import eec.epi.constant.enums.mesure.NatureMesure;
import eec.epi.constant.enums.mesure.PosteHorosaisonnier;
import eec.epi.constant.enums.pds.StatusPds;
import eec.epi.constant.enums.releve.NatureReleve;
import eec.epi.constant.enums.releve.OrigineReleve;
import eec.epi.constant.enums.releve.StatutReleve;
import eec.epi.constant.enums.releve.TypeEnergie;

/** Electricity test data: a cycle, a subscription on a PDS with a meter, and readings. */
final class ElecFixture {

    private ElecFixture() {
    }

    /**
     * Appends the first 8 characters of a random UUID, e.g. "BC-3f2a9c1e", which keeps repeated
     * runs against one database apart.
     */
    static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * The template string names the job implementation the platform runs. cfValues may be null
     * when the job takes its settings only from execution parameters.
     */
    static JobInstance jobInstance(EntityManager em, String code, String template, CustomFieldValues cfValues) {
        JobInstance job = new JobInstance();
        job.setCode(code);
        job.setJobTemplate(template);
        job.setCfValues(cfValues);
        em.persist(job);
        return job;
    }

    /**
     * The cycle type SUBSCRIPTION makes it apply to subscriptions, which is what the conso and
     * invoice fixtures attach to it.
     */
    static BillingCycle billingCycle(EntityManager em) {
        BillingCycle cycle = new BillingCycle();
        cycle.setCode(unique("BC"));
        cycle.setType(BillingEntityTypeEnum.SUBSCRIPTION);
        em.persist(cycle);
        return cycle;
    }

    /** The offer of that code, made (for private customers) when the catalog has none. */
    static OfferTemplate offer(EntityManager em, String code, String domaineTension) {
        // Looks the offer up first, because exportableInvoice always asks for the fixed code
        // OFFRE_BT_UD. Creating it on every call would duplicate the code.
        OfferTemplate offer = em.createQuery("select o from OfferTemplate o where o.code = :code", OfferTemplate.class).setParameter("code", code)
            .setMaxResults(1).getResultList().stream().findFirst().orElse(null);
        if (offer == null) {
            offer = new OfferTemplate();
            offer.setCode(code);
            offer.setCfValue("cf_domaine_tension", domaineTension);
            offer.setCfValue("cf_type_usage", "PARTICULIER");
            em.persist(offer);
        }
        return offer;
    }

    /** A subscription on the cycle with its accounts, and a PDS with a meter reached through its access. */
    static Subscription subscription(EntityManager em, BillingCycle cycle, OfferTemplate offer, Date subscriptionDate, Pds pds) {
        // The billing account is persisted before the user account and subscription that point at
        // it, so each reference is already managed.
        BillingAccount billingAccount = new BillingAccount();
        billingAccount.setCode(unique("BA"));
        em.persist(billingAccount);
        UserAccount userAccount = new UserAccount();
        userAccount.setCode(unique("UA"));
        userAccount.setBillingAccount(billingAccount);
        em.persist(userAccount);
        Subscription subscription = new Subscription();
        subscription.setCode(unique("SUB"));
        subscription.setOffer(offer);
        subscription.setBillingCycle(cycle);
        subscription.setUserAccount(userAccount);
        subscription.setSubscriptionDate(subscriptionDate);
        em.persist(subscription);
        // The access links the subscription to the PDS by its idPds. It starts on the subscription
        // date, so readings of that PDS resolve to this subscription.
        Access access = new Access();
        access.setAccessUserId(pds.getIdPds());
        access.setSubscription(subscription);
        access.setStartDate(subscriptionDate);
        em.persist(access);
        // Also adds the access to the in-memory collection, so code using the returned object in
        // the same transaction sees it without a reload.
        subscription.getAccessPoints().add(access);
        return subscription;
    }

    static Pds pds(EntityManager em) {
        Pds pds = new Pds();
        pds.setIdPds(unique("PDS"));
        pds.setStatutPds(StatusPds.ACTIF.getValue());
        em.persist(pds);
        return pds;
    }

    static Compteur compteur(EntityManager em, int coefficientLecture) {
        Compteur compteur = new Compteur();
        // The id is set by hand: the low bits of a random UUID, kept non-negative and below one
        // billion.
        compteur.setId(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L));
        compteur.setNumCompteur(unique("C"));
        compteur.setNbRoues(6);
        compteur.setCoefficientLecture(coefficientLecture);
        // merge rather than persist, because the entity already carries an id. Callers must use
        // the returned managed instance, not the one built here.
        return em.merge(compteur);
    }

    /** A validated reading with one mesure per nature/value pair given as (nature, poste, value) triples. */
    static Releve releve(EntityManager em, Pds pds, Compteur compteur, Date date, TypeEnergie typeEnergie, OrigineReleve origine, Object... mesures) {
        Releve releve = new Releve();
        releve.setPds(pds);
        releve.setCompteur(compteur);
        releve.setDateReleve(date);
        releve.setNatureReleve(NatureReleve.REEL);
        releve.setOrigineReleve(origine);
        releve.setStatut(StatutReleve.VALIDE);
        releve.setTypeEnergie(typeEnergie);
        releve.setMesures(new ArrayList<>());
        // Reads mesures in steps of three. A length that is not a multiple of 3 fails with an
        // index error. Arguments in the wrong order fail the casts.
        for (int i = 0; i < mesures.length; i += 3) {
            Mesure mesure = new Mesure();
            mesure.setNatureMesure((NatureMesure) mesures[i]);
            mesure.setPosteHorosaisonnier((PosteHorosaisonnier) mesures[i + 1]);
            // An int literal such as 1000 arrives autoboxed as Integer, so the cast holds. A long
            // or String argument would throw ClassCastException.
            mesure.setMesure((Integer) mesures[i + 2]);
            // Each mesure points back to its reading, and the reading lists the mesure, so both
            // sides of the association agree before persist.
            mesure.setReleve(releve);
            releve.getMesures().add(mesure);
        }
        em.persist(releve);
        return releve;
    }

    /** A consumption to value between the first mesures of two readings. */
    static Conso conso(EntityManager em, Releve previous, Releve current, TypeConso type, String quantite) {
        // Only the first mesure of each reading is used, so the nature/value triple given first to
        // releve is the one being consumed.
        Conso conso = Conso.builder().quantite(new BigDecimal(quantite)).typeConso(type).previousMesure(previous.getMesures().get(0))
            .currentMesure(current.getMesures().get(0)).statut(StatutConso.A_VALORISER).build();
        // The consumption is dated on the later reading, e.g. 1 Feb 2024 for the January conso.
        conso.setDateConso(current.getDateReleve());
        em.persist(conso);
        return conso;
    }

    /**
     * A validated BT invoice of January 2024 (400 kWh, 200 XPF + 11% tax) of a new subscription, with all the
     * accounting references the exports read, and its recorded invoice (account operation of type I).
     * Returns [invoice id, account operation id, accounting piece number].
     */
    static Long[] exportableInvoice(EntityManager em) {
        Exploitation exploitation = new Exploitation();
        exploitation.setCodeExploitation(unique("EX"));
        exploitation.setCodeExploitationAnael("11");
        exploitation.setCodeJournal("VTE");
        em.persist(exploitation);
        CustomerCategory category = new CustomerCategory();
        category.setCode(unique("CAT"));
        category.setAccountingCode(accountingCode(em, "411000"));
        em.persist(category);
        Customer customer = new Customer();
        customer.setCode(unique("CUST"));
        customer.setCustomerCategory(category);
        em.persist(customer);
        CustomerAccount customerAccount = new CustomerAccount();
        customerAccount.setCode(number());
        customerAccount.setCustomer(customer);
        em.persist(customerAccount);
        Seller seller = new Seller();
        seller.setCode(unique("SELLER"));
        // Keeps the accounting piece number below 9,000,000. It is stored on the seller and
        // returned so tests can expect it in the export.
        long piece = Long.parseLong(number()) % 9_000_000;
        seller.setCfValue("cf_numero_piece_comptable", piece);
        em.persist(seller);

        Pds pds = pds(em);
        Subscription subscription = subscription(em, billingCycle(em), offer(em, "OFFRE_BT_UD", "BT"), Utils.generateDate(2024, 1, 1), pds);
        // Codes are replaced by numeric strings after persist, because the exports read them as
        // numbers. The changes are flushed with the transaction.
        subscription.setCode(number());
        subscription.setCfValue("cf_code_exploitation", exploitation.getCodeExploitation());
        subscription.getUserAccount().setCode(number());
        subscription.getUserAccount().getBillingAccount().setCustomerAccount(customerAccount);

        AccountingArticle article = new AccountingArticle();
        article.setCode("AR_BT_UD_EA");
        article.setAccountingCode(accountingCode(em, "706000"));
        em.persist(article);
        Tax tax = new Tax();
        tax.setCode(unique("TAX_11"));
        tax.setPercent(new BigDecimal("11"));
        tax.setAccountingCode(accountingCode(em, "445710"));
        em.persist(tax);

        Invoice invoice = new Invoice();
        invoice.setBillingAccount(subscription.getUserAccount().getBillingAccount());
        invoice.setSubscription(subscription);
        invoice.setSeller(seller);
        invoice.setStatus(InvoiceStatusEnum.VALIDATED);
        invoice.setInvoiceNumber(number());
        invoice.setInvoiceDate(Utils.generateDate(2024, 2, 5));
        invoice.setDueDate(Utils.generateDate(2024, 3, 5));
        // 200 without tax plus 11% of 200 = 22 gives 222. The line below repeats the same amounts.
        invoice.setAmountWithoutTax(new BigDecimal("200"));
        invoice.setAmountTax(new BigDecimal("22"));
        invoice.setAmountWithTax(new BigDecimal("222"));
        em.persist(invoice);
        InvoiceLine line = new InvoiceLine();
        line.setInvoice(invoice);
        line.setBillingAccount(invoice.getBillingAccount());
        line.setSubscription(subscription);
        line.setAccountingArticle(article);
        line.setTax(tax);
        line.setTaxRate(tax.getPercent());
        line.setLabel("Energie active");
        // 400 kWh × 0.5 = 200, matching the amount without tax.
        line.setQuantity(new BigDecimal("400"));
        line.setUnitPrice(new BigDecimal("0.5"));
        line.setAmountWithoutTax(new BigDecimal("200"));
        line.setAmountTax(new BigDecimal("22"));
        line.setAmountWithTax(new BigDecimal("222"));
        // The line covers 1 Jan to 1 Feb 2024, the January period the invoice bills.
        line.setValidity(new DatePeriod(Utils.generateDate(2024, 1, 1), Utils.generateDate(2024, 2, 1)));
        em.persist(line);
        invoice.getInvoiceLines().add(line);

        RecordedInvoice recorded = new RecordedInvoice();
        recorded.setCode(unique("AO"));
        // Type "I" marks the account operation as an invoice. As a debit it carries the invoice's
        // with-tax amount and due date.
        recorded.setType("I");
        recorded.setSeller(seller);
        recorded.setCustomerAccount(customerAccount);
        recorded.setInvoice(invoice);
        recorded.getInvoices().add(invoice);
        recorded.setTransactionCategory(OperationCategoryEnum.DEBIT);
        recorded.setTransactionDate(invoice.getInvoiceDate());
        recorded.setDueDate(invoice.getDueDate());
        recorded.setAmount(invoice.getAmountWithTax());
        recorded.setAmountWithoutTax(invoice.getAmountWithoutTax());
        em.persist(recorded);
        // piece is a long and is boxed to Long in the array, next to the two generated ids.
        return new Long[] { invoice.getId(), recorded.getId(), piece };
    }

    /**
     * Creates a new accounting code on each call, with no lookup by code.
     */
    private static AccountingCode accountingCode(EntityManager em, String code) {
        AccountingCode accountingCode = new AccountingCode();
        accountingCode.setCode(code);
        accountingCode.setDescription("Compte " + code);
        em.persist(accountingCode);
        return accountingCode;
    }

    /** A unique numeric code (the exports read some codes as numbers). */
    static String number() {
        // Math.random() × 900,000,000 truncates to 0 … 899,999,999. Adding 100,000 gives 100,000 …
        // 900,099,999, always at least six digits.
        return String.valueOf(100_000 + (int) (Math.random() * 900_000_000));
    }
}
