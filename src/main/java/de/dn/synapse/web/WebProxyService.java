package de.dn.synapse.web;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Startet den Synapse-Browser: den Web-Proxy fuer die Instanz (Kernel-Programm unter dem
 * Namen {@code webproxy}).
 *
 * <p>Der Proxy wird mit einem zufaelligen Token gestartet. Mit TLS lauscht er auf dem
 * Registry-Port per HTTPS und optional auf einem zusaetzlichen Klartext-Port
 * ({@code system/browser/plainPort}, Default 0 = aus).
 */
public final class WebProxyService implements Program {
    /** Kernel-Programm-Name. */
    public static final String NAME = "webproxy";
    /** Standard-TCP-Port des Web-Proxys. */
    public static final int DEFAULT_PORT = 8473;

    /** Ports und oeffentliche URL des laufenden Proxys. */
    public record Endpoint(int port, int plainPort, String publicUrl) {
        /** Fuer Aufrufer ohne laufenden Proxy. */
        public static final Endpoint NONE = new Endpoint(0, 0, "");
        /**
         * NONE has port 0 and so reports not running.
         */
        public boolean running() { return port != 0; }
    }

    /** Geteilter Zustand des Web-Proxys: der Desktop fordert ihn an, der Kernel startet ihn
        on-demand, erst dann gibt es einen Port. */
    public static final class State {
        private volatile int port;
        private volatile int plainPort;
        private final String token;
        private volatile MediaFiles media;

        public State() {
            // 12 random bytes give a 24-character hex token, fixed for the lifetime of this State,
            // so a restarted proxy keeps the same token.
            byte[] bytes = new byte[12];
            new SecureRandom().nextBytes(bytes);
            this.token = HexFormat.of().formatHex(bytes);
        }

        /** Hinterlegt die lokale Medienverwaltung - muss vor dem Start gesetzt sein
            (der Proxy uebernimmt sie beim Start). */
        public void media(MediaFiles files) { this.media = files; }
        public MediaFiles media() { return media; }

        /**
         * Startet den Web-Proxy, falls er noch nicht laeuft, und wartet kurz auf seinen Port.
         *
         * @return {@code true}, sobald der Proxy laeuft
         */
        public boolean ensureRunning(Kernel kernel) {
            if (port != 0) return true;
            try {
                kernel.processes().startService(NAME);
            } catch (RuntimeException e) {
                return false;
            }
            // On timeout this returns false, although the service may still come up later. An
            // interrupt restores the interrupt flag and gives up at once.
            for (int i = 0; i < 40 && port == 0; i++) { // bis zu 40 x 50 ms auf den Port warten
                try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
            }
            return port != 0;
        }

        /** Der Proxy-Port, oder {@code 0}, solange der Proxy nicht laeuft. */
        public int port() { return port; }
        /** Der Klartext-Port, oder {@code 0}, wenn keiner laeuft. */
        public int plainPort() { return plainPort; }

        private volatile String publicUrl = "";

        public Endpoint endpoint() {
            // The port is read once so the zero check and the returned record use the same value,
            // even if the proxy stops meanwhile.
            int current = port;
            return current == 0 ? Endpoint.NONE : new Endpoint(current, plainPort, publicUrl);
        }

        /** Das Zugangs-Token des Web-Proxys. */
        public String token() { return token; }
    }

    private final State state;
    private volatile WebProxy proxy;

    public WebProxyService(State state) {
        this.state = state;
    }

    /** Registry-Defaults des Proxys. */
    public static void defaults(Registry registry) {
        registry.putIfAbsent("system/browser/port", DEFAULT_PORT);
        registry.putIfAbsent("system/browser/home", "https://de.wikipedia.org/");
        registry.putIfAbsent("system/browser/search", "https://duckduckgo.com/html/?q=%s");
        // TLS fuer den Browser-Port: auto = an, sobald der TLS-Manager aktiv ist.
        registry.putIfAbsent("system/browser/tls", "auto");
        // Externe Basis-URL SCHEMA://HOST[:PORT]; leer = keine.
        registry.putIfAbsent("system/browser/publicUrl", "");
    }

