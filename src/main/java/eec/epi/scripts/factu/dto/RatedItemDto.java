/*
 * Copies one rated transaction into a ratedItem element: its code, description, period, quantity,
 * amounts, usage date and three free parameters, together with an EDR list supplied by the caller.
 * The product code and description come from the transaction's contract line when that line can be
 * reached. XStream writes the simple fields as attributes and the nested objects, parameters and
 * EDR list as child elements.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.cyberix.model.billing.RatedTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("ratedItem")
public class RatedItemDto {
    private static final Logger log = LoggerFactory.getLogger(RatedItemDto.class);

    @XStreamAsAttribute
    protected String code;

    @XStreamAsAttribute
    protected String description;

    @XStreamAsAttribute
    protected Date startDate;

    @XStreamAsAttribute
    protected Date endDate;

    /**
     * Quantity and amounts are taken from the transaction as they are; no rounding or change of
     * scale is applied in this class.
     */
    @XStreamAsAttribute
    protected BigDecimal quantity;

    @XStreamAsAttribute
    protected BigDecimal amountWithoutTax;

    @XStreamAsAttribute
    protected BigDecimal unitAmountWithoutTax;

    @XStreamAsAttribute
    protected BigDecimal unitTransactionalAmountWithoutTax;

    @XStreamAsAttribute
    protected Date usageDate;

    /**
     * Written as a child element holding the product code and description, which the constructor
     * fills from the contract line.
     */
    protected CodeDescriptionDto product;

    protected CodeDescriptionDto accountingArticle;

    protected String parameter1;
    protected String parameter2;
    protected String parameter3;

    protected List<EDRDto> edrs;

    /**
     * The constructor keeps the caller's EDR list reference, not a copy, so later changes the
     * caller makes to that list show up in this item.
     */
    public RatedItemDto(RatedTransaction ratedTransaction, List<EDRDto> edrs) {
        code = ratedTransaction.getCode();
        description = ratedTransaction.getDescription();
        startDate = ratedTransaction.getStartDate();
        endDate = ratedTransaction.getEndDate();
        quantity = ratedTransaction.getQuantity();
        amountWithoutTax = ratedTransaction.getAmountWithoutTax();
        unitAmountWithoutTax = ratedTransaction.getUnitAmountWithoutTax();
        usageDate = ratedTransaction.getUsageDate();

        // The three parameters are copied unchanged, with no checks or conversion.
        parameter1 = ratedTransaction.getParameter1();
        parameter2 = ratedTransaction.getParameter2();
        parameter3 = ratedTransaction.getParameter3();
        this.edrs = edrs;

        // Runs last so that a failure here cannot stop the plain copies above. Any exception on
        // the way, such as a transaction without a contract line or a contract line without a
        // product, leaves product null while every other field keeps its copied value.
        try {
            product = new CodeDescriptionDto(
                    ratedTransaction.getContractLine().getProduct().getCode(),
                    ratedTransaction.getContractLine().getProduct().getDescription());
        }
        catch (Exception e) {
        }
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getAmountWithoutTax() {
        return amountWithoutTax;
    }

    public BigDecimal getUnitAmountWithoutTax() {
        return unitAmountWithoutTax;
    }

    public BigDecimal getUnitTransactionalAmountWithoutTax() {
        return unitTransactionalAmountWithoutTax;
    }

    public Date getUsageDate() {
        return usageDate;
    }

    public CodeDescriptionDto getProduct() {
        return product;
    }

    public CodeDescriptionDto getAccountingArticle() {
        return accountingArticle;
    }

    public String getParameter1() {
        return parameter1;
    }

    public String getParameter2() {
        return parameter2;
    }

    public String getParameter3() {
        return parameter3;
    }

    public List<EDRDto> getEdrs() {
        return edrs;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public void setAmountWithoutTax(BigDecimal amountWithoutTax) {
        this.amountWithoutTax = amountWithoutTax;
    }

    public void setUnitAmountWithoutTax(BigDecimal unitAmountWithoutTax) {
        this.unitAmountWithoutTax = unitAmountWithoutTax;
    }

    public void setUnitTransactionalAmountWithoutTax(BigDecimal unitTransactionalAmountWithoutTax) {
        this.unitTransactionalAmountWithoutTax = unitTransactionalAmountWithoutTax;
    }

    public void setUsageDate(Date usageDate) {
        this.usageDate = usageDate;
    }

    public void setProduct(CodeDescriptionDto product) {
        this.product = product;
    }

    public void setAccountingArticle(CodeDescriptionDto accountingArticle) {
        this.accountingArticle = accountingArticle;
    }

    public void setParameter1(String parameter1) {
        this.parameter1 = parameter1;
    }

    public void setParameter2(String parameter2) {
        this.parameter2 = parameter2;
    }

    public void setParameter3(String parameter3) {
        this.parameter3 = parameter3;
    }

    public void setEdrs(List<EDRDto> edrs) {
        this.edrs = edrs;
    }
}
