/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.account;

import javax.ejb.Stateless;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.account.CRMAccountHierarchyDto;
import org.cyberix.api.dto.account.NameDto;
import org.cyberix.model.AccountEntity;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.crm.CustomerCategory;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.shared.Name;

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
}
