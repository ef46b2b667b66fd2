/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.session;

import java.util.List;
import java.util.Map;

/** One user's session: attributes, desktops and the screens showing them, with one UI context. */
public interface Session {

    String id();

    boolean isClosed();

    /** Ends the session; may be called from any thread. */
    void close();

    /**
     * Runs {@code task} in the session's UI context: queued from other threads, at once from inside it.
     */
    void access(Runnable task);

    /** Thread-safe. */
    Map<String, Object> attributes();

    Desktop defaultDesktop();

    List<Desktop> desktops();

    /** A further desktop of the session, built by the desktop initialiser. */
    Desktop newDesktop(String name);

    List<Screen> screens();
}
