/*
 * Mutable holder for one direct-debit slip: its id, number, amount, collection date and IBAN, plus
 * the customer account, operation category and the account operations it gathers. The
 * five-argument constructor fills only the scalar fields, and the account operations list starts
 * empty, so operations can be appended at once. Everything else is set through plain accessors.
 */
package org.cyberix.admin.sepa.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.model.payments.AccountOperation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.payments.OperationCategoryEnum;

public class BordereauInfo {
    private Long id;
    private String numero;
    private BigDecimal montantTTC;
    private Date dateCollection;
    private String iban;
    private CustomerAccount customerAccount;
    private List<AccountOperation> accountOperations = new ArrayList<>();
    private OperationCategoryEnum operationCategory;

    public BordereauInfo() {

    }


    /**
     * The dateEcheance argument is stored as dateCollection, so getDateCollection returns the due
     * date given here. The customer account and operation category stay null until set.
     */
    public BordereauInfo(Long id, String numero, BigDecimal montantTTC, Date dateEcheance, String iban) {
        this.id = id;
        this.numero = numero;
        this.montantTTC = montantTTC;
        this.dateCollection = dateEcheance;
        this.iban = iban;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public BigDecimal getMontantTTC() {
        return montantTTC;
    }

    public void setMontantTTC(BigDecimal montantTTC) {
        this.montantTTC = montantTTC;
    }

    public Date getDateCollection() {
        return dateCollection;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public void setDateCollection(Date dateCollection) {
        this.dateCollection = dateCollection;
    }

    public CustomerAccount getCustomerAccount() {
        return customerAccount;
    }

    public void setCustomerAccount(CustomerAccount customerAccount) {
        this.customerAccount = customerAccount;
    }

    public List<AccountOperation> getAccountOperations() {
        return accountOperations;
    }

    /**
     * The given list is stored by reference, so later addAccountOperation calls write into the
     * caller's list. Passing null makes both add methods throw NullPointerException.
     */
    public void setAccountOperations(List<AccountOperation> accountOperations) {
        this.accountOperations = accountOperations;
    }

    public OperationCategoryEnum getOperationCategory() {
        return operationCategory;
    }

    public void setOperationCategory(OperationCategoryEnum operationCategory) {
        this.operationCategory = operationCategory;
    }

    public void addAccountOperation(AccountOperation ao) {
        this.accountOperations.add(ao);
    }

    /**
     * Appends every element of aos in its iteration order. A null aos throws NullPointerException.
     */
    public void addAccountOperation(List<AccountOperation> aos) {
        this.accountOperations.addAll(aos);
    }

    @Override
    public String toString() {
        // Only the id, number, amount, date and operations are printed. The IBAN, customer account
        // and category are left out.
        return "BordereauInfo{" +
                "id=" + id +
                ", numero='" + numero + '\'' +
                ", montantTTC=" + montantTTC +
                ", dateCollection=" + dateCollection +
                ", accountOperations=" + accountOperations +
                '}';
    }
}
