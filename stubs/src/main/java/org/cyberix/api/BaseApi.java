/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.api;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.cyberix.api.dto.CustomFieldDto;
import org.cyberix.api.dto.CustomFieldsDto;
import org.cyberix.api.exception.BusinessApiException;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.model.ICustomFieldEntity;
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

    @PersistenceContext
    protected EntityManager entityManager;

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

    /** The entity with this code, or null (also for a null code). */
    protected <T> T findByCode(Class<T> type, String code) {
        if (code == null) {
            return null;
        }
        return entityManager.createQuery("select e from " + type.getSimpleName() + " e where e.code = :code", type).setParameter("code", code)
            .setMaxResults(1).getResultList().stream().findFirst().orElse(null);
    }

    /** The entity with this code; EntityDoesNotExistsException when there is none. */
    protected <T> T getByCode(Class<T> type, String code) {
        T entity = findByCode(type, code);
        if (entity == null) {
            throw new EntityDoesNotExistsException(type, code);
        }
        return entity;
    }

    /** Copies the given custom field values onto the entity. */
    protected void populateCustomFields(CustomFieldsDto customFields, ICustomFieldEntity entity) {
        if (customFields == null || customFields.getCustomField() == null) {
            return;
        }
        for (CustomFieldDto customField : customFields.getCustomField()) {
            entity.setCfValue(customField.getCode(), customField.getStringValue() != null ? customField.getStringValue()
                : customField.getDoubleValue() != null ? customField.getDoubleValue() : customField.getLongValue());
        }
    }
}
