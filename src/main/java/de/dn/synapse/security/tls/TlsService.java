/*
 * Keeps TLS side tasks running as a program. When TLS is off, it only waits for stop. In mode
 * both, it starts a plain HTTP listener that serves ACME challenge answers from the manager and
 * redirects every other request to the HTTPS port. It then checks every 12 hours whether a Let's
 * Encrypt renewal is due, obtains one when it is, and reports to the context log and, if present,
 * the journal. On exit it withdraws the firewall registration and stops the listener.
 */
package de.dn.synapse.security.tls;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.security.Journal;

import io.undertow.Undertow;
import io.undertow.util.Headers;

import java.time.Duration;
import java.util.Set;

import org.xnio.IoUtils;

public final class TlsService implements Program {
    public static final String NAME = "tls";
    private static final String CHALLENGE = "/.well-known/acme-challenge/";

    private final TlsManager tls;
    private final String bindAddress;
    private final int httpPort;
    /**
     * Volatile because stop may run on a different thread from run.
     */
    private volatile Undertow server;

    public TlsService(TlsManager tls, String bindAddress, int httpPort) {
        this.tls = tls;
        this.bindAddress = bindAddress;
        this.httpPort = httpPort;
    }

    @Override
    public void run(ProcessContext context) throws Exception {
        if (!tls.enabled()) {
            context.log("HTTPS ist aus (Einstellungen → Sicherheit) – nichts zu tun.");
            context.awaitStop();
            return;
        }
        // Stays a no-op unless a firewall registration replaces it, so the finally block can
        // always run it.
        Runnable unnamed = () -> { };
        if (tls.mode().equals("both")) {
            // HTTP beantwortet nur ACME-Challenges und leitet alles andere
            // auf den HTTPS-Port um.
            Firewall firewall = context.kernel().extension(Firewall.class).orElse(null);
            int https = tls.httpsPort();
            Undertow created = Undertow.builder()
                    .addHttpListener(httpPort, bindAddress)
                    .setHandler(exchange -> {
                        // Connections the firewall rejects are closed with no response at all.
                        if (firewall != null && !firewall.allowsTcp(
                                exchange.getSourceAddress(), exchange.getDestinationAddress())) {
                            IoUtils.safeClose(exchange.getConnection());
                            return;
                        }
                        String path = exchange.getRequestPath();
                        if (path.startsWith(CHALLENGE)) {
                            // The token is the rest of the path after the fixed prefix.
                            String answer = tls.challenge(path.substring(CHALLENGE.length()));
                            if (answer == null) {
                                exchange.setStatusCode(404).endExchange();
                                return;
                            }
                            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/octet-stream");
                            exchange.getResponseSender().send(answer);
                            return;
                        }
                        String host = exchange.getHostName();
                        String query = exchange.getQueryString();
                        // Host names containing a colon, i.e. IPv6 literals, are bracketed, and
                        // the port is omitted when it is 443. For example, host example.org with
                        // port 8443, path /a and query x=1 redirects to example.org:8443/a?x=1
                        // over https.
                        String target = "https://" + (host.contains(":") ? "[" + host + "]" : host)
                                + (https == 443 ? "" : ":" + https)
                                + exchange.getRequestURI()
                                + (query == null || query.isEmpty() ? "" : "?" + query);
                        exchange.setStatusCode(301)
                                .getResponseHeaders().put(Headers.LOCATION, target);
                        exchange.endExchange();
                    })
                    .build();
            created.start();
            server = created;
            // Registers the HTTP port with the firewall under a service name. The returned action
            // is kept so the finally block can undo the registration.
            if (firewall != null) unnamed = firewall.service("desktop-http", () -> Set.of(httpPort));
            context.log("HTTP auf " + bindAddress + ":" + httpPort + " leitet auf HTTPS-Port " + https + " um");
        }
        try {
            while (context.running()) {
                // The first check runs right at start. A failed order is logged and retried on the
                // next 12-hour cycle, because renewalDue stays true.
                if (tls.renewalDue()) {
                    try {
                        context.log("Zertifikat von Let's Encrypt wird geholt …");
                        tls.obtain(context::log);
                        context.log("Zertifikat erneuert: gültig bis "
                                + tls.status().notAfter());
                        context.kernel().extension(Journal.class)
                                .ifPresent(journal -> journal.info("sicherheit", "tls",
                                        "Zertifikat von Let's Encrypt erneuert",
                                        "bis", tls.status().notAfter()));
                    } catch (Exception e) {
                        context.log("Let's Encrypt fehlgeschlagen: " + e.getMessage());
                        context.kernel().extension(Journal.class)
                                .ifPresent(journal -> journal.warn("sicherheit", "",
                                        "Let's Encrypt fehlgeschlagen: " + e.getMessage()));
                    }
                }
                // The loop ends as soon as sleep returns false.
                if (!context.sleep(Duration.ofHours(12))) break;
            }
        } finally {
            // The registration is withdrawn and the listener stopped even when the loop throws.
            unnamed.run();
            stop(context);
        }
    }

    @Override
    public void stop(ProcessContext context) {
        // The field is cleared before stopping, so a repeated call finds null and does nothing.
        Undertow running = server;
        server = null;
        if (running != null) running.stop();
    }
}
