/*
 * Defines the common shape of every deposit-handling strategy: each holds the shared utility it
 * works through and turns one wallet operation into a resulting deposit, possibly raising the
 * invoice import or existing-invoice exceptions.
 */
package eec.epi.scripts.valo.avance;

import org.cyberix.admin.exception.ImportInvoiceException;
import org.cyberix.admin.exception.InvoiceExistException;

/**
 * WalletOperation and SecurityDeposit are type parameters here, not the model classes; the builder
 * binds them to the model types.
 */
public abstract class SecurityDepositStrategy<WalletOperation, SecurityDeposit> {
    public final SecurityDepositUtility securityDepositUtility;

    public SecurityDepositStrategy(SecurityDepositUtility securityDepositUtility) {
        this.securityDepositUtility = securityDepositUtility;
    }

    public abstract SecurityDeposit apply(WalletOperation walletOperation) throws ImportInvoiceException, InvoiceExistException;
}
