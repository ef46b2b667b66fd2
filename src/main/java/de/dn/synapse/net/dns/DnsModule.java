/*
 * Wires the DNS pieces into the kernel. One shared Dns instance is exposed as the DnsApi extension
 * and handed to both services, and it is stopped when the module stops.
 */
package de.dn.synapse.net.dns;

import de.dn.synapse.kernel.RestartPolicy;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.module.ModuleContext;
import de.dn.synapse.module.SynapseModule;
import de.dn.synapse.net.DnsApi;

/**
 * Im Kern: der DNS-Dienst (automatisch) und die DNS-Autorität (auf Abruf).
 * {@link de.dn.synapse.net.DnsApi} ist der öffentliche Schnitt.
 */
public final class DnsModule implements SynapseModule {

    @Override
    public void start(ModuleContext context) {
        Dns dns = new Dns(context.kernel());
        context.extend(DnsApi.class, dns);

        // The dns service is created with the flag true; the authority service below gets false.
        // Both restart on failure.
        context.service(new ServiceDefinition(DnsService.NAME,
                "DNS: Namen im Synapse-Net auflösen, mit den Nachbarn abgleichen, Anfragen beantworten",
                () -> new DnsService(dns), true, RestartPolicy.ON_FAILURE));

        context.service(new ServiceDefinition(DnsAuthorityService.NAME,
                "DNS-Autorität: Namen eintragen und signieren (nur auf dem Hauptserver)",
                () -> new DnsAuthorityService(dns), false, RestartPolicy.ON_FAILURE));

        // Stops the endpoint even if the service loop never reached its finally block.
        context.onStop(dns::stop);
    }
}
