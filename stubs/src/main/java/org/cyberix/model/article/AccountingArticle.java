/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.article;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.billing.AccountingCode;
import org.cyberix.model.billing.InvoiceSubCategory;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** What an invoice line is booked on: sub-category, accounting and analytic codes, translated labels. */
@Entity
@Table(name = "billing_accounting_article")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_accounting_article_seq") })
@Getter
@Setter
public class AccountingArticle extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_sub_category_id")
    private InvoiceSubCategory invoiceSubCategory;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "accounting_code_id")
    private AccountingCode accountingCode;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "allowance_code_id")
    private UntdidAllowanceCode allowanceCode;

    @Column(name = "analytic_code_1")
    private String analyticCode1;

    @Column(name = "analytic_code_2")
    private String analyticCode2;

    @Column(name = "analytic_code_3")
    private String analyticCode3;

    /** Description by language code (FRA, ENG, ...). */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "billing_accounting_article_i18n", joinColumns = @JoinColumn(name = "accounting_article_id"))
    @MapKeyColumn(name = "language_code")
    @Column(name = "description")
    private Map<String, String> descriptionI18n = new HashMap<>();

    /** The translated descriptions, an empty map when there are none. */
    public Map<String, String> getDescriptionI18nNotNull() {
        return descriptionI18n != null ? descriptionI18n : new HashMap<>();
    }
}
