/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.cyberix.api.exception.BusinessApiException;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of the API services. */
public abstract class BaseApi {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /** Names of the required parameters a call lacks, gathered before handleMissingParameters. */
    protected List<String> missingParameters = new ArrayList<>();

    @Inject
    protected ParamBeanFactory paramBeanFactory;

    @Inject
    @CurrentUser
    protected CyberixUser currentUser;

    @Inject
    protected CustomFieldInstanceService customFieldInstanceService;

    /** Fails the call when parameters were found missing. */
    protected void handleMissingParameters() {
        if (!missingParameters.isEmpty()) {
            String names = String.join(", ", missingParameters);
            missingParameters.clear();
            throw new BusinessApiException("The following parameters are required or contain invalid values: " + names);
        }
    }
}
