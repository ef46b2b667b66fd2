/*
 * Runs a DHCP server as a Program, with its settings, leases and reservations kept in the Registry
 * under services/dhcp/. run() builds a DhcpEngine.Config from the registry and checks it, then
 * resolves the listen addresses and binds one UDP socket per address. Each socket is served by the
 * same loop, the first on the calling thread and each further one on a daemon helper thread. Every
 * call into the shared engine, from any receive thread or from the bus handler for the "leases"
 * topic, synchronizes on that engine. stop() closes the published sockets, which ends the blocking
 * receive calls so that run() can unwind through its finally block.
 */
package de.dn.synapse.net.dhcp;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.net.firewall.Firewall;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Optional;

/**
 * DHCP-Server für das lokale Netz: Empfang über UDP-Sockets, Vergabe der Adressen
 * durch die {@link DhcpEngine}.
 */
public final class DhcpService implements Program {

    /**
     * Serves both as the bus name for the leases query and as the service name registered with the
     * firewall.
     */
    public static final String NAME = "dhcp";
    /**
     * Common prefix for the config, leases and reservations keys; every registry path in this
     * class starts with it.
     */
    private static final String BASE = "services/dhcp/";

    /** Die gebundenen Sockets des laufenden Servers; {@link #stop} schließt sie. */
    private volatile java.util.List<DatagramSocket> sockets = java.util.List.of();

    /** Standard-Konfiguration in der Registry hinterlegen (nur fehlende Einträge). */
    public static void defaults(Registry registry) {
        // Only missing keys are written, so values already set in the registry survive repeated
        // calls.
        registry.putIfAbsent(BASE + "config/address", "");
        registry.putIfAbsent(BASE + "config/subnetMask", "255.255.255.0");
        registry.putIfAbsent(BASE + "config/poolStart", "");
        registry.putIfAbsent(BASE + "config/poolEnd", "");
        registry.putIfAbsent(BASE + "config/router", "");
        registry.putIfAbsent(BASE + "config/dns", "");
        registry.putIfAbsent(BASE + "config/domain", "");
        // config() raises any stored value below 60 to 60, so a setting of 30 gives leases of 60
        // seconds.
        registry.putIfAbsent(BASE + "config/leaseSeconds", 86400);
        // serve() answers clients on this port plus one, so the default 67 sends replies to 68.
        registry.putIfAbsent(BASE + "config/port", 67);
        // Leer = Server-Adresse; sonst Liste aus IP-Adressen oder Schnittstellen-Namen,
        // "*" bzw. 0.0.0.0 für alle Adressen.
        registry.putIfAbsent(BASE + "config/listen", "");
    }

