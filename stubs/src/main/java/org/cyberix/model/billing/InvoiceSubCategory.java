/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.BusinessEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** An invoice sub-category, grouping accounting articles. */
@Entity
@Table(name = "billing_invoice_sub_cat")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_invoice_sub_cat_seq") })
@Getter
@Setter
public class InvoiceSubCategory extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_category_id")
    private InvoiceCategory invoiceCategory;

    @Column(name = "sort_index")
    private Integer sortIndex;

    /** Description by language code. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "billing_invoice_sub_cat_description_i18n", joinColumns = @JoinColumn(name = "invoice_sub_cat_id"))
    @MapKeyColumn(name = "language_code", length = 10)
    @Column(name = "description", length = 2000)
    private Map<String, String> descriptionI18n = new HashMap<>();

    public Map<String, String> getDescriptionI18nNullSafe() {
        return descriptionI18n == null ? new HashMap<>() : descriptionI18n;
    }
}
