/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.script;

import java.util.Map;

import javax.ejb.Stateless;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.enterprise.inject.spi.InjectionTarget;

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
}
