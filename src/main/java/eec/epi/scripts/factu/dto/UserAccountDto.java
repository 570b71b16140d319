/*
 * Builds the XML "userAccount" elements of an invoice, one per user account, serialized through
 * XStream. The public getUserAccounts gathers the invoice's user accounts and skips child accounts
 * when the hierarchy is displayed. For each remaining account it builds category and subscription
 * DTOs and fills subscription custom fields from a meter reading. It then appends each
 * subscription's thirteen-month consumption and subscribed-power history. Only after every account
 * is built does it rewrite quantity and unit price of the discount and HTA adjustment lines,
 * reading the subscriptions and categories lists that earlier steps filled.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import eec.epi.OCUtils;
import eec.epi.Utils;
import eec.epi.constant.enums.offre.Offre;
import eec.epi.constant.enums.releve.TypeEnergie;
import eec.epi.scripts.factu.TariffsSpecial;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.commons.utils.InvoiceCategoryComparatorUtils;
import org.cyberix.model.billing.CategoryInvoiceAgregate;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceAgregate;
import org.cyberix.model.billing.InvoiceConfiguration;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.conso.HistoConso;
import org.cyberix.model.rating.EDR;
import org.cyberix.model.releve.Releve;
import org.cyberix.service.EpiConsoService;
import org.cyberix.service.EpiHistoConsoService;
import org.cyberix.service.XmlFacturationService;
import org.cyberix.service.billing.impl.WalletOperationService;

@XStreamAlias("userAccount")
public class UserAccountDto {
    /**
     * The five annotated fields become XML attributes; the two unannotated lists below are written
     * as child elements.
     */
    @XStreamAsAttribute
    private String code;
    @XStreamAsAttribute
    private String description;
    @XStreamAsAttribute
    private String jobTitle;
    @XStreamAsAttribute
    private String registrationNo;
    @XStreamAsAttribute
    private String vatNo;

    /**
     * Code in this class treats index 0 as the account's main subscription, for offer type, tariff
     * code and the reading lookup.
     */
    List<SubscriptionDto> subscriptions;
    List<CategoryDto> categories;


    /**
     * Identity fields are copied from the entity, while both lists are stored as the references
     * passed in, so later changes to them show in this DTO.
     */
    public UserAccountDto(UserAccount userAccount, List<SubscriptionDto> subscriptions,
        List<CategoryDto> categories){
        this.code = userAccount.getCode();
        this.description = userAccount.getDescription();
        this.jobTitle = userAccount.getJobTitle();
        this.registrationNo = userAccount.getRegistrationNo();
        this.vatNo = userAccount.getVatNo();
        this.subscriptions = subscriptions;
        this.categories = categories;
    }

    public static List<UserAccountDto> getUserAccounts(Invoice invoice, InvoiceConfiguration invoiceConfiguration,
        XmlFacturationService xmlFactServ, Date invoiceDate) {
        List<UserAccountDto> userAccounts = new ArrayList<>();
        for (UserAccount userAccount : getUserAccounts(invoice, invoiceConfiguration)) {
            // With hierarchy display on, accounts having a parent produce no element, so only
            // top-level accounts appear.
            if (!(invoiceConfiguration.isDisplayUserAccountHierarchy() && userAccount.getParentUserAccount() != null)) {
                List<CategoryInvoiceAgregate> categoryInvoiceAgregates = new ArrayList<>();
                for (InvoiceAgregate invoiceAgregate : invoice.getInvoiceAgregates()) {
                    // Garde les agrégats de catégorie rattachés au compte utilisateur.
                    if (invoiceAgregate instanceof CategoryInvoiceAgregate &&
                        isValidCategoryInvoiceAgregate(userAccount, (CategoryInvoiceAgregate) invoiceAgregate)) {
                        categoryInvoiceAgregates.add((CategoryInvoiceAgregate) invoiceAgregate);
                    }
                }
                categoryInvoiceAgregates.sort(InvoiceCategoryComparatorUtils.getInvoiceCategoryComparator());
                // A subscription resolved from the invoice becomes the only SubscriptionDto.
                // Without one, the subscription list comes from SubscriptionDto.create for the
                // whole user account.
                Subscription subscriptionInv = OCUtils.getSubscription(invoice);
                List<CategoryDto> categories = CategoryDto.createList(invoice, subscriptionInv, xmlFactServ, invoiceDate);
                UserAccountDto userAccountDto;
                if(subscriptionInv != null) {
                    userAccountDto = new UserAccountDto(userAccount, Collections.singletonList(
                        new SubscriptionDto(subscriptionInv, xmlFactServ, invoiceDate)), categories);
                }
                else{
                    userAccountDto = new UserAccountDto(userAccount,
                        SubscriptionDto.create(userAccount, xmlFactServ, invoiceDate), categories);
                }
                // Reading-derived fields are set on every subscription DTO of the account before
                // the history loop adds its own entries.
                userAccountDto.setSubscriptionCustomFields(invoice, subscriptionInv, xmlFactServ);
                for(SubscriptionDto subscription : userAccountDto.getSubscriptions()) {
                    ajoutHistorique(subscriptionInv, subscription, invoiceDate, xmlFactServ.getHistoConsoService());
                }
                userAccounts.add(userAccountDto);
            }
        }
        // Runs once all accounts are built; each account needs at least one subscription, because
        // the offer and tariff code are read from index 0.
        changeQuantityUnitPriceForInvoice(userAccounts);
        return userAccounts;
    }


    /**
     * Loads history from the date twelve months before the invoice date (day set to 1 via
     * Utils.setDayToDate) up to the invoice date. For an invoice dated mid-March, that window
     * starts in March of the previous year.
     */
    private static void ajoutHistorique(Subscription subscriptionInv, SubscriptionDto subscription, Date invoiceDate,
        EpiHistoConsoService epiHistoConsoService) {
        List<HistoConso> histos = epiHistoConsoService.findAllBySubscriptionAndDateBetween(subscription.getId(),
            Utils.setDayToDate(Utils.addPeriodToDate(invoiceDate, Calendar.MONTH, -12), 1, false), invoiceDate);
        HistoConso.recalculDesEstime(histos);
        // Slot 0 holds the invoice month's rows and slot 1 the same month a year earlier; only BT
        // offers fill them, and they drive the InfoConso summary below.
        List<HistoConso> [] ea = new List[]{new ArrayList<>(),new ArrayList<>()};

        // For each history type, 13 monthly slots are walked oldest first. i=12 is the month a
        // year back and i=0 is the invoice month. Non-BT offers ignore the oldest slot, so 12
        // points are emitted per type. BT offers store oldest-slot rows only in ea[1] and emit the
        // rest.
        histos.stream().collect(Collectors.groupingBy(HistoConso::getType)).forEach((k,v)-> {
            Calendar cal = new GregorianCalendar();
            cal.setTime(invoiceDate);
            cal.add(Calendar.MONTH, -12);
            for(int i = 12 ; i >= 0 ; i--) {
                // A row belongs to the month containing its end date, not its start date.
                List<HistoConso> hc = v.stream().filter(hc1 -> Utils.isSameMonth(cal, hc1.getDateFin())).collect(Collectors.toList());
                if(!hc.isEmpty()) {
                    if(subscription.isOfferBT()){
                        if(i==12){
                            ea[1].addAll(hc);
                        }else{
                            hc.forEach(histoConso -> subscription.addConso(new HistoriqueConsomationDto(histoConso)));
                        }
                        if(i==0){
                            ea[0].addAll(hc);
                        }
                    }else if(i!=12) {
                        hc.forEach(histoConso -> subscription.addConso(new HistoriqueConsomationDto(histoConso)));
                    }
                }else if(i!=12){
                    subscription.addConso(new HistoriqueConsomationDto(cal.getTime(), k, false, BigDecimal.ZERO, subscription.isOfferBT()));
                }
                cal.add(Calendar.MONTH, 1);
            }
            // The average power factor is computed over every row of that type in the window,
            // including the oldest month that is not displayed.
            if(k.equals("COSINUS_PHI_BASE")){
                subscription.getCustomFields().add(new CustomFieldDto("cf_cosphi_moyen","CosinusPhi moyen",null, HistoConso.getConsoMoyenne(v).toString()));
            }
        });


        // Power history goes after all typed consumption entries and always adds 13 points, one
        // per slot including the oldest.
        subscription.getConsos().addAll(createHistoriquePuissanceSouscrite(subscriptionInv, subscription, invoiceDate));
        
        if(subscription.isOfferBT()){
            if(!ea[0].isEmpty()) {
                BigDecimal qttConsoActuel = ea[0].stream().map(HistoConso::getQuantite).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal qttConsoAnneePrecedente = ea[1].stream().map(HistoConso::getQuantite).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // The period spans from the earliest start date to the latest end date among the
                // invoice-month rows.
                long nbJour = Utils.getDaysBetweenDates(ea[0].stream().min(Comparator.comparing(HistoConso::getDateDebut)).get().getDateDebut(),
                    ea[0].stream().max(Comparator.comparing(HistoConso::getDateFin)).get().getDateFin());
                // Daily average = invoice-month quantity / days, at 2 decimals HALF_UP. For
                // example, 300 over 30 days gives 10.00. The evolution compares the same month a
                // year earlier with the invoice month.
                subscription.setInfoConso(new InfoConsoDto(qttConsoActuel.equals(BigDecimal.ZERO)?BigDecimal.ZERO:qttConsoActuel.divide(BigDecimal.valueOf(nbJour), 2, RoundingMode.HALF_UP),
                    new BigDecimal("11.18"),InfoConsoDto.calculateEvolution(qttConsoAnneePrecedente,qttConsoActuel)));
            }else{
                // With no invoice-month rows, both the daily average and the evolution are
                // reported as zero.
                subscription.setInfoConso(new InfoConsoDto(BigDecimal.ZERO,new BigDecimal("11.18"),BigDecimal.ZERO));
            }
        }
    }

    /**
     * Returns 13 monthly entries, oldest first, taking cf_puissance_souscrite as valued at each
     * month's date. A null subscription or missing value yields zero. A value like "36" becomes
     * 36.0, while a non-numeric value throws NumberFormatException.
     */
    public static List<HistoriqueConsomationDto> createHistoriquePuissanceSouscrite(Subscription subscription, SubscriptionDto subscriptionDto, Date invoiceDate) {
        List<HistoriqueConsomationDto> histos = new ArrayList<>();
        Calendar cal = new GregorianCalendar();
        cal.setTime(invoiceDate);
        cal.add(Calendar.MONTH, -12);
        for(int i = 12 ; i >= 0 ; i--) {
            Object val = subscription != null ? subscription.getCfValue("cf_puissance_souscrite", cal.getTime()) : null;
            if(val != null){
                histos.add(new HistoriqueConsomationDto(cal.getTime(), "PUISSANCE_SOUSCRITE_BASE", false
                    , BigDecimal.valueOf(Double.parseDouble(val.toString())),subscriptionDto.isOfferBT()));
            }else{
                histos.add(new HistoriqueConsomationDto(cal.getTime(), "PUISSANCE_SOUSCRITE_BASE", false
                    , BigDecimal.ZERO, subscriptionDto.isOfferBT()));
            }
            cal.add(Calendar.MONTH, 1);
        }
        return histos;
    }

    /**
     * Fills transformer power, phase, address, reading nature and solar meter number on every
     * subscription DTO. The values come from the reading behind the first subscription's energy
     * consumption, so all subscriptions share them.
     */
    private void setSubscriptionCustomFields(Invoice invoice, Subscription subscriptionInv, XmlFacturationService xmlService) {
        Integer puissanceTransformateur = null;
        String phase = null;
        String adresse = null;
        String natureReleve = null;
        String numeroComteurSolaire = null;

        SubscriptionDto subscriptionDto = (subscriptions != null && !subscriptions.isEmpty()) ? subscriptions.get(0) : null;
        Conso conso = getConso(subscriptionDto, invoice,xmlService.getWalletOperationService(), xmlService.getConsoService());
        // getConso only returns a Conso whose effective measure and reading are present, so this
        // chain cannot hit a null measure.
        Releve releve = conso != null
            ? conso.getEffectiveMesure().getReleve()
            : null;
        // Solar BT offers with no reading from a Conso fall back to the subscription's latest
        // reading, if it has one. Only this path sets the solar meter number.
        if(releve == null && subscriptionInv != null && subscriptionInv.getOffer().getCode().equals("OFFRE_BT_SOLAIRE")){
            releve = xmlService.getRelevService().findLatestReleveBySubscriptionId(subscriptionInv.getId());
            if (releve != null) {
                numeroComteurSolaire = releve.getCompteur().getNumCompteur();
                natureReleve = "relevée";
            }
        }
        // After the solar fallback the conso is still null, so the nature written here stays
        // "relevée". A meter with 4 wires is reported as three-phase; any other count is
        // single-phase.
        if (releve != null) {
            puissanceTransformateur = releve.getPds().getPuissanceTransformateur();
            phase = releve.getCompteur().getNbFils() == 4 ? "Triphasé" : "Monophasé";
            adresse = releve.getPds().getInfoAdresse();
            natureReleve = conso != null && conso.isEstime() ? "estimée" : "relevée";
        }
        // If no reading is found, every field is passed as null, which clears any earlier values
        // on the DTOs.
        for(SubscriptionDto subscription : subscriptions) {
            subscription.setCustomFields(puissanceTransformateur, phase, adresse, natureReleve,numeroComteurSolaire);
        }
    }

    /**
     * The first subscription's offer code must match an Offre constant, or valueOf throws
     * IllegalArgumentException. HTA accounts get the discount rewrite as well as their own
     * adjustments.
     */
    private static void changeQuantityUnitPriceForInvoice(List<UserAccountDto> userAccounts) {
        for(UserAccountDto userAccountDto : userAccounts){
            Offre offer = Offre.valueOf(userAccountDto.getSubscriptions().get(0).getOfferCode());
            if(offer.isHTA()){
                changeQuantityUnitPriceForHTA(userAccountDto);
            }else{
                changeQuantityUnitPriceForRemise(userAccountDto);
            }
        }
    }

    /**
     * Sets each majoration or minoration line's quantity to the total pre-tax amount of the
     * AR_HTA_EA lines. Unit price becomes amount / quantity as a percentage at 4 decimals HALF_UP.
     * For example, amount 50 over 1000 gives 0.0500 × 100 = 5.0000.
     */
    private static void changeQuantityUnitPriceForHTA(UserAccountDto userAccountDto) {
        changeQuantityUnitPriceForRemise(userAccountDto);
        BigDecimal eActive = CategoryDto.getTotalAmountWithoutTaxByMatchingArticleCode(userAccountDto.getCategories(),"AR_HTA_EA");
        for(String s : new String[]{"AR_HTA_MAJO_COUT_EA","AR_HTA_MINO_COUT_EA"}){
            InvoiceArticleLineDto majoMino = CategoryDto.getILByArticleCode(userAccountDto.getCategories(),s);
            if(majoMino != null){
                majoMino.setQuantity(eActive);
                // With zero active energy the quantity is still set to zero, but the unit price is
                // left as it was, which avoids dividing by zero.
                if(majoMino.getQuantity().signum() != 0){
                    majoMino.setUnitPrice(majoMino.getAmountWithoutTax().divide(majoMino.getQuantity(), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)));
                }
            }
        }
    }

    /**
     * Uses the special-tariff code from the first subscription's cf_code_tarif_special field. If
     * the code, the tariff or the AR_REMISES line is missing, nothing changes.
     */
    private static void changeQuantityUnitPriceForRemise(UserAccountDto userAccountDto) {
        CustomFieldDto tfs = userAccountDto.getSubscriptions().get(0).getCustomField("cf_code_tarif_special");
        if(tfs != null){
            TariffsSpecial tf = TariffsSpecial.fromCode(tfs.value);
            if(tf != null){
                InvoiceArticleLineDto remises = CategoryDto.getILByArticleCode(userAccountDto.getCategories(),"AR_REMISES");
                if(remises != null){
                    remises.setLabel(tf.getLabel());
                    // The quantity is reset, then rebuilt as the sum of the pre-tax amounts of the
                    // lines whose article codes are keys of the tariff's eligible-article map;
                    // absent articles add nothing.
                    remises.setQuantity(BigDecimal.ZERO);
                    tf.getEligibleArticles().keySet().forEach(ar->{
                        InvoiceArticleLineDto tmp = CategoryDto.getILByArticleCode(userAccountDto.getCategories(),ar);
                        if(tmp != null){
                            remises.addQuantity(tmp.getAmountWithoutTax());
                        }
                    });
                    if(remises.getQuantity().signum() != 0){
                        // Unit price = discount amount / eligible base, as a percentage at 3
                        // decimals HALF_DOWN. For example, -25 over 400+100 gives -0.050 × 100 =
                        // -5.000.
                        remises.setUnitPrice(remises.getAmountWithoutTax().divide(remises.getQuantity(), 3, RoundingMode.HALF_DOWN).multiply(new BigDecimal(100)));
                    }
                }
            }
        }
    }

    /**
     * Finds the consumption behind the first energy line whose article matches. HTA uses exactly
     * AR_HTA_EA. Other offers use AR_BT_<capitals>_EA with an optional _JOUR, _NUIT, _HC or _HP
     * suffix. So AR_BT_X_EA_HP matches, while AR_BT_X_EA_PTE does not, since matches needs the
     * whole code.
     */
    private Conso getConso(SubscriptionDto subscriptionDto, Invoice invoice, WalletOperationService walletOperationService, EpiConsoService consoService) {
        if(subscriptionDto != null) {
            String article = Offre.getTypeEnergie(subscriptionDto.getOfferCode()).equals(TypeEnergie.HTA) ? "AR_HTA_EA" : "AR_BT_([A-Z]+)_EA(|_(JOUR|NUIT|HC|HP))";
            for (InvoiceLine invoiceLine : invoice.getInvoiceLines()) {
                if (invoiceLine.getAccountingArticle().getCode().matches(article)) {
                    for (RatedTransaction ratedTransaction : invoiceLine.getRatedTransactions()) {
                        EDR edr = ratedTransaction.getEdr();
                        // When the transaction has no EDR directly, the EDR of its first wallet
                        // operation is used instead.
                        if (edr == null) {
                            List<WalletOperation> walletOperations = walletOperationService.listByRatedTransactionId(ratedTransaction.getId());
                            if (walletOperations != null && !walletOperations.isEmpty()) {
                                edr = walletOperations.get(0).getEdr();
                            }
                        }
                        if (edr != null) {
                            // The EDR's origin record must hold a numeric Conso id; otherwise
                            // Long.parseLong throws NumberFormatException.
                            Conso conso = consoService.findById(Long.parseLong(edr.getOriginRecord()));
                            if (conso != null && conso.getEffectiveMesure() != null && conso.getEffectiveMesure().getReleve() != null) {
                                // The first Conso with an effective measure and reading wins;
                                // later lines and transactions are not examined.
                                return conso;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The invoice's own subscription decides the account when there is one. Otherwise the billing
     * account supplies parent accounts when the hierarchy is displayed, or all of its accounts
     * when it is not. Accounts named on category aggregates are always added. The HashSet merges
     * duplicates and sets the order of the resulting DTO list.
     */
    public static Set<UserAccount> getUserAccounts(Invoice invoice, InvoiceConfiguration invoiceConfiguration) {
        Set<UserAccount> userAccounts = new HashSet<>();
        if (invoice.getSubscription() != null) {
            userAccounts.add(invoice.getSubscription().getUserAccount());
        }
        if (userAccounts.isEmpty()) {
            if (invoiceConfiguration.isDisplayUserAccountHierarchy()) {
                userAccounts.addAll(invoice.getBillingAccount().getParentUserAccounts());
            } else {
                userAccounts.addAll(invoice.getBillingAccount().getUsersAccounts());
            }
        }
        // Add user Accounts from invoice aggregates
        userAccounts.addAll(getUserAccounts(invoice.getInvoiceAgregates()));
        return  userAccounts;
    }

    /**
     * Only category aggregates with a non-null user account contribute; a null or empty list
     * yields an empty set.
     */
    private static Set<UserAccount> getUserAccounts(List<InvoiceAgregate> invoiceAgregates) {
        Set<UserAccount> userAccounts = new HashSet<>();
        if (invoiceAgregates != null && !invoiceAgregates.isEmpty()) {
            for (InvoiceAgregate invoiceAgregate : invoiceAgregates) {
                if(invoiceAgregate instanceof CategoryInvoiceAgregate &&
                    ((CategoryInvoiceAgregate) invoiceAgregate).getUserAccount() != null) {
                    userAccounts.add(((CategoryInvoiceAgregate) invoiceAgregate).getUserAccount());
                }
            }
        }
        return userAccounts;
    }

    /**
     * A null account matches only aggregates without an account. Otherwise the ids must be equal,
     * and an account with a null id matches nothing.
     */
    private static boolean isValidCategoryInvoiceAgregate(UserAccount userAccount,
        CategoryInvoiceAgregate categoryInvoiceAgregate) {
        if (userAccount == null) {
            return categoryInvoiceAgregate.getUserAccount() == null;
        } else {
            Long uaId = userAccount.getId();
            return categoryInvoiceAgregate.getUserAccount() != null && uaId != null
                && uaId.equals(categoryInvoiceAgregate.getUserAccount().getId());
        }
    }

    /**
     * Searches only the first category's subcategories and returns the first code match, or null.
     * It expects at least one category.
     */
    public SubCategoryDto getSubCategorie(String code) {
        return categories.get(0).getSubCategories().stream().filter(subCat -> subCat.getCode().equals(code)).findFirst().orElse(null);
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getRegistrationNo() {
        return registrationNo;
    }

    public String getVatNo() {
        return vatNo;
    }

    public List<SubscriptionDto> getSubscriptions() {
        return subscriptions;
    }

    public List<CategoryDto> getCategories() {
        return categories;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public void setRegistrationNo(String registrationNo) {
        this.registrationNo = registrationNo;
    }

    public void setVatNo(String vatNo) {
        this.vatNo = vatNo;
    }

    public void setSubscriptions(List<SubscriptionDto> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setCategories(List<CategoryDto> categories) {
        this.categories = categories;
    }
}
