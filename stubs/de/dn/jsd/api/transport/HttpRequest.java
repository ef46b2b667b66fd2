/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.transport;

import java.util.Optional;

/** An HTTP request as the extensions see it. */
public interface HttpRequest {

    String method();

    /** The path without the query. */
    String path();

    /** A header, by case-insensitive name. */
    Optional<String> header(String name);

    /** Whether the request came over TLS. */
    boolean secure();
}
