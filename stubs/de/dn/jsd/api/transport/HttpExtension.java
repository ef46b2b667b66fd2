/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.transport;

import java.util.Optional;

/** Serves requests besides the desktop; asked in registration order, empty means "not mine". */
public interface HttpExtension {

    Optional<HttpResult> handle(HttpRequest request);

    /** HTML put into the head of the desktop page. */
    default String head(HttpRequest request) {
        return "";
    }

    /** HTML put into the body of the desktop page. */
    default String body(HttpRequest request) {
        return "";
    }
}
