/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.IBillableEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.mediation.Access;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A subscription of a user account to an offer, with its service instances and access points. */
@Entity
@Table(name = "billing_subscription")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_subscription_seq") })
@Getter
@Setter
public class Subscription extends BusinessCFEntity implements IBillableEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "offer_id")
    private OfferTemplate offer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_account_id")
    private UserAccount userAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_cycle")
    private BillingCycle billingCycle;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_run_id")
    private BillingRun billingRun;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id")
    private Seller seller;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 25)
    private SubscriptionStatusEnum status;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "subscription_date")
    private Date subscriptionDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "termination_date")
    private Date terminationDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "subscribed_till_date")
    private Date subscribedTillDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_agreement_date")
    private Date endAgreementDate;

    @Column(name = "order_number", length = 100)
    private String orderNumber;

    @Column(name = "total_invoicing_amount_with_tax", precision = 23, scale = 12)
    private BigDecimal totalInvoicingAmountWithTax;

    @OneToMany(mappedBy = "subscription", fetch = FetchType.LAZY)
    private List<ServiceInstance> serviceInstances = new ArrayList<>();

    @OneToMany(mappedBy = "subscription", fetch = FetchType.LAZY)
    private List<Access> accessPoints = new ArrayList<>();
}
