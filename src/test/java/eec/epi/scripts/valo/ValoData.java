/*
 * Builds, through one entity manager, the graph a rating script needs, persisting each entity as
 * it goes with parents before children. The constructor makes the account chain down to a
 * subscription and service instance, a 10 % tax reached through a tax class mapping, and a charge
 * template with its price plan. The other methods hang a PDS, price versions and lines, meters,
 * readings and the operation to rate onto that graph. releve() reads the pds field that pds()
 * sets, so call pds() first when readings must belong to the PDS. The caller owns the transaction.
 */
package eec.epi.scripts.valo;

import eec.epi.constant.enums.pds.StatusPds;
import eec.epi.constant.enums.pds.TypeRaccordement;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.RecurringChargeInstance;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.Tax;
import org.cyberix.model.billing.TaxClass;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.catalog.ChargeTemplate;
import org.cyberix.model.catalog.PricePlanMatrix;
import org.cyberix.model.catalog.PricePlanMatrixColumn;
import org.cyberix.model.catalog.PricePlanMatrixLine;
import org.cyberix.model.catalog.PricePlanMatrixValue;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.compteur.Compteur;
import org.cyberix.model.cpq.enums.VersionStatusEnum;
import org.cyberix.model.mediation.Access;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.pds.Pds;
import org.cyberix.model.releve.Releve;
import org.cyberix.model.tax.TaxMapping;

/** Test data of the rating scripts: a subscription on a PDS, a charge with a price plan taxed at 10 %, its wallet operation. */
class ValoData {

    final EntityManager em;
    /**
     * Eight characters of a random UUID, appended to every code and number this instance makes, so
     * setups in the same database don't share codes.
     */
    final String key = UUID.randomUUID().toString().substring(0, 8);
    Subscription subscription;
    ServiceInstance serviceInstance;
    TaxClass taxClass;
    ChargeTemplate chargeTemplate;
    PricePlanMatrix pricePlan;
    Pds pds;

    ValoData(EntityManager em) {
        this.em = em;
        Seller seller = named(new Seller());
        CustomerAccount customerAccount = named(new CustomerAccount());
        BillingAccount billingAccount = new BillingAccount();
        billingAccount.setCustomerAccount(customerAccount);
        named(billingAccount);
        UserAccount userAccount = new UserAccount();
        userAccount.setBillingAccount(billingAccount);
        named(userAccount);
        subscription = new Subscription();
        subscription.setUserAccount(userAccount);
        subscription.setSeller(seller);
        named(subscription);
        serviceInstance = new ServiceInstance();
        serviceInstance.setSubscription(subscription);
        named(serviceInstance);
        Tax tax = named(new Tax());
        tax.setPercent(BigDecimal.TEN);
        taxClass = named(new TaxClass());
        // Links the tax class to the 10 % tax; the charge template below carries this class.
        TaxMapping mapping = new TaxMapping();
        mapping.setChargeTaxClass(taxClass);
        mapping.setTax(tax);
        em.persist(mapping);
        chargeTemplate = new ChargeTemplate();
        chargeTemplate.setTaxClass(taxClass);
        named(chargeTemplate);
        pricePlan = new PricePlanMatrix();
        pricePlan.setChargeTemplate(chargeTemplate);
        named(pricePlan);
    }

    /** A PDS of the subscription (its access point), active. */
    Pds pds(TypeRaccordement type) {
        // Kept in the field so later readings are placed on this PDS; a second call replaces it.
        pds = new Pds();
        pds.setIdPds("PDS-" + key);
        pds.setStatutPds(StatusPds.ACTIF.getValue());
        pds.setTypeRaccordement(type);
        em.persist(pds);
        Access access = new Access();
        // The Access user id equals the PDS id, linking the subscription to the PDS; a
        // subscription without such an Access is refused by the scripts.
        access.setAccessUserId(pds.getIdPds());
        access.setSubscription(subscription);
        em.persist(access);
        return pds;
    }

