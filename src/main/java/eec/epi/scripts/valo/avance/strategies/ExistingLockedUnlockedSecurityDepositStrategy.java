/*
 * Applies a wallet operation's configured security-deposit amount. A positive amount goes to
 * NoExistingSecurityDepositStrategy, which creates a new deposit. A zero or negative amount is
 * drawn from the existing deposits' balance. The balance check runs first, so a rejected amount
 * neither saves the operation nor reduces the balance.
 */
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
public class ExistingLockedUnlockedSecurityDepositStrategy extends SecurityDepositStrategy<WalletOperation, SecurityDeposit> {

    public ExistingLockedUnlockedSecurityDepositStrategy(SecurityDepositUtility securityDepositUtility) {
        super(securityDepositUtility);
    }

    @Override
    public SecurityDeposit apply(WalletOperation walletOperation) throws ImportInvoiceException, InvoiceExistException {
        BigDecimal configuredAmount = securityDepositUtility.getConfiguredAmount(walletOperation);
        if (configuredAmount.compareTo(BigDecimal.ZERO) > 0) {
            return new NoExistingSecurityDepositStrategy(securityDepositUtility).apply(walletOperation);
        }
        BigDecimal currentBalanceExistingSD = securityDepositUtility.getCurrentSDsBalance(walletOperation);
        // The amount is zero or negative here, so its magnitude is compared with the balance: -150
        // against a balance of 100 fails, while -50 passes.
        if (configuredAmount.abs().compareTo(currentBalanceExistingSD) > 0) {
            throw new ScriptBusinessException("La balance courante du dépôt de garantie ne doit pas être négative");
        }
        securityDepositUtility.saveWalletWithAmount(walletOperation, configuredAmount);
        // The balance is reduced by the positive magnitude, while the wallet operation keeps the
        // signed amount saved just above.
        securityDepositUtility.subtractAmountFromExistingBalance(walletOperation, configuredAmount.abs());
        // No deposit is created on this path, so the result is null.
        return null;
    }
}
