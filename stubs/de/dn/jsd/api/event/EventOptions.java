/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.event;

/** How the client sends an event: with {@link #debounce} only the last event of a burst goes out. */
public final class EventOptions {

    final int debounce;

    private EventOptions(int debounce) {
        this.debounce = debounce;
    }

    public static EventOptions debounce(int millis) {
        return new EventOptions(Math.max(0, millis));
    }
}
