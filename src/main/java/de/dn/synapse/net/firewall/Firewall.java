package de.dn.synapse.net.firewall;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.net.SynAddress;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The synapse firewall: evaluates packets against an ordered rule set and answers
 * {@link #check}/{@link #allows}.
 *
 * <p>Rules live as ordinary subfolders of {@code system/net/firewall/rules}. They are cached and only
 * re-read when the registry changes. On first start the default policies (inbound drop, outbound
 * allow) and rules opening the desktop, web proxy, synapse network and DHCP on the ethernet adapters
 * are installed. Traffic on the loopback adapter always passes; anything no rule decides follows the
 * default policy of its direction ({@code system/net/firewall/policy}).</p>
 *
 * <p>Service-aware rules name a service ("dhcp", "web-proxy") instead of a port number: services
 * register their current ports through {@link #service}.</p>
 */
public final class Firewall {

    private static final Logger log = LoggerFactory.getLogger(Firewall.class);
    private static final String ROOT = "system/net/firewall";
    private static final String RULES = ROOT + "/rules";
    private static final int LOG_SIZE = 2000;
    /** The log file rotates here; one older generation is kept. */
    private static final long LOG_FILE_LIMIT = 4L << 20;
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    .withZone(ZoneId.systemDefault());

    private final Registry registry;
    /** The firewall log file; written alongside the in-memory ring, rotated when it grows big. */
    private final Path logFile;

    /** One entry of the log: time, decision, matching rule, packet. */
    public record LogEntry(long time, FirewallRule.Action action, String rule, Packet packet) {
        public String text() {
            return TIME.format(Instant.ofEpochMilli(time)) + "  " + action.name() + "  " + packet + "  ["
                    + rule + "]";
        }
    }

    private final Map<String, Supplier<Set<Integer>>> services = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> hits = new ConcurrentHashMap<>();
    private final AtomicLong allowed = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong rejected = new AtomicLong();
    private final Deque<LogEntry> entries = new ArrayDeque<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** Cached rules, sorted by order; rebuilt on registry changes. */
    private volatile List<FirewallRule> cache;
    /** Advanced by the registry watch on every write under the root, so a reload that overlaps one is not kept. */
    private final AtomicLong cacheGeneration = new AtomicLong();

    /** Interface name ("eth0") → adapter card name, cached; rebuilt on adapter changes. */
    private volatile Map<String, String> interfaceCache = Map.of();
    private volatile long interfaceCacheTime;

    public Firewall(Registry registry, Path home) {
        this.registry = registry;
        this.logFile = home == null ? null : home.resolve("logs").resolve("firewall.log");
        installDefaults();
        // Any write under the firewall root (rules, policies, logPolicy, version) drops the rule
        // cache and informs the listeners.
        registry.watch(ROOT, (path, value) -> {
            cacheGeneration.incrementAndGet();
            cache = null;
            changed();
        });
        // Setting the time to 0 makes the next interfaces() call rebuild the map instead of
        // waiting out the 10 seconds.
        registry.watch("system/net/adapters", (path, value) -> interfaceCacheTime = 0);
    }

    // ---------------------------------------------------------------- defaults and services

    /** First start: the default policies plus the rules for the public services and DHCP. */
    private void installDefaults() {
        // Defaults are installed only while no version key exists. A default rule the user deleted
        // later is not brought back. Version is written last, so an interrupted first start
        // repeats the whole install.
        if (registry.get(ROOT + "/version").isPresent()) {
            return;
        }
        // The stored policy values are lowercase action names that Action.parse reads back.
        registry.put(ROOT + "/policy/in", "drop");
        registry.put(ROOT + "/policy/out", "allow");
        registry.put(ROOT + "/logPolicy", false);

        save(new FirewallRule("desktop", "Synapse-Oberfläche (Desktop im Browser)", true,
                FirewallRule.Direction.IN, FirewallRule.Action.ALLOW, "eth*", "tcp", "*", "desktop", false, 10));
        save(new FirewallRule("web-proxy", "Web-Proxy des Programms Webbrowser", true,
                FirewallRule.Direction.IN, FirewallRule.Action.ALLOW, "eth*", "tcp", "*", "web-proxy", false, 20));
        save(new FirewallRule("synapse-net", "Synapse-Net (Verbindungen und Knotensuche)", true,
                FirewallRule.Direction.IN, FirewallRule.Action.ALLOW, "eth*", "any", "*", "synapse-net", false, 30));
        save(new FirewallRule("dhcp", "DHCP-Server (nur wenn der Dienst läuft)", true,
                FirewallRule.Direction.IN, FirewallRule.Action.ALLOW, "eth*", "udp", "*", "dhcp", false, 40));
        registry.put(ROOT + "/version", 1);
    }

    /**
     * Registers a service under a name for service-aware rules. The resolver returns the ports the
     * service currently listens on (it may be empty). Returns a handle that unregisters the service.
     */
    public Runnable service(String name, Supplier<Set<Integer>> ports) {
        // Names are stored lowercase because portMatches looks terms up lowercased, so "DHCP" and
        // "dhcp" are the same service.
        String key = name.toLowerCase(Locale.ROOT);
        services.put(key, ports);
        // The two-argument remove only unregisters if the name still maps to this resolver, so an
        // old handle cannot remove a newer registration under the same name.
        return () -> services.remove(key, ports);
    }

    /** The registered services with their current ports. */
    public Map<String, Set<Integer>> services() {
        Map<String, Set<Integer>> out = new TreeMap<>();
        // The resolver is asked at call time; the result is a snapshot of the ports at that
        // moment.
        services.forEach((name, resolver) -> out.put(name, Set.copyOf(resolver.get())));
        return out;
    }

    // ---------------------------------------------------------------- rules

    /** All rules in evaluation order. Cached; only re-read on registry changes. */
    public List<FirewallRule> rules() {
        // The volatile field is read once, so an invalidation during this call does not affect the
        // list returned.
        long generation = cacheGeneration.get();
        List<FirewallRule> local = cache;
        if (local == null) {
            List<FirewallRule> loaded = new ArrayList<>();
            for (String id : registry.folders(RULES)) {
                try {
                    loaded.add(FirewallRule.fromMap(id, registry.values(RULES + "/" + id)));
                } catch (IllegalArgumentException e) {
                    log.warn("Firewall rule {} is broken and ignored: {}", id, e.getMessage());
                }
            }
            // Equal order numbers fall back to the id, so evaluation order is the same on every
            // load.
            loaded.sort(Comparator.comparingInt(FirewallRule::order).thenComparing(FirewallRule::id));
            local = List.copyOf(loaded);
            cache = local;
            // A change during the reload may have been missed; the next call reads again.
            if (cacheGeneration.get() != generation) {
                cache = null;
            }
        }
        return local;
    }

    public Optional<FirewallRule> rule(String id) {
        return rules().stream().filter(r -> r.id().equals(id)).findFirst();
    }

    /** Checks a rule for storability: remote terms, port terms, protocol. */
    public void validate(FirewallRule rule) {
        // For synapse adapters only anonym, lan and FE00 patterns are accepted; plain ip terms are
        // refused.
        boolean syn = isSynAdapter(rule.adapter());
        if (!rule.remote().equals("*")) {
            for (String term : rule.remote().split("\\s*,\\s*")) {
                boolean ok = term.equalsIgnoreCase("anonym")
                        || term.equalsIgnoreCase("lan")
                        || (SynAddress.isPattern(term) && term.toUpperCase(Locale.ROOT).startsWith("FE00"))
                        || (!syn && ipMatches(term, null));
                if (!ok) {
                    throw new IllegalArgumentException("Gegenstelle nicht verstanden: " + term
                            + " (IP, IP/Präfix, lan, Synapse-Adresse oder -Muster, anonym)");
                }
            }
        }
        if (!rule.port().equals("*")) {
            for (String term : rule.port().split("\\s*,\\s*")) {
                // Accepted terms are 1 to 5 digits, a digit range such as 6100-6200, or a service
                // name starting with a letter.
                if (!term.matches("\\d{1,5}") && !term.matches("\\d{1,5}-\\d{1,5}")
                        && !term.matches("[A-Za-z][\\w.-]*")) {
                    throw new IllegalArgumentException("Port/Dienst nicht verstanden: " + term);
                }
            }
        }
        // The constructor has already lowercased the protocol, so an exact comparison is enough.
        if (!List.of("any", "tcp", "udp", "bus", "echo", "dns").contains(rule.protocol())) {
            throw new IllegalArgumentException("Protokoll " + String.join("|",
                    List.of("any", "tcp", "udp", "bus", "echo", "dns")) + ": " + rule.protocol());
        }
    }

    /** Saves a rule (create with a self-made id when the id is blank); returns it as stored. */
    public FirewallRule save(FirewallRule rule) {
        validate(rule);
        // A blank or null id gets the first 8 characters of a random UUID.
        FirewallRule stored = rule.id() == null || rule.id().isBlank()
                ? rule.withId(UUID.randomUUID().toString().substring(0, 8)) : rule;
        // The id becomes a registry path segment; the pattern keeps slashes and dots out of it.
        if (!stored.id().matches("[\\w-]+")) {
            throw new IllegalArgumentException("Regel-Id aus Buchstaben, Ziffern, - und _: " + stored.id());
        }
        // The old folder is removed first so keys not written by toMap do not survive from an
        // earlier version of the rule.
        registry.delete(RULES + "/" + stored.id());
        // Each put fires the root watch, so listeners may run several times during one save.
        stored.toMap().forEach((k, v) -> registry.put(RULES + "/" + stored.id() + "/" + k, v));
        cache = null;
        changed();
        return stored;
    }

    public boolean delete(String id) {
        // The result is true only if the registry actually removed something. The hit counter is
        // reset either way.
        boolean removed = registry.delete(RULES + "/" + id) > 0;
        hits.remove(id);
        cache = null;
        changed();
        return removed;
    }

    /** Moves a rule one step up (-1) or down (+1) in the order; the order numbers are renumbered. */
    public void move(String id, int delta) {
        // The cached list is immutable, so it is copied before reordering.
        List<FirewallRule> all = new ArrayList<>(rules());
        int index = -1;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(id)) {
                index = i;
            }
        }
        // Only the sign of delta counts: any positive value moves one step down. A delta of 0
        // reinserts the rule in place and only renumbers.
        int target = index + Integer.signum(delta);
        if (index < 0 || target < 0 || target >= all.size()) {
            return;
        }
        FirewallRule moved = all.remove(index);
        all.add(target, moved);
        // Orders are rewritten as 10, 20, 30 …; for example 10, 20, 25, 40 becomes 10, 20, 30, 40
        // after the move.
        for (int i = 0; i < all.size(); i++) {
            FirewallRule r = all.get(i);
            // Only changed order numbers are written, since every registry write fires the watch.
            if (r.order() != (i + 1) * 10) {
                registry.put(RULES + "/" + r.id() + "/order", (i + 1) * 10);
            }
        }
        cache = null;
        changed();
    }

    /** The order number for a rule appended at the end (10 steps, room for inserts). */
    public int nextOrder() {
        // With no rules this gives 10; with a highest order of 40 it gives 50.
        return rules().stream().mapToInt(FirewallRule::order).max().orElse(0) + 10;
    }

    // ---------------------------------------------------------------- policies

    /** The default policy for a direction: what happens when no rule matches. */
    public FirewallRule.Action policy(FirewallRule.Direction direction) {
        try {
            // A missing value falls back to inbound drop and outbound allow.
            return FirewallRule.Action.parse(registry.getString(
                    ROOT + "/policy/" + direction.name().toLowerCase(Locale.ROOT),
                    direction == FirewallRule.Direction.IN ? "drop" : "allow"));
        } catch (IllegalArgumentException e) {
            // An unparsable stored value falls back to the same defaults.
            return direction == FirewallRule.Direction.IN
                    ? FirewallRule.Action.DROP : FirewallRule.Action.ALLOW;
        }
    }

    public void policy(FirewallRule.Direction direction, FirewallRule.Action action) {
        registry.put(ROOT + "/policy/" + direction.name().toLowerCase(Locale.ROOT),
                action.name().toLowerCase(Locale.ROOT));
    }

    /** Whether packets that meet no rule are logged. */
    public boolean logPolicy() {
        return registry.getBoolean(ROOT + "/logPolicy", false);
    }

    public void logPolicy(boolean log) {
        registry.put(ROOT + "/logPolicy", log);
    }

    /** Times a rule has decided a packet since start. */
    public long hits(String ruleId) {
        AtomicLong counter = hits.get(ruleId);
        return counter == null ? 0 : counter.get();
    }

    /** Packet counters since start: {allowed, dropped, rejected}. */
    public long[] totals() {
        return new long[]{allowed.get(), dropped.get(), rejected.get()};
    }

    // ---------------------------------------------------------------- decision

    /**
     * Evaluates a packet: the loopback adapter is always allowed, a disabled adapter drops, rules
     * decide in order. No match → default policy.
     */
    public FirewallRule.Action check(Packet packet) {
        // Loopback is decided before any other check and is never counted or logged.
        if ("lo".equals(packet.adapter())) {
            return FirewallRule.Action.ALLOW;
        }
        // A disabled adapter drops everything it carries; packets without a known card are not checked here.
        if (!packet.adapter().isEmpty() && !packet.adapter().equals("eth?")
                && !registry.getBoolean("system/net/adapters/" + packet.adapter() + "/enabled", true)) {
            count(FirewallRule.Action.DROP);
            record(FirewallRule.Action.DROP, "Karte deaktiviert", packet, logPolicy());
            return FirewallRule.Action.DROP;
        }
        // First match wins; disabled rules and rules for the other direction are skipped.
        for (FirewallRule rule : rules()) {
            if (!rule.enabled() || rule.direction() != packet.direction()) {
                continue;
            }
            if (matches(rule, packet)) {
                // Hits are keyed by rule id; computeIfAbsent creates the counter once even under
                // concurrent checks.
                hits.computeIfAbsent(rule.id(), key -> new AtomicLong()).incrementAndGet();
                count(rule.action());
                // Counters always advance; the log entry is written only if the rule has log set.
                record(rule.action(), rule.name(), packet, rule.log());
                return rule.action();
            }
        }
        FirewallRule.Action policy = policy(packet.direction());
        count(policy);
        // Packets that meet no rule are logged only when the log policy is on.
        record(policy, "Richtlinie " + packet.direction().label(), packet, logPolicy());
        return policy;
    }

    /** Whether the packet is allowed. */
    public boolean allows(Packet packet) {
        return check(packet) == FirewallRule.Action.ALLOW;
    }

    /** Whether an inbound tcp connection from a remote host to a local address is allowed. */
    public boolean allowsTcp(InetSocketAddress remote, InetSocketAddress local) {
        if (remote == null || local == null) {
            // A missing address bypasses check entirely, so nothing is counted or logged.
            return true; // nothing to decide on
        }
        // The adapter comes from the local address. The packet port is the local port; the remote
        // port plays no part.
        return allows(Packet.tcpIn(adapterFor(local.getAddress(), remote.getAddress()),
                host(remote), local.getPort()));
    }

    /** Whether an inbound udp packet from a remote host to a local port is allowed. */
    public boolean allowsUdp(InetSocketAddress remote, InetAddress local, int localPort) {
        if (remote == null) {
            return true;
        }
        return allows(Packet.udpIn(adapterFor(local, remote.getAddress()),
                host(remote), localPort));
    }

    /** The remote's ip literal, or its host string when it is unresolved. */
    private static String host(InetSocketAddress address) {
        return address.getAddress() == null ? address.getHostString() : address.getAddress().getHostAddress();
    }

    /** Whether a rule matches a packet. */
    boolean matches(FirewallRule rule, Packet packet) {
        if (!adapterMatches(rule.adapter(), packet.adapter())) {
            return false;
        }
        // A rule with protocol any matches every packet protocol.
        if (!rule.protocol().equals("any") && !rule.protocol().equals(packet.protocol())) {
            return false;
        }
        if (!remoteMatches(rule.remote(), packet)) {
            return false;
        }
        return portMatches(rule.port(), packet);
    }

    // ---------------------------------------------------------------- matching

    static boolean adapterMatches(String pattern, String adapter) {
        // Only "any" is case-insensitive; other adapter terms compare exactly.
        if (pattern.equals("*") || pattern.equalsIgnoreCase("any")) {
            return true;
        }
        for (String term : pattern.split("\\s*,\\s*")) {
            // A trailing * is a prefix match, so eth* also matches the eth? used for unknown
            // cards.
            if (term.endsWith("*") ? adapter.startsWith(term.substring(0, term.length() - 1))
                    : term.equals(adapter)) {
                return true;
            }
        }
        return false;
    }

    private boolean remoteMatches(String pattern, Packet packet) {
        if (pattern.equals("*")) {
            return true;
        }
        String remote = packet.remote();
        for (String term : pattern.split("\\s*,\\s*")) {
            if (term.equalsIgnoreCase("anonym")) {
                if (remote.equalsIgnoreCase("anonym")) {
                    return true;
                }
            } else if (term.toUpperCase(Locale.ROOT).startsWith("FE00")) {
                try {
                    if (SynAddress.matches(term, remote)) {
                        return true;
                    }
                } catch (IllegalArgumentException malformed) {
                    // not a valid pattern
                }
            } else if (ipMatches(term, remote)) {
                return true;
            }
        }
        return false;
    }

    private boolean portMatches(String pattern, Packet packet) {
        if (pattern.equals("*")) {
            return true;
        }
        for (String term : pattern.split("\\s*,\\s*")) {
            if (term.matches("\\d{1,5}")) {
                if (packet.port() == Integer.parseInt(term)) {
                    return true;
                }
            } else if (term.matches("\\d{1,5}-\\d{1,5}")) {
                int dash = term.indexOf('-');
                int from = Integer.parseInt(term.substring(0, dash));
                int to = Integer.parseInt(term.substring(dash + 1));
                if (packet.port() >= from && packet.port() <= to) {
                    return true;
                }
            } else {
                // Service names are resolved on every packet, so a port change by the service
                // takes effect at once. Negative packet ports never match a service's ports.
                Supplier<Set<Integer>> service = services.get(term.toLowerCase(Locale.ROOT));
                if (service != null && packet.port() >= 0 && service.get().contains(packet.port())) {
                    return true;
                }
                // A packet that names its service matches even if the resolver returns no port for
                // it.
                if (term.equalsIgnoreCase(packet.service())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ip filter: an address or prefix ({@code 192.168.0.0/16}, {@code fd00::/64}), or {@code lan}
     * for all local-network addresses (site-local IPv4, link-local, fc00::/7 and loopback). A
     * {@code null} ip only checks that the pattern is well-formed.
     */
    static boolean ipMatches(String pattern, String ip) {
        try {
            if (pattern.equalsIgnoreCase("lan")) {
                if (ip == null) {
                    return true;
                }
                InetAddress address = InetAddress.getByName(ip);
                return address.isSiteLocalAddress() || address.isLinkLocalAddress()
                        || address.isLoopbackAddress()
                        || (address.getAddress().length == 16 && (address.getAddress()[0] & 0xfe) == 0xfc);
            }
            int slash = pattern.indexOf('/');
            String host = slash < 0 ? pattern : pattern.substring(0, slash);
            // Only ip-literal characters are allowed, so getByName parses the text instead of
            // doing a name lookup.
            if (!host.matches("[0-9a-fA-F:.]+")) {
                return false; // not an ip literal
            }
            byte[] network = InetAddress.getByName(host).getAddress();
            // Without a prefix the whole address is compared: 32 bits for IPv4, 128 for IPv6.
            int bits = slash < 0 ? network.length * 8 : Integer.parseInt(pattern.substring(slash + 1));
            if (bits < 0 || bits > network.length * 8) {
                return false;
            }
            if (ip == null) {
                return true;
            }
            // % and word characters are allowed for scoped IPv6 addresses such as fe80::1%eth0.
            if (!ip.matches("[0-9a-fA-F:.%\\w]+")) {
                return false;
            }
            byte[] address = InetAddress.getByName(ip).getAddress();
            // An IPv4 pattern never matches an IPv6 address, and the reverse.
            if (address.length != network.length) {
                return false;
            }
            if (bits == 0) {
                return true; // a /0 range matches everything of the family
            }
            // Example for /24 on IPv4: (2^32−1) shifted right by 24 is 0xFF, and not() of that
            // keeps the top 24 bits.
            BigInteger mask = BigInteger.ONE.shiftLeft(network.length * 8)
                    .subtract(BigInteger.ONE).shiftRight(bits).not();
            // Signum 1 keeps addresses with the top bit set (200.x.x.x) from being read as
            // negative.
            return new BigInteger(1, network).and(mask).equals(new BigInteger(1, address).and(mask));
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }

    /** Whether an adapter pattern names synapse adapters. */
    private static boolean isSynAdapter(String pattern) {
        // Only the start of the pattern is checked: "syn*" and "syn0" count, "eth0,syn1" does not.
        return pattern.startsWith("syn");
    }

    // ---------------------------------------------------------------- adapter mapping

    /** The adapter name for a connection: lo, the matching ethernet card, or eth? when unknown. */
    public String adapterFor(InetAddress local, InetAddress remote) {
        // A null local address is treated as loopback, so the packet always passes check.
        if (local == null || local.isLoopbackAddress() || (remote != null && remote.isLoopbackAddress())) {
            return "lo";
        }
        if (local.isAnyLocalAddress()) {
            return "eth?"; // wildcard bind: the card is unknown
        }
        Map<String, String> byInterface = interfaces();
        try {
            NetworkInterface nic = NetworkInterface.getByInetAddress(local);
            if (nic == null) {
                return "eth?";
            }
            // Only ethernet-driver cards with an interface key are in the map; anything else
            // becomes eth?.
            String card = byInterface.get(nic.getName());
            return card == null ? "eth?" : card;
        } catch (IOException e) {
            log.debug("Interface lookup failed", e);
            return "eth?";
        }
    }

    /** The interface-name → card-name map from the adapter registry, cached 10 seconds. */
    private Map<String, String> interfaces() {
        // The map lives at most 10 seconds; an adapter change forces a rebuild earlier.
        if (System.currentTimeMillis() - interfaceCacheTime < 10_000) {
            return interfaceCache;
        }
        Map<String, String> fresh = new ConcurrentHashMap<>();
        for (String card : registry.folders("system/net/adapters")) {
            Map<String, Object> config = registry.values("system/net/adapters/" + card);
            if ("ethernet".equals(config.get("driver")) && config.get("interface") != null) {
                fresh.put(String.valueOf(config.get("interface")), card);
            }
        }
        // The new map is published before the timestamp, so a reader that sees the new time also
        // gets the new map.
        interfaceCache = fresh;
        interfaceCacheTime = System.currentTimeMillis();
        return fresh;
    }

    // ---------------------------------------------------------------- log

    private void count(FirewallRule.Action action) {
        switch (action) {
            case ALLOW -> allowed.incrementAndGet();
            case DROP -> dropped.incrementAndGet();
            case REJECT -> rejected.incrementAndGet();
        }
    }

    private void record(FirewallRule.Action action, String rule, Packet packet, boolean wanted) {
        if (!wanted) {
            return;
        }
        LogEntry entry = new LogEntry(System.currentTimeMillis(), action, rule, packet);
        // The ring is shared by all checking threads; once it holds more than LOG_SIZE entries the
        // oldest are dropped.
        synchronized (entries) {
            entries.addLast(entry);
            while (entries.size() > LOG_SIZE) {
                entries.removeFirst();
            }
        }
        // Persist the line. A write failure only costs the persistent copy; the firewall proceeds.
        if (logFile != null) {
            try {
                // The directories are created on every write, so a log folder deleted at runtime
                // comes back.
                Files.createDirectories(logFile.getParent());
                // The size is checked before writing, so the file can exceed the limit by one line
                // before it rotates. A second rotation overwrites the older generation.
                if (Files.exists(logFile) && Files.size(logFile) > LOG_FILE_LIMIT) {
                    Files.move(logFile, logFile.resolveSibling("firewall.log.1"),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                Files.writeString(logFile, entry.text() + System.lineSeparator(),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                log.debug("Firewall log not written", e);
            }
        }
    }

    /** The newest log entries, up to {@code limit}, oldest first. */
    public List<LogEntry> log(int limit) {
        synchronized (entries) {
            List<LogEntry> all = new ArrayList<>(entries);
            // A limit larger than the ring returns everything. The list is a view of a private
            // copy, so later records do not change it.
            return all.subList(Math.max(0, all.size() - limit), all.size());
        }
    }

    public void clearLog() {
        synchronized (entries) {
            entries.clear();
        }
        // Listeners are told when the log is cleared; adding entries does not notify them.
        changed();
    }

    /** Listeners are informed when rules or the log change. */
    public Runnable onChange(Runnable listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    /**
     * This set holds the threads currently running listeners; it is the re-entry guard used by
     * changed().
     */
    private final Set<Thread> notifying = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private void changed() {
        // A listener that writes the registry re-enters changed() on the same thread; the guard
        // keeps that from looping
        if (!notifying.add(Thread.currentThread())) {
            return;
        }
        try {
            // A listener registered twice runs once per change. The run order does not follow
            // registration order.
            for (Runnable listener : new HashSet<>(listeners)) {
                try {
                    listener.run();
                } catch (RuntimeException e) {
                    log.warn("Firewall listener failed", e);
                }
            }
        } finally {
            notifying.remove(Thread.currentThread());
        }
    }
}
