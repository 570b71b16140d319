/*
 * Maps one tax line of an invoice to the XStream "tax" element, with the code as an attribute and
 * the description written as "name". Equality and hashing use only the code, so two DTOs with the
 * same code are equal even when their amounts differ.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.cyberix.model.billing.TaxInvoiceAgregate;

@XStreamAlias("tax")
@Getter
@Setter
@AllArgsConstructor
@EqualsAndHashCode(of = "code")
public class TaxDto {
    @XStreamAsAttribute
    protected String code;
    @XStreamAlias("name")
    protected String description;
    protected BigDecimal percent;
    protected BigDecimal amount;
    protected BigDecimal amountWithoutTax;
    protected BigDecimal amountWithTax;

    /**
     * Takes code, description and percent from the tax definition and the three amounts from the
     * aggregate, in the all-args constructor's field order.
     */
    public TaxDto(TaxInvoiceAgregate tax) {
        this(tax.getTax().getCode(), tax.getTax().getDescription(), tax.getTax().getPercent(), tax.getAmountTax(), tax.getAmountWithoutTax(), tax.getAmountWithTax());
    }
}
