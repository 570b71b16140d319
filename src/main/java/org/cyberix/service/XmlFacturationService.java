/*
 * Groups seven injected beans behind getters, one getter each, so a caller holding this stateless
 * bean can reach all of them through a single reference; it has no logic of its own.
 */
package org.cyberix.service;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.repository.ExploitationRepository;
import org.cyberix.service.billing.impl.WalletOperationService;
import org.cyberix.service.crm.impl.CustomFieldTemplateService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class XmlFacturationService {

    private static final Logger log = LoggerFactory.getLogger(XmlFacturationService.class);

    /**
     * Each field is set by CDI injection when the container creates the bean, so an instance made
     * with new would return null from every getter.
     */
    @Inject
    private CustomFieldTemplateService cfTemplateService;

    @Inject
    private WalletOperationService walletOperationService;

    @Inject
    private EpiConsoService consoService;

    @Inject
    private EpiReleveService relevService;

    @Inject
    private ExploitationRepository exploitRepo;

    @Inject
    private EpiMessageFactureService messageFactureService;

    @Inject
    private EpiHistoConsoService histoConsoService;

    /**
     * Getters return the injected instances as they are; nothing is created or wrapped here.
     */
    public CustomFieldTemplateService getCfTemplateService() {
        return cfTemplateService;
    }

    public WalletOperationService getWalletOperationService() {
        return walletOperationService;
    }

    public EpiConsoService getConsoService() {
        return consoService;
    }

    public EpiReleveService getRelevService() {
        return relevService;
    }

    public ExploitationRepository getExploitRepo() {
        return exploitRepo;
    }

    public EpiMessageFactureService getMessageFactureService() {
        return messageFactureService;
    }

    public EpiHistoConsoService getHistoConsoService() {
        return histoConsoService;
    }
}
