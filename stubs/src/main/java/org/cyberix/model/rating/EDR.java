/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.rating;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** An event data record: one usage event to rate, with free parameters. */
@Entity
@Table(name = "rating_edr")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "rating_edr_seq") })
@Getter
@Setter
public class EDR extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "wallet_operation_id")
    private WalletOperation walletOperation;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private EDRStatusEnum status;

    @Column(name = "times_tried")
    private Integer timesTried;

    @Column(name = "version")
    private Integer version;

    @Column(name = "origin_record")
    private String originRecord;

    @Column(name = "access_code")
    private String accessCode;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "event_date")
    private Date eventDate;

    @Column(name = "quantity", precision = 23, scale = 12)
    private BigDecimal quantity;

    @Column(name = "parameter_1")
    private String parameter1;

    @Column(name = "parameter_2")
    private String parameter2;

    @Column(name = "parameter_3")
    private String parameter3;

    @Column(name = "parameter_4")
    private String parameter4;

    @Column(name = "parameter_5")
    private String parameter5;

    @Column(name = "parameter_6")
    private String parameter6;

    @Column(name = "parameter_9")
    private String parameter9;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_param_1")
    private Date dateParam1;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_param_2")
    private Date dateParam2;

    @Column(name = "decimal_param_1", precision = 23, scale = 12)
    private BigDecimal decimalParam1;

    @Column(name = "decimal_param_2", precision = 23, scale = 12)
    private BigDecimal decimalParam2;

    @Column(name = "decimal_param_3", precision = 23, scale = 12)
    private BigDecimal decimalParam3;
}