    /** Konfigurationsproblem in wenigen Worten – {@code null}, wenn startbereit. */
    public static String configProblem(Registry registry) {
        // The engine config is checked first; the listen setting is only examined once that check
        // passes.
        String problem = config(registry).problem();
        if (problem != null) return problem;
        try {
            // The returned list is thrown away: this call only validates. An unknown listen entry
            // raises IllegalArgumentException, and its message becomes the reported problem.
            listenAddresses(registry.getString(BASE + "config/listen", ""),
                    config(registry).server(), DhcpService::interfaces);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    static DhcpEngine.Config config(Registry registry) {
        java.util.List<Integer> dns = new java.util.ArrayList<>();
        // Komma-, Semikolon- oder Leerraum-getrennte Liste.
        for (String part : registry.getString(BASE + "config/dns", "").split("[,;\\s]+")) {
            // Parts for which DhcpPacket.ip returns 0 are dropped, so unparsable entries never
            // reach the engine.
            if (DhcpPacket.ip(part) != 0) dns.add(DhcpPacket.ip(part));
        }
        return new DhcpEngine.Config(
                DhcpPacket.ip(registry.getString(BASE + "config/address", "")),
                DhcpPacket.ip(registry.getString(BASE + "config/subnetMask", "255.255.255.0")),
                DhcpPacket.ip(registry.getString(BASE + "config/poolStart", "")),
                DhcpPacket.ip(registry.getString(BASE + "config/poolEnd", "")),
                DhcpPacket.ip(registry.getString(BASE + "config/router", "")),
                dns,
                registry.getString(BASE + "config/domain", ""),
                Math.max(60, registry.getInt(BASE + "config/leaseSeconds", 86400)));
    }

    @Override
    public void run(ProcessContext context) throws Exception {
        Registry registry = context.registry();
        DhcpEngine.Config config = config(registry);
        String problem = config.problem();
        // A bad configuration ends run() normally, after logging hints, without opening any
        // socket.
        if (problem != null) {
            context.log("Nicht konfiguriert: " + problem
                    + ". Einstellungen unter " + BASE + "config in der Registry.");
            context.log("Achtung: nur in Netzen starten, in denen kein anderer "
                    + "DHCP-Server (Router!) läuft.");
            return;
        }
        // The engine gets a store backed by the registry, a clock in epoch seconds and the process
        // log as its output.
        DhcpEngine engine = new DhcpEngine(config,
                new RegistryStore(registry),
                () -> java.time.Instant.now().getEpochSecond(),
                context::log);
        int port = registry.getInt(BASE + "config/port", 67);
        // Adressen, auf denen gelauscht wird.
        java.util.List<InetAddress> addresses;
        try {
            // A listen entry that cannot be resolved is logged, and run() returns before any
            // socket is bound.
            addresses = listenAddresses(registry.getString(BASE + "config/listen", ""),
                    config.server(), DhcpService::interfaces);
        } catch (IllegalArgumentException e) {
            context.log("Nicht startbar: " + e.getMessage());
            return;
        }
        // Außer unter Windows empfängt nur ein Socket auf 0.0.0.0 Broadcasts; die Auswahl
        // einzelner Adressen wird dann verworfen.
        boolean strictBroadcast = !System.getProperty("os.name", "")
                .toLowerCase().startsWith("windows");
        if (strictBroadcast && addresses.stream().anyMatch(a -> !a.isAnyLocalAddress())) {
            context.log("Hinweis: Auf diesem Betriebssystem empfängt nur ein Socket auf allen "
                    + "Adressen Broadcasts – die Auswahl der Schnittstellen wird nicht "
                    + "angewendet.");
            // An InetSocketAddress built from port 0 alone carries the wildcard address.
            addresses = java.util.List.of(new InetSocketAddress(0).getAddress());
        }
        java.util.List<DatagramSocket> opened = new java.util.ArrayList<>();
        try {
            for (InetAddress address : addresses) {
                // The socket is created unbound so that address reuse and broadcast can be set
                // before bind. Reuse only takes effect if it is set before binding.
                DatagramSocket created = new DatagramSocket(null);
                created.setReuseAddress(true);
                created.setBroadcast(true);
                try {
                    created.bind(new InetSocketAddress(address, port));
                } catch (SocketException e) {
                    // The socket that failed to bind is closed here, and the outer catch closes
                    // those already bound. On failure, run() throws with no socket left open.
                    created.close();
                    throw new IOException("UDP-Port " + port + " auf "
                            + describe(address) + " nicht verfügbar: " + e.getMessage()
                            + " (läuft schon ein DHCP-Server, oder fehlt die Adresse an "
                            + "diesem Rechner?)", e);
                }
                opened.add(created);
            }
        } catch (IOException e) {
            opened.forEach(DatagramSocket::close);
            throw e;
        }
        // The sockets are published only after every bind has succeeded, and stop() closes exactly
        // this list.
        sockets = java.util.List.copyOf(opened);
        // Port bei der Firewall als Dienst anmelden; beim Beenden wieder abmelden.
        Firewall firewall = context.kernel().extension(Firewall.class).orElse(null);
        int namedPort = port;
        // firewall.service returns the Runnable that unregisters the port. Without a firewall a
        // no-op stands in, so onExit always has something to run.
        Runnable unnamed = firewall == null ? () -> { }
                : firewall.service(NAME, () -> java.util.Set.of(namedPort));
        context.onExit(unnamed);
        // Aktive Leases über den Bus abrufbar (Thema "leases"); der Handler sieht dieselbe
        // Engine wie der Empfang.
        Runnable unbind = context.bus().bind(NAME, message -> {
            // Only the "leases" topic is answered. Any other topic throws, and the message lists
            // the known one.
            if (!"leases".equals(message.topic())) {
                throw new IllegalArgumentException("Unbekanntes Thema: " + message.topic()
                        + " (bekannt: leases)");
            }
            java.util.List<Object> rows = new java.util.ArrayList<>();
            java.util.List<DhcpEngine.Lease> active;
            // This uses the same monitor as serve(), so a lease query never overlaps with handling
            // a request.
            synchronized (engine) {        // Engine wird auch vom Empfang benutzt
                active = engine.activeLeases();
            }
            // The rows are built after the lock is released, from the list the engine returned.
            for (DhcpEngine.Lease lease : active) {
                var row = new java.util.LinkedHashMap<String, Object>();
                row.put("mac", lease.mac());
                // The integer address is turned back into dotted form, and the expiry in epoch
                // seconds becomes an ISO-8601 instant string.
                row.put("address", DhcpPacket.ip(lease.address()));
                row.put("hostname", lease.hostname());
                row.put("expires", java.time.Instant.ofEpochSecond(lease.expires()).toString());
                rows.add(row);
            }
            var reply = new java.util.LinkedHashMap<String, Object>();
            reply.put("leases", rows);
            return reply;
        });
        context.log("DHCP-Server auf " + addresses.stream().map(DhcpService::describe)
                .collect(java.util.stream.Collectors.joining(", "))
                + " Port " + port + " (Server-Adresse "
                + DhcpPacket.ip(config.server()) + "), vergibt "
                + DhcpPacket.ip(config.poolStart()) + " – "
                + DhcpPacket.ip(config.poolEnd()) + ", Gültigkeit "
                + config.leaseSeconds() + " s");
        // Ein Hilfsthread pro weiterem Socket; der erste Socket wird im aktuellen Thread bedient.
        java.util.List<Thread> helpers = new java.util.ArrayList<>();
        // Sockets after the first each get their own helper thread. With a single socket this
        // sublist is empty and no thread is started.
        for (DatagramSocket extra : opened.subList(1, opened.size())) {
            Thread helper = new Thread(() -> {
                try {
                    // An IOException here only ends this helper's loop, with a log entry; the
                    // other sockets keep being served.
                    serve(context, engine, extra, port);
                } catch (IOException e) {
                    context.log(
                            "Empfang auf " + describe(extra.getLocalAddress())
                                    + " beendet: " + e.getMessage());
                }
            }, "syn-dhcp-" + describe(extra.getLocalAddress()));
            // Daemon threads do not keep the JVM alive if a helper is still blocked when the
            // process ends.
            helper.setDaemon(true);
            helper.start();
            helpers.add(helper);
        }
        try {
            // run() stays in this call until the first socket's loop ends, through stop(),
            // context.running() turning false, or an exception.
            serve(context, engine, opened.get(0), port);
        } finally {
            // The bus handler is unbound before the sockets close. Closing them makes the helpers'
            // receive calls fail, so their loops return; each helper then gets at most one second
            // to finish.
            unbind.run();
            opened.forEach(DatagramSocket::close);      // stop() kann zuerst gelaufen sein
            for (Thread helper : helpers) helper.join(1000);
        }
    }

    private void serve(ProcessContext context, DhcpEngine engine, DatagramSocket socket, int port)
            throws IOException {
        // One buffer is reused for every receive. This works because each datagram is parsed
        // before the next receive overwrites the buffer.
        byte[] buffer = new byte[1500];
        // Clients lauschen auf dem Port nach dem Server-Port.
        int clientPort = port + 1;
        // context.running() is only checked between datagrams. A blocked receive is ended by
        // closing the socket, not by this condition.
        while (context.running()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                // An exception caused by closing or stopping ends the loop quietly; any other
                // receive error propagates to the caller.
                if (!context.running() || socket.isClosed()) return;  // stop() hat geschlossen
                throw e;
            }
            // Die Firewall kann die Anfrage verwerfen.
            Firewall firewall = context.kernel().extension(Firewall.class).orElse(null);
            // The firewall is looked up for every datagram, so one added after start takes effect
            // at once. Rejected requests are dropped without a reply.
            if (firewall != null && !firewall.allowsUdp(
                    (InetSocketAddress) datagram.getSocketAddress(),
                    socket.getLocalAddress(), port)) {
                continue;
            }
            DhcpPacket request = DhcpPacket.parse(datagram.getData(), datagram.getLength());
            // Datagrams that parse returns null for are skipped.
            if (request == null) continue;
            Optional<DhcpPacket> reply;
            try {
                synchronized (engine) {     // geteilt mit Bus-Handler und weiteren Empfangsthreads
                    reply = engine.handle(request);
                }
            } catch (RuntimeException e) {
                context.log("Fehler bei der Anfrage von " + request.mac() + ": " + e);
                continue;
            }
            // An empty Optional means the engine chose not to answer this request.
            if (reply.isEmpty()) continue;
            byte[] bytes = reply.get().toBytes();
            InetSocketAddress target = destination(request, reply.get(), port, clientPort);
            try {
                socket.send(new DatagramPacket(bytes, bytes.length, target));
            } catch (IOException e) {
                // Zustellfehler nur melden, der Server läuft weiter.
                if (!context.running() || socket.isClosed()) return;
                // A failed send is only logged while the socket is still open and the process
                // running; otherwise the loop returns.
                context.log("Antwort an " + target.getAddress().getHostAddress()
                        + " für " + request.mac() + " nicht zustellbar: " + e.getMessage());
            }
        }
    }

    private static String describe(InetAddress address) {
        // The wildcard address is shown as the text for all addresses instead of 0.0.0.0.
        return address.isAnyLocalAddress() ? "allen Adressen" : address.getHostAddress();
    }

    /** Eine für die Einstellung {@code listen} wählbare Schnittstelle mit ihren IPv4-Adressen. */
    public record Interface(String name, String title, java.util.List<String> addresses) {
    }

    /** Die wählbaren Schnittstellen dieses Rechners: aktiv, kein Loopback, mit IPv4-Adresse. */
    public static java.util.List<Interface> interfaces() {
        // Only interfaces that are up, not loopback and that have at least one IPv4 address are
        // collected. If the display name is null, the title falls back to the interface name.
        java.util.List<Interface> result = new java.util.ArrayList<>();
        try {
            for (java.net.NetworkInterface each :
                    java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!each.isUp() || each.isLoopback()) continue;
                java.util.List<String> addresses = new java.util.ArrayList<>();
                for (InetAddress address
                        : java.util.Collections.list(each.getInetAddresses())) {
                    if (address instanceof java.net.Inet4Address) {
                        addresses.add(address.getHostAddress());
                    }
                }
                if (!addresses.isEmpty()) {
                    result.add(new Interface(each.getName(),
                            each.getDisplayName() == null ? each.getName()
                                    : each.getDisplayName(), addresses));
                }
            }
        } catch (java.net.SocketException e) {
            // ohne Schnittstellenliste gibt es keine Auswahl
        }
        // A SocketException while listing yields whatever was collected before it, possibly an
        // empty list.
        return result;
    }

