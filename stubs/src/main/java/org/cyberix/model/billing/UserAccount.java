/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.AccountEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** The account that holds subscriptions, under a billing account. */
@Entity
@Table(name = "billing_user_account")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_user_account_seq") })
@Getter
@Setter
public class UserAccount extends AccountEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_user_account_id")
    private UserAccount parentUserAccount;

    @Column(name = "job_title", length = 255)
    private String jobTitle;

    @Column(name = "registration_no", length = 100)
    private String registrationNo;

    @OneToMany(mappedBy = "userAccount", fetch = FetchType.LAZY)
    private List<Subscription> subscriptions = new ArrayList<>();
}
