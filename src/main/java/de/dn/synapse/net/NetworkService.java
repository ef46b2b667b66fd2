/*
 * Runs the shared network as a service: it starts the network, ticks it repeatedly with a pause
 * read from the registry, and stops it with the token from start when the loop ends or a stop is
 * requested.
 */
package de.dn.synapse.net;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;

import java.time.Duration;

/** Dienst, der das Netzwerk startet und im konfigurierten Takt laufen lässt. */
public final class NetworkService implements Program {

    public static final String NAME = "network";

    private final Network network;
    private volatile Object token;

    public NetworkService(Network network) {
        this.network = network;
    }

    @Override
    public void run(ProcessContext context) throws Exception {
        token = network.start(context::log);
        try {
            while (context.running()) {
                network.tick();
                // The interval defaults to 5 seconds and is clamped to at least 2, so a configured
                // 1 becomes 2.
                int seconds = Math.max(2, context.registry().getInt("system/net/tickSeconds", 5));
                if (!context.sleep(Duration.ofSeconds(seconds))) {
                    break;
                }
            }
        } finally {
            network.stop(token);
        }
    }

    @Override
    public void stop(ProcessContext context) {
        network.stop(token);
    }

}