    /** Die Adressen, auf denen DHCP lauscht, aus der Einstellung {@code listen};
     *  leer heißt Server-Adresse. */
    static java.util.List<InetAddress> listenAddresses(String setting, int server,
            java.util.function.Supplier<java.util.List<Interface>> interfaces) {
        // A null or blank setting means the server address alone. Entries are split on commas or
        // semicolons, trimmed, and empty ones are skipped.
        java.util.List<InetAddress> result = new java.util.ArrayList<>();
        String trimmed = setting == null ? "" : setting.trim();
        if (trimmed.isEmpty()) {
            result.add(DhcpPacket.inet(server));
            return result;
        }
        for (String raw : trimmed.split("[,;]+")) {
            String entry = raw.trim();
            if (entry.isEmpty()) continue;
            if (entry.equals("*") || entry.equals("0.0.0.0")) {
                // alle Adressen
                return java.util.List.of(new InetSocketAddress(0).getAddress());
            }
            // IP-Adresse oder Name bzw. Titel einer Schnittstelle
            java.util.List<String> found = new java.util.ArrayList<>();
            // A nonzero DhcpPacket.ip result marks the entry as an IP address. Anything else is
            // matched case-insensitively against interface names and titles, and an unmatched
            // entry throws.
            if (DhcpPacket.ip(entry) != 0) {
                found.add(entry);
            } else {
                // The interface supplier is called again for each entry that is not an IP address.
                for (Interface each : interfaces.get()) {
                    if (each.name().equalsIgnoreCase(entry)
                            || each.title().equalsIgnoreCase(entry)) {
                        found.addAll(each.addresses());
                    }
                }
                if (found.isEmpty()) {
                    throw new IllegalArgumentException("listen: „" + entry
                            + "“ ist weder eine IP-Adresse noch eine aktive Schnittstelle "
                            + "dieses Rechners");
                }
            }
            for (String address : found) {
                InetAddress resolved = DhcpPacket.inet(DhcpPacket.ip(address));
                if (!result.contains(resolved)) result.add(resolved);
            }
        }
        // A setting made only of separators, such as ",;", falls back to the server address.
        if (result.isEmpty()) result.add(DhcpPacket.inet(server));
        return result;
    }

