package eec.epi.scripts.valo.avance.strategies;

import eec.epi.exception.ScriptBusinessException;
import eec.epi.scripts.valo.avance.SecurityDepositStrategy;
import eec.epi.scripts.valo.avance.SecurityDepositUtility;

import java.math.BigDecimal;

import org.cyberix.admin.exception.ImportInvoiceException;
import org.cyberix.admin.exception.InvoiceExistException;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.securityDeposit.SecurityDeposit;

/**
 * Implementing different strategies for a SecurityDeposit according to the balance of the existing balance of the current SDs
 * and the configured amount to bill in the current Billing Event.
 */
public class NoExistingSecurityDepositStrategy extends SecurityDepositStrategy<WalletOperation, SecurityDeposit> {

    public NoExistingSecurityDepositStrategy(SecurityDepositUtility securityDepositUtility) {
        super(securityDepositUtility);
    }

    @Override
    public SecurityDeposit apply(WalletOperation walletOperation) throws ImportInvoiceException, InvoiceExistException {
        BigDecimal configuredAmount = securityDepositUtility.getConfiguredAmount(walletOperation);
        // Null and zero are both rejected. Negative amounts pass this check, although
        // ExistingLockedUnlockedSecurityDepositStrategy only delegates positive ones here.
        if (configuredAmount == null || configuredAmount.compareTo(BigDecimal.ZERO) == 0) {
            throw new ScriptBusinessException("Le montant de l'avance sur consommation ne doit pas être 0.");
        }
        SecurityDeposit securityDeposit = securityDepositUtility.createSecurityDeposit(walletOperation);
        // Reset only after the deposit is created, so a failed creation leaves the amount in
        // place.
        securityDepositUtility.resetWOToZero(walletOperation);
        return securityDeposit;
    }
}
