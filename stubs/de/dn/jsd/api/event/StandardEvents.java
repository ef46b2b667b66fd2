/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.event;

/** The events every input element sends. */
public final class StandardEvents {

    /** The value while it is being edited. */
    public static final EventType<ValueEvent> INPUT = EventType.of("input", ValueEvent::new);
    /** The committed value. */
    public static final EventType<ValueEvent> CHANGE = EventType.of("change", ValueEvent::new);

    private StandardEvents() {
    }
}
