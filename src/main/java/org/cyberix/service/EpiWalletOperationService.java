/*
 * Deletes every wallet operation linked to a given EDR: the inherited repository lookup finds them
 * by the edr attribute, then each is removed one at a time.
 */
package org.cyberix.service;

import java.util.List;

import javax.ejb.Stateless;

import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.rating.EDR;
import org.cyberix.repository.WalletOperationRepository;

@Stateless
public class EpiWalletOperationService extends WalletOperationRepository {

    @SuppressWarnings("unchecked")
    public void removeWalletOperationsByEdr(EDR edr) {
        List<WalletOperation> allByEdr = findAllByCustomAttribute("edr", edr);
        for(WalletOperation wo : allByEdr) {
            remove(wo);
        }
    }
}
