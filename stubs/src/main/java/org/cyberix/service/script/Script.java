/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.script;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.inject.Any;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.enterprise.util.AnnotationLiteral;

import org.cyberix.admin.exception.BusinessException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of scripts: context keys, and the platform's beans by name. */
public abstract class Script implements ScriptInterface {

    /** The entity the script runs on. */
    public static final String CONTEXT_ENTITY = "CONTEXT_ENTITY";
    /** The record the script runs on. */
    public static final String CONTEXT_RECORD = "record";
    /** The value the script answers. */
    public static final String RESULT_VALUE = "RESULT_VALUE";

    private static final Map<String, Object> BEANS = new ConcurrentHashMap<>();

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void init(Map<String, Object> methodContext) throws BusinessException {
    }

    @Override
    public void execute(Map<String, Object> methodContext) throws BusinessException {
    }

    @Override
    public void terminate(Map<String, Object> methodContext) throws BusinessException {
    }

    /** The deployed bean whose class's simple name is the given one. */
    @SuppressWarnings("unchecked")
    public <T> T getServiceInterface(String serviceInterfaceName) {
        return (T) BEANS.computeIfAbsent(serviceInterfaceName, name -> {
            BeanManager beanManager = CDI.current().getBeanManager();
            for (Bean<?> bean : beanManager.getBeans(Object.class, new AnnotationLiteral<Any>() {
            })) {
                if (bean.getBeanClass().getSimpleName().equals(name)) {
                    return beanManager.getReference(bean, bean.getBeanClass(), beanManager.createCreationalContext(bean));
                }
            }
            throw new BusinessException("No service named " + name);
        });
    }
}