    PricePlanMatrixVersion version(LocalDate from, LocalDate to, String price) {
        PricePlanMatrixVersion version = new PricePlanMatrixVersion();
        version.setPricePlanMatrix(pricePlan);
        // Published, valid from the given day up to the given day, or open-ended when to is null.
        version.setStatus(VersionStatusEnum.PUBLISHED);
        version.getValidity().setFrom(date(from));
        version.getValidity().setTo(to == null ? null : date(to));
        // The price is null for versions whose amounts sit on their lines.
        version.setPrice(price == null ? null : new BigDecimal(price));
        em.persist(version);
        return version;
    }

    /** A line of the version: its amount and, per column code, a Boolean or String value. */
    void line(PricePlanMatrixVersion version, String amount, Object... columnValues) {
        PricePlanMatrixLine line = new PricePlanMatrixLine();
        line.setPricePlanMatrixVersion(version);
        line.setValue(new BigDecimal(amount));
        em.persist(line);
        // Values come in code/value pairs, so "Nombre Fils", "[2;2]" makes one column; an odd
        // count fails with ArrayIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < columnValues.length; i += 2) {
            // Each value gets a new column, even when the code repeats across lines.
            PricePlanMatrixColumn column = new PricePlanMatrixColumn();
            column.setCode((String) columnValues[i]);
            em.persist(column);
            PricePlanMatrixValue value = new PricePlanMatrixValue();
            value.setPricePlanMatrixLine(line);
            value.setPricePlanMatrixColumn(column);
            if (columnValues[i + 1] instanceof Boolean) {
                value.setBooleanValue((Boolean) columnValues[i + 1]);
            } else {
                // Anything that is not a Boolean is cast to String, so other types fail with
                // ClassCastException.
                value.setStringValue((String) columnValues[i + 1]);
            }
            em.persist(value);
        }
    }

    Compteur compteur(Integer nbFils, String gamme, Float classe) {
        Compteur compteur = new Compteur();
        // The number is built from the key only, so every meter of one instance gets the same
        // number.
        compteur.setNumCompteur("C-" + key);
        compteur.setNbFils(nbFils);
        compteur.setGamme(gamme);
        compteur.setClasse(classe);
        em.persist(compteur);
        return compteur;
    }

    Releve releve(Compteur compteur, LocalDate day) {
        Releve releve = new Releve();
        // Takes the current pds field, which stays null until pds() is called; the meter may be
        // null too.
        releve.setPds(pds);
        releve.setCompteur(compteur);
        releve.setDateReleve(date(day));
        em.persist(releve);
        return releve;
    }

    /** The operation to rate, on a charge of the template, over [start, end). */
    WalletOperation walletOperation(LocalDate start, LocalDate end) {
        RecurringChargeInstance chargeInstance = new RecurringChargeInstance();
        chargeInstance.setChargeTemplate(chargeTemplate);
        chargeInstance.setSubscription(subscription);
        chargeInstance.setServiceInstance(serviceInstance);
        named(chargeInstance);
        WalletOperation walletOperation = new WalletOperation();
        walletOperation.setChargeInstance(chargeInstance);
        walletOperation.setSubscription(subscription);
        walletOperation.setServiceInstance(serviceInstance);
        // The billing account and seller are taken from the subscription's chain, so the operation
        // agrees with its charge instance.
        walletOperation.setBillingAccount(subscription.getUserAccount().getBillingAccount());
        walletOperation.setSeller(subscription.getSeller());
        walletOperation.setStartDate(date(start));
        walletOperation.setEndDate(date(end));
        // The operation date is the start day.
        walletOperation.setOperationDate(date(start));
        named(walletOperation);
        return walletOperation;
    }

    static Date date(LocalDate day) {
        // Midnight of that day in the JVM's default zone.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static LocalDate day(int month, int dayOfMonth) {
        // One fixed year for all tests, so month lengths and day counts don't depend on when the
        // tests run.
        return LocalDate.of(2024, month, dayOfMonth);
    }

    /**
     * Sets the code to the simple class name, a dash and the key, persists the entity and returns
     * it, so calls can wrap a new entity inline.
     */
    private <T extends org.cyberix.model.BusinessEntity> T named(T entity) {
        entity.setCode(entity.getClass().getSimpleName() + "-" + key);
        em.persist(entity);
        return entity;
    }
}
