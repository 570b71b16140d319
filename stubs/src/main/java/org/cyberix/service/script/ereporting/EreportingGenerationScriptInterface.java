/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.service.script.ereporting;

import java.util.Map;

import org.cyberix.service.script.ScriptInterface;

/** A script that writes the e-reporting file itself from the context it is given. */
public interface EreportingGenerationScriptInterface extends ScriptInterface {

    /** The content of the file, built from the context. */
    byte[] generate(Map<String, Object> context);
}
