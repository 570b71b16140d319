/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.payments;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.AccountEntity;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.crm.Customer;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** The account that pays, under a customer. */
@Entity
@Table(name = "ar_customer_account")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ar_customer_account_seq") })
@Getter
@Setter
public class CustomerAccount extends AccountEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trading_currency_id")
    private TradingCurrency tradingCurrency;

    /** Loaded eagerly so that the concrete kind of payment method can be tested. */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "preferred_payment_method_id")
    private PaymentMethod preferredPaymentMethod;
}
