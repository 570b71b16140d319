/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.securityDeposit;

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

import org.cyberix.model.AuditableEntity;
import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.OperationCategoryEnum;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A movement on a security deposit's balance. */
@Entity
@Table(name = "security_deposit_transaction")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "security_deposit_transaction_seq") })
@Getter
@Setter
public class SecurityDepositTransaction extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "security_deposit_id")
    private SecurityDeposit securityDeposit;

    @Column(name = "amount", precision = 23, scale = 12)
    private BigDecimal amount;

    @Enumerated(EnumType.STRING)
    @Column(name = "transaction_category")
    private OperationCategoryEnum transactionCategory;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "transaction_date")
    private Date transactionDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "operation")
    private SecurityDepositOperationEnum operation;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "account_operation_id")
    private AccountOperation accountOperation;
}
