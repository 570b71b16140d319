/*
 * Replaces a subscription's security deposits with one new deposit. The amounts of its VALIDATED
 * deposits are summed, the existing deposits are cancelled, a deposit carrying that sum is
 * created, and the wallet operation is reset to zero.
 */
package eec.epi.scripts.valo.avance.strategies;

import eec.epi.scripts.valo.avance.SecurityDepositStrategy;
import eec.epi.scripts.valo.avance.SecurityDepositUtility;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.cyberix.admin.exception.ImportInvoiceException;
import org.cyberix.admin.exception.InvoiceExistException;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.model.securityDeposit.SecurityDepositStatusEnum;

/**
 * Implementing different strategies for a SecurityDeposit according to the balance of the existing balance of the current SDs
 * and the configured amount to bill in the current Billing Event.
 */
public class ExistingValidatedSecurityDepositStrategy extends SecurityDepositStrategy<WalletOperation, SecurityDeposit> {

    public ExistingValidatedSecurityDepositStrategy(SecurityDepositUtility securityDepositUtility) {
        super(securityDepositUtility);
    }

    @Override
    public SecurityDeposit apply(WalletOperation walletOperation) throws ImportInvoiceException, InvoiceExistException {
        List<SecurityDeposit> subscriptionSecurityDeposits = securityDepositUtility.getSubscriptionSecurityDeposits(walletOperation.getSubscription());
        // The sum is taken before cancelExistingSecurityDeposit is called, so it comes from the
        // list as loaded. With no VALIDATED deposit the Optional is empty, and amounts 100 and 50
        // give 150.
        Optional<BigDecimal> existingSDAmount = subscriptionSecurityDeposits.stream()
                .filter(sd -> SecurityDepositStatusEnum.VALIDATED.equals(sd.getStatus()))
                .map(SecurityDeposit::getAmount)
                .reduce(BigDecimal::add);
        securityDepositUtility.cancelExistingSecurityDeposit(walletOperation.getSubscription());
        SecurityDeposit securityDeposit = securityDepositUtility.createSecurityDepositWithExistingAmount(walletOperation, existingSDAmount);
        // The operation is zeroed only after the deposit has been created from it.
        securityDepositUtility.resetWOToZero(walletOperation);
        return securityDeposit;
    }
}
