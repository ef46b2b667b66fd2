/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.event;

/** A handler registered on a component. */
public interface HandlerRegistration {
}
