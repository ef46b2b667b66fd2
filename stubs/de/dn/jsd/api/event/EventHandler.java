/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.event;

/** Handles one kind of event, in the session's UI context. */
@FunctionalInterface
public interface EventHandler<E extends UiEvent> {
    void handle(E event);
}
