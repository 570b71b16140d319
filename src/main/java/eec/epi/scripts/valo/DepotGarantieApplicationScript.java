/*
 * Reads a wallet operation from the script context and may create a security deposit through a
 * strategy chosen for that operation. The operation is reloaded through WalletOperationService,
 * and the builder picks a strategy from it using the shared SecurityDepositUtility. Applying the
 * strategy returns the deposit or null. A created deposit is logged with its amount and
 * subscription code.
 */
package eec.epi.scripts.valo;

import eec.epi.scripts.valo.avance.SecurityDepositStrategy;
import eec.epi.scripts.valo.avance.SecurityDepositStrategyBuilder;
import eec.epi.scripts.valo.avance.SecurityDepositUtility;

import java.util.Map;

import javax.ejb.Stateless;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.ImportInvoiceException;
import org.cyberix.admin.exception.InvoiceExistException;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.service.billing.impl.ServiceSingleton;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.script.Script;

@Stateless
public class DepotGarantieApplicationScript extends Script {

    public static final String SECURITY_DEPOSIT_TEMPLATE_NAME = "AVANCE_SUR_CONSOMMATION";

    private final WalletOperationService walletOperationService = (WalletOperationService) getServiceInterface(WalletOperationService.class.getSimpleName());

    /**
     * Both fields are filled when the script object is constructed; the utility receives this
     * script's getServiceInterface as a lookup function, plus the ServiceSingleton service.
     */
    private final SecurityDepositUtility securityDepositUtility = new SecurityDepositUtility(this::getServiceInterface,
            (ServiceSingleton) getServiceInterface(ServiceSingleton.class.getSimpleName()));

    @Override
    public void execute(Map<String, Object> methodContext) throws BusinessException {
        WalletOperation walletOperation = getWalletOperation(methodContext);
        SecurityDeposit securityDeposit = null;
        SecurityDepositStrategy<WalletOperation, SecurityDeposit> strategy = SecurityDepositStrategyBuilder.with(securityDepositUtility)
                .build(walletOperation);

        try {
            securityDeposit = strategy.apply(walletOperation);
        } catch (ImportInvoiceException | InvoiceExistException e) {
            // The two checked invoice exceptions are wrapped in RuntimeException, so they leave
            // execute as unchecked failures.
            throw new RuntimeException(e);
        }

        // A null result means the strategy created no deposit, and nothing is logged.
        if (securityDeposit != null) {
            log.info(
                    "Dépôt de garantie d'un montant de {} créé pour la souscription {}",
                    securityDeposit.getAmount(),
                    securityDeposit.getSubscription().getCode()
            );
        }
    }

    private WalletOperation getWalletOperation(Map<String, Object> methodContext) {
        // The context entity is handed to refreshOrRetrieve, and that result, not the raw context
        // object, is used.
        WalletOperation walletOperation = (WalletOperation) methodContext.get("CONTEXT_ENTITY");
        return walletOperationService.refreshOrRetrieve(walletOperation);
    }

}
