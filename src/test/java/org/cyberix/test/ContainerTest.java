/*
 * Gives integration tests one shared, running application on a test database. The first test to
 * run empties the public schema, starts the Launcher application through OpenEJB's
 * ApplicationComposers, and registers a shutdown hook that stops it. Before each test, the test
 * instance gets its injection points filled from the CDI bean manager. Subclasses use static
 * helpers that wrap work in a container transaction, run SQL on their own JDBC connections, or
 * call the REST root over HTTP. The only boot state is the static composers field, guarded by the
 * synchronized boot method.
 */
package org.cyberix.test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;
import javax.enterprise.inject.spi.InjectionTarget;
import javax.transaction.TransactionManager;

import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.testing.ApplicationComposers;
import org.cyberix.host.Launcher;
import org.junit.jupiter.api.BeforeEach;

/**
 * Boots the container once for the whole suite (the program's own Launcher, on the database named
 * by cyberix.db.url, default the local "test" database, emptied first) and injects the deployed
 * beans into each test. Helpers: a transaction around test code, plain SQL, REST calls.
 */
public abstract class ContainerTest {

    /**
     * Read once, when the class loads; boot writes it back as a system property so the launched
     * application sees the same URL, even when the default is used.
     */
    public static final String DB_URL = System.getProperty("cyberix.db.url", "jdbc:postgresql://127.0.0.1:5432/test");
    public static final String PORT = System.getProperty("cyberix.http.port", "18080");
    public static final String REST = "http://127.0.0.1:" + PORT + "/cyberix/api/rest";

    /**
     * Non-null means the application is already started. It is never reset, so the application
     * lives until the JVM exits.
     */
    private static ApplicationComposers composers;

    @BeforeEach
    void injectBeans() throws Exception {
        // Has to come first, because CDI.current() needs a running container.
        boot();
        BeanManager beanManager = CDI.current().getBeanManager();
        // getClass() is the concrete test subclass, so its own injection points are the ones
        // filled.
        inject(beanManager, getClass(), this);
    }

    private static <T> void inject(BeanManager beanManager, Class<T> type, Object test) {
        // Builds an injection target for the test class with no bean behind it; only inject is
        // called, so no post-construct callbacks run.
        InjectionTarget<T> target = beanManager.getInjectionTargetFactory(beanManager.createAnnotatedType(type)).createInjectionTarget(null);
        target.inject(type.cast(test), beanManager.createCreationalContext(null));
    }

    /**
     * Synchronized so that tests started on several threads still boot only once.
     */
    private static synchronized void boot() throws Exception {
        if (composers != null) {
            return;
        }
        System.setProperty("cyberix.db.url", DB_URL);
        System.setProperty("cyberix.http.port", PORT);
        // A providers.rootDir that is already set is kept as it is.
        if (System.getProperty("providers.rootDir") == null) {
            // the provider files (templates copied at start, files the tests write) in a folder of the suite's own
            Path root = Files.createTempDirectory("providers");
            Files.createDirectories(root.resolve("default"));
            System.setProperty("providers.rootDir", root.toString());
        }
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            // Runs before the application starts, so it sees an empty schema. The two statements
            // share one string, which the PostgreSQL driver accepts.
            statement.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        }
        composers = new ApplicationComposers(Launcher.class);
        composers.before(new Launcher());
        // Stopping is left to JVM exit, not to each test, so all test classes share one start.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                composers.after();
            } catch (Exception e) {
                // the JVM ends anyway
            }
        }));
    }

    /** Runs the work in one committed transaction. */
    protected static <T> T inTransaction(Callable<T> work) throws Exception {
        TransactionManager transactionManager = SystemInstance.get().getComponent(TransactionManager.class);
        // The transaction is bound to the current thread, and work.call() runs on that thread, so
        // it joins the transaction.
        transactionManager.begin();
        try {
            T result = work.call();
            transactionManager.commit();
            return result;
        } catch (Exception | Error e) {
            // A failure thrown by commit also ends up here. The original throwable is rethrown
            // unless rollback itself throws.
            transactionManager.rollback();
            throw e;
        }
    }

    protected static Connection connection() throws Exception {
        // Opens a new connection on every call; the caller must close it.
        return DriverManager.getConnection(DB_URL, System.getProperty("cyberix.db.user", "postgres"), System.getProperty("cyberix.db.password", ""));
    }

    /** Rows of a query with parameters, each a map of column label to value. */
    protected static List<Map<String, Object>> sql(String query, Object... parameters) throws Exception {
        try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(query)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters are numbered from 1, so parameters[0] fills the first "?".
                statement.setObject(i + 1, parameters[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            // execute() returns false for statements such as INSERT or UPDATE; these give an empty
            // list, and their update count is not reported.
            if (!statement.execute()) {
                return rows;
            }
            try (ResultSet resultSet = statement.getResultSet()) {
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= resultSet.getMetaData().getColumnCount(); c++) {
                        // Labels rather than names, so an alias such as "count(*) as n" becomes
                        // the key "n". Column order is kept, and a repeated label keeps the last
                        // value.
                        row.put(resultSet.getMetaData().getColumnLabel(c), resultSet.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** Sends a request to the REST root; body is JSON or null. */
    protected static HttpResponse<String> http(String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(REST + path)).header("Content-Type", "application/json")
                .header("Accept", "application/json");
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // A status such as 404 or 500 comes back as the response, not as an exception.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
