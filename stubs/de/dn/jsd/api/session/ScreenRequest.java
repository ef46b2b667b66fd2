/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.session;

import java.util.Optional;

/** The request of a screen that connects. */
public interface ScreenRequest {

    Optional<String> queryValue(String name);

    Optional<String> header(String name);

    /** May be {@code null}. */
    String remoteAddress();
}