    @Override
    public void run(ProcessContext context) throws Exception {
        Registry registry = context.registry();
        WebProxy created = new WebProxy(state.token(), context::log);
        created.media(state.media()); // null, falls nicht gesetzt
        // Bindeadresse: SYNAPSE_BIND hat Vorrang vor der Registry.
        String bindEnv = System.getenv("SYNAPSE_BIND");
        // A blank SYNAPSE_BIND counts as unset.
        String bind = bindEnv != null && !bindEnv.isBlank() ? bindEnv.trim()
                : registry.getString("system/desktop/bindAddress", "127.0.0.1");
        // Firewall (falls vorhanden) filtert die TCP-Verbindungen des Proxys.
        java.util.Optional<de.dn.synapse.net.firewall.Firewall> firewall =
                context.kernel().extension(de.dn.synapse.net.firewall.Firewall.class);
        firewall.ifPresent(f -> created.filter(f::allowsTcp));
        // TLS: 'on' verwendet den TLS-Manager immer, 'auto' nur, wenn er aktiv ist.
        String tlsMode = registry.getString("system/browser/tls", "auto").trim().toLowerCase(Locale.ROOT);
        java.util.Optional<de.dn.synapse.security.tls.TlsManager> tls =
                context.kernel().extension(de.dn.synapse.security.tls.TlsManager.class)
                   .filter(t -> tlsMode.equals("on")
                                || (tlsMode.equals("auto") && t.enabled()));
        // Mit TLS lauscht der Klartext-Port nur lokal, ausser im Modus 'both'.
        String plainBind = tls
                .map(t -> t.enabled() && t.mode().equals("both") ? bind : "127.0.0.1")
                .orElse(bind);
        int port = created.start(bind, registry.getInt("system/browser/port", DEFAULT_PORT),
                tls.isPresent() ? tls.get().sslContext() : null,
                plainBind,
                registry.getInt("system/browser/plainPort", 0)); // 0 = kein Klartext-Port
        int plainPort = created.plainPort(); // 0, wenn kein Klartext-Port laeuft
        // The port set is handed over as a supplier. Without a firewall a no-op is used, so the
        // finally block can always run it.
        Runnable unregister = firewall.map(f -> f.service("web-proxy", () ->
                plainPort > 0 ? java.util.Set.of(port, plainPort) : java.util.Set.of(port)
        )).orElse(() -> {});
        proxy = created;
        // Oeffentliche Basis-URL; leer, wenn nicht oder ungueltig gesetzt.
        state.publicUrl = publicUrl(registry.getString("system/browser/publicUrl", ""));
        state.plainPort = plainPort; // der Port zuletzt: er signalisiert "bereit"
        // The port is written after plainPort and publicUrl, and all three are volatile, so a
        // reader that sees a nonzero port also sees the other two values.
        state.port = port;
        context.log("Web-Proxy lauscht auf " + bind + ":" + port
                + (plainPort > 0 ? " (HTTPS), " + plainBind + ":" + plainPort + " (HTTP)" : ""));
        try {
            context.awaitStop();
        } finally {
            unregister.run();
            // The ports are reset before the proxy stops, so callers stop treating it as running
            // first. The firewall is unregistered before that.
            state.port = 0;
            state.plainPort = 0;
            created.stop();
        }
    }

    /** Akzeptiert nur SCHEMA://HOST[:PORT] mit optionalem Schraegstrich am Ende, sonst leer. */
    static String publicUrl(String value) {
        String text = value == null ? "" : value.trim();
        // The scheme is matched case-insensitively. Any path, query, fragment or whitespace yields
        // an empty string, and one trailing slash is stripped.
        if (!text.matches("(?i)https?://[^/?#\\s]+/?")) return "";
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    @Override
    public void stop(ProcessContext context) {
        // If stop comes before run has set the proxy, nothing happens here. The finally block in
        // run stops the proxy too, so it may be stopped twice.
        WebProxy running = proxy;
        if (running != null) {
            running.stop();
        }
    }
}
