/*
 * Imports one contract DTO at a time into billing: it validates the DTO, makes sure a billing
 * cycle exists for the contract's lot, resolves the offer's products, creates or updates the
 * account hierarchy and customer account, then creates or updates the subscription and its access,
 * activates services for new subscriptions and terminates the subscription when a termination date
 * is given. A batch caller builds one ImportContext with prepareImportContext and passes it to
 * importContrat for each contract. importContrat adds to the context's code sets as it goes, so
 * later contracts in the same batch see cycles and subscriptions created by earlier ones. Failures
 * surface as ContratCreationException, which rolls the transaction back, and the error-record
 * methods store and clear failed imports by subscription code.
 */
package org.cyberix.service;

import eec.epi.constant.enums.subscription.CustomFieldsSubscription;
import eec.epi.dto.contrat.ContratDto;
import eec.epi.dto.contrat.ProductSubscriptionDto;
import eec.epi.validator.ValidatorUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.ApplicationException;
import javax.ejb.EJBException;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.transaction.Transactional;
import javax.validation.ValidationException;

import org.cyberix.api.BillingCycleApi;
import org.cyberix.api.account.AccessApi;
import org.cyberix.api.account.AccountHierarchyApi;
import org.cyberix.api.account.CustomerAccountApi;
import org.cyberix.api.dto.BillingCycleDto;
import org.cyberix.api.dto.account.AccessDto;
import org.cyberix.api.dto.account.CRMAccountHierarchyDto;
import org.cyberix.api.dto.account.CustomerAccountDto;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.TerminateSubscriptionRequestDto;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.mapper.ContratMapper;
import org.cyberix.model.BusinessEntity;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingEntityTypeEnum;
import org.cyberix.model.billing.ReferenceDateEnum;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.contrat.ContratImportError;
import org.cyberix.model.cpq.Product;
import org.cyberix.model.exploitation.Exploitation;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.repository.ArticleMappingLineRepository;
import org.cyberix.repository.ContratImportErrorRepository;
import org.cyberix.repository.ExploitationRepository;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.BillingCycleService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.medina.impl.AccessService;
import org.cyberix.service.payments.impl.CustomerAccountService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class EpiContratService {

    private static final Logger log = LoggerFactory.getLogger(EpiContratService.class);
    /**
     * Maximum number of codes per IN query: 1,200 billing cycle codes, for example, are checked in
     * three queries of 500, 500 and 200.
     */
    private static final int IMPORT_CODE_BATCH_SIZE = 500;

    @Inject
    private AccountHierarchyApi accountHierarchyApi;
    @Inject
    private EpiSubscriptionApi epiSubscriptionApi;
    @Inject
    private AccessApi accessApi;
    @Inject
    public ArticleMappingLineRepository articleMappingLineRepository;
    @Inject
    public ContratImportErrorRepository contratImportErrorRepository;
    @Inject
    private EpiSubscriptionService subscriptionService;
    @Inject
    private UserAccountService userAccountService;
    @Inject
    private CustomerAccountService customerAccountService;
    @Inject
    private AccessService accessService;
    @Inject
    private CustomerAccountApi customerAccountApi;
    @Inject
    private BillingAccountService billingAccountService;
    @Inject
    private BillingCycleApi billingCycleApi;
    @Inject
    private BillingCycleService billingCycleService;
    @Inject
    private ExploitationRepository exploitationRepository;

    @Inject
    ValidatorUtils<ContratDto> validator;

    /**
     * Builds a context from this contract alone, so the lookups query only its own codes; a null
     * product map makes the context load the full offer mapping from the repository.
     */
    @Transactional(rollbackOn = {ContratCreationException.class, ValidationException.class})
    public ContratDto importContrat(ContratDto contratDto, Map<String, List<Product>> offerToProductMap) throws ContratCreationException {
        return importContrat(contratDto, prepareImportContext(Collections.singletonList(contratDto), offerToProductMap));
    }

    /**
     * Gathers every subscription code and lot billing cycle code across the batch up front, so
     * existence is checked with one subscription lookup and a few batched cycle queries instead of
     * per contract. Null DTOs, DTOs without a subscription and blank codes are skipped.
     */
    public ImportContext prepareImportContext(List<ContratDto> contratDtos, Map<String, List<Product>> offerToProductMap) {
        Set<String> subscriptionCodes = new HashSet<>();
        Set<String> billingCycleCodes = new HashSet<>();

        for (ContratDto contratDto : contratDtos) {
            if (contratDto == null || contratDto.getSubscription() == null) {
                continue;
            }

            String subscriptionCode = contratDto.getSubscription().getCode();
            if (!StringUtils.isBlank(subscriptionCode)) {
                subscriptionCodes.add(subscriptionCode);
            }

            String exploitationCode = contratDto.getSubscription().getExploitationCode();
            Long numeroLot = contratDto.getSubscription().getNumeroLot();
            if (!StringUtils.isBlank(exploitationCode) && numeroLot != null) {
                // Same key format as applyLotBillingCycle: exploitation "E1" with lot 3 gives
                // "E1_3"; the two must stay in step or every cycle will look missing.
                billingCycleCodes.add(exploitationCode + "_" + numeroLot);
            }
        }

        return new ImportContext(
                offerToProductMap != null ? offerToProductMap : articleMappingLineRepository.mapOfferToProductsSafe(),
                subscriptionService.findExistingSubscriptionCodes(subscriptionCodes),
                findExistingBillingCycleCodes(billingCycleCodes)
        );
    }

    /**
     * Steps run in a fixed order: validation, lot billing cycle, products and accounts,
     * subscription and access, services, termination, then recording the subscription code in the
     * context. The caller must pass the same context for every contract of a batch for the
     * duplicate checks to work.
     */
    @Transactional(rollbackOn = {ContratCreationException.class, ValidationException.class})
    public ContratDto importContrat(ContratDto contratDto, ImportContext importContext) throws ContratCreationException {

        try {
            Map<String, List<Product>> offerToProductMap = importContext.offerToProductMap;

            // The ValidationException is caught by the generic catch at the end and rethrown as
            // ContratCreationException with the same message.
            Optional<String> validationErrors = validator.validate(contratDto);
            if (validationErrors.isPresent()) {
                throw new ValidationException(validationErrors.get());
            }

            // Runs before any account or subscription is created, so the DTO already carries the
            // lot cycle code; a missing lot or exploitation code stops the import here.
            applyLotBillingCycle(contratDto, importContext);

            List<Product> distinctProducts;

            try {
                // A null product list for an unknown offer makes stream() throw
                // NullPointerException, turned into the "offer does not exist" message below; the
                // catch also spans the account calls, so a NullPointerException from them gets the
                // same message. Duplicate product codes are collapsed, keeping the first product
                // seen.
                distinctProducts = offerToProductMap.get(contratDto.getSubscription().getOfferTemplate()).stream()
                        .collect(Collectors.collectingAndThen(
                                Collectors.toMap(
                                        BusinessEntity::getCode,
                                        p1 -> p1,
                                        (p1, p2) -> p1
                                ),
                                map -> new ArrayList<>(map.values())
                        ));

                createUserAccount(contratDto);
                // The user account is created and committed before the customer account because
                // createCustomerAccount looks up the billing account by the user account code.
                userAccountService.commit();

                createCustomerAccount(contratDto);
                customerAccountService.commit();
            }
            catch (NullPointerException e) {
                throw new ContratCreationException("L'offre " + contratDto.getSubscription().getOfferTemplate() + " n'existe pas dans OpenCell !");
            }

            List<Product> productsToInstantiate = new ArrayList<>();

            for (Product p : distinctProducts) {
                String code = p.getCode();

                // These five product codes are left out of the list used to create or update the
                // subscription and to activate services from the product list.
                if (!(code.equals("PROD_SUBVENTION_OS") ||
                        code.equals("PROD_SUBVENTION_RR") ||
                        code.equals("PROD_RACHAT_EAi") ||
                        code.equals("PROD_SERVICES") ||
                        code.equals("PROD_AVANCE_SUR_CONSOMMATION"))) {
                    productsToInstantiate.add(p);
                }
            }

            // An existing subscription is only updated and given its access; service activation
            // runs only on the creation path.
            if (subscriptionAlreadyExists(contratDto, importContext)) {
                Subscription subscription = updateSubscription(contratDto, productsToInstantiate);
                createAccess(contratDto, subscription);
                accessService.commit();
            }
            else {
                Subscription subscription = createSubscription(contratDto, productsToInstantiate);
                createAccess(contratDto, subscription);
                accessService.commit();
                createActivateServices(productsToInstantiate, subscription, contratDto);
                subscriptionService.commit();
            }

            // Runs on both paths, after services are activated, so termination applies to the
            // final state of the subscription.
            terminateSubscriptionIfNeeded(contratDto);

            if (contratDto.getSubscription() != null && !StringUtils.isBlank(contratDto.getSubscription().getCode())) {
                // Recording the code lets a later contract in the same batch with this code take
                // the update path instead of creating it again.
                importContext.existingSubscriptionCodes.add(contratDto.getSubscription().getCode());
            }
        } catch (EJBException e) {
            // The container wraps errors in EJBException, so the cause's message is preferred when
            // present. Every other exception, including ContratCreationException thrown above, is
            // rewrapped with its message kept.
            throw new ContratCreationException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        } catch (Exception e) {
            // pour capturer toutes les autres exceptions
            throw new ContratCreationException(e.getMessage());
        }

        return contratDto;
    }

    /**
     * Returns an empty set without querying when there are no codes; the codes are copied to a
     * list so they can be cut into subList batches.
     */
    private Set<String> findExistingBillingCycleCodes(Collection<String> billingCycleCodes) {
        if (billingCycleCodes == null || billingCycleCodes.isEmpty()) {
            return Collections.emptySet();
        }

        List<String> codes = new ArrayList<>(billingCycleCodes);
        Set<String> existingCodes = new HashSet<>();

        for (int fromIndex = 0; fromIndex < codes.size(); fromIndex += IMPORT_CODE_BATCH_SIZE) {
            List<String> batch = codes.subList(fromIndex, Math.min(fromIndex + IMPORT_CODE_BATCH_SIZE, codes.size()));
            existingCodes.addAll(billingCycleService.getEntityManager()
                    .createQuery("select distinct bc.code from BillingCycle bc where bc.code in :codes", String.class)
                    .setParameter("codes", batch)
                    .getResultList());
        }

        return existingCodes;
    }

    /**
     * Requires numeroLot and the exploitation code. A cycle is created only when its code is not
     * already in the context; the description combines the exploitation's name with the lot
     * number, and the code is added to the context so the same batch does not create it twice.
     */
    private void applyLotBillingCycle(ContratDto contratDto, ImportContext importContext) {
        if (contratDto.getSubscription().getNumeroLot() == null) {
            throw new ContratCreationException("numeroLot est requis pour déterminer le cycle de facturation du contrat");
        }

        String exploitationCode = contratDto.getSubscription().getExploitationCode();
        if (StringUtils.isBlank(exploitationCode)) {
            throw new ContratCreationException("Le custom field " + CustomFieldsSubscription.CODE_EXPLOITATION.getCode()
                    + " est requis pour déterminer le cycle de facturation du lot");
        }

        Long numeroLot = contratDto.getSubscription().getNumeroLot();
        String code = exploitationCode + "_" + numeroLot;

        if (!importContext.billingCycleCodes.contains(code)) {
            Exploitation exploitation = exploitationRepository.findByCodeExploitation(exploitationCode)
                    .orElseThrow(() -> new ContratCreationException("Exploitation " + exploitationCode + " introuvable"));
            String description = exploitation.getExploitation() + " - Lot " + numeroLot;
            createLotBillingCycle(code, description);
            importContext.billingCycleCodes.add(code);
        }

        contratDto.getSubscription().setBillingCycle(code);
    }

    /**
     * Creates a monthly, subscription-level cycle whose reference date is the last transaction
     * date; any failure from the API is rethrown with the cycle code in the message.
     */
    private void createLotBillingCycle(String code, String description) {
        try {
            BillingCycleDto dto = new BillingCycleDto();
            dto.setCode(code);
            dto.setDescription(description);
            dto.setCalendar("MONTHLY");
            dto.setType(BillingEntityTypeEnum.SUBSCRIPTION);
            dto.setReferenceDate(ReferenceDateEnum.LAST_TRANSACTION_DATE);
            dto.setComputeDatesAtValidation(true);
            dto.setDueDateDelayEL("15");
            billingCycleApi.create(dto);
        } catch (Exception e) {
            throw new ContratCreationException("Erreur lors de la création du cycle de facturation " + code + " : " + e.getMessage());
        }
    }

    @Transactional
    public void createUserAccount(ContratDto contratDto) {
        CRMAccountHierarchyDto crmAccountHierarchyDto = ContratMapper.INSTANCE.toCRMAccountHierarchyDto(contratDto);
        accountHierarchyApi.createOrUpdateCRMAccountHierarchy(crmAccountHierarchyDto);
    }

    @Transactional
    public Subscription createSubscription(ContratDto contratDto, List<Product> products) {
        SubscriptionAndProductsToInstantiateDto subscriptionAndProductsToInstantiateDto =
                ContratMapper.INSTANCE.toSubscriptionAndProductsToInstantiateDto(contratDto, products);
        return epiSubscriptionApi.subscribeAndInstantiateProducts(subscriptionAndProductsToInstantiateDto);
    }

    /**
     * A null subscription or blank code is treated as new, sending the contract down the creation
     * path.
     */
    private boolean subscriptionAlreadyExists(ContratDto contratDto, ImportContext importContext) {
        if (contratDto.getSubscription() != null && !StringUtils.isBlank(contratDto.getSubscription().getCode())) {
            return importContext.existingSubscriptionCodes.contains(contratDto.getSubscription().getCode());
        }
        return false;
    }

    /**
     * Shared, per-batch state for importContrat: the offer-to-products map plus the subscription
     * and billing cycle codes known to exist.
     */
    public static class ImportContext {

        private final Map<String, List<Product>> offerToProductMap;
        private final Set<String> existingSubscriptionCodes;
        private final Set<String> billingCycleCodes;

        private ImportContext(Map<String, List<Product>> offerToProductMap,
                              Set<String> existingSubscriptionCodes,
                              Set<String> billingCycleCodes) {
            this.offerToProductMap = offerToProductMap;
            // The sets are copied into HashSets because importContrat adds to them, and the input
            // may be the immutable empty set returned by findExistingBillingCycleCodes. The
            // product map is stored as given.
            this.existingSubscriptionCodes = new HashSet<>(existingSubscriptionCodes);
            this.billingCycleCodes = new HashSet<>(billingCycleCodes);
        }
    }

    @Transactional
    public Subscription updateSubscription(ContratDto contratDto, List<Product> products) {
        SubscriptionAndProductsToInstantiateDto subscriptionAndProductsToInstantiateDto =
                ContratMapper.INSTANCE.toSubscriptionAndProductsToInstantiateDto(contratDto, products);
        return epiSubscriptionApi.updateSubscription(subscriptionAndProductsToInstantiateDto);
    }

    @Transactional
    public void createAccess(ContratDto contratDto, Subscription subscription) {
        AccessDto accessDto = ContratMapper.INSTANCE.toAccessDto(contratDto, subscription);
        accessApi.createOrUpdate(accessDto);
    }

    @Transactional
    public void createActivateServices(List<Product> products, Subscription subscription, ContratDto contratDto) {

        // Products whose code matches the type of an explicit product subscription are removed
        // here, because the loop below activates those one by one. With products A and B and one
        // explicit entry of type B, A is activated from the list and B in the loop.
        List<Product> productsFiltered = products.stream()
                .filter(product -> contratDto.getProductSubscriptionDtoList().stream()
                        .noneMatch(productSubscriptionDto -> productSubscriptionDto.getType().equals(product.getCode())))
                .collect(Collectors.toList());

        // A blank termination date counts as none; the end date passed to each service comes from
        // the mapper only when a date is present.
        String terminationDate = contratDto.getSubscription() != null
                && !StringUtils.isBlank(contratDto.getSubscription().getTerminationDate())
                ? contratDto.getSubscription().getTerminationDate()
                : null;
        epiSubscriptionApi.activateServicesFromProductList(productsFiltered, subscription, terminationDate);
        Date subscriptionEndDate = terminationDate == null
                ? null
                : ContratMapper.INSTANCE.toTerminateSubscriptionRequestDto(contratDto).getTerminationDate();

        // Every explicit product subscription is activated, and one with an end date is terminated
        // immediately after activation; the list must not be null.
        for (ProductSubscriptionDto productSubscriptionDto : contratDto.getProductSubscriptionDtoList()) {
            epiSubscriptionApi.activateService(productSubscriptionDto, subscription, subscriptionEndDate);
            if (productSubscriptionDto.getEndDate() != null) {
                epiSubscriptionApi.terminateService(productSubscriptionDto, subscription);
            }
        }
    }

    @Transactional
    public void terminateSubscriptionIfNeeded(ContratDto contratDto) {
        // Does nothing when there is no subscription or its termination date is blank.
        if (contratDto.getSubscription() != null && !StringUtils.isBlank(contratDto.getSubscription().getTerminationDate())) {
            TerminateSubscriptionRequestDto terminateSubscriptionRequestDto =
                    ContratMapper.INSTANCE.toTerminateSubscriptionRequestDto(contratDto);
            epiSubscriptionApi.terminateSubscription(terminateSubscriptionRequestDto);
        }
    }

    /**
     * Builds an error record stamped with the current time; access, user account, its name and
     * subscription must all be non-null, and a null message is stored as "Erreur inconnue".
     */
    public ContratImportError createNewContratImportError(ContratDto contratDto, String message) {
        return ContratImportError.builder()
                .idPds(contratDto.getAccess().getIdPds())
                .userCode(contratDto.getUserAccount().getCode())
                .userName(contratDto.getUserAccount().getName().toString())
                .subscriptionCode(contratDto.getSubscription().getCode())
                .subscriptionDate(contratDto.getSubscription().getSubscriptionDate())
                .error(message != null ? message : "Erreur inconnue")
                .date(new Date())
                .build();
    }

    public void createContratImportError(ContratImportError contratImportError) {
        contratImportErrorRepository.create(contratImportError);
    }

    public List<ContratImportError> getAllContratErrors() {
        return contratImportErrorRepository.findAll();
    }

    @Transactional
    public void RemoveContratImportError(ContratDto contratDto) {
        // Nothing is deleted when the contract has no subscription code; otherwise it deletes
        // through the batch method.
        if (contratDto.getSubscription() != null && contratDto.getSubscription().getCode() != null) {
            removeContratImportErrors(Collections.singleton(contratDto.getSubscription().getCode()));
        }
    }

    @Transactional
    public int removeContratImportErrors(Collection<String> subscriptionCodes) {
        // Returns the number of records the repository reports as deleted.
        return contratImportErrorRepository.deleteBySubscriptionCodes(subscriptionCodes);
    }

    @Transactional
    public void createCustomerAccount(ContratDto contratDto) {
        // Only runs when the contract carries a customer account; the created or updated customer
        // account is then attached to the billing account whose code equals the user account code.
        if (contratDto.getCustomerAccount() != null) {
            CustomerAccountDto customerAccountDto = ContratMapper.INSTANCE.toCustomerAccountDto(contratDto);
            CustomerAccount customerAccount = customerAccountApi.createOrUpdate(customerAccountDto);
            BillingAccount billingAccount = billingAccountService.findByCode(contratDto.getUserAccount().getCode());
            billingAccount.setCustomerAccount(customerAccount);
        }
    }

    /**
     * Marked as an application exception with rollback, so throwing it from a bean method rolls
     * back the container transaction; as a RuntimeException it needs no throws clause.
     */
    @ApplicationException(rollback = true)
    public static class ContratCreationException extends RuntimeException {
        public ContratCreationException(String message) {
            super(message);
        }
    }
}
