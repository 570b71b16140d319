/*
 * Builds the offer entries of an invoice. getOffers wraps each distinct offer template referenced
 * by the invoice lines in an OfferDto and returns them ordered by code.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import eec.epi.constant.enums.offre.TypeUsage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.catalog.OfferTemplate;

@XStreamAlias("offer")
public class OfferDto {
    @XStreamAsAttribute
    protected String code;

    @XStreamAsAttribute
    protected String description;

    @XStreamAsAttribute
    protected String typeUsage;

    public OfferDto(OfferTemplate offerTemplate) {
        this.code = offerTemplate.getCode();
        this.description = offerTemplate.getDescription();
        // The cf_type_usage custom field must hold the exact name of a TypeUsage constant.
        // Enum.valueOf throws IllegalArgumentException for any other text and NullPointerException
        // when the field is absent.
        this.typeUsage = TypeUsage.valueOf((String) offerTemplate.getCfValue("cf_type_usage")).getDescription();
    }

    public static List<OfferDto> getOffers(Invoice invoice) {
        List<OfferDto> offers = new ArrayList<>();

        Set<Long> offerIds = new HashSet<>();

        for(InvoiceLine invoiceLine : invoice.getInvoiceLines()) {
            // Templates are deduplicated by id and lines without a template are skipped, so lines
            // pointing at templates 7, 7 and 3 give two entries. An invoice without such lines
            // yields an empty list, not null.
            if(invoiceLine.getOfferTemplate()!=null && !offerIds.contains(invoiceLine.getOfferTemplate().getId())) {
                offers.add(new OfferDto(invoiceLine.getOfferTemplate()));
                offerIds.add(invoiceLine.getOfferTemplate().getId());
            }
        }

        offers.sort(Comparator.comparing(OfferDto::getCode));

        return offers;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getTypeUsage() {
        return typeUsage;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTypeUsage(String typeUsage) {
        this.typeUsage = typeUsage;
    }
    public OfferDto(String code, String description, String typeUsage) {
        this.code = code;
        this.description = description;
        this.typeUsage = typeUsage;
    }
}
