/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.account;

import java.util.List;
import java.util.function.Supplier;

import javax.ejb.Stateless;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.account.AccountHierarchyDto;
import org.cyberix.api.dto.account.CRMAccountHierarchyDto;
import org.cyberix.api.dto.account.NameDto;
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
 * The account hierarchy of one client: customer, customer account, billing account and user account, all with
 * the code of the request, created or updated together.
 */
@Stateless
public class AccountHierarchyApi extends BaseApi {

    public void createOrUpdateCRMAccountHierarchy(CRMAccountHierarchyDto dto) {
        Customer customer = save(Customer.class, dto);
        if (dto.getCustomerCategory() != null) {
            customer.setCustomerCategory(getByCode(CustomerCategory.class, dto.getCustomerCategory()));
        }
        CustomerAccount customerAccount = save(CustomerAccount.class, dto);
        customerAccount.setCustomer(customer);
        BillingAccount billingAccount = save(BillingAccount.class, dto);
        if (billingAccount.getCustomerAccount() == null) {
            billingAccount.setCustomerAccount(customerAccount);
        }
        UserAccount userAccount = save(UserAccount.class, dto);
        userAccount.setBillingAccount(billingAccount);
        userAccount.setJobTitle(dto.getJobTitle());
        populateCustomFields(dto.getCustomFields(), userAccount);
    }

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

    private <T extends AccountEntity> T save(Class<T> type, CRMAccountHierarchyDto dto) {
        T account = findByCode(type, dto.getCode());
        boolean create = account == null;
        if (create) {
            try {
                account = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            account.setCode(dto.getCode());
        }
        account.setDescription(dto.getDescription());
        if (dto.getName() != null) {
            account.setName(toName(dto.getName()));
        }
        account.setIsCompany(dto.getCompany());
        if (create) {
            entityManager.persist(account);
        }
        return account;
    }

    static Name toName(NameDto dto) {
        Name name = new Name();
        name.setFirstName(dto.getFirstName());
        name.setLastName(dto.getLastName());
        return name;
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
