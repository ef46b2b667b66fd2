/*
 * An immutable description of a registered service. The four-argument constructor sets ON_FAILURE
 * as the restart default; every other component is passed through unchanged, and the factory is
 * called again for each start.
 */
package de.dn.synapse.kernel;

import de.dn.synapse.api.Program;

import java.util.function.Supplier;

/**
 * A system service as the {@link ProcessManager} knows it: the factory makes a fresh
 * {@link Program} for every start; autostart and restart policy are the defaults written to the
 * registry ({@code services/<name>/...}) on first registration.
 */
public record ServiceDefinition(String name, String description, Supplier<Program> factory,
        boolean autostartDefault, RestartPolicy restartDefault) {

    /** A service that is restarted after a crash. */
    public ServiceDefinition(String name, String description, Supplier<Program> factory, boolean autostartDefault) {
        this(name, description, factory, autostartDefault, RestartPolicy.ON_FAILURE);
    }
}
