/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.session;

import de.dn.jsd.api.component.Container;

/** A desktop of a session; its root holds what the screens showing it display. */
public interface Desktop {

    String id();

    String name();

    void setName(String name);

    Session session();

    Container root();
}
