/*
 * Groups invoice lines into categories and subcategories for the invoice XML and searches the
 * result by article code. createList sorts the groups by sort index and lets SubCategoryDto build
 * each subcategory. For subscriptions whose offer code contains "_HTA_" it also attaches reached
 * power and cos phi readings. The static lookups walk the built lists category by category,
 * subcategory by subcategory and line by line.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import eec.epi.constant.enums.conso.TypeConso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceCategory;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.InvoiceSubCategory;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.XmlFacturationService;

/**
 * code, label and sortIndex are written as attributes, and every other field as a child element.
 */
@XStreamAlias("category")

public class CategoryDto {
    @XStreamAsAttribute
    protected String code;
    @XStreamAsAttribute
    protected String label;
    @XStreamAsAttribute
    protected Integer sortIndex;
    /**
     * createList never fills these three totals; they are set only through their setters.
     */
    protected BigDecimal amountWithoutTax;
    protected BigDecimal amountWithTax;
    protected BigDecimal amountTax;
    protected BigDecimal puissanceAtteinte;
    protected BigDecimal puissanceAtteinteKW;
    protected BigDecimal cosinusPhi;

    protected List<SubCategoryDto> subCategories;

    /**
     * The two power arguments arrive in the order kW then kVA, matching puissanceAtteinteKW and
     * puissanceAtteinte.
     */
    public CategoryDto( InvoiceCategory cat, List<SubCategoryDto> subCategories, BigDecimal puissanceK, BigDecimal puissance, BigDecimal cPhi){
        this.code = cat.getCode();
        this.label = cat.getDescription();
        this.sortIndex = cat.getSortIndex();
        this.puissanceAtteinteKW = puissanceK;
        this.puissanceAtteinte = puissance;
        this.cosinusPhi = cPhi;
        this.subCategories = subCategories;
    }

