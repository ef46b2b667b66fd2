/*
 * Wires networking into the module system: one Network instance backs both the NetworkApi
 * extension and the restartable network service, and it is stopped with the module.
 */
package de.dn.synapse.net;

import de.dn.synapse.kernel.RestartPolicy;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.module.ModuleContext;
import de.dn.synapse.module.SynapseModule;

/** Netzwerk-Modul: Synapse-Net und Netzwerkkarten. */
public final class NetworkModule implements SynapseModule {

    @Override
    public void start(ModuleContext context) {
        Network network = new Network(context.kernel());
        context.extend(NetworkApi.class, network);

        context.service(new ServiceDefinition(NetworkService.NAME,
                "Netzwerkkarten und Synapse-Net: Knoten finden, verschlüsselt "
                        + "verbinden, Nachrichten weiterleiten",
                () -> new NetworkService(network), true, RestartPolicy.ON_FAILURE));
        // Stops the shared instance on module stop, apart from the service's token-based stop.
        context.onStop(network::stop);
    }
}
