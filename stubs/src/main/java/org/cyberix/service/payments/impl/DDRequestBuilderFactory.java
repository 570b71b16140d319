/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.payments.impl;

import javax.ejb.Stateless;

import org.cyberix.model.payments.DDRequestBuilder;

/** The implementation behind a configured direct debit builder. */
@Stateless
public class DDRequestBuilderFactory {

    /** The SEPA builder, the only kind this platform has. */
    public DDRequestBuilderInterface getInstance(DDRequestBuilder ddRequestBuilder) {
        return new SepaDDRequestBuilder();
    }
}
