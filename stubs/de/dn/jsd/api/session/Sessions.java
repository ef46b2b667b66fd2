/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.session;

import java.util.Map;

/** The sessions of the server. */
public interface Sessions {

    /** A new session with these initial attributes and its default desktop. */
    Session create(Map<String, Object> attributes);
}
