/*
 * Builds factu test data in the caller's EntityManager. The constructor persists a seller,
 * customer, customer account, billing account, user account, billing cycle and one active
 * subscription, then opens a first billing run. invoice() and line() attach to the current run,
 * and nextRun() swaps in a fresh run, so only later invoices belong to it. Hierarchy codes carry a
 * random suffix so instances don't collide, while shared reference data (offer, articles,
 * categories, invoice types, currency) is found by fixed code and persisted only when absent.
 */
package eec.epi.scripts.factu;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.article.AccountingArticle;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.BillingRunStatusEnum;
import org.cyberix.model.billing.Currency;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceCategory;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceLineStatusEnum;
import org.cyberix.model.billing.InvoiceStatusEnum;
import org.cyberix.model.billing.InvoiceSubCategory;
import org.cyberix.model.billing.InvoiceType;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.billing.TradingLanguage;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.shared.Address;
import org.cyberix.model.shared.Name;
import org.cyberix.model.admin.Seller;

/** An account hierarchy with one subscription, and the invoices, lines and reference data the factu scripts read. */
class FactuData {

    final EntityManager em;
    /**
     * Eight hex characters of a random UUID. named() appends them to codes and descriptions, and
     * they also appear in the billing account name and temporary invoice numbers.
     */
    final String suffix = UUID.randomUUID().toString().substring(0, 8);
    final Seller seller;
    final BillingAccount billingAccount;
    final UserAccount userAccount;
    final OfferTemplate offer;
    final Subscription subscription;
    final BillingCycle cycle;
    /**
     * Not final because nextRun() replaces it. invoice(), and line() given a null invoice, read
     * the current value.
     */
    BillingRun billingRun;

    /** The hierarchy on an offer of that code, whose voltage range (cf_domaine_tension) is given. */
    FactuData(EntityManager em, String offerCode, String voltageRange) {
        // Each entity is persisted after the ones it references: customer, customer account,
        // billing account, user account, then subscription.
        this.em = em;
        seller = named(new Seller(), "SELLER");
        Address address = new Address();
        address.setAddress1("1 rue de la Mairie");
        address.setZipCode("98800");
        address.setCity("Nouméa");
        seller.setAddress(address);
        em.persist(seller);
        Customer customer = named(new Customer(), "CUST");
        em.persist(customer);
        CustomerAccount customerAccount = named(new CustomerAccount(), "CA");
        customerAccount.setCustomer(customer);
        em.persist(customerAccount);
        billingAccount = named(new BillingAccount(), "BA");
        billingAccount.setCustomerAccount(customerAccount);
        // Each hierarchy gets its own TradingCurrency row, while the XPF Currency beneath it is
        // shared.
        billingAccount.setTradingCurrency(tradingCurrency());
        TradingLanguage language = new TradingLanguage();
        language.setLanguageCode("FRA");
        em.persist(language);
        billingAccount.setTradingLanguage(language);
        Name name = new Name();
        name.setLastName("Dupont " + suffix);
        billingAccount.setName(name);
        Address baAddress = new Address();
        baAddress.setAddress1("2 route du Port");
        baAddress.setZipCode("98800");
        baAddress.setCity("Nouméa");
        billingAccount.setAddress(baAddress);
        em.persist(billingAccount);
        userAccount = named(new UserAccount(), "UA");
        userAccount.setBillingAccount(billingAccount);
        em.persist(userAccount);
        // Offers are shared by code, so the voltage range and usage type are set only when the
        // offer is first created. A later call with the same offer code keeps the first
        // voltageRange, whatever value it passes.
        offer = byCode(OfferTemplate.class, offerCode);
        if (offer.getId() == null) {
            offer.setCfValue("cf_domaine_tension", voltageRange);
            offer.setCfValue("cf_type_usage", "PARTICULIER");
            em.persist(offer);
        }
        cycle = named(new BillingCycle(), "CYCLE");
        em.persist(cycle);
        subscription = named(new Subscription(), "SUB");
        subscription.setOffer(offer);
        subscription.setUserAccount(userAccount);
        subscription.setSeller(seller);
        subscription.setBillingCycle(cycle);
        subscription.setStatus(SubscriptionStatusEnum.ACTIVE);
        subscription.setSubscriptionDate(date(2023, 1, 1));
        em.persist(subscription);
        // Leaves a VALIDATED run in billingRun, so invoice() can be called right after
        // construction.
        nextRun();
    }

    /** A new VALIDATED billing run of the cycle, which the invoices made next belong to. */
    BillingRun nextRun() {
        // The previous run stays persisted with its invoices; only this field moves on to the new
        // run.
        billingRun = new BillingRun();
        billingRun.setBillingCycle(cycle);
        billingRun.setStatus(BillingRunStatusEnum.VALIDATED);
        em.persist(billingRun);
        return billingRun;
    }

    /** A DRAFT commercial invoice of the billing account and subscription, in the billing run. */
    Invoice invoice(Date invoiceDate, String amountWithoutTax) {
        Invoice invoice = new Invoice();
        invoice.setBillingAccount(billingAccount);
        invoice.setSeller(seller);
        invoice.setSubscription(subscription);
        invoice.setBillingRun(billingRun);
        // Always the COM type, created on first use through invoiceType().
        invoice.setInvoiceType(invoiceType("COM"));
        invoice.setTradingCurrency(billingAccount.getTradingCurrency());
        invoice.setInvoiceDate(invoiceDate);
        invoice.setDueDate(invoiceDate);
        invoice.setStatus(InvoiceStatusEnum.DRAFT);
        invoice.setAmountWithoutTax(new BigDecimal(amountWithoutTax));
        invoice.setAmountTax(BigDecimal.ZERO);
        // Tax is zero at creation, so the amount with tax and the net to pay equal the amount
        // without tax. For example, "1100" gives 1100 for all three.
        invoice.setAmountWithTax(new BigDecimal(amountWithoutTax));
        invoice.setNetToPay(invoice.getAmountWithTax());
        // Combines the suffix with the invoice date in milliseconds.
        invoice.setTemporaryInvoiceNumber("TMP-" + suffix + "-" + invoiceDate.getTime());
        em.persist(invoice);
        // The in-memory collections of the run and the invoice are filled by hand, because JPA
        // does not maintain the inverse side. Code reading them in the same persistence context
        // therefore sees the new rows.
        billingRun.getInvoices().add(invoice);
        return invoice;
    }

