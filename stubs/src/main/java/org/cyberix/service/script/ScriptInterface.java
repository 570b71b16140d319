/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.script;

import java.util.Map;

import org.cyberix.admin.exception.BusinessException;

/** A script the platform runs with a context map, which it reads and fills. */
public interface ScriptInterface {

    void init(Map<String, Object> methodContext) throws BusinessException;

    void execute(Map<String, Object> methodContext) throws BusinessException;

    void terminate(Map<String, Object> methodContext) throws BusinessException;
}
