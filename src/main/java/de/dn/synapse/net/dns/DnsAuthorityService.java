package de.dn.synapse.net.dns;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;

/**
 * Der Dienst {@code dns-autoritaet} – macht diesen Rechner zur <b>DNS-Autorität</b>: seine
 * Synapse-Adresse auf der eingestellten Karte darf Namen ausgeben, solange der Dienst läuft.
 *
 * <p>Der Dienst ist bewusst nur ein Schalter: Ausgeben, Speichern und Benachrichtigen macht
 * {@link Dns}.
 */
public final class DnsAuthorityService implements Program {

    public static final String NAME = "dns-autoritaet";

    private final Dns dns;

    public DnsAuthorityService(Dns dns) {
        this.dns = dns;
    }

    @Override
    public void run(ProcessContext context) throws Exception {
        // Set before logging, so the flag is already on when the message appears.
        dns.authorityRunning(true);
        // Same key and default as Dns.authorityCard, so the log names the card used for signing.
        String card = context.registry().getString("system/net/dns/authorityAdapter", "syn0");
        context.log("DNS-Autorität aktiv auf " + card + " – Adresse: "
                + context.registry().getString("system/net/adapters/" + card + "/address", "?")
                + (dns.isRunning() ? "" : " (der Dienst dns läuft noch nicht – Anfragen erst, wenn er läuft)"));
        try {
            context.awaitStop();
        } finally {
            // Runs even if awaitStop throws, so issuing always ends with the service.
            dns.authorityRunning(false);
        }
    }
}
