/*
 * Starts a jsd server on a port of its own with OsModule and the ClientLibraries HTTP handler,
 * then points a new Chromium, debugging on the next port, at it. Tests act through the returned
 * Chromium. They read jsd for sessions and port for direct HTTP requests. close stops the browser
 * before the server.
 */
package de.dn.synapse.ui;

import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.core.Jsd;
import de.dn.synapse.server.OsModule;
import de.dn.synapse.web.ClientLibraries;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A desktop of the jsd stand-in with OsModule's scripts and the /lib/ store, shown in headless Chromium:
 * the browser side of the tests of the apps and the client modules.
 */
final class BrowserDesktop implements AutoCloseable {

    static final Duration WAIT = Duration.ofSeconds(30);
    /** Each desktop takes two ports of its own (desktop, DevTools): a stopped server's port may linger. */
    private static final AtomicInteger PORTS = new AtomicInteger(33080);

    /**
     * Worked example: the first desktop gets 33080 for jsd and 33081 for DevTools, and the next
     * one gets 33082 and 33083. Ports never repeat within one JVM.
     */
    final int port = PORTS.getAndAdd(2);
    Jsd jsd;
    Chromium browser;

    /** Starts the desktop ({@code onDesktop} fills it) and opens it in the browser. */
    Chromium open(Path profile, Consumer<Desktop> onDesktop) throws Exception {
        // onDesktop is called for each desktop the server creates. Tests use this callback to
        // attach a shell and launch apps.
        jsd = Jsd.builder().port(port).module(new OsModule()).http(new ClientLibraries()).onDesktop(onDesktop).start();
        browser = new Chromium(port + 1, profile);
        // localhost, not 127.0.0.1: WebAuthn takes no IP address as its relying party.
        browser.open("http://localhost:" + port + "/");
        return browser;
    }

    @Override
    public void close() throws Exception {
        // Both fields are checked for null because open() may fail halfway, for example when
        // Chromium is skipped because it is missing.
        if (browser != null) browser.close();
        if (jsd != null) jsd.stop();
    }
}
