/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.account;

import java.util.List;
import java.util.function.Supplier;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.cyberix.api.dto.account.AccountHierarchyDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.model.AccountEntity;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Country;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.billing.TradingLanguage;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.crm.CustomerCategory;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.shared.Name;
import org.cyberix.model.shared.Title;

/**
 * Creates or updates the four levels of an account hierarchy (customer, customer account, billing
 * account, user account), all under the customer code.
 */
@Stateless
public class AccountHierarchyApi {

    @PersistenceContext
    private EntityManager entityManager;

    public void createOrUpdate(AccountHierarchyDto postData) {
        String code = postData.getCustomerCode();
        Title title = postData.getTitleCode() == null ? null : find(Title.class, "code", postData.getTitleCode());

        Customer customer = account(Customer.class, code, Customer::new, title, postData);
        customer.setCustomerCategory(find(CustomerCategory.class, "code", postData.getCustomerCategoryCode()));

        CustomerAccount customerAccount = account(CustomerAccount.class, code, CustomerAccount::new, title, postData);
        customerAccount.setCustomer(customer);
        customerAccount.setTradingCurrency(find(TradingCurrency.class, "currency.currencyCode", postData.getCurrencyCode()));

        BillingAccount billingAccount = account(BillingAccount.class, code, BillingAccount::new, title, postData);
        billingAccount.setCustomerAccount(customerAccount);
        billingAccount.setTradingCurrency(customerAccount.getTradingCurrency());
        billingAccount.setTradingCountry(find(Country.class, "countryCode", postData.getCountryCode()));
        billingAccount.setTradingLanguage(find(TradingLanguage.class, "languageCode", postData.getLanguageCode()));

        UserAccount userAccount = account(UserAccount.class, code, UserAccount::new, title, postData);
        userAccount.setBillingAccount(billingAccount);
    }

    private <T extends AccountEntity> T account(Class<T> type, String code, Supplier<T> creator, Title title, AccountHierarchyDto postData) {
        List<T> found = entityManager.createQuery("select a from " + type.getSimpleName() + " a where a.code = :code", type)
                .setParameter("code", code).getResultList();
        T account = found.isEmpty() ? creator.get() : found.get(0);
        account.setCode(code);
        Name name = new Name();
        name.setTitle(title);
        name.setLastName(postData.getLastName());
        account.setName(name);
        account.setVatNo(postData.getVatNo());
        if (found.isEmpty()) {
            entityManager.persist(account);
        }
        return account;
    }

    private <T> T find(Class<T> type, String field, String value) {
        List<T> found = entityManager.createQuery("select e from " + type.getSimpleName() + " e where e." + field + " = :value", type)
                .setParameter("value", value).getResultList();
        if (found.isEmpty()) {
            throw new EntityDoesNotExistsException(type, value);
        }
        return found.get(0);
    }
}
