/*
 * Runs Flyway database migrations as a Hibernate integrator, so the schema is migrated while the
 * session factory is being built. integrate looks up the data source over JNDI, reads a baseline
 * version and an out-of-order switch from ParamBean, configures Flyway with them and applies
 * pending migrations. disintegrate does nothing.
 */
package org.cyberix.startup;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.hibernate.boot.Metadata;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;
import org.cyberix.commons.utils.ParamBean;

public class FlywayMigration implements Integrator {

    private static final String CYBERIX_DS = "java:jboss/datasources/CyberixAdminDatasource";
    private static final Logger logger = Logger.getLogger(FlywayMigration.class.getName());
    @Override
    public void integrate(Metadata metadata, SessionFactoryImplementor sessionFactoryImplementor, SessionFactoryServiceRegistry sessionFactoryServiceRegistry) {
        logger.log(Level.INFO,"Retrieve Opencell DataSource");
        DataSource ds = null;
        try {
            InitialContext ctx = new InitialContext();
            ds = (DataSource) ctx.lookup(CYBERIX_DS);
        } catch (NamingException ex) {
            logger.log(Level.SEVERE,"Unable to retrieve Opencell DS", ex);
            // The lookup failure is rethrown unchecked so session factory startup stops instead of
            // going on without migrations.
            throw new IllegalStateException("Unable to retrieve datasource " + CYBERIX_DS, ex);
        }
        logger.log(Level.INFO,"Starting Flyway migration");
        // With neither property set, the baseline is "1" and skip order is "0", so migrations must
        // be applied in version order.
        String baselineVersion = ParamBean.getInstance().getProperty("ing.database.migration.baseline","1");
        String skipOrder = ParamBean.getInstance().getProperty("ing.database.migration.skiporder","0");

        Flyway flyway;
        // "1" allows migrations to be applied out of order
        if(skipOrder.equalsIgnoreCase("1")){
            // baselineOnMigrate lets migrate baseline a non-empty schema that has no Flyway
            // history table at baselineVersion, so scripts up to that version are not run again.
            flyway = Flyway.configure()
                    .baselineVersion(baselineVersion)
                    .baselineOnMigrate(true)
                    .outOfOrder(true)
                    .dataSource(ds)
                    .load();
        }
        else{
            flyway = Flyway.configure()
                    .baselineVersion(baselineVersion)
                    .baselineOnMigrate(true)
                    .dataSource(ds)
                    .load();
        }
        // A failing migration throws here, which ends integrate before the finished message is
        // logged.
        flyway.migrate();
        logger.log(Level.INFO, "Finished Flyway migration");
    }

    @Override
    public void disintegrate(SessionFactoryImplementor sessionFactoryImplementor, SessionFactoryServiceRegistry sessionFactoryServiceRegistry) {

    }
}
