/*
 * Picks which deposit strategy handles a wallet operation by looking at the statuses of all
 * deposits already attached to its subscription. The checks run in a fixed order, so the first
 * matching case wins and later cases never see that list. A status outside every handled case
 * stops processing with a business exception instead of returning a strategy.
 */
package eec.epi.scripts.valo.avance;

import eec.epi.exception.ScriptBusinessException;
import eec.epi.scripts.valo.avance.strategies.ExistingLockedUnlockedSecurityDepositStrategy;
import eec.epi.scripts.valo.avance.strategies.ExistingValidatedSecurityDepositStrategy;
import eec.epi.scripts.valo.avance.strategies.NoExistingSecurityDepositStrategy;

import java.util.List;

import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.securityDeposit.SecurityDeposit;
import org.cyberix.model.securityDeposit.SecurityDepositStatusEnum;

public class SecurityDepositStrategyBuilder {
    private final SecurityDepositUtility securityDepositUtility;

    public SecurityDepositStrategyBuilder(SecurityDepositUtility securityDepositUtility) {
        this.securityDepositUtility = securityDepositUtility;
    }

    /**
     * Loading the deposits throws a business exception first if the operation has no subscription.
     * Order matters: with one VALIDATED and one LOCKED deposit, the validated strategy is chosen.
     */
    public SecurityDepositStrategy<WalletOperation, SecurityDeposit> build(WalletOperation walletOperation) {

        List<SecurityDeposit> securityDeposits = securityDepositUtility.getSubscriptionSecurityDeposits(walletOperation.getSubscription());

        // True for an empty list or when every deposit is CANCELED, REFUNDED or AUTO_REFUND; a
        // null status counts as active.
        if (hasNoActiveSecurityDeposit(securityDeposits)) {
            return new NoExistingSecurityDepositStrategy(securityDepositUtility);
        }

        if (hasValidatedSecurityDeposit(securityDeposits)) {
            return new ExistingValidatedSecurityDepositStrategy(securityDepositUtility);
        }

        if (hasPayedSecurityDeposit(securityDeposits)) {
            return new ExistingLockedUnlockedSecurityDepositStrategy(securityDepositUtility);
        }

        // Reached when some deposit is still active but none is VALIDATED, LOCKED or UNLOCKED; the
        // message names the HOLD case.
        throw new ScriptBusinessException("Cas de dépôt de garantie non encore géré (statut HOLD)");
    }

    private static boolean hasPayedSecurityDeposit(List<SecurityDeposit> securityDeposits) {
        return securityDeposits.stream().map(SecurityDeposit::getStatus)
                .anyMatch(status -> SecurityDepositStatusEnum.LOCKED.equals(status) || SecurityDepositStatusEnum.UNLOCKED.equals(status));
    }

    private static boolean hasValidatedSecurityDeposit(List<SecurityDeposit> securityDeposits) {
        return securityDeposits.stream().map(SecurityDeposit::getStatus)
                .anyMatch(SecurityDepositStatusEnum.VALIDATED::equals);
    }

    private static boolean hasNoActiveSecurityDeposit(List<SecurityDeposit> securityDeposits) {
        return securityDeposits.stream().map(SecurityDeposit::getStatus)
                .noneMatch(status -> !SecurityDepositStatusEnum.CANCELED.equals(status) && !SecurityDepositStatusEnum.REFUNDED.equals(status) && !SecurityDepositStatusEnum.AUTO_REFUND.equals(status));
    }

    /**
     * Static factory equivalent to the constructor, allowing calls like
     * with(utility).build(walletOperation).
     */
    public static SecurityDepositStrategyBuilder with(SecurityDepositUtility securityDepositUtility){
        return new SecurityDepositStrategyBuilder(securityDepositUtility);
    }
}
