/*
 * JPA entity for one terminal row in ing_terminal, tied to a required billing account and a
 * required subscription, carrying serial numbers, counters, type, status and dates. Named queries
 * find terminals by billing account code, by one serial number, or by a list of serial numbers,
 * optionally only those attached to subscriptions other than a given one. Decommissioning is not a
 * separate flag: it is derived from whether a decommissioning date is set. Lombok's @Data supplies
 * accessors for fields without hand-written ones, such as status, eventDate, serialNumber1 to
 * serialNumber5 and the DSL history list. The two history lists cascade every persistence
 * operation from the terminal to its history rows.
 */
package org.cyberix.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.shared.DateUtils;

/**
 * The three indexes cover the columns the named queries and joins filter on; ids come from the
 * ing_terminal_seq sequence through Hibernate's SequenceStyleGenerator.
 */
@Entity
@Table(name = "ing_terminal", indexes = {
        @Index(name = "idx_ing_terminal_serial_number", columnList = "serial_number"),
        @Index(name = "idx_ing_terminal_billing_account", columnList = "billing_account_id"),
        @Index(name = "idx_ing_terminal_subscription", columnList = "subscription_id")
})
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator",
        parameters = {
                @Parameter(name = "sequence_name", value = "ing_terminal_seq"),
        }
)
@NamedQueries({
        // The serial number queries take a collection for :serialNumberList; the
        // "NotThisSubscription" query returns terminals whose serial number is in the list but
        // whose subscription code differs from :subscriptionCode.
        @NamedQuery(name = "Terminal.getTerminalsByBillingAccountCode", query = "SELECT t FROM Terminal t WHERE t.billingAccount.code = :billingAccountCode"),
        @NamedQuery(name = "Terminal.getTerminalsBySerialNumberAndNotThisSubscription", query = "SELECT t FROM Terminal t WHERE t.subscription.code <> :subscriptionCode AND t.serialNumber IN :serialNumberList"),
        @NamedQuery(name = "Terminal.getTerminalBySerialNumber", query = "SELECT t FROM Terminal t WHERE t.serialNumber = :serialNumber"),
        @NamedQuery(name = "Terminal.getTerminalsBySerialNumberList", query = "SELECT t FROM Terminal t WHERE t.serialNumber IN :serialNumberList")
})
@Data
public class Terminal extends AuditableEntity implements IEntity {

    // Property access makes Hibernate read and write the id through getId and setId rather than
    // the field.
    @Id
    @GeneratedValue(generator = "ID_GENERATOR", strategy = GenerationType.AUTO)
    @Column(name = "id")
    @Access(AccessType.PROPERTY)
    @JsonProperty
    protected Long id;

    /**
     * Billing Account
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_account_id", nullable = false)
    private BillingAccount billingAccount;

    /**
     * Serial Number of Terminal
     */
    @Column(name = "serial_number")
    private String serialNumber;

    /**
     * Comment Text
     */
    @Column(name = "comment_text")
    private String commentText;

    @Column(name = "counter_activation")
    private Long counterActivation;

    /**
     * Reference counter of terminal at the moment
     */
    @Column(name = "counter_reference")
    private Long counterReference;

    /**
     * Last active period of terminal
     */
    @Column(name = "last_active_period")
    private Date lastActivePeriod;

    // The join column is non-nullable, so a terminal must have a subscription before it is
    // flushed.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id", nullable = false)
    private Subscription subscription;

    /**
     * Type of Terminal
     */
    @Column(name = "type")
    private String type;


    /**
     * Decommissioning date of terminal; set means the terminal is decommissioned
     */
    @Column(name = "decommissioning_date")
    private Date decommissioningDate;

    /**
     * Serial numbers of the terminal, first to fifth
     */
    @Column(name = "serial_number_1")
    private String serialNumber1;

    // Like serialNumber1, these extra serial numbers get their getters and setters from Lombok,
    // not from code in this class.
    @Column(name = "serial_number_2")
    private String serialNumber2;

    @Column(name = "serial_number_3")
    private String serialNumber3;

    @Column(name = "serial_number_4")
    private String serialNumber4;

    @Column(name = "serial_number_5")
    private String serialNumber5;

    /**
     * Status of terminal (TerminalStatusEnum name)
     */
    @Column(name = "status")
    private String status;

    /**
     * Date of the terminal's last status event
     */
    @Column(name = "event_date")
    private Date eventDate;

    // mappedBy means DSLTerminalHistory holds the foreign key; with CascadeType.ALL, saving,
    // merging or removing the terminal does the same to these rows.
    @OneToMany(mappedBy = "terminal", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private List<DSLTerminalHistory> dslTerminalHistoryList;

    // Same ownership and cascade as the DSL history list, but with explicit accessors further
    // down.
    @OneToMany(mappedBy = "terminal", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private List<TerminalHistory> terminalHistoryList;

    // Implements the IEntity contract; the id stays null until the generator assigns it on
    // persist.
    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public Long getCounterActivation() {
        return counterActivation;
    }

    public void setCounterActivation(Long counterActivation) {
        this.counterActivation = counterActivation;
    }

    public Long getCounterReference() {
        return counterReference;
    }

    public void setCounterReference(Long counterReference) {
        this.counterReference = counterReference;
    }

    public Date getLastActivePeriod() {
        return lastActivePeriod;
    }

    public void setLastActivePeriod(Date lastActivePeriod) {
        this.lastActivePeriod = lastActivePeriod;
    }

    public BillingAccount getBillingAccount() {
        return billingAccount;
    }

    public void setBillingAccount(BillingAccount billingAccount) {
        this.billingAccount = billingAccount;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    // For example, a terminal with decommissioningDate set to any date counts as decommissioned,
    // and clearing the date back to null reactivates it.
    public boolean isDecommissioned() {
        return getDecommissioningDate() != null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getDecommissioningDate() {
        return decommissioningDate;
    }

    public void setDecommissioningDate(Date decommissioningDate) {
        this.decommissioningDate = decommissioningDate;
    }

    // Returns false whether or not an id has been assigned.
    public boolean isTransient() {
        return false;
    }

    @Override
    public String toString() {
        // Reads subscription.getCode(), so subscription must be non-null here, and because the
        // association is lazy this can load the subscription. The billing account and history
        // lists are left out, so they are not loaded.
        return String.format("id=%s, serialNumber=%s, counterActivation=%s, counterReference=%s, subscriptionCode=%s," +
                        " type=%s, decommissioningDate=%s",
                id, serialNumber, counterActivation, counterReference,
                subscription.getCode(), type, DateUtils.formatAsDate(decommissioningDate));
    }

    // Hand-written equivalent of the Lombok accessor; the returned list is the same instance
    // Hibernate manages, not a copy.
    public List<TerminalHistory> getTerminalHistoryList() {
        return terminalHistoryList;
    }

    public void setTerminalHistoryList(List<TerminalHistory> terminalHistoryList) {
        this.terminalHistoryList = terminalHistoryList;
    }
}
