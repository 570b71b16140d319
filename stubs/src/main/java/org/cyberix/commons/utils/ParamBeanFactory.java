/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.commons.utils;

import javax.enterprise.context.ApplicationScoped;

/** Hands out the application settings. */
@ApplicationScoped
public class ParamBeanFactory {

    public ParamBean getInstance() {
        return ParamBean.getInstance();
    }

    public static ParamBean getAppScopeInstance() {
        return ParamBean.getInstance();
    }

    public String getChrootDir() {
        return ParamBean.getInstance().getChrootDir();
    }

    public String getChrootDir(String providerCode) {
        return ParamBean.getInstance().getChrootDir(providerCode);
    }
}
