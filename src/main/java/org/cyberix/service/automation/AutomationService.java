/*
 * Completes the entities that exist for an automation account and adds products to subscriptions.
 * enrichAccountHierarchy finds the user account by the code AutomationMapper builds. It walks up
 * through billing account, customer account and customer, writing descriptions, company data and
 * one VAT number on all four levels. Then it links a single fixed registration number to all four
 * levels, unless one is already linked to any of them. instantiateProducts resolves each requested
 * product and its attributes through the catalog services. It then passes them to the commercial
 * order service, one product at a time.
 */
package org.cyberix.service.automation;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.mapper.AutomationMapper;
import org.cyberix.model.AccountEntity;
import org.cyberix.model.EntityTypeEnum;
import org.cyberix.model.RegistrationNumber;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.IsoIcd;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.Product;
import org.cyberix.model.cpq.commercial.OrderAttribute;
import org.cyberix.model.cpq.commercial.OrderProduct;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.model.shared.Name;
import org.cyberix.model.shared.Title;
import org.cyberix.service.admin.impl.RegistrationNumberService;
import org.cyberix.service.billing.impl.IsoIcdService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.catalog.impl.TitleService;
import org.cyberix.service.cpq.AttributeService;
import org.cyberix.service.cpq.ProductService;
import org.cyberix.service.cpq.order.CommercialOrderService;

@Stateless
public class AutomationService {

    /**
     * Fixed values written into every enriched hierarchy. The Title and IsoIcd rows with these
     * codes must already exist, or enrichment throws.
     */
    private static final String TITLE_COMPANY = "Company";
    private static final String ISO_ICD_SIREN = "0002";
    private static final String AUTOMATION_REGISTRATION_NO = "123456789";
    private static final String AUTOMATION_VAT_NO = "FR00000000000";

    @Inject
    private ProductService productService;
    @Inject
    private AttributeService attributeService;
    @Inject
    private UserAccountService userAccountService;
    @Inject
    private CommercialOrderService commercialOrderService;
    @Inject
    private TitleService titleService;
    @Inject
    private IsoIcdService isoIcdService;
    @Inject
    private RegistrationNumberService registrationNumberService;

