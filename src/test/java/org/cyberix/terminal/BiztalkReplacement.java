package org.cyberix.terminal;

import java.io.IOException;

import org.cyberix.host.BiztalkServer;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts the Biztalk replacement on a free port and sets the biztalk.* settings before the first
 * test class, so before the container boots: BiztalkService reads them once, when it is loaded.
 * Registered for every test through junit-platform.properties (extension autodetection).
 */
public class BiztalkReplacement implements BeforeAllCallback {

    private static boolean started;

    @Override
    public synchronized void beforeAll(ExtensionContext context) throws IOException {
        if (!started) {
            System.setProperty("biztalk.username", "bzuser");
            System.setProperty("biztalk.password", "bzpass");
            int port = BiztalkServer.start("http://127.0.0.1:0/biztalk", "bzuser", "bzpass").getAddress().getPort();
            System.setProperty("biztalk.url", "http://127.0.0.1:" + port + "/biztalk");
            started = true;
        }
    }
}