    @Override
    public void stop(ProcessContext context) {
        // Closing makes any blocked receive throw; serve() then sees the closed socket and
        // returns.
        sockets.forEach(DatagramSocket::close);
    }

    /**
     * Ziel der Antwort: über ein Relay an dessen Server-Port, sonst an {@code ciaddr}
     * (außer bei NAK), sonst Broadcast.
     */
    static InetSocketAddress destination(DhcpPacket request, DhcpPacket reply,
            int serverPort, int clientPort) {
        // A request that came through a relay is answered at the relay's address on the server
        // port, not the client port.
        if (request.giaddr != 0) {
            return new InetSocketAddress(DhcpPacket.inet(request.giaddr), serverPort);
        }
        // A client that already has an address (ciaddr) is answered by unicast, except for a NAK,
        // which always goes out as a broadcast.
        if (reply.type() != 6 && request.ciaddr != 0) {        // kein NAK
            return new InetSocketAddress(DhcpPacket.inet(request.ciaddr), clientPort);
        }
        // sonst Broadcast
        InetAddress broadcast = DhcpPacket.inet(0xFFFFFFFF);
        // Broadcast replies go to the client port, as the unicast ones do.
        return new InetSocketAddress(broadcast, clientPort);
    }

    /** Store über die Registry: Leases unter {@code <BASE>leases}, Reservierungen unter
     *  {@code <BASE>reservations} (MAC → IP). */
    static final class RegistryStore implements DhcpEngine.Store {
        private final Registry registry;