    /**
     * Runs inside the caller's transaction or a new one. The walk below assumes that the billing
     * account, customer account and customer are all present once the user account is found.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public void enrichAccountHierarchy(AccountDTO accountDTO) {
        String code = AutomationMapper.buildAccountCode(accountDTO);
        // The extra paths ask for the three parent levels to be loaded along with the user
        // account, since each one is read below.
        UserAccount userAccount = userAccountService.findByCode(code,
                List.of("billingAccount", "billingAccount.customerAccount", "billingAccount.customerAccount.customer"));
        // An unknown account code is a no-op, not an error.
        if (userAccount == null) {
            return;
        }
        // Sold-to, bill-to and payer descriptions go to the user, billing and customer account
        // levels respectively.
        userAccount.setDescription(accountDTO.getDescriptionSoldTo());
        userAccount.getBillingAccount().setDescription(accountDTO.getDescriptionBillTo());
        userAccount.getBillingAccount().getCustomerAccount().setDescription(accountDTO.getDescriptionPayer());
        // The title is needed only by forceB2B for names that have none. A missing title throws
        // before any level is changed by forceB2B.
        Title companyTitle = titleService.findByCode(TITLE_COMPANY);
        if (companyTitle == null) {
            throw new EntityDoesNotExistsException(Title.class, TITLE_COMPANY);
        }

        // Every level is marked as a company, from user account up to customer.
        forceB2B(userAccount, companyTitle);
        forceB2B(userAccount.getBillingAccount(), companyTitle);
        forceB2B(userAccount.getBillingAccount().getCustomerAccount(), companyTitle);
        forceB2B(userAccount.getBillingAccount().getCustomerAccount().getCustomer(), companyTitle);
        BillingAccount billingAccount = userAccount.getBillingAccount();
        CustomerAccount customerAccount = billingAccount.getCustomerAccount();
        Customer customer = customerAccount.getCustomer();

        userAccount.setVatNo(AUTOMATION_VAT_NO);
        billingAccount.setVatNo(AUTOMATION_VAT_NO);
        customerAccount.setVatNo(AUTOMATION_VAT_NO);
        customer.setVatNo(AUTOMATION_VAT_NO);

        // The SIREN lookup comes before the duplicate check, so a missing IsoIcd throws even when
        // a registration already exists.
        IsoIcd siren = isoIcdService.findByCode(ISO_ICD_SIREN);
        if (siren == null) {
            throw new EntityDoesNotExistsException(IsoIcd.class, ISO_ICD_SIREN);
        }

        // Returning early keeps repeated calls from adding another registration. The description,
        // company and VAT changes above have already been applied by then.
        if (hasAutomationRegistration(customer, customerAccount, billingAccount, userAccount)) {
            return;
        }

        // A single registration row is linked to all four levels at once.
        RegistrationNumber registrationNumber = new RegistrationNumber();
        registrationNumber.setRegistrationNo(AUTOMATION_REGISTRATION_NO);
        registrationNumber.setIsoIcd(siren);
        registrationNumber.setCustomer(customer);
        registrationNumber.setCustomerAccount(customerAccount);
        registrationNumber.setBillingAccount(billingAccount);
        registrationNumber.setUserAccount(userAccount);
        registrationNumberService.create(registrationNumber);
    }

    /**
     * Counts registrations that have the fixed number and are linked to any one of the four
     * entities. A match on a single level is enough to return true.
     */
    private boolean hasAutomationRegistration(Customer customer, CustomerAccount customerAccount,
            BillingAccount billingAccount, UserAccount userAccount) {
        Long count = registrationNumberService.getEntityManager()
                .createQuery(
                        "select count(r) from RegistrationNumber r where r.registrationNo = :registrationNo and "
                                + "(r.customer = :customer or r.customerAccount = :customerAccount or r.billingAccount = :billingAccount "
                                + "or r.userAccount = :userAccount)",
                        Long.class)
                .setParameter("registrationNo", AUTOMATION_REGISTRATION_NO)
                .setParameter("customer", customer)
                .setParameter("customerAccount", customerAccount)
                .setParameter("billingAccount", billingAccount)
                .setParameter("userAccount", userAccount)
                .getSingleResult();
        return count != null && count > 0;
    }

    /**
     * Sets the company flag and type on the entity. It creates a Name when there is none, and
     * gives it the company title only when the name has no title.
     */
    private void forceB2B(AccountEntity accountEntity, Title companyTitle) {
        accountEntity.setIsCompany(true);
        accountEntity.setEntityType(EntityTypeEnum.COMPANY);

        if (accountEntity.getName() == null) {
            accountEntity.setName(new Name());
        }
        if (accountEntity.getName().getTitle() == null) {
            accountEntity.getName().setTitle(companyTitle);
        }
    }

    /**
     * A null product list adds nothing. Products are processed in list order, and the first
     * exception stops the rest.
     */
    public void instantiateProducts(Subscription subscription, SubscriptionAndProductsToInstantiateDto postData) {
        if (postData.getProductToInstantiateDto() != null) {
            postData.getProductToInstantiateDto().forEach(
                    product -> processProduct(subscription, product)
            );
        }
    }

    /**
     * An unknown product code throws before any attribute is looked up.
     */
    private void processProduct(Subscription subscription, ProductToInstantiateDto productDto) {
        Product product = productService.findByCode(productDto.getProductCode());
        if (product == null) {
            throw new EntityDoesNotExistsException(Product.class, productDto.getProductCode());
        }

        // The attribute list must be non-null. Each attribute is looked up by its own code, and
        // the mapper throws when a coded attribute does not resolve.
        List<OrderAttribute> orderAttributes = productDto.getAttributeInstances().stream()
                .map(orderAttributeDto -> {
                    Attribute attribute = attributeService.findByCode(orderAttributeDto.getOrderAttributeCode());
                    return AutomationMapper.instantiateOrderAttribute(orderAttributeDto, attribute);
                })
                .collect(Collectors.toList());

        // The quantity and delivery date come straight from the DTO; the OrderProduct argument and
        // the last argument are passed as null.
        commercialOrderService.processProduct(
                subscription,
                product,
                productDto.getQuantity(),
                orderAttributes,
                (OrderProduct) null,
                productDto.getDeliveryDate(),
                null
        );
    }

}
