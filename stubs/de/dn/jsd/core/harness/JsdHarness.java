/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core.harness;

import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.core.session.SessionRegistry;
import de.dn.jsd.core.session.UiSession;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Runs sessions and desktops in-process, exactly as the server does, with virtual screens in place of
 * browsers: a screen receives the same updates a browser would and sends the same events.
 */
public final class JsdHarness implements AutoCloseable {

    private static final Duration IDLE_LIMIT = Duration.ofSeconds(10);

    private final SessionRegistry registry;

    private JsdHarness(Consumer<Desktop> initialiser) {
        registry = new SessionRegistry(initialiser, null, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A new session with a screen showing its default desktop. */
    public VirtualScreen connect() {
        UiSession session = registry.create(Map.of());
        VirtualScreen screen = new VirtualScreen(session);
        screen.open();
        return screen;
    }

    /** Waits until all queued work and events of all sessions are done. */
    public void awaitIdle() {
        registry.awaitIdle(IDLE_LIMIT);
    }

    /** The one open session. */
    public Session onlySession() {
        List<UiSession> all = registry.all();
        if (all.size() != 1) {
            throw new IllegalStateException("Es gibt " + all.size() + " offene Sitzungen, nicht genau eine");
        }
        return all.get(0);
    }

    @Override
    public void close() {
        registry.shutdown();
    }

    /** Sets up a harness. */
    public static final class Builder {

        private Consumer<Desktop> initialiser;

        private Builder() {
        }

        /** Builds every new desktop, like the server's desktop initialiser. */
        public Builder onDesktop(Consumer<Desktop> initialiser) {
            this.initialiser = initialiser;
            return this;
        }

        public JsdHarness build() {
            return new JsdHarness(initialiser);
        }
    }
}
