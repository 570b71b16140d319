/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.script;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.enterprise.inject.spi.InjectionTarget;
import javax.persistence.Entity;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.InvalidScriptException;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.service.base.PersistenceService;

/**
 * Scripts by code. A script's code is the full name of its class, which is part of the build; the
 * instance is made and injected by the container.
 */
@Stateless
public class ScriptInstanceService extends PersistenceService<ScriptInstance> {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ScriptInterface getScriptInstance(String scriptCode) {
        Class<?> scriptClass;
        try {
            scriptClass = Class.forName(scriptCode, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new InvalidScriptException("Script " + scriptCode + " not found");
        }
        if (!ScriptInterface.class.isAssignableFrom(scriptClass)) {
            throw new InvalidScriptException(scriptCode + " is not a script");
        }
        BeanManager beanManager = CDI.current().getBeanManager();
        InjectionTarget target = beanManager.getInjectionTargetFactory(beanManager.createAnnotatedType(scriptClass)).createInjectionTarget(null);
        Object script = target.produce(beanManager.createCreationalContext(null));
        target.inject(script, beanManager.createCreationalContext(null));
        target.postConstruct(script);
        return (ScriptInterface) script;
    }

    /** Runs a script on a context: init, execute, terminate. */
    public Map<String, Object> execute(String scriptCode, Map<String, Object> context) {
        ScriptInterface script = getScriptInstance(scriptCode);
        script.init(context);
        script.execute(context);
        script.terminate(context);
        return context;
    }

    /** The values of a list parameter: the text split at the separator (a comma by default), each parsed. */
    public List<Object> parseListFromString(String value, String className, String separator) {
        return Arrays.stream(value.split(java.util.regex.Pattern.quote(separator == null || separator.isEmpty() ? "," : separator)))
            .map(String::trim).filter(item -> !item.isEmpty()).map(item -> parseObjectFromString(item, className)).collect(Collectors.toList());
    }

    /**
     * The value of a parameter, of its class: the text itself for a String (or no class), an enum constant,
     * the entity of that code, or the value built by the class from the text (Double, Long, BigDecimal, Boolean...).
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object parseObjectFromString(String value, String className) {
        if (value == null || className == null || String.class.getName().equals(className)) {
            return value;
        }
        try {
            Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            if (type.isEnum()) {
                return Enum.valueOf((Class<Enum>) type, value.trim());
            }
            if (type.isAnnotationPresent(Entity.class)) {
                return getEntityManager().createQuery("select e from " + type.getSimpleName() + " e where e.code = :code", type).setParameter("code", value.trim())
                    .getResultList().stream().findFirst().orElseThrow(() -> new BusinessException(type.getSimpleName() + " " + value + " not found"));
            }
            try {
                return type.getMethod("valueOf", String.class).invoke(null, value.trim());
            } catch (NoSuchMethodException e) {
                return type.getConstructor(String.class).newInstance(value.trim());
            }
        } catch (ReflectiveOperationException e) {
            throw new BusinessException("Cannot read " + value + " as " + className, e);
        }
    }
}