    /** A BILLED line of the invoice: quantity × unit price, no tax, valid over [from, to]. */
    InvoiceLine line(Invoice invoice, String articleCode, String quantity, String unitPrice, Date from, Date to) {
        InvoiceLine line = new InvoiceLine();
        line.setInvoice(invoice);
        line.setBillingAccount(billingAccount);
        // With a null invoice the line is left uninvoiced on the current run.
        line.setBillingRun(invoice != null ? invoice.getBillingRun() : billingRun);
        line.setSubscription(subscription);
        line.setUserAccount(userAccount);
        line.setSeller(seller);
        line.setOfferTemplate(offer);
        line.setAccountingArticle(article(articleCode));
        // The label is the article description, which article() sets to the code for the articles
        // it creates.
        line.setLabel(line.getAccountingArticle().getDescription());
        line.setStatus(InvoiceLineStatusEnum.BILLED);
        line.getValidity().setFrom(from);
        line.getValidity().setTo(to);
        // The value date is the end of the validity period.
        line.setValueDate(to);
        line.setQuantity(new BigDecimal(quantity));
        line.setUnitPrice(new BigDecimal(unitPrice));
        // Exact BigDecimal product; for example, 29.9999 × 10 gives 299.9990. Tax stays zero, so
        // the amount with tax equals the amount without tax.
        line.setAmountWithoutTax(line.getQuantity().multiply(line.getUnitPrice()));
        line.setDiscountAmount(BigDecimal.ZERO);
        line.setTaxRate(BigDecimal.ZERO);
        line.setAmountTax(BigDecimal.ZERO);
        line.setAmountWithTax(line.getAmountWithoutTax());
        em.persist(line);
        if (invoice != null) {
            invoice.getInvoiceLines().add(line);
        }
        return line;
    }

    /** The article of that code, made once (in the category ISCAT_ENERGIE) with the code as description. */
    AccountingArticle article(String code) {
        // The category and subcategory are looked up and made only when the article itself is new.
        // An existing article keeps whatever description and subcategory it already has.
        AccountingArticle article = byCode(AccountingArticle.class, code);
        if (article.getId() == null) {
            InvoiceCategory category = byCode(InvoiceCategory.class, "ICAT_ENERGIE");
            if (category.getId() == null) {
                category.setSortIndex(1);
                em.persist(category);
            }
            InvoiceSubCategory subCategory = byCode(InvoiceSubCategory.class, "ISCAT_ENERGIE");
            if (subCategory.getId() == null) {
                subCategory.setInvoiceCategory(category);
                subCategory.setSortIndex(1);
                em.persist(subCategory);
            }
            article.setDescription(code);
            article.setInvoiceSubCategory(subCategory);
            em.persist(article);
        }
        return article;
    }

    /**
     * Invoice types are shared by code and, when new, persisted with only the code set.
     */
    InvoiceType invoiceType(String code) {
        InvoiceType type = byCode(InvoiceType.class, code);
        if (type.getId() == null) {
            em.persist(type);
        }
        return type;
    }

    private TradingCurrency tradingCurrency() {
        // The XPF Currency is reused when one exists and created with symbol "F" otherwise.
        Currency currency = em.createQuery("select c from Currency c where c.currencyCode = 'XPF'", Currency.class).getResultStream().findFirst()
                .orElseGet(() -> {
                    Currency xpf = new Currency();
                    xpf.setCurrencyCode("XPF");
                    xpf.setSymbol("F");
                    em.persist(xpf);
                    return xpf;
                });
        TradingCurrency tradingCurrency = new TradingCurrency();
        tradingCurrency.setCurrency(currency);
        tradingCurrency.setCurrentRate(BigDecimal.ONE);
        em.persist(tradingCurrency);
        return tradingCurrency;
    }

    /**
     * Gives each hierarchy entity a unique code and description. For example, "BA" with suffix
     * 1a2b3c4d gives code "BA-1a2b3c4d" and description "BA 1a2b3c4d".
     */
    private <T extends BusinessEntity> T named(T entity, String prefix) {
        entity.setCode(prefix + "-" + suffix);
        entity.setDescription(prefix + " " + suffix);
        return entity;
    }

    /** The entity of that code, or a new unsaved one carrying the code. */
    <T extends BusinessEntity> T byCode(Class<T> type, String code) {
        // The JPQL entity name is the class's simple name, so this relies on the entity name
        // matching it. A missing entity is built through the no-argument constructor and returned
        // unsaved, with a null id. A reflection failure becomes an IllegalStateException.
        return em.createQuery("select e from " + type.getSimpleName() + " e where e.code = :code", type).setParameter("code", code).getResultStream()
                .findFirst().orElseGet(() -> {
                    try {
                        T entity = type.getDeclaredConstructor().newInstance();
                        entity.setCode(code);
                        return entity;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
    }

    /**
     * Midnight of the day in the JVM's default time zone, with a 1-based month; date(2025, 2, 28)
     * is 28 February.
     */
    static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
