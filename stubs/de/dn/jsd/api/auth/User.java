/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.auth;

/**
 * An account: a stable id (kept in the session attribute {@code jsd.auth.user.id}) and the log-in name.
 */
public record User(String id, String username) {
}
