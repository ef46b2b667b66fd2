/*
 * Runs the node's network stack on the registry tree of cards. The constructor seeds default cards
 * once. start wires the bus transport, the node endpoint and the firewall service, starts the
 * enabled Synapse cards and the UDP beacon listener, and returns the token that stop must present.
 * tick retries failed cards, ticks every SynNode and reopens or closes discovery. The other
 * methods read or change card settings and restart SynNode instances as needed. Outgoing bus
 * messages leave through the best running card, and incoming ones arrive through serve. Every
 * change ends in changed().
 */
package de.dn.synapse.net;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Message;
import de.dn.synapse.kernel.MessageBus;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.kernel.SynProcess;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.net.firewall.FirewallRule;
import de.dn.synapse.net.syn.SynNode;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Netzwerkstack eines Knotens: die Netzwerkkarten ({@code lo}, Ethernet-Karten für die
 * Schnittstellen des Hosts, Synapse-Net-Karten {@code synN}), je Synapse-Karte ein
 * {@link SynNode}, die Knotensuche im LAN (UDP {@value NetworkApi#DEFAULT_DISCOVERY_PORT}),
 * der Bus-Transport zu anderen Knoten und der Endpunkt {@code node}.
 *
 * <p>Die Karten stehen unter {@code system/net/adapters/<karte>/…}; beim ersten Start werden
 * {@code lo}, je aktive Host-Schnittstelle eine Ethernet-Karte und {@code syn0} angelegt.
 * Knotensperren sind Firewall-Regeln {@code sperre-<adresse>-ein} und {@code -aus}.
 */
public final class Network implements NetworkApi, SynNode.Host {

    private static final Logger log = LoggerFactory.getLogger(Network.class);
    private static final String ADAPTERS = "system/net/adapters";
    /** Name of the firewall service that opens the Syn ports and the discovery port. */
    private static final String SERVICE = "synapse-net";
    /** Bus endpoint that tells other nodes about this node. */
    public static final String ENDPOINT = "node";

    private final Kernel kernel;
    private final Registry registry;
    /** One node per Synapse card, built on first use (that creates its identity). */
    private final Map<String, SynNode> nodes = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so changed() can iterate while other threads add or remove listeners.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private volatile boolean running;
    /**
     * Identity of the current start. stop(Object) compares by reference, so a caller holding an
     * older token cannot stop a later start.
     */
    private volatile Object token;
    private volatile Consumer<String> logger = line -> log.info(line);
    /**
     * No-ops by default, so stopAll can always run both undo actions; start replaces them with the
     * Runnables returned by firewall.service and bus bind.
     */
    private Runnable unbindNode = () -> { };
    private Runnable unregisterService = () -> { };
    /**
     * Set and cleared only under the monitor in discovery() and closeDiscovery(); volatile because
     * ports() and tick read it without that lock.
     */
    private volatile DatagramSocket discovery;

    public Network(Kernel kernel) {
        this.kernel = kernel;
        this.registry = kernel.registry();
        // Written in the constructor, before any start, so cards() already sees the default cards
        // the first time it is read.
        installDefaults();
    }

    /**
     * First start: {@code lo}, an Ethernet card for every active host interface with an IPv4
     * address, and {@code syn0}. Keys set beforehand (e.g. the port of syn0) stay; a marker keeps
     * deleted cards from coming back.
     */
    private void installDefaults() {
        // Once the marker exists this returns at once, so default cards the user deleted stay
        // deleted.
        if (registry.get("system/net/defaults").isPresent()) {
            return;
        }
        registry.putIfAbsent(ADAPTERS + "/lo/driver", LOOPBACK);
        registry.putIfAbsent(ADAPTERS + "/lo/enabled", true);
        // Only qualifying interfaces take a number, in name order from the sorted map. With a
        // (down), b (up, IPv4) and c (up, IPv4), b becomes eth0 and c eth1.
        int index = 0;
        for (HostInterface iface : hostInterfaces()) {
            // An address without ':' counts as IPv4, so an interface with only IPv6 addresses gets
            // no card.
            if (iface.up() && !iface.loopback() && !iface.virtual()
                    && iface.ips().stream().anyMatch(ip -> ip.indexOf(':') < 0)) {
                String card = "eth" + index++;
                registry.putIfAbsent(ADAPTERS + "/" + card + "/driver", ETHERNET);
                registry.putIfAbsent(ADAPTERS + "/" + card + "/enabled", true);
                registry.putIfAbsent(ADAPTERS + "/" + card + "/interface", iface.name());
            }
        }
        registry.putIfAbsent(ADAPTERS + "/syn0/driver", SYNAPSE);
        registry.putIfAbsent(ADAPTERS + "/syn0/enabled", true);
        registry.put("system/net/defaults", 1);
    }

    // ── Lebenszyklus ────────────────────────────────────────────────────────

    /**
     * Starts the enabled Synapse cards, the LAN discovery, the bus transport, the endpoint
     * {@code node} and the firewall service; returns the token {@link #stop(Object)} expects.
     */
    public synchronized Object start(Consumer<String> processLog) {
        // A second start first stops the running one, which also voids the old token.
        if (running) {
            stopAll();
        }
        // A null processLog falls back to the class logger.
        logger = processLog == null ? line -> log.info(line) : processLog;
        running = true;
        Object started = new Object();
        token = started;
        // Only when a Firewall extension is present; the returned Runnable is what stopAll runs
        // later to unregister the service.
        firewallIfAny().ifPresent(firewall -> unregisterService = firewall.service(SERVICE, this::ports));
        kernel.bus().remoteTransport(this::deliver);
        try {
            // If bind throws IllegalStateException, the message is logged and the start carries on
            // without the node endpoint.
            unbindNode = kernel.bus().bind(ENDPOINT, this::endpoint);
        } catch (IllegalStateException e) {
            log(e.getMessage());
        }
        // Disabled cards are not started here, and tick skips them too.
        for (String card : cards(SYNAPSE)) {
            if (enabled(card)) {
                startNode(card);
            }
        }
        // Opened after the cards start, because discovery() only opens the socket while a running
        // card searches the LAN.
        discovery();
        changed();
        return started;
    }

    /** Stops the network if {@code started} is the token of the current start; a stale token does nothing. */
    public synchronized void stop(Object started) {
        if (started != null && started == token) {
            stopAll();
        }
    }

    /** Stops the network, whoever started it. */
    public synchronized void stop() {
        if (running) {
            stopAll();
        }
    }

    /**
     * running turns false first, so tick and discovery() treat the network as stopped while the
     * rest is torn down.
     */
    private void stopAll() {
        running = false;
        token = null;
        kernel.bus().remoteTransport(null);
        unbindNode.run();
        // Resetting to no-ops makes a repeated stopAll harmless.
        unbindNode = () -> { };
        unregisterService.run();
        unregisterService = () -> { };
        closeDiscovery();
        // Nodes are stopped but stay in the map, so the next start reuses the same SynNode objects
        // and the identity each built on first use.
        for (SynNode node : nodes.values()) {
            node.stop();
        }
        changed();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void tick() {
        if (!running) {
            return;
        }
        for (String card : cards(SYNAPSE)) {
            // node(card) builds a SynNode for every Synapse card, disabled ones included, and each
            // of them is ticked.
            SynNode node = node(card);
            // A card that failed to start (busy port) is tried again on every tick.
            if (enabled(card) && !node.isRunning()) {
                startNode(card);
            }
            node.tick();
        }
        // Checked on every tick, so the listener follows cards that start, stop or change
        // lanDiscovery.
        discovery();
    }

    private void startNode(String card) {
        try {
            node(card).start();
        } catch (IOException e) {
            // A failed start is only logged; the card stays stopped until a later tick tries
            // again.
            log(e.getMessage());
        }
    }

    // ── Karten ──────────────────────────────────────────────────────────────

    private SynNode node(String card) {
        // computeIfAbsent builds at most one SynNode per card name, even when several threads ask
        // at once.
        return nodes.computeIfAbsent(card, name -> new SynNode(name, this));
    }

    private Optional<SynNode> synNode(String card) {
        // Cards with another driver never get a SynNode through this path.
        return SYNAPSE.equals(driver(card)) ? Optional.of(node(card)) : Optional.empty();
    }

    /**
     * Walks the registry's current card list, so a node whose card has left the registry no longer
     * counts as running.
     */
    private List<SynNode> runningNodes() {
        List<SynNode> result = new ArrayList<>();
        for (String card : cards(SYNAPSE)) {
            SynNode node = nodes.get(card);
            if (node != null && node.isRunning()) {
                result.add(node);
            }
        }
        return result;
    }

    /** The card names, optionally only those of one driver, sorted. */
    private List<String> cards(String driver) {
        List<String> result = new ArrayList<>();
        // TreeSet sorts names as strings, so syn10 comes before syn2; primary(), peers() and
        // route() all follow this order.
        for (String card : new TreeSet<>(registry.folders(ADAPTERS))) {
            if (driver == null || driver.equals(driver(card))) {
                result.add(card);
            }
        }
        return result;
    }

    private String driver(String card) {
        return registry.getString(ADAPTERS + "/" + card + "/driver", "");
    }

    private boolean enabled(String card) {
        // A card without an enabled key counts as enabled.
        return registry.getBoolean(ADAPTERS + "/" + card + "/enabled", true);
    }

    private String require(String card) {
        // A card exists only if its folder holds a non-empty driver; null names are rejected as
        // well.
        if (card == null || driver(card).isEmpty()) {
            throw new IllegalArgumentException("Keine Netzwerkkarte " + card);
        }
        return card;
    }

    @Override
    public List<NetAdapter> adapters() {
        Map<String, NetworkInterface> host = interfaces();
        Map<String, long[]> traffic = new HashMap<>();
        for (SynNode node : runningNodes()) {
            // Each uplink reports {in, out}, and these are summed over all running nodes: if two
            // nodes each report 100 bytes in over eth0, eth0 shows 200. adapter() then looks the
            // totals up by card name.
            node.trafficByUplink().forEach((uplink, sums) -> {
                long[] total = traffic.computeIfAbsent(uplink, k -> new long[2]);
                total[0] += sums[0];
                total[1] += sums[1];
            });
        }
        List<NetAdapter> result = new ArrayList<>();
        for (String card : cards(null)) {
            result.add(adapter(card, host, traffic));
        }
        return result;
    }

    private NetAdapter adapter(String card, Map<String, NetworkInterface> host, Map<String, long[]> traffic) {
        Map<String, Object> settings = new LinkedHashMap<>(registry.values(ADAPTERS + "/" + card));
        // The private key never leaves the registry.
        settings.remove("identity");
        String driver = driver(card);
        boolean enabled = enabled(card);
        String description = String.valueOf(settings.getOrDefault("description", ""));
        Map<String, Long> counters = new LinkedHashMap<>();
        long[] synTraffic = traffic.get(card);
        if (synTraffic != null) {
            counters.put("synapse.bytes.in", synTraffic[0]);
            counters.put("synapse.bytes.out", synTraffic[1]);
        }
        switch (driver) {
            case SYNAPSE -> {
                SynNode node = node(card);
                // Disabled gives down, a running node up. A node that is not running shows down
                // while the network is stopped or the node itself reports down; otherwise its own
                // state text is shown.
                String state = !enabled ? "down" : node.isRunning() ? "up"
                        : !running || "down".equals(node.state()) ? "down" : node.state();
                // The port is the live one while the node runs, otherwise the configured one.
                return new NetAdapter(card, driver, enabled, state,
                        description.isEmpty() ? "Synapse-Net-Knoten" : description, "", "", List.of(), 0,
                        node.address(), node.uplinks(), node.isRunning() ? node.port() : node.configuredPort(),
                        node.counters(), settings);
            }
            case ETHERNET, LOOPBACK -> {
                String name = String.valueOf(settings.getOrDefault("interface", ""));
                // The loopback card finds its interface by the loopback flag, not by a stored
                // interface name.
                NetworkInterface nic = driver.equals(LOOPBACK) ? loopbackInterface(host) : host.get(name);
                String state;
                try {
                    // missing when the host lacks the interface, down when disabled, no-link when
                    // present but not up; a SocketException also gives missing.
                    state = nic == null ? "missing" : !enabled ? "down" : nic.isUp() ? "up" : "no-link";
                } catch (SocketException e) {
                    state = "missing";
                }
                // A loopback card without a host interface still shows up or down from enabled
                // alone.
                if (nic == null && driver.equals(LOOPBACK)) {
                    state = enabled ? "up" : "down";
                }
                HostInterface info = nic == null ? null : describe(nic);
                if (description.isEmpty()) {
                    description = driver.equals(LOOPBACK) ? "Loopback (nur dieser Rechner)"
                            : info == null ? "Schnittstelle " + name : info.displayName();
                }
                return new NetAdapter(card, driver, enabled, state, description,
                        info == null ? name : info.name(), info == null ? "" : info.mac(),
                        info == null ? List.of() : info.ips(), info == null ? 0 : info.mtu(),
                        "", List.of(), 0, counters, settings);
            }
            default -> {
                return new NetAdapter(card, driver, enabled, enabled ? "unbekannter Treiber" : "down",
                        description, "", "", List.of(), 0, "", List.of(), 0, counters, settings);
            }
        }
    }

    @Override
    public Optional<NetAdapter> adapter(String nameOrAddress) {
        if (nameOrAddress == null) {
            return Optional.empty();
        }
        // Names match exactly. Addresses match case-insensitively against the trimmed query, and a
        // card with an empty address never matches by address.
        return adapters().stream().filter(card -> card.name().equals(nameOrAddress)
                || (!card.address().isEmpty() && card.address().equalsIgnoreCase(nameOrAddress.trim())))
                .findFirst();
    }

    @Override
    public List<HostInterface> hostInterfaces() {
        List<HostInterface> result = new ArrayList<>();
        for (NetworkInterface nic : interfaces().values()) {
            result.add(describe(nic));
        }
        return result;
    }

    private static Map<String, NetworkInterface> interfaces() {
        // TreeMap sorts interfaces by name; if enumeration fails, the map stays empty and the
        // failure is logged only at debug level.
        Map<String, NetworkInterface> result = new java.util.TreeMap<>();
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                result.put(nic.getName(), nic);
            }
        } catch (SocketException e) {
            log.debug("Host interfaces not readable", e);
        }
        return result;
    }

    private static NetworkInterface loopbackInterface(Map<String, NetworkInterface> host) {
        for (NetworkInterface nic : host.values()) {
            try {
                if (nic.isLoopback()) {
                    return nic;
                }
            } catch (SocketException ignored) {
                // next one
            }
        }
        return null;
    }

    private static HostInterface describe(NetworkInterface nic) {
        List<String> ips = new ArrayList<>();
        for (InetAddress address : Collections.list(nic.getInetAddresses())) {
            String text = address.getHostAddress();
            int scope = text.indexOf('%');
            // The scope suffix is cut, so "fe80::1%eth0" becomes "fe80::1".
            ips.add(scope < 0 ? text : text.substring(0, scope));
        }
        // IPv4 first.
        ips.sort((a, b) -> Boolean.compare(a.contains(":"), b.contains(":")));
        String mac = "";
        boolean up = false;
        boolean loopback = false;
        int mtu = 0;
        try {
            byte[] hardware = nic.getHardwareAddress();
            if (hardware != null && hardware.length > 0) {
                StringBuilder text = new StringBuilder();
                for (byte b : hardware) {
                    // Each byte becomes two lower-case hex digits joined by ':', so bytes 0x00,
                    // 0x1A, 0xFF give "00:1a:ff"; %x prints a negative byte as unsigned.
                    text.append(text.length() == 0 ? "" : ":").append(String.format("%02x", b));
                }
                mac = text.toString();
            }
            up = nic.isUp();
            loopback = nic.isLoopback();
            mtu = nic.getMTU();
        } catch (SocketException e) {
            // Fields not yet read when the exception occurs keep their defaults: empty MAC, down,
            // not loopback, MTU 0.
            log.debug("Interface {} not readable", nic.getName(), e);
        }
        return new HostInterface(nic.getName(), nic.getDisplayName() == null ? nic.getName() : nic.getDisplayName(),
                mac, ips, up, loopback, nic.isVirtual(), mtu);
    }

    @Override
    public synchronized String addAdapter(String driver, Map<String, Object> settings) {
        // The caller's map is copied and never changed; null settings mean no extra keys.
        Map<String, Object> values = new LinkedHashMap<>(settings == null ? Map.of() : settings);
        String prefix = switch (driver == null ? "" : driver) {
            case ETHERNET -> {
                if (String.valueOf(values.getOrDefault("interface", "")).isBlank()) {
                    throw new IllegalArgumentException("Ethernet-Karte ohne Schnittstelle (net hw)");
                }
                yield "eth";
            }
            case SYNAPSE -> {
                // A second Synapse card needs its own port: the next one above the others.
                if (!values.containsKey("port") && !cards(SYNAPSE).isEmpty()) {
                    // The new port is the highest configured port plus one: with syn0 on P and
                    // syn1 on P+1, the new card gets P+2. A port given in the settings is kept,
                    // and the first Synapse card gets no port key.
                    int highest = cards(SYNAPSE).stream().mapToInt(card -> node(card).configuredPort())
                            .max().orElse(DEFAULT_PORT);
                    values.put("port", highest + 1);
                }
                yield "syn";
            }
            default -> throw new IllegalArgumentException("Treiber ethernet oder synapse: " + driver);
        };
        int index = 0;
        // Takes the lowest free index: with syn0 and syn2 present the new card is syn1. A folder
        // without a driver counts as free.
        while (!driver(prefix + index).isEmpty()) {
            index++;
        }
        String card = prefix + index;
        String base = ADAPTERS + "/" + card + "/";
        // Settings are written before the driver, so a "driver" key in them is overwritten;
        // enabled is only defaulted when the settings did not set it.
        values.forEach((key, value) -> registry.put(base + key, value));
        registry.put(base + "driver", driver);
        registry.putIfAbsent(base + "enabled", true);
        if (driver.equals(SYNAPSE)) {
            // The SynNode is built even if the card will not start, so the log line can name its
            // address.
            SynNode node = node(card);
            if (running && enabled(card)) {
                startNode(card);
            }
            log(card + ": Synapse-Net-Karte angelegt, Adresse " + node.address());
        }
        changed();
        return card;
    }

    @Override
    public synchronized void removeAdapter(String adapter) {
        require(adapter);
        // Removed from the map, so a later card of the same name gets a new SynNode.
        SynNode node = nodes.remove(adapter);
        if (node != null) {
            node.stop();
        }
        // The whole folder goes, settings and identity alike.
        registry.delete(ADAPTERS + "/" + adapter);
        changed();
    }

    @Override
    public synchronized void enableAdapter(String adapter, boolean enabled) {
        require(adapter);
        // The flag is written first, so startNode and later ticks see it; for other drivers only
        // the registry changes.
        registry.put(ADAPTERS + "/" + adapter + "/enabled", enabled);
        if (SYNAPSE.equals(driver(adapter))) {
            if (!enabled) {
                node(adapter).stop();
            } else if (running) {
                startNode(adapter);
            }
        }
        changed();
    }

    @Override
    public synchronized void configure(String adapter, String key, Object value) {
        require(adapter);
        // Without '/' a key cannot reach outside the card's folder; "enabled" is routed through
        // enableAdapter so the node also stops or starts.
        if (key == null || key.isBlank() || key.contains("/")) {
            throw new IllegalArgumentException("Keine Einstellung: " + key);
        }
        if (key.equals("enabled")) {
            enableAdapter(adapter, Boolean.parseBoolean(String.valueOf(value)));
            return;
        }
        registry.put(ADAPTERS + "/" + adapter + "/" + key, value);
        // The listener binds at start: a new port or bind address needs a restart of the card.
        if (SYNAPSE.equals(driver(adapter)) && (key.equals("port") || key.equals("bind"))) {
            SynNode node = node(adapter);
            // A stopped card simply picks up the new value on its next start.
            if (node.isRunning()) {
                node.stop();
                startNode(adapter);
            }
        }
        changed();
    }

    @Override
    public Optional<SynStatus> synStatus(String adapter) {
        return synNode(adapter).map(SynNode::status);
    }

    // ── Knoten ──────────────────────────────────────────────────────────────

    /** The Synapse card that names this node: syn0, else the first one. */
    private Optional<SynNode> primary() {
        List<String> syn = cards(SYNAPSE);
        if (syn.isEmpty()) {
            return Optional.empty();
        }
        // syn0 when it exists, else the first name in sort order.
        return Optional.of(node(syn.contains("syn0") ? "syn0" : syn.get(0)));
    }

    @Override
    public int port() {
        // DEFAULT_PORT when there is no Synapse card at all.
        return primary().map(node -> node.isRunning() ? node.port() : node.configuredPort()).orElse(DEFAULT_PORT);
    }

    @Override
    public NodeInfo self() {
        SynNode node = primary().orElse(null);
        // Listening addresses only while the primary card runs; with no Synapse card, the address
        // is empty too.
        List<String> addresses = node == null || !node.isRunning() ? List.of() : node.status().listening();
        return new NodeInfo(node == null ? "" : node.address(), kernel.nodeName(), addresses, roles(node),
                Kernel.VERSION, 0, 0);
    }

    private List<String> roles(SynNode node) {
        // The relay role defaults to on.
        return node != null && registry.getBoolean(ADAPTERS + "/" + node.name() + "/relay", true)
                ? List.of("Relais") : List.of();
    }

    @Override
    public List<Peer> peers() {
        Map<String, Peer> result = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (SynNode node : runningNodes()) {
            for (Map<String, Object> row : node.known()) {
                String address = String.valueOf(row.get("address"));
                // A node known through several cards is listed once, from the first card in name
                // order.
                if (result.containsKey(address)) {
                    continue;
                }
                long age = row.get("age") instanceof Number n ? n.longValue() : 0;
                boolean linked = node.linked(address);
                // A directly linked node is one hop away; any other takes the card's distance.
                int hops = linked ? 1 : node.distance(address);
                List<String> endpoints = row.get("endpoints") instanceof List<?> list
                        ? list.stream().map(String::valueOf).toList() : List.of();
                NodeInfo info = new NodeInfo(address, String.valueOf(row.get("name")), endpoints,
                        Boolean.TRUE.equals(row.get("relay")) ? List.of("Relais") : List.of(),
                        String.valueOf(row.get("version")), hops, age);
                // The route points at the address itself when linked, else at the next hop. Last
                // seen is now minus the reported age, so an age of 5000 gives a time five seconds
                // ago.
                result.put(address, new Peer(info, node.linkEndpoint(address).orElse(null),
                        linked ? address : node.nextHop(address).orElse(null), hops, now - age,
                        node.name() + " · " + row.get("source")));
            }
        }
        return new ArrayList<>(result.values());
    }

    @Override
    public Optional<Peer> peer(String target) {
        if (target == null || target.isBlank()) {
            return Optional.empty();
        }
        // Matches by Synapse address first, then by name, both case-insensitive, and finally
        // through addressOf, which also resolves a kernel node id.
        String wanted = target.trim();
        List<Peer> all = peers();
        for (Peer peer : all) {
            if (peer.id().equalsIgnoreCase(wanted)) {
                return Optional.of(peer);
            }
        }
        for (Peer peer : all) {
            if (peer.name().equalsIgnoreCase(wanted)) {
                return Optional.of(peer);
            }
        }
        return addressOf(wanted).flatMap(address -> all.stream().filter(p -> p.id().equals(address)).findFirst());
    }

    @Override
    public Optional<String> connect(String endpoint) {
        if (endpoint == null || endpoint.isBlank()) {
            return Optional.empty();
        }
        // Uses the primary card when it runs, else the first running card; with none running the
        // result is empty.
        return primary().filter(SynNode::isRunning)
                .or(() -> runningNodes().stream().findFirst())
                .flatMap(node -> node.dial(endpoint.trim(), null, "manuell"));
    }

    @Override
    public Runnable onChange(Runnable listener) {
        listeners.add(listener);
        // The returned Runnable removes exactly this listener.
        return () -> listeners.remove(listener);
    }

    @Override
    public long ping(String address, Duration timeout) throws Exception {
        // Measures the round trip in whole milliseconds from nanoTime; answer throws if the peer's
        // reply is not ok.
        String target = addressOf(address).orElseThrow(() -> new IOException("Unbekannter Knoten " + address));
        long start = System.nanoTime();
        answer(route(target).request(target, "echo", "", Map.of("at", System.currentTimeMillis()), timeout, false));
        return (System.nanoTime() - start) / 1_000_000;
    }

    // ── Sperren ─────────────────────────────────────────────────────────────

    private static String blockId(String address, String direction) {
        // Colons in the normalised address become hyphens in the rule id: an address "a:b" gives
        // "sperre-a-b-ein".
        return "sperre-" + SynAddress.normalise(address).replace(':', '-') + "-" + direction;
    }

    @Override
    public void block(String address, String reason) {
        String normal = SynAddress.normalise(address);
        // Blocking goes through firewall(), which uses kernel.require; unblock and blocked use the
        // optional lookup instead.
        Firewall firewall = firewall();
        String label = reason == null || reason.isBlank() ? normal : reason.trim();
        // Order 0 puts the block before every allow rule.
        firewall.save(new FirewallRule(blockId(normal, "ein"), "Knotensperre " + label + " (eingehend)", true,
                FirewallRule.Direction.IN, FirewallRule.Action.DROP, "syn*", "any", normal, "*", true, 0));
        firewall.save(new FirewallRule(blockId(normal, "aus"), "Knotensperre " + label + " (ausgehend)", true,
                FirewallRule.Direction.OUT, FirewallRule.Action.DROP, "syn*", "any", normal, "*", true, 0));
        // Every SynNode in the map drops the address, whether it runs or not.
        for (SynNode node : nodes.values()) {
            node.drop(normal);
        }
        log("Knoten " + normal + " gesperrt");
        changed();
    }

    @Override
    public void unblock(String address) {
        String normal = SynAddress.normalise(address);
        // Without a Firewall extension nothing is deleted, but the change is still logged and
        // announced.
        firewallIfAny().ifPresent(firewall -> {
            firewall.delete(blockId(normal, "ein"));
            firewall.delete(blockId(normal, "aus"));
        });
        log("Sperre von " + normal + " aufgehoben");
        changed();
    }

    @Override
    public boolean blocked(String address) {
        // An invalid address is never blocked. Only the inbound rule is checked, and a disabled
        // rule does not count.
        if (!SynAddress.isValid(address)) {
            return false;
        }
        String id = blockId(address, "ein");
        return firewallIfAny().flatMap(firewall -> firewall.rule(id)).map(FirewallRule::enabled).orElse(false);
    }

    // ── Versand ─────────────────────────────────────────────────────────────

    @Override
    public Map<String, Object> send(String address, String to, Message request, Duration timeout) throws Exception {
        require(address);
        // The named card must be a running Synapse card. The message goes to the normalised target
        // under protocol "bus", with the endpoint part of request.to() as the service.
        SynNode node = synNode(address).filter(SynNode::isRunning)
                .orElseThrow(() -> new IOException("Synapse-Net-Karte " + address + " läuft nicht"));
        return answer(node.request(SynAddress.normalise(to), "bus", Message.endpointOf(request.to()),
                wire(request, timeout), timeout, false));
    }

    /** The bus transport: a message for {@code node/endpoint} on another node. */
    private Map<String, Object> deliver(String nodeId, Message message, Duration timeout) throws Exception {
        String target = addressOf(nodeId).orElseThrow(() -> new IOException("Unbekannter Knoten " + nodeId));
        // Every running card is checked, not just the primary, before the message leaves this
        // node.
        for (SynNode node : runningNodes()) {
            // A message to one of our own cards stays here.
            if (node.address().equals(target)) {
                return kernel.bus().deliverLocal(message, timeout);
            }
        }
        return answer(route(target).request(target, "bus", Message.endpointOf(message.to()),
                wire(message, timeout), timeout, false));
    }

    private static Map<String, Object> wire(Message message, Duration timeout) {
        Map<String, Object> body = new LinkedHashMap<>(message.toMap());
        // The timeout travels with the message body, in milliseconds.
        body.put("timeout", timeout.toMillis());
        return body;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> answer(Map<String, Object> answer) throws IOException {
        // Only Boolean.TRUE counts as ok. Otherwise the error text, or "abgelehnt" if there is
        // none, becomes the IOException. A missing or non-map reply yields an empty map.
        if (!Boolean.TRUE.equals(answer.get("ok"))) {
            throw new IOException(String.valueOf(answer.getOrDefault("error", "abgelehnt")));
        }
        return answer.get("reply") instanceof Map<?, ?> reply ? (Map<String, Object>) reply : Map.of();
    }

    /** The running card that reaches a target best: linked, then routed, then any that knows it. */
    private SynNode route(String target) throws IOException {
        List<SynNode> running = runningNodes();
        if (running.isEmpty()) {
            throw new IOException("Keine Synapse-Net-Karte läuft");
        }
        for (SynNode node : running) {
            if (node.linked(target)) {
                return node;
            }
        }
        for (SynNode node : running) {
            if (node.reaches(target)) {
                return node;
            }
        }
        // If no card knows the target's descriptor, the first running card is tried anyway.
        return running.stream().filter(node -> node.descriptorKnown(target)).findFirst().orElse(running.get(0));
    }

    /**
     * The Synapse address of a node: an address as such, else the node whose directory entry
     * carries this kernel node id, else the node of that name.
     */
    private Optional<String> addressOf(String node) {
        if (node == null || node.isBlank()) {
            return Optional.empty();
        }
        if (SynAddress.isValid(node)) {
            return Optional.of(SynAddress.normalise(node));
        }
        String byName = null;
        for (SynNode syn : runningNodes()) {
            for (Map<String, Object> row : syn.known()) {
                // A node-id match returns at once, even after a name match was seen earlier; name
                // matches ignore case, and only the first one is kept.
                if (node.equals(row.get("node"))) {
                    return Optional.of(String.valueOf(row.get("address")));
                }
                if (byName == null && node.equalsIgnoreCase(String.valueOf(row.get("name")))) {
                    byName = String.valueOf(row.get("address"));
                }
            }
        }
        return Optional.ofNullable(byName);
    }

    // ── Identität ───────────────────────────────────────────────────────────

    @Override
    public byte[] identityKey(String adapter) {
        // synCard throws IllegalArgumentException for an unknown card or one that is not a Synapse
        // card.
        return synCard(adapter).identityKey();
    }

    @Override
    public byte[] sign(String adapter, byte[] data) throws GeneralSecurityException {
        return synCard(adapter).sign(data);
    }

    private SynNode synCard(String adapter) {
        return synNode(require(adapter)).orElseThrow(
                () -> new IllegalArgumentException(adapter + " ist keine Synapse-Net-Karte"));
    }

    // ── Endpunkt node ───────────────────────────────────────────────────────

    private Map<String, Object> endpoint(Message message) {
        // Only topic "ps" is served: one row per kernel process, with pid, kind, name and state.
        if (!"ps".equals(message.topic())) {
            throw new IllegalArgumentException("Unbekanntes Thema: " + message.topic() + " (bekannt: ps)");
        }
        List<Object> processes = new ArrayList<>();
        for (SynProcess process : kernel.processes().list()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("pid", process.pid());
            row.put("kind", process.kind().name());
            row.put("name", process.name());
            row.put("state", process.state().name());
            processes.add(row);
        }
        return Map.of("processes", processes);
    }

    // ── Knotensuche im LAN ──────────────────────────────────────────────────

    /** Opens the beacon listener while a running card searches the LAN, closes it otherwise. */
    private synchronized void discovery() {
        // Wanted only while the network runs and at least one running card has lanDiscovery on,
        // which is the default.
        boolean wanted = running && runningNodes().stream().anyMatch(this::searchesLan);
        if (!wanted) {
            closeDiscovery();
            return;
        }
        if (discovery != null) {
            return;
        }
        try {
            // Created unbound, because SO_REUSEADDR must be set before bind to take effect.
            DatagramSocket socket = new DatagramSocket(null);
            // Several nodes on one host share the port; broadcasts reach all of them.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(discoveryPort()));
            discovery = socket;
            // A daemon thread that ends once closeDiscovery closes the socket, since receive then
            // throws.
            Thread listener = new Thread(() -> listen(socket), "syn-discovery");
            listener.setDaemon(true);
            listener.start();
        } catch (IOException e) {
            log("Knotensuche: UDP-Port " + discoveryPort() + " nicht verfügbar – " + e.getMessage());
        }
    }

    private boolean searchesLan(SynNode node) {
        return registry.getBoolean(ADAPTERS + "/" + node.name() + "/lanDiscovery", true);
    }

    private synchronized void closeDiscovery() {
        if (discovery != null) {
            discovery.close();
            discovery = null;
        }
    }

    private void listen(DatagramSocket socket) {
        // One 512-byte buffer is reused for every packet, and longer datagrams are cut to that
        // size before parsing.
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            // A beacon is UTF-8 text of exactly three '|'-separated fields: the tag SYN2, a valid
            // Synapse address and a port number.
            String[] parts = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\\|");
            if (parts.length != 3 || !parts[0].equals("SYN2") || !SynAddress.isValid(parts[1])) {
                continue;
            }
            InetSocketAddress remote = (InetSocketAddress) packet.getSocketAddress();
            // A beacon is dropped only when a Firewall exists and refuses the sender for this
            // socket's address and port; without one, every beacon passes.
            if (firewallIfAny().map(fw -> !fw.allowsUdp(remote, socket.getLocalAddress(), socket.getLocalPort()))
                    .orElse(false)) {
                continue;
            }
            int port;
            try {
                port = Integer.parseInt(parts[2].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            for (SynNode node : runningNodes()) {
                if (searchesLan(node)) {
                    // Each running card that searches the LAN gets the sender's IP taken from the
                    // packet, not from the beacon text, together with the advertised port.
                    node.discovered(SynAddress.normalise(parts[1]), remote.getAddress().getHostAddress(), port);
                }
            }
        }
    }

    /** The ports of the firewall service synapse-net: the Syn listeners and the discovery port. */
    private Set<Integer> ports() {
        Set<Integer> ports = new TreeSet<>();
        // The live ports of the running cards, plus the discovery port only while its socket is
        // open.
        for (SynNode node : runningNodes()) {
            ports.add(node.port());
        }
        if (discovery != null) {
            ports.add(discoveryPort());
        }
        return ports;
    }

    // ── SynNode.Host ────────────────────────────────────────────────────────

    @Override
    public Registry registry() {
        return registry;
    }

    private Optional<Firewall> firewallIfAny() {
        return kernel.extension(Firewall.class);
    }

    @Override
    public Firewall firewall() {
        return kernel.require(Firewall.class);
    }

    @Override
    public ExecutorService workers() {
        return kernel.workers();
    }

    @Override
    public String nodeName() {
        return kernel.nodeName();
    }

    @Override
    public String nodeId() {
        return kernel.nodeId();
    }

    @Override
    public String version() {
        return Kernel.VERSION;
    }

    /** The interfaces of the enabled Ethernet cards that match the uplink filters. */
    private List<NetworkInterface> uplinks(List<String> filters) {
        Map<String, NetworkInterface> host = interfaces();
        List<NetworkInterface> result = new ArrayList<>();
        for (String card : cards(ETHERNET)) {
            // A card is skipped when its interface is absent, down or outside the filters, or when
            // the card is disabled.
            NetworkInterface nic = host.get(registry.getString(ADAPTERS + "/" + card + "/interface", ""));
            try {
                if (enabled(card) && nic != null && nic.isUp() && matches(filters, card)) {
                    result.add(nic);
                }
            } catch (SocketException ignored) {
                // interface gone
            }
        }
        return result;
    }

    private static boolean matches(List<String> patterns, String card) {
        // "eth*" matches eth0 and eth12, while "*" and "any" match every card; an empty list
        // matches none.
        for (String pattern : patterns) {
            // A trailing * matches by prefix, as in the firewall's card terms.
            if (pattern.equals("*") || pattern.equalsIgnoreCase("any") || pattern.equals(card)
                    || (pattern.endsWith("*") && card.startsWith(pattern.substring(0, pattern.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<InetAddress> uplinkAddresses(List<String> filters) {
        List<InetAddress> result = new ArrayList<>();
        for (NetworkInterface nic : uplinks(filters)) {
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                // Link-local addresses need a scope and are no use to other nodes.
                if (!address.isLinkLocalAddress() && !address.isLoopbackAddress()) {
                    result.add(address);
                }
            }
        }
        // A stable sort, so IPv4 addresses come first in interface order.
        result.sort((a, b) -> Boolean.compare(!(a instanceof Inet4Address), !(b instanceof Inet4Address)));
        return result;
    }

    @Override
    public boolean uplinkAllowed(List<String> patterns, String cardName) {
        // Loopback always passes; an unknown card ("eth?") only under "*".
        return "lo".equals(cardName) || matches(patterns, cardName);
    }

    @Override
    public List<InetAddress> broadcasts(List<String> filters) {
        List<InetAddress> result = new ArrayList<>();
        for (NetworkInterface nic : uplinks(filters)) {
            for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                // An interface without a broadcast address reports 0.0.0.0: nothing to send to.
                if (address.getBroadcast() != null && !address.getBroadcast().isAnyLocalAddress()
                        && !result.contains(address.getBroadcast())) {
                    // Each broadcast address is listed once, even when several interfaces share
                    // it.
                    result.add(address.getBroadcast());
                }
            }
        }
        return result;
    }

    @Override
    public int discoveryPort() {
        return registry.getInt("system/net/discoveryPort", DEFAULT_DISCOVERY_PORT);
    }

    @Override
    public Map<String, Object> serve(SynNode node, String protocol, String service, String sender,
                                     Map<String, Object> body, Duration timeout) throws Exception {
        switch (protocol) {
            case "bus" -> {
                // The body becomes a Message again; its "from" of "x/shell", sent by address S, is
                // rebuilt as "S/shell", and the service becomes the local target.
                Message message = Message.fromMap(body);
                // The sender's Synapse address becomes the node part of "from": receivers such as
                // the DNS authority take the owner from it.
                Message local = new Message(message.id(), sender + "/" + Message.endpointOf(message.from()),
                        service, message.topic(), message.body());
                try {
                    // A BusException is rethrown as IOException with the same message.
                    return kernel.bus().deliverLocal(local, timeout);
                } catch (MessageBus.BusException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
            case "echo" -> {
                // Returns the sender's "at" value unchanged, or 0 if it is absent.
                return Map.of("echo", body.getOrDefault("at", 0));
            }
            default -> throw new IllegalArgumentException("Unbekanntes Protokoll " + protocol);
        }
    }

    @Override
    public void changed() {
        // A failing listener is logged and the remaining listeners still run.
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                log.warn("Network listener failed", e);
            }
        }
    }

    @Override
    public void log(String line) {
        logger.accept(line);
    }
}