    /**
     * Each line reaches its category through article, then subcategory, then category; a line
     * missing any link throws.
     */
    public static List<CategoryDto>  createList(Invoice invoice,Subscription subscriptionInv, XmlFacturationService xmlFactServ, Date invoiceDate){

        List<CategoryDto> lst = new ArrayList<>();
        // LinkedHashMap keeps the first-seen order of lines. The sort that follows is stable, so
        // categories or subcategories with equal sort indexes keep that order, and a null index
        // sorts last.
        Map<InvoiceCategory, Map<InvoiceSubCategory, List<InvoiceLine>>> linesByCategory = invoice.getInvoiceLines()
                .stream()
                .collect(Collectors.groupingBy(
                        il -> il.getAccountingArticle().getInvoiceSubCategory().getInvoiceCategory(),
                        LinkedHashMap::new,
                        Collectors.groupingBy(
                                il -> il.getAccountingArticle().getInvoiceSubCategory(),
                                LinkedHashMap::new,
                                Collectors.toList())));

        linesByCategory.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(InvoiceCategory::getSortIndex, Comparator.nullsLast(Integer::compareTo))))
                .forEach(categoryEntry -> {
                    List<SubCategoryDto> subCategories = categoryEntry.getValue().entrySet().stream()
                            .sorted(Map.Entry.comparingByKey(Comparator.comparing(InvoiceSubCategory::getSortIndex, Comparator.nullsLast(Integer::compareTo))))
                            .map(subCategoryEntry -> SubCategoryDto.create(subCategoryEntry.getKey(), subCategoryEntry.getValue(), invoice.getBillingAccount(), xmlFactServ))
                            .collect(Collectors.toList());

                    // [0] reached power in kW, [1] reached power in kVA, [2] cosinus phi
                    BigDecimal[] pmax = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                    // Readings are fetched again for each category, so every category of the
                    // invoice carries the same three values. For a type that occurs more than
                    // once, the last reading wins.
                    if (subscriptionInv !=null && subscriptionInv.getOffer().getCode().contains("_HTA_")) {
                        xmlFactServ.getHistoConsoService().findAllBySubscriptionAndDate(subscriptionInv.getId(), invoiceDate).forEach( conso -> {
                            if(conso.getType().equals(TypeConso.PUISSANCE_MAX_ATTEINTE_KW.name() + "_BASE")) {pmax[0] = conso.getQuantite();}
                            if(conso.getType().equals(TypeConso.PUISSANCE_MAX_ATTEINTE_KVA.name() + "_BASE")) {pmax[1] = conso.getQuantite();}
                            if(conso.getType().equals(TypeConso.COSINUS_PHI.name() + "_BASE")) {pmax[2] = conso.getQuantite();}
                        });
                    }
                    // A missing kW value is derived as kVA times cos phi, for example 250 × 0.9 =
                    // 225.0. The kW check ignores scale, so a kW reading stored as 0.00 is
                    // treated as zero here.
                    if(pmax[0].signum() == 0  && !pmax[1].equals(BigDecimal.ZERO) && !pmax[2].equals(BigDecimal.ZERO)) {
                        // The kVA and cos phi checks use equals, which compares scale: a value
                        // stored as 0.00 counts as non-zero and yields a kW of 0.00.
                        pmax[0] = pmax[1].multiply(pmax[2]);
                    }
                    // Non-HTA subscriptions, and categories of invoices with no subscription, get
                    // zero for all three values.
                    lst.add(new CategoryDto(categoryEntry.getKey(), subCategories, pmax[0], pmax[1], pmax[2]));
                });
        return lst;
    }

    /**
     * Returns the first exact code match in category, subcategory and line order, or null when
     * nothing matches. A line with a null code throws.
     */
    public static InvoiceArticleLineDto  getILByArticleCode(List<CategoryDto> lst, String articleCode){
        for (CategoryDto categoryDto : lst) {
            for (SubCategoryDto subCategoryDto : categoryDto.getSubCategories()) {
                for (InvoiceArticleLineDto invoiceArticleLineDto : subCategoryDto.getLines()) {
                    if (invoiceArticleLineDto.getCode().equals(articleCode)) {
                        return invoiceArticleLineDto;
                    }
                }
            }
        }
        return null;
    }


    /**
     * articleCode is a regular expression that must match the whole line code: "ABO_.*" matches
     * "ABO_X", but "ABO" does not. The result is never null and is empty when nothing matches.
     */
    public static @NonNull List<InvoiceArticleLineDto> getILsByArticleCode(List<CategoryDto> lst, String articleCode){
        List<InvoiceArticleLineDto> res = new ArrayList<>();
        for (CategoryDto categoryDto : lst) {
            for (SubCategoryDto subCategoryDto : categoryDto.getSubCategories()) {
                for (InvoiceArticleLineDto invoiceArticleLineDto : subCategoryDto.getLines()) {
                    if (invoiceArticleLineDto.getCode().matches(articleCode)) {
                        res.add(invoiceArticleLineDto);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Sums the pattern matches without tax: lines of 10.50 and 4.50 give 15.00. No match gives
     * zero, and a line with a null amount throws.
     */
    public static BigDecimal getTotalAmountWithoutTaxByMatchingArticleCode(List<CategoryDto> lst, String articleCode){
        List<InvoiceArticleLineDto> res = getILsByArticleCode(lst, articleCode);
        if(res.isEmpty()) return BigDecimal.ZERO;
        return res.stream().map(InvoiceArticleLineDto::getAmountWithoutTax).reduce(BigDecimal.ZERO, BigDecimal::add);
    }


    public String getCode() { return code; }
    public String getLabel() { return label; }
    public Integer getSortIndex() { return sortIndex; }
    public BigDecimal getAmountWithoutTax() { return amountWithoutTax; }
    public BigDecimal getAmountWithTax() { return amountWithTax; }
    public BigDecimal getAmountTax() { return amountTax; }
    public BigDecimal getPuissanceAtteinte() { return puissanceAtteinte; }
    public BigDecimal getPuissanceAtteinteKW() { return puissanceAtteinteKW; }
    public BigDecimal getCosinusPhi() { return cosinusPhi; }
    public List<SubCategoryDto> getSubCategories() { return subCategories; }
    public void setCode(String code) { this.code = code; }
    public void setLabel(String label) { this.label = label; }
    public void setSortIndex(Integer sortIndex) { this.sortIndex = sortIndex; }
    public void setAmountWithoutTax(BigDecimal amountWithoutTax) { this.amountWithoutTax = amountWithoutTax; }
    public void setAmountWithTax(BigDecimal amountWithTax) { this.amountWithTax = amountWithTax; }
    public void setAmountTax(BigDecimal amountTax) { this.amountTax = amountTax; }
    public void setPuissanceAtteinte(BigDecimal puissanceAtteinte) { this.puissanceAtteinte = puissanceAtteinte; }
    public void setPuissanceAtteinteKW(BigDecimal puissanceAtteinteKW) { this.puissanceAtteinteKW = puissanceAtteinteKW; }
    public void setCosinusPhi(BigDecimal cosinusPhi) { this.cosinusPhi = cosinusPhi; }
    public void setSubCategories(List<SubCategoryDto> subCategories) { this.subCategories = subCategories; }

}
