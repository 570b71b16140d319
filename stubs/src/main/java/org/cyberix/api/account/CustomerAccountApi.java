/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api.account;

import javax.ejb.Stateless;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.account.CustomerAccountDto;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;

/** Customer accounts. */
@Stateless
public class CustomerAccountApi extends BaseApi {

    /** Creates or updates the customer account of the given customer. */
    public CustomerAccount createOrUpdate(CustomerAccountDto dto) {
        CustomerAccount customerAccount = findByCode(CustomerAccount.class, dto.getCode());
        boolean create = customerAccount == null;
        if (create) {
            customerAccount = new CustomerAccount();
            customerAccount.setCode(dto.getCode());
        }
        customerAccount.setCustomer(getByCode(Customer.class, dto.getCustomer()));
        if (dto.getDescription() != null) {
            customerAccount.setDescription(dto.getDescription());
        }
        if (dto.getName() != null) {
            customerAccount.setName(AccountHierarchyApi.toName(dto.getName()));
        }
        populateCustomFields(dto.getCustomFields(), customerAccount);
        if (create) {
            entityManager.persist(customerAccount);
        }
        return customerAccount;
    }
}