        RegistryStore(Registry registry) {
            this.registry = registry;
        }

        @Override
        public java.util.List<DhcpEngine.Lease> leases() {
            java.util.List<DhcpEngine.Lease> result = new java.util.ArrayList<>();
            // Each lease is stored as "ip|expires|hostname" under a key derived from the MAC.
            // Entries whose address parses to 0, or that lack an expiry field, are skipped.
            for (var entry : registry.values(BASE + "leases").entrySet()) {
                // The limit of 3 keeps any further '|' inside the hostname field; save() already
                // replaces it with a space.
                String[] parts = String.valueOf(entry.getValue()).split("\\|", 3);
                int address = DhcpPacket.ip(parts[0]);
                if (parts.length < 2 || address == 0) continue;
                try {
                    // The MAC is rebuilt from the key by turning '-' into ':', so
                    // "aa-bb-cc-dd-ee-ff" reads back as "aa:bb:cc:dd:ee:ff". A MAC saved with dots
                    // also comes back with colons.
                    result.add(new DhcpEngine.Lease(name(entry.getKey()).replace('-', ':'),
                            address, Long.parseLong(parts[1]),
                            parts.length > 2 ? parts[2] : ""));
                } catch (NumberFormatException ignored) {
                    // unlesbarer Eintrag wird übergangen
                }
            }
            return result;
        }

        @Override
        public void save(DhcpEngine.Lease lease) {
            String value = DhcpPacket.ip(lease.address()) + "|" + lease.expires()
                    + "|" + lease.hostname().replace('|', ' ');
            registry.put(BASE + "leases/" + key(lease.mac()), value);
        }

        @Override
        public void remove(String mac) {
            // The same key() mapping as save() is used, so the delete hits the stored entry.
            registry.delete(BASE + "leases/" + key(mac));
        }

        @Override
        public java.util.Map<String, Integer> reservations() {
            // Reservation names are normalized through mac(), and values that parse to address 0
            // are skipped.
            java.util.Map<String, Integer> result = new java.util.LinkedHashMap<>();
            for (var entry : registry.values(BASE + "reservations").entrySet()) {
                int address = DhcpPacket.ip(String.valueOf(entry.getValue()));
                if (address != 0) result.put(mac(name(entry.getKey())), address);
            }
            return result;
        }

        /** MAC aus dem Registry-Namen normalisieren: zwölf Hex-Ziffern werden zu
         *  {@code aa:bb:cc:dd:ee:ff}, sonst wird nur '-' zu ':'. */
        private static String mac(String text) {
            // Non-hex characters are stripped, so "AA-BB-CC-DD-EE-FF" and "aabb.ccdd.eeff" both
            // become "aa:bb:cc:dd:ee:ff". A name without exactly twelve hex digits is only
            // lowercased, with '-' turned into ':'.
            String digits = text.toLowerCase().replaceAll("[^0-9a-f]", "");
            if (digits.length() != 12) return text.toLowerCase().replace('-', ':');
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < 12; i += 2) {
                mac.append(i > 0 ? ":" : "").append(digits, i, i + 2);
            }
            return mac.toString();
        }

        private static String key(String mac) {
            // ':' und '.' werden im Registry-Schlüssel durch '-' ersetzt.
            return mac.replace(':', '-').replace('.', '-');
        }

        private static String name(String path) {
            // This returns the last path segment; a path without '/' is returned whole, because
            // lastIndexOf yields -1.
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }
}
