/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.session;

/** Decides the session and desktop of every screen that connects. */
public interface SessionResolver {

    SessionBinding resolve(ScreenRequest request, Sessions sessions);
}
