/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.billing.impl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;

import org.cyberix.commons.utils.ParamBean;
import org.cyberix.model.billing.InvoiceType;
import org.cyberix.service.base.PersistenceService;

/** Invoice types. */
@Stateless
public class InvoiceTypeService extends PersistenceService<InvoiceType> {

    /** The invoice type of that code. */
    public InvoiceType getDefaultType(String invoiceTypeCode) {
        return findByCode(invoiceTypeCode);
    }

    /** Codes of the adjustment invoice types: setting invoiceType.adjustmentCodes, comma-separated. */
    public List<String> getListAdjustementCode() {
        return Arrays.stream(ParamBean.getInstance().getProperty("invoiceType.adjustmentCodes", "").split(",")).map(String::trim)
            .filter(code -> !code.isEmpty()).collect(Collectors.toList());
    }
}
