/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.BusinessEntity;
import org.cyberix.model.scripts.ScriptInstance;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A type of invoice (commercial, credit note, ...) with its validation rules. */
@Entity
@Table(name = "billing_invoice_type")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_invoice_type_seq") })
@Getter
@Setter
public class InvoiceType extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @OneToMany(mappedBy = "invoiceType", fetch = FetchType.LAZY)
    private List<InvoiceValidationRule> invoiceValidationRules = new ArrayList<>();

    /** The script that validates the invoices of this type when they are made (context CONTEXT_ENTITY = the invoice). */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_validation_script_id")
    private ScriptInstance invoiceValidationScript;

    /** The script that writes the XML of the invoices of this type (an IXmlInvoiceCreatorScript). */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "invoice_xml_script_id")
    private ScriptInstance invoiceXmlScript;
}
