/*
 * Fills two custom fields only while each is still empty: the first service instance of the
 * context subscription gets its current quantity as initial quantity, and the subscription gets
 * quantity times 36 times the service's PRICE attribute value; fields already set are left alone.
 */
package org.cyberix.service.script;

import java.util.Map;
import java.util.Optional;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;

public class ScriptNotifInitialQuantitySubscriptionIngenico  extends Script {

	CustomFieldInstanceService customFieldInstanceService = (CustomFieldInstanceService)getServiceInterface("CustomFieldInstanceService");
	final String CF_SI_INITIAL_QUANTITY = "CF_SI_INITIAL_QUANTITY";
	final String CF_SUB_REMAINING_OPENING_OF_THE_PERIOD = "CF_SUB_REMAINING_OPENING_OF_THE_PERIOD";

	@Override
	public void execute(Map<String, Object> methodContext) throws BusinessException {
		System.out.println(methodContext);

		Subscription subscription = (Subscription) methodContext.get("CONTEXT_ENTITY");
		// Only the first service instance is used; an empty list makes get(0) throw.
		ServiceInstance serviceInstance = subscription.getServiceInstances().get(0);

		Object cfValue = customFieldInstanceService.getCFValue(serviceInstance, CF_SI_INITIAL_QUANTITY);
		if (cfValue == null) {
			// Stored as a long, so any fractional part of the quantity is dropped.
			customFieldInstanceService.setCFValue(serviceInstance, CF_SI_INITIAL_QUANTITY, serviceInstance.getQuantity().longValue());
		}

		Double  cfValueRemaining = (Double) customFieldInstanceService.getCFValue(subscription, CF_SUB_REMAINING_OPENING_OF_THE_PERIOD);
		if (cfValueRemaining == null) {
			String	attributeCode = "PRICE";
			Optional<AttributeInstance> attributeInstance = serviceInstance.getAttributeInstances().stream().filter(qt -> qt.getAttribute().getCode().equals(attributeCode)).findFirst();
			// Without a PRICE attribute the unit amount is 0, so the stored remaining value is 0.
			Double unitAmount = attributeInstance.isPresent() ? attributeInstance.get().getDoubleValue() : 0;
			// For example, quantity 2 and PRICE 10.0 give 2 * 36 * 10.0 = 720.0.
			customFieldInstanceService.setCFValue(subscription, CF_SUB_REMAINING_OPENING_OF_THE_PERIOD, serviceInstance.getQuantity().longValue() * 36 * unitAmount);
	 }
	}
}
