/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.host;

import java.util.Properties;

import org.apache.openejb.testing.ApplicationComposers;
import org.apache.openejb.testing.Classes;
import org.apache.openejb.testing.Configuration;
import org.apache.openejb.testing.Default;
import org.apache.openejb.testing.EnableServices;

/**
 * Starts the container with every class of the build and serves REST on
 * http://127.0.0.1:{cyberix.http.port}/cyberix/api/rest until stopped. Settings (system
 * properties): cyberix.db.url, cyberix.db.user, cyberix.db.password, cyberix.http.port,
 * cyberix.properties.
 */
@Default
@Classes(cdi = true, context = "cyberix")
@EnableServices(jaxrs = true)
public class Launcher {

    @Configuration
    public Properties configuration() {
        Properties properties = new Properties();
        properties.put("cyberixDS", "new://Resource?type=DataSource");
        properties.put("cyberixDS.JdbcDriver", "org.postgresql.Driver");
        String url = System.getProperty("cyberix.db.url", "jdbc:postgresql://127.0.0.1:5432/cyberix");
        properties.put("cyberixDS.JdbcUrl", url + (url.contains("?") ? "&" : "?") + "stringtype=unspecified");
        properties.put("cyberixDS.UserName", System.getProperty("cyberix.db.user", "postgres"));
        properties.put("cyberixDS.Password", System.getProperty("cyberix.db.password", ""));
        properties.put("cyberixDS.JtaManaged", "true");
        properties.put("dataSourceNames", "new://Service?class-name=" + DataSourceNames.class.getName());
        properties.put("httpejbd.port", System.getProperty("cyberix.http.port", "8080"));
        properties.put("httpejbd.bind", "127.0.0.1");
        properties.put("tomee.jpa.cdi", "false");
        properties.put("openejb.jaxrs.providers.auto", "true");
        properties.put("AsynchronousPool.Size", "20");
        return properties;
    }

    public static void main(String[] args) {
        ApplicationComposers.run(Launcher.class, args);
    }
}
