/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.commons.keystore;

import org.cyberix.commons.utils.ParamBean;

/** Credentials of outside services, by key, from the settings file (or system properties). */
public final class KeystoreManager {

    private KeystoreManager() {
    }

    /** The credential stored under the key, or null. */
    public static String retrieveCredential(String key) {
        return ParamBean.getInstance().getProperty(key, null);
    }
}
