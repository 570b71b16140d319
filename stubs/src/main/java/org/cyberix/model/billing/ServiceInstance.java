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
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A service (product) instantiated on a subscription, with its attributes and recurring charges. */
@Entity
@Table(name = "billing_service_instance")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_service_instance_seq") })
@Getter
@Setter
public class ServiceInstance extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_template_id")
    private ServiceTemplate serviceTemplate;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 25)
    private InstanceStatusEnum status;

    @Column(name = "quantity", precision = 23, scale = 12)
    private BigDecimal quantity;

    @Column(name = "amount_ps", precision = 23, scale = 12)
    private BigDecimal amountPS;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "subscription_date")
    private Date subscriptionDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "delivery_date")
    private Date deliveryDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "termination_date")
    private Date terminationDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "subscribed_till_date")
    private Date subscribedTillDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "rate_until_date")
    private Date rateUntilDate;

    @OneToMany(mappedBy = "serviceInstance", fetch = FetchType.LAZY)
    private List<AttributeInstance> attributeInstances = new ArrayList<>();

    @OneToMany(mappedBy = "serviceInstance", fetch = FetchType.LAZY)
    private List<ChargeInstance> chargeInstances = new ArrayList<>();

    @OneToMany(mappedBy = "serviceInstance", fetch = FetchType.LAZY)
    private List<RecurringChargeInstance> recurringChargeInstances = new ArrayList<>();
}
