/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Application settings: the properties file named by the system property cyberix.properties
 * (default ./cyberix.properties; absent means no settings), system properties taking precedence.
 */
public class ParamBean {

    private static ParamBean instance;

    private final Properties properties = new Properties();

    protected ParamBean(String path) {
        File file = new File(path);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + path, e);
            }
        }
    }

    public static synchronized ParamBean getInstance() {
        if (instance == null) {
            instance = new ParamBean(System.getProperty("cyberix.properties", "cyberix.properties"));
        }
        return instance;
    }

    public String getProperty(String key, String defaultValue) {
        return System.getProperty(key, properties.getProperty(key, defaultValue));
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /** The file directory of a provider: setting providers.rootDir (default ./data) / provider code. */
    public String getChrootDir(String providerCode) {
        String root = getProperty("providers.rootDir", "data");
        return new File(root, providerCode == null ? "default" : providerCode).getAbsolutePath();
    }

    public String getChrootDir() {
        return getChrootDir(System.getProperty("cyberix.provider", "default"));
    }
}
