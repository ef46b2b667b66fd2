/*
 * Runs the dns service: it starts the shared Dns with the process log, then repeats sync rounds
 * until the process stops or a sleep is cut short. Every exit path, and stop() as well, calls
 * dns.stop, whose guard makes repeated calls harmless.
 */
package de.dn.synapse.net.dns;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;

import java.time.Duration;

/**
 * Der DNS-Dienst – Namen im Synapse-Net auflösen, Einträge mit den erreichbaren Nachbarn
 * abgleichen und Anfragen beantworten.
 */
public final class DnsService implements Program {

    public static final String NAME = "dns";

    private final Dns dns;

    public DnsService(Dns dns) {
        this.dns = dns;
    }

    @Override
    public void run(ProcessContext context) throws Exception {
        dns.start(context::log);
        context.log("DNS bereit – Autorität: " + (dns.authority().isEmpty() ? "keine eingestellt" : dns.authority()));
        try {
            while (context.running()) {
                dns.sync();
                // The interval is read again each round, so registry changes apply without a
                // restart. Values below 3 are raised to 3 seconds.
                int seconds = Math.max(3, context.registry().getInt("system/net/dns/syncSeconds", 15));
                // A false sleep result leaves the loop at once, and the finally block still stops
                // Dns.
                if (!context.sleep(Duration.ofSeconds(seconds))) {
                    return;
                }
            }
        } finally {
            dns.stop();
        }
    }

    @Override
    public void stop(ProcessContext context) {
        dns.stop();
    }
}
