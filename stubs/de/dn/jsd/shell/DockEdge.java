/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

/** Where a docked panel sits. */
public enum DockEdge {
    WEST,
    CENTER
}
