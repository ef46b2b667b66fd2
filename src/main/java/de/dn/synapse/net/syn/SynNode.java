/*
 * Runs one overlay node per network adapter. It accepts and dials encrypted links and gossips
 * signed self-descriptions over them. It derives next-hop routes by breadth-first search over the
 * advertised link graph, and carries layered-encrypted requests and their answers. Control enters
 * through start(), the periodic tick() and the SynLink.Owner callbacks received() and closed();
 * each frame goes to onDescriptor or onRoute, and route frames are either passed on by forward()
 * or opened here as forward, reply or final cells. request() builds the outbound cell and a return
 * header, parks a Pending entry under a random tag, and blocks until onFinalCell completes it or
 * the timeout passes. Links, directory, pending requests and seen ids live in concurrent maps
 * shared by the accept thread, link callbacks, worker tasks and tick, while routes are cached and
 * rebuilt on the next lookup after routesDirty is set.
 */
package de.dn.synapse.net.syn;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.net.SynAddress;
import de.dn.synapse.net.SynStatus;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.net.firewall.FirewallRule;
import de.dn.synapse.net.firewall.Packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One Synapse-Net node on one adapter: identity, the onion keys, the links, the
 * directory, the routing and the onion-routed requests and their answers.
 *
 * <p>Directory entries are gossiped over the links; requests travel onion-routed
 * through relay nodes towards their destination and the answer comes back along
 * a reply way chosen by the sender.
 *
 * <p>A signed request has to match the sender's address and carry a fresh
 * timestamp. Incoming and outgoing requests pass the synapse-net firewall.
 */
public final class SynNode implements SynLink.Owner {

    /** What a node needs from the agent, nothing more. */
    public interface Host {

        /**
         * Configuration store read by setting, flag and text and written by loadIdentity; every
         * key this class uses sits under the adapter's own prefix.
         */
        Registry registry();

        /**
         * Consulted for incoming TCP connections in accepted, for outgoing requests in request and
         * for delivered requests in deliver; its adapterFor also names the card a link runs over.
         */
        Firewall firewall();

        /**
         * Runs the blocking work: incoming handshakes, dials and the serving of delivered
         * requests, so the accept thread and frame handling do not wait on them.
         */
        ExecutorService workers();

        /** Name of this agent. */
        String nodeName();

        /** This agent's node id. */
        String nodeId();

        /**
         * Version string placed into this node's directory entry.
         */
        String version();

        /** Addresses of the cards matching the uplink filters. */
        List<InetAddress> uplinkAddresses(List<String> filters);

        /** Whether a card is on the uplink. */
        boolean uplinkAllowed(List<String> patterns, String cardName);

        /** The directed broadcast addresses of eligible adapters, for LAN discovery. */
        List<InetAddress> broadcasts(List<String> filters);

        /**
         * UDP port the LAN beacons are sent to.
         */
        int discoveryPort();

        /**
         * A request has arrived and passed the firewall; produce the reply.
         *
         * @throws Exception whatever the handling throws; it reaches the sender as an error.
         */
        Map<String, Object> serve(SynNode node, String protocol, String service, String sender,
                Map<String, Object> body, Duration timeout) throws Exception;

        /** The directory or the link state changed. */
        void changed();

        /**
         * Receives the human-readable lines about starting, stopping and links coming and going.
         */
        void log(String line);

        /** Whether a remote address is blocked on this agent. */
        boolean blocked(String remoteAddress);
    }

    // ── State ───────────────────────────────────────────────────────────────────────

    private static final Logger log = LoggerFactory.getLogger(SynNode.class);
    private static final Base64.Encoder B64 = Base64.getEncoder();
    private static final Base64.Decoder B64D = Base64.getDecoder();

    /** Upper bound for the hop count of a route, against endless forwarding. */
    static final int MAX_TTL = 16;
    /** Age after which a directory entry is dropped (5 min); the agents renew it every minute. */
    private static final long DESCRIPTOR_LIFETIME = 5 * 60_000L;
    /** Interval of the announcements (1 min). */
    private static final long PUBLISH_INTERVAL = 60_000L;
    /** Tolerated clock skew of requests. */
    private static final long MAX_SKEW = 5 * 60_000L;

    /**
     * Adapter name; it forms the registry prefix and the thread names, and is appended to the
     * advertised node name for every adapter except syn0.
     */
    private final String name;
    private final Host host;
    private final String base;
    /**
     * Long-term signing key; its public half determines the address returned by address().
     */
    private final SynLink.Identity identity;

    /**
     * Open links keyed by remote address; adopt keeps at most one per address, and closed removes
     * an entry only when the closing link is still the registered one.
     */
    private final Map<String, SynLink> links = new ConcurrentHashMap<>();
    /**
     * Verified entries of other nodes keyed by their address; onDescriptor never stores this
     * node's own entry here.
     */
    private final Map<String, Descriptor> directory = new ConcurrentHashMap<>();
    /**
     * Outgoing requests awaiting an answer, keyed by the random reply tag that the final reply
     * cell carries back.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Request ids already delivered, with their arrival time; deliver checks it against replays
     * and tick prunes it.
     */
    private final Map<String, Long> seenRequests = new ConcurrentHashMap<>();
    /**
     * Time of the last dial attempt per endpoint, used to space out redials in dialKnown and
     * discovered.
     */
    private final Map<String, Long> dialed = new ConcurrentHashMap<>();
    /**
     * Endpoints with a dial in progress; dial adds and removes the endpoint itself, so a second
     * concurrent dial to it returns at once.
     */
    private final Set<String> dialing = ConcurrentHashMap.newKeySet();
    /**
     * How each address first became known, such as Startknoten, LAN, eingehend or Verzeichnis;
     * putIfAbsent keeps the first source.
     */
    private final Map<String, String> sources = new ConcurrentHashMap<>();
    /**
     * Named event counters created on first use by count and reported by counters().
     */
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    /** Recent traffic samples {@code {time,in,out}} for the rate shown in the monitor. */
    private final Deque<long[]> traffic = new ArrayDeque<>();

    /** The node's onion keys, newest last; the previous one stays for stragglers. */
    private volatile List<OnionKey> onionKeys = List.of();

    /** Routes, recomputed lazily when the links or the directory change. */
    private volatile Map<String, String[]> routes = Map.of(); // target -> [via, distance]
    /**
     * Set whenever links or the directory change; the next call to routes() rebuilds the table and
     * clears it.
     */
    private volatile boolean routesDirty = true;

    private volatile ServerSocket server;
    private volatile boolean running;
    private volatile long startedAt;
    /**
     * Time of the last announcement; setting it to 0 makes the next tick publish at once, because
     * now - 0 exceeds PUBLISH_INTERVAL.
     */
    private volatile long published;
    /**
     * Last announced body with its timestamp removed, compared in tick to detect real changes.
     */
    private volatile String publishedBody = "";
    /**
     * Human-readable state: down, up, or an error text set when binding fails.
     */
    private volatile String state = "down";

    // Counters of closed links, so the totals stay monotone.
    private long closedBytesIn;
    /**
     * These accumulators are only touched while holding this node's monitor, in closed and in the
     * synchronized totals.
     */
    private long closedBytesOut;
    private long closedFramesIn;
    private long closedFramesOut;
    private long closedRekeys;

    /** An agent's directory entry: a signed, self-generated statement about itself. */
    record Descriptor(String address, byte[] identity, byte[] onion, long onionUntil, List<String> endpoints,
            List<String> links, String name, String nodeId, String version, boolean relay,
            long time, String body, String sig, long received) {
    }

    /** One of this node's onion keys. */
    private record OnionKey(KeyPair pair, byte[] raw, byte[] id, long created, long validUntil) {
    }

    /** An outgoing request waiting for its outcome. */
    private record Pending(CompletableFuture<Map<String, Object>> answer, byte[] replyKey,
            List<byte[]> hopKeys, String target) {
    }

    public SynNode(String name, Host host) {
        this.name = name;
        this.host = host;
        // Must be set before loadIdentity runs, since the identity is read and stored under this
        // prefix.
        this.base = "system/net/adapters/" + name + "/";
        this.identity = loadIdentity();
    }

    /**
     * Loads this adapter's identity from the configuration - the address IS the key,
     * so it has to survive restarts - or generates and stores a fresh one. A stored
     * identity is verified against its public key; a broken one is replaced with a
     * warning rather than silently running with an unverifiable address.
     */
    private SynLink.Identity loadIdentity() {
        // Three keys are kept: identity (the encoded private key), publicKey (the raw public key)
        // and address, derived from the public key.
        var reg = host.registry();
        String stored = reg.getString(base + "identity", "");
        try {
            if (!stored.isEmpty()) {
                var keys = SynCrypto.edPrivate(B64D.decode(stored));
                byte[] raw = B64D.decode(reg.getString(base + "publicKey", ""));
                // Signing a fixed probe and verifying it with the stored public key shows that
                // both halves belong together; a mismatch falls through to making a new pair.
                byte[] probe = SynCrypto.sign(keys, "probe".getBytes(StandardCharsets.UTF_8));
                if (SynCrypto.verify(raw, probe, "probe".getBytes(StandardCharsets.UTF_8))) {
                    // The address is rewritten from the key on each load, so the stored address
                    // matches the key actually in use.
                    reg.put(base + "address", SynAddress.of(raw));
                    return new SynLink.Identity(keys, raw, SynAddress.of(raw));
                }
                log.warn("Identity of {} does not fit its public key; a new one is made", name);
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.warn("Identity of {} unreadable; a new one is made", name, e);
        }
        // Reached for an empty store, a failed probe or an unreadable value; the new pair
        // overwrites all three keys.
        KeyPair fresh = SynCrypto.newIdentity();
        byte[] raw = SynCrypto.raw(fresh.getPublic());
        reg.put(base + "identity", B64.encodeToString(fresh.getPrivate().getEncoded()));
        reg.put(base + "publicKey", B64.encodeToString(raw));
        reg.put(base + "address", SynAddress.of(raw));
        return new SynLink.Identity(fresh.getPrivate(), raw, SynAddress.of(raw));
    }

    // ── Identity and configuration ───────────────────────────────────────────────────

    public String name() {
        return name;
    }

    /**
     * The address is fixed for the lifetime of this object because the identity is loaded once in
     * the constructor.
     */
    public String address() {
        return identity.address();
    }

    /**
     * A copy of the raw public key, so callers cannot change the node's own array.
     */
    public byte[] identityKey() {
        return identity.publicRaw().clone();
    }

    /** Signs with this node's identity key. */
    public byte[] sign(byte[]... parts) throws GeneralSecurityException {
        // Used for the own directory entry and for request signatures.
        return SynCrypto.sign(identity.key(), parts);
    }

    /**
     * Adds a fresh onion key when forced or when the newest one is older than its
     * rotation time. Each key stays valid for another ten minutes so replies on
     * their way back can still be relayed.
     */
    private void rotateOnionKey(boolean force) {
        long now = System.currentTimeMillis();
        // Rotation period in milliseconds: the default of 30 minutes gives 1,800,000, and a
        // setting below 1 is raised to one minute.
        long lifetime = Math.max(1, setting("onionMinutes", 30)) * 60_000L;
        List<OnionKey> all = new ArrayList<>(onionKeys);
        // Keys past their validity are dropped first, so the list only holds keys that can still
        // open cells.
        all.removeIf(key -> key.validUntil < now);
        // A key is due when none remain or the newest is at least one period old; with 30 minutes,
        // a key created at t is replaced by the first tick at or after t + 30 min and kept until t
        // + 40 min.
        boolean need = all.isEmpty() || now - all.get(all.size() - 1).created >= lifetime;
        // Even without a new key the pruned list is stored, so expired keys leave the list on
        // every tick.
        if (!need && !force) {
            onionKeys = List.copyOf(all);
            return;
        }
        var pair = SynCrypto.newAgreementKey();
        byte[] raw = SynCrypto.raw(pair.getPublic());
        // Validity is the rotation period plus ten minutes, so the previous key overlaps the new
        // one for ten minutes and cells sealed to it shortly before rotation still open.
        all.add(new OnionKey(pair, raw, SynCrypto.keyId(raw), now, now + lifetime + 10 * 60_000L));
        onionKeys = List.copyOf(all);
        // Counts only when an older key is still in the list, so the first key after start, or
        // after all keys expired, is not counted as a rotation.
        if (!all.isEmpty() && all.size() > 1) {
            count("onion.rotations");
        }
        // Forces the next tick to announce the entry carrying the new onion key.
        published = 0;
    }

    /**
     * The newest key is the one advertised; null only before the first rotation.
     */
    private OnionKey currentOnionKey() {
        List<OnionKey> keys = onionKeys;
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    /**
     * Each call reads the registry afresh, so a value read outside start is picked up on its next
     * read.
     */
    int setting(String key, int fallback) {
        return host.registry().getInt(base + key, fallback);
    }

    private boolean flag(String key, boolean fallback) {
        return host.registry().getBoolean(base + key, fallback);
    }

    private String text(String key, String fallback) {
        return host.registry().getString(base + key, fallback);
    }

    public List<String> uplinks() {
        // Default is *, and with * in the list dial skips binding to a particular card.
        return split(text("uplinks", "*"));
    }

    public int configuredPort() {
        // Port to bind. port() can differ from it when 0 is configured and the system picks a free
        // port.
        return setting("port", 8471);
    }

    public int port() {
        // Read into a local once because stop may set the field to null concurrently.
        ServerSocket server = this.server;
        return server == null ? 0 : server.getLocalPort();
    }

    public boolean isRunning() {
        return running;
    }

    public String state() {
        return state;
    }

    // ── Listener ─────────────────────────────────────────────────────────────────────

    /** Starts the listener. A busy port is an adapter error, and no other adapter is affected. */
    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        rotateOnionKey(true);
        // Created unbound so setReuseAddress can be applied, since that option only takes effect
        // before bind.
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(text("bind", "0.0.0.0"), configuredPort()), 64);
        } catch (IOException e) {
            // On a busy port the socket is closed and running stays false, so a later start may
            // try again; the state text carries the error for the status view.
            socket.close();
            state = "Fehler: Port " + configuredPort() + " belegt (" + e.getMessage() + ")";
            throw new IOException(name + ": Port " + configuredPort() + " nicht verfügbar – " + e.getMessage(), e);
        }
        server = socket;
        // Set only after the bind succeeded; acceptLoop and tick return at once while it is false.
        running = true;
        startedAt = System.currentTimeMillis();
        state = "up";
        // A daemon thread so it does not keep the JVM alive; it hands each connection to the
        // worker pool right away.
        Thread accept = new Thread(this::acceptLoop, "syn-accept-" + name);
        accept.setDaemon(true);
        accept.start();
        host.log(name + ": Synapse-Net-Knoten " + address() + " lauscht auf Port " + socket.getLocalPort());
        // Forces an announcement on the first tick; then the host is told the node came up.
        published = 0;
        host.changed();
    }

    /** Stops the adapter: closes the listener and the links, fails pending requests, clears the directory. */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        // Cleared first so acceptLoop, tick and dial stop acting while the resources below are
        // torn down, and closed() skips its log line.
        running = false;
        state = "down";
        try {
            // Closing the server socket makes a blocked accept throw SocketException, which ends
            // acceptLoop.
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
        // Iterates over a copy, since closing may change the map through the closed callback.
        for (SynLink link : List.copyOf(links.values())) {
            link.close();
        }
        links.clear();
        // Callers blocked in request see this failure as an ExecutionException and get it back as
        // an IOException with this message.
        pending.values().forEach(p -> p.answer.completeExceptionally(new IOException(name + " wurde gestoppt")));
        pending.clear();
        // Directory and routes start empty on the next start; entries are learned again from the
        // links.
        directory.clear();
        routes = Map.of();
        host.log(name + ": gestoppt");
        host.changed();
    }

    private void acceptLoop() {
        // The socket is captured once; after stop sets server to null, the loop still checks this
        // copy's closed state.
        ServerSocket socket = server;
        while (running && socket != null && !socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                // The handshake runs on a worker, so one slow peer does not hold up further
                // accepts.
                host.workers().execute(() -> accepted(connection));
            } catch (SocketException e) {
                // Raised when stop closes the listener; any other IOException is logged and the
                // loop goes on.
                return;
            } catch (IOException e) {
                log.debug("Accept failed", e);
            }
        }
    }

    private void accepted(Socket connection) {
        // Before the handshake: check the uplink card and the firewall.
        InetSocketAddress remote = (InetSocketAddress) connection.getRemoteSocketAddress();
        InetSocketAddress local = (InetSocketAddress) connection.getLocalSocketAddress();
        // Name of the local card the connection arrived on, used both for the uplink check and as
        // the link's uplink label.
        String card = host.firewall().adapterFor(local.getAddress(), remote.getAddress());
        if (!host.uplinkAllowed(uplinks(), card)) {
            count("refused.uplink");
            closeQuietly(connection);
            return;
        }
        // Checked before the handshake, so a peer the firewall refuses costs no key agreement.
        if (!host.firewall().allowsTcp(remote, local)) {
            count("dropped.firewall.eth");
            closeQuietly(connection);
            return;
        }
        try {
            SynLink link = SynLink.handshake(connection, false, identity, null, rekeySeconds(), host::blocked);
            link.uplink = card;
            count("handshakes.ok");
            // eingehend is recorded as the source for this address only if it had none yet.
            adopt(link, "eingehend");
        } catch (IOException e) {
            count("handshakes.failed");
            log.debug("{}: incoming handshake from {} failed: {}", name, remote, e.getMessage());
            closeQuietly(connection);
        }
    }

    /**
     * Link rekey period in seconds, at least 1; default 600.
     */
    private int rekeySeconds() {
        return Math.max(1, setting("rekeySeconds", 600));
    }

    // ── Links ────────────────────────────────────────────────────────────────────────

    /**
     * Connects to an endpoint and adopts the link; returns the remote address, or
     * empty when not running, already dialing that endpoint, or the connect failed.
     */
    public Optional<String> dial(String endpoint, String expectedAddress, String source) {
        // dialing.add fails while another dial to the same endpoint is in progress, which makes
        // this call return empty.
        if (!running || !dialing.add(endpoint)) {
            return Optional.empty();
        }
        // Recorded before connecting, so failed attempts also count for the spacing in dialKnown
        // and discovered.
        dialed.put(endpoint, System.currentTimeMillis());
        Socket socket = new Socket();
        try {
            // Splits at the last colon, so host:port becomes host and port; an endpoint without a
            // colon or with a non-numeric port throws and ends as a failed dial.
            int colon = endpoint.lastIndexOf(':');
            String hostName = endpoint.substring(0, colon);
            int port = Integer.parseInt(endpoint.substring(colon + 1));
            InetAddress target = InetAddress.getByName(hostName);
            // A node may only go through its own cards - except to itself.
            if (!target.isLoopbackAddress() && !uplinks().contains("*")) {
                List<InetAddress> own = host.uplinkAddresses(uplinks());
                if (own.isEmpty()) {
                    throw new IOException("keine aktive Netzwerkkarte für " + name);
                }
                socket.bind(new InetSocketAddress(own.get(0), 0));
            }
            // Three-second connect timeout.
            socket.connect(new InetSocketAddress(target, port), 3000);
            // true marks the link as outgoing; expectedAddress is null for bootstrap dials and the
            // directory or beacon address otherwise.
            SynLink link = SynLink.handshake(socket, true, identity, expectedAddress, rekeySeconds(), host::blocked);
            link.uplink = host.firewall().adapterFor(socket.getLocalAddress(), target);
            count("handshakes.ok");
            String remote = link.remoteAddress; // adopt closes the link when turning it down
            adopt(link, source);
            return Optional.of(remote);
        } catch (IOException | RuntimeException e) {
            count("handshakes.failed");
            log.debug("{}: dial {} failed: {}", name, endpoint, e.getMessage());
            closeQuietly(socket);
            return Optional.empty();
        } finally {
            // Runs on every outcome, so a failure never leaves the endpoint marked for later
            // dials.
            dialing.remove(endpoint);
        }
    }

    /** Registers a link; on a double connect each pair keeps the connection initiated by the smaller address. */
    private void adopt(SynLink link, String source) {
        String remote = link.remoteAddress;
        // A blocked remote is refused even after a successful handshake.
        if (host.blocked(remote)) {
            count("links.blocked");
            link.close();
            return;
        }
        SynLink existing = links.get(remote);
        if (existing != null && !existing.isClosed()) {
            // Keeps the new link only if its initiator has the smaller address. Example: A dials B
            // and B dials A with A < B; on A the outgoing link compares A < B and stays, the
            // incoming one compares B < A and closes. B decides the same way, so both sides keep
            // A's connection.
            boolean keepFresh = (link.outgoing ? address() : remote).compareTo(link.outgoing ? remote : address()) < 0;
            if (!keepFresh) {
                link.close();
                return;
            }
            // The existing connection gives way to the preferred new one.
            existing.close();
        }
        links.put(remote, link);
        sources.putIfAbsent(remote, source);
        // Starting the link makes this node the target of its received and closed callbacks; the
        // thread name uses the remote address without its first five characters.
        link.start(this, "syn-link-" + name + "-" + remote.substring(5));
        routesDirty = true;
        host.log(name + ": verbunden mit " + remote + " (" + link.endpoint + ", " + source + ")");
        // Send our own entry first, then what we know.
        try {
            // The own entry goes first, then every known entry, so a new neighbour learns the
            // directory at once; a send failure closes the link.
            link.send(descriptorFrame(ownDescriptor()));
            for (Descriptor descriptor : directory.values()) {
                link.send(Map.of("t", "desc", "body", descriptor.body, "sig", descriptor.sig));
            }
        } catch (IOException e) {
            link.close();
        }
        // The own entry lists its links, so adding one forces a new announcement on the next tick.
        published = 0;
        host.changed();
    }

    @Override
    public void closed(SynLink link, String reason) {
        // The finished link's counters are folded in under the same monitor that totals() takes,
        // so the sums stay monotone after the link is gone.
        synchronized (this) {
            closedBytesIn += link.bytesIn.get();
            closedBytesOut += link.bytesOut.get();
            closedFramesIn += link.framesIn.get();
            closedFramesOut += link.framesOut.get();
            closedRekeys += link.rekeys.get();
        }
        // The two-argument remove drops the entry only if this very link is still registered, so a
        // callback for a link already replaced in adopt leaves the newer one in place.
        if (links.remove(link.remoteAddress, link)) {
            routesDirty = true;
            published = 0;
            if (running) {
                host.log(name + ": Verbindung zu " + link.remoteAddress + " getrennt (" + reason + ")");
            }
            host.changed();
        }
    }

    // ── Maintenance ───────────────────────────────────────────────────────────────────

    /**
     * Periodic maintenance: closes dead connections, rotates the onion key,
     * expires directory entries, announces its own entry when due or changed,
     * redials, broadcasts in the LAN and samples the traffic.
     */
    public void tick() {
        if (!running) {
            return;
        }
        long now = System.currentTimeMillis();
        rotateOnionKey(false);
        // Iterates over a copy, since closing may remove entries during the loop.
        for (SynLink link : List.copyOf(links.values())) {
            // A link silent for more than 45 seconds is closed; the others get their periodic
            // maintain call.
            if (now - link.lastReceived > 45_000L) {
                link.close();
            } else {
                link.maintain();
            }
        }
        // Expire stale directory entries.
        boolean expired = directory.values().removeIf(
                d -> now - d.time > DESCRIPTOR_LIFETIME || now - d.received > DESCRIPTOR_LIFETIME);
        if (expired) {
            routesDirty = true;
            host.changed();
        }
        // Ids are kept for twice the clock skew, ten minutes. A request stamped t passes the time
        // check in deliver only until t + 5 min and cannot arrive before t - 5 min, so its id is
        // remembered for as long as a replay could pass.
        seenRequests.values().removeIf(t -> now - t > MAX_SKEW * 2);
        // Announce due for renewal or changed.
        if (now - published > PUBLISH_INTERVAL || !withoutTime(ownDescriptorBody()).equals(publishedBody)) {
            // Publishes when the last announcement is more than a minute old or the entry changed
            // in anything but its time.
            publish();
        }
        // Redials, beacons and the traffic sample run on every tick after the announcement.
        dialKnown();
        beacon();
        sample();
    }

    /** Re-dials the bootstrap targets and known directory endpoints the mesh lost (debounced). */
    private void dialKnown() {
        long now = System.currentTimeMillis();
        // Cap on links when dialing directory entries; bootstrap targets are dialed regardless of
        // it.
        int max = setting("maxLinks", 16);
        for (String endpoint : split(text("bootstrap", ""))) {
            // endpointOwners maps a bootstrap endpoint to the address a previous dial found there;
            // the endpoint is skipped only while that address is linked.
            String address = sourcesByEndpoint(endpoint);
            if (address != null && links.containsKey(address)) {
                continue;
            }
            // At most one bootstrap dial per endpoint every 15 seconds; a successful dial records
            // the owning address for the check above.
            if (now - dialed.getOrDefault(endpoint, 0L) > 15_000) {
                host.workers().execute(() -> dial(endpoint, null, "Startknoten")
                        .ifPresent(found -> endpointOwners.put(endpoint, found)));
            }
        }
        if (links.size() >= max) {
            return;
        }
        for (Descriptor descriptor : directory.values()) {
            // Entries already linked or without endpoints are skipped.
            if (links.containsKey(descriptor.address) || descriptor.endpoints.isEmpty()) {
                continue;
            }
            for (String endpoint : descriptor.endpoints) {
                // Per entry and tick only the first endpoint not dialed in the last 60 seconds is
                // tried; the break stops after one dial per entry.
                if (now - dialed.getOrDefault(endpoint, 0L) > 60_000) {
                    host.workers().execute(() -> dial(endpoint, descriptor.address, "Verzeichnis"));
                    break;
                }
            }
        }
    }

    /**
     * Bootstrap endpoint to the address a successful dial found there; filled only in dialKnown.
     */
    private final Map<String, String> endpointOwners = new ConcurrentHashMap<>();

    private String sourcesByEndpoint(String endpoint) {
        return endpointOwners.get(endpoint);
    }

    /** A LAN discovery datagram from somebody else; connect if we do not know them yet. */
    public void discovered(String address, String ip, int port) {
        count("beacons.received");
        // Beacons from itself, from linked or blocked addresses, and any while stopped are only
        // counted.
        if (!running || address.equals(address()) || links.containsKey(address) || host.blocked(address)) {
            return;
        }
        String endpoint = ip + ":" + port;
        // Limited to one dial per endpoint every 10 seconds, since beacons repeat on each tick.
        if (System.currentTimeMillis() - dialed.getOrDefault(endpoint, 0L) > 10_000) {
            host.workers().execute(() -> dial(endpoint, address, "LAN"));
        }
    }

    /** Broadcasts this agent's presence on all eligible cards. */
    private void beacon() {
        if (!flag("lanDiscovery", true)) {
            return;
        }
        // Datagram text is SYN2, the address and the listening port, joined by |.
        byte[] datagram = ("SYN2|" + address() + "|" + port()).getBytes(StandardCharsets.UTF_8);
        // One socket sends to every broadcast address; setBroadcast is required before sending to
        // broadcast addresses.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // A failed send to one address is logged and the others are still tried.
            for (InetAddress broadcast : host.broadcasts(uplinks())) {
                try {
                    socket.send(new DatagramPacket(datagram, datagram.length, broadcast, host.discoveryPort()));
                    count("beacons.sent");
                } catch (IOException e) {
                    log.debug("Beacon to {} failed", broadcast, e);
                }
            }
        } catch (IOException e) {
            log.debug("Beacon socket failed", e);
        }
    }

    /** Remembers the byte sums briefly so the monitor can compute a rate. */
    private void sample() {
        long now = System.currentTimeMillis();
        // Entries 0 and 1 of the totals are bytes in and bytes out.
        long[] counters = totals();
        synchronized (traffic) {
            traffic.addLast(new long[] { now, counters[0], counters[1] });
            // Drops the oldest sample while it is more than 30 seconds older than the newest, but
            // never below two, so counters() can form a rate once two ticks have passed.
            while (traffic.size() > 2 && now - traffic.peekFirst()[0] > 30_000) {
                traffic.removeFirst();
            }
        }
    }

    /** Sum of all link counters (plus those of retired links) - monotone. */
    private synchronized long[] totals() {
        // Starts from the retired-link sums and adds the live links; the result holds bytes in,
        // bytes out, frames in, frames out and rekeys in that order.
        long in = closedBytesIn, out = closedBytesOut;
        long framesIn = closedFramesIn, framesOut = closedFramesOut, rekeys = closedRekeys;
        for (SynLink link : links.values()) {
            in += link.bytesIn.get();
            out += link.bytesOut.get();
            framesIn += link.framesIn.get();
            framesOut += link.framesOut.get();
            rekeys += link.rekeys.get();
        }
        return new long[] { in, out, framesIn, framesOut, rekeys };
    }

    // ── Directory ────────────────────────────────────────────────────────────────────

    /** Own entry, serialised for signing and comparing. */
    private String ownDescriptorBody() {
        OnionKey onionKey = currentOnionKey();
        Map<String, Object> body = new LinkedHashMap<>();
        // The LinkedHashMap keeps the fields in insertion order for serialising.
        body.put("v", 2);
        body.put("addr", address());
        body.put("id", B64.encodeToString(identity.publicRaw()));
        // An empty onion and 0 as its end mean no onion key yet; parseDescriptor then stores a
        // null onion key, which request and relays reject.
        body.put("onion", onionKey == null ? "" : B64.encodeToString(onionKey.raw));
        body.put("onionUntil", onionKey == null ? 0L : onionKey.validUntil);
        List<Object> endpoints = new ArrayList<>();
        // Configured advertise endpoints replace the derived ones entirely.
        for (String advertised : split(text("advertise", ""))) {
            endpoints.add(advertised);
        }
        // Without advertise entries, each uplink address is paired with the actual listening port.
        if (endpoints.isEmpty()) {
            for (var address : host.uplinkAddresses(uplinks())) {
                endpoints.add(address.getHostAddress() + ":" + port());
            }
        }
        body.put("endpoints", endpoints);
        // Sorted through a TreeSet so the link list keeps its order between calls and does not
        // show up as a change in tick.
        List<Object> linkedTo = new ArrayList<>(new TreeSet<>(links.keySet()));
        body.put("links", linkedTo);
        // The adapter name is appended for every adapter except syn0, for example nodeName/syn1.
        body.put("name", host.nodeName() + (name.equals("syn0") ? "" : "/" + name));
        body.put("node", host.nodeId());
        body.put("version", host.version());
        body.put("relay", flag("relay", true));
        // The timestamp is the one field withoutTime removes before comparing.
        body.put("time", System.currentTimeMillis());
        return Json.write(body);
    }

    private Descriptor ownDescriptor() {
        String body = ownDescriptorBody();
        try {
            // The signature covers the exact UTF-8 bytes of the body string, which is why the body
            // travels as that string rather than being serialised again.
            String sig = B64.encodeToString(sign(body.getBytes(StandardCharsets.UTF_8)));
            // Parsed back through the same path as foreign entries, so the own entry's address and
            // signature are checked too.
            return parseDescriptor(body, sig);
        } catch (GeneralSecurityException | IOException e) {
            // A failure to sign or parse the own entry surfaces as an unchecked exception to the
            // caller.
            throw new IllegalStateException(e);
        }
    }

    private void publish() {
        Descriptor own = ownDescriptor();
        // published and publishedBody are updated before sending, so failed sends do not cause a
        // republish on every tick.
        published = System.currentTimeMillis();
        publishedBody = withoutTime(own.body);
        Map<String, Object> frame = descriptorFrame(own);
        for (SynLink link : links.values()) {
            // A failing link is closed instead of stopping the announcement to the rest.
            sendQuietly(link, frame);
        }
    }

    /** Compares entries without their timestamp: only real changes trigger an announcement. */
    private String withoutTime(String body) {
        // Removes every "time": followed by digits, so {"a":1,"time":123} becomes {"a":1,}.
        return body.replaceAll("\"time\":\\d+", "");
    }

    private static Map<String, Object> descriptorFrame(Descriptor descriptor) {
        // Body and signature travel unchanged, so every receiver verifies the author's own
        // signature.
        return Map.of("t", "desc", "body", descriptor.body, "sig", descriptor.sig);
    }

    private Descriptor parseDescriptor(String body, String sig) throws IOException {
        Map<String, Object> map = Json.parseObject(body);
        byte[] id = B64D.decode(String.valueOf(map.get("id")));
        // The address is recomputed from the embedded key and must equal the claimed addr, so an
        // entry can only describe the address belonging to the key that signed it.
        String address = SynAddress.of(id);
        if (!address.equals(map.get("addr"))) {
            throw new IOException("Adresse passt nicht zum Schlüssel");
        }
        // Verification runs over the body string as received, before any other field is used.
        if (!SynCrypto.verify(id, B64D.decode(sig), body.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("Unterschrift ungültig");
        }
        String onion = String.valueOf(map.getOrDefault("onion", ""));
        // A missing or non-numeric onionUntil or time becomes 0, and relay defaults to true unless
        // it is explicitly false. received is the local arrival time, used for expiry and age.
        return new Descriptor(address, id, onion.isEmpty() ? null : B64D.decode(onion),
                number(map.get("onionUntil")), strings(map.get("endpoints")), strings(map.get("links")),
                String.valueOf(map.getOrDefault("name", "?")),
                String.valueOf(map.getOrDefault("node", "")), String.valueOf(map.getOrDefault("version", "")),
                !Boolean.FALSE.equals(map.get("relay")),
                number(map.get("time")), body, sig, System.currentTimeMillis());
    }

    private void onDescriptor(SynLink from, Map<String, Object> frame) {
        // A missing body or sig becomes the text null, which fails in parseDescriptor and is
        // counted as invalid.
        String body = String.valueOf(frame.get("body"));
        String sig = String.valueOf(frame.get("sig"));
        Descriptor descriptor;
        try {
            descriptor = parseDescriptor(body, sig);
        } catch (IOException | RuntimeException e) {
            count("descriptors.invalid");
            return; // a forged entry never enters the mesh
        }
        // Own entries echoed back, entries whose timestamp is more than ten minutes from the local
        // clock, and blocked addresses are ignored without gossip.
        long now = System.currentTimeMillis();
        if (descriptor.address.equals(address()) || Math.abs(now - descriptor.time) > 2 * MAX_SKEW
                || host.blocked(descriptor.address)) {
            return;
        }
        Descriptor known = directory.get(descriptor.address);
        // An identical body that is not newer ends the gossip here, which stops an entry from
        // circling the mesh.
        if (known != null && known.time >= descriptor.time && known.body.equals(body)) {
            return; // already known, do not gossip around again
        }
        // Newer entries replace older ones; an entry with the same time but a different body
        // passes both checks and replaces the known one.
        if (known != null && known.time > descriptor.time) {
            return; // an older version does not overwrite a newer one
        }
        count("descriptors.received");
        // Stored before gossiping, so a copy coming back over another link meets the
        // identical-body check above and stops.
        directory.put(descriptor.address, descriptor);
        sources.putIfAbsent(descriptor.address, "Verzeichnis");
        routesDirty = true;
        // Sent to every link except the one it came from, as the original frame so the signature
        // stays intact.
        for (SynLink link : links.values()) {
            if (link != from) {
                sendQuietly(link, frame); // gossip onward
            }
        }
        // The host is notified only for newly learned addresses, not for renewals.
        if (known == null) {
            host.changed();
        }
    }

    // ── Routing ─────────────────────────────────────────────────────────────────────

    /** Target -> {next hop, distance}. Built from the directory graph and the own links. */
    private Map<String, String[]> routes() {
        // Cached until a link or directory change sets routesDirty.
        if (!routesDirty) {
            return routes;
        }
        // Undirected graph from the known links of all entries.
        Map<String, Set<String>> graph = new HashMap<>();
        // Each entry's advertised links add edges in both directions, so a link reported by only
        // one side still counts.
        for (Descriptor descriptor : directory.values()) {
            for (String other : descriptor.links) {
                graph.computeIfAbsent(descriptor.address, k -> new HashSet<>()).add(other);
                graph.computeIfAbsent(other, k -> new HashSet<>()).add(descriptor.address);
            }
        }
        Map<String, String[]> result = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        // Breadth-first search seeded with the direct neighbours at distance 1; every later node
        // inherits the first hop of the node it was reached from.
        for (String neighbour : links.keySet()) {
            result.put(neighbour, new String[] { neighbour, "1" });
            queue.add(neighbour);
        }
        while (!queue.isEmpty()) {
            String current = queue.poll();
            String[] via = result.get(current);
            int distance = Integer.parseInt(via[1]);
            for (String next : graph.getOrDefault(current, Set.of())) {
                // The own address is never a target, and the first time a node is reached gives
                // its shortest distance. Example: linked to A, A lists B, B lists C gives
                // A->{A,1}, B->{A,2}, C->{A,3}.
                if (!next.equals(address()) && !result.containsKey(next)) {
                    result.put(next, new String[] { via[0], Integer.toString(distance + 1) });
                    queue.add(next);
                }
            }
        }
        // Replaces the table as a whole, so readers of the volatile field see either the old or
        // the new map.
        routes = result;
        routesDirty = false;
        return result;
    }

    public boolean reaches(String address) {
        // Direct links count even before the routes are rebuilt.
        return links.containsKey(address) || routes().containsKey(address);
    }

    public int distance(String address) {
        String[] route = routes().get(address);
        // -1 for unknown targets; direct neighbours report 1.
        return route == null ? -1 : Integer.parseInt(route[1]);
    }

    public Optional<String> nextHop(String address) {
        String[] route = routes().get(address);
        return route == null ? Optional.empty() : Optional.of(route[0]);
    }

    public boolean linked(String address) {
        return links.containsKey(address);
    }

    public Optional<String> linkEndpoint(String address) {
        SynLink link = links.get(address);
        return link == null ? Optional.empty() : Optional.of(link.endpoint);
    }

    // ── Forwarding ───────────────────────────────────────────────────────────────────

    private void forward(String target, Map<String, Object> frame) throws IOException {
        // A frame addressed to this node goes back to onRoute with no link, as if it had arrived.
        if (target.equals(address())) { // destination on this agent: deliver locally
            onRoute(null, frame);
            return;
        }
        // A direct link is preferred; otherwise the first hop of the cached route is used if it is
        // still linked.
        SynLink link = links.get(target);
        if (link == null) {
            String via = nextHop(target).orElse(null);
            link = via == null ? null : links.get(via);
        }
        // No direct link and no linked next hop: counted and thrown as an IOException, which
        // onRoute swallows and request passes to its caller.
        if (link == null) {
            count("route.none");
            throw new IOException("Keine Route zu " + target);
        }
        link.send(frame);
    }

    private Map<String, Object> routeFrame(String target, String kind, Map<String, Object> fields) {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("t", "route");
        frame.put("dst", target);
        // Each new route frame starts at MAX_TTL; onRoute lowers it by one at every forwarding
        // node.
        frame.put("ttl", MAX_TTL);
        frame.put("k", kind);
        frame.putAll(fields);
        return frame;
    }

    private void onRoute(SynLink from, Map<String, Object> frame) {
        String destination = String.valueOf(frame.get("dst"));
        if (!destination.equals(address())) {
            // A missing or non-numeric ttl counts as 0 and the frame is dropped.
            int ttl = frame.get("ttl") instanceof Number n ? n.intValue() : 0;
            // A node that is not the destination drops a frame arriving with ttl 1. Starting at
            // 16, nodes receiving 16 down to 2 may forward, so a frame crosses at most 16 links.
            if (ttl <= 1) {
                count("route.ttl");
                return;
            }
            // The received frame is copied, not changed, before forwarding.
            Map<String, Object> copy = new LinkedHashMap<>(frame);
            copy.put("ttl", ttl - 1);
            try {
                forward(destination, copy);
                count("route.forwarded");
            } catch (IOException e) {
                // Custody ends here; sender and receiver run their own timeouts.
            }
            return;
        }
        try {
            // At the destination the kind picks the handler: fwd carries a forward onion cell, rep
            // a reply header and body, fin an answer for this node's own pending request.
            switch (String.valueOf(frame.get("k"))) {
                case "fwd" -> onForwardCell(B64D.decode(String.valueOf(frame.get("cell"))));
                case "rep" -> onReplyCell(B64D.decode(String.valueOf(frame.get("hdr"))),
                        B64D.decode(String.valueOf(frame.get("body"))));
                case "fin" -> onFinalCell(String.valueOf(frame.get("tag")),
                        B64D.decode(String.valueOf(frame.get("body"))));
                default -> count("route.unknown");
            }
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            // Any failure while opening or handling a cell is counted and logged; nothing is sent
            // back.
            count("onion.failed");
            log.debug("{}: cell failed: {}", name, e.toString());
        }
    }

    /** Opens a cell layer with the matching onion key, or fails cleanly. */
    private byte[] openWithOnionKey(byte[] layer) throws GeneralSecurityException {
        // The layer names the onion key it was sealed for. Every retained key is compared, so
        // cells sealed to the previous key still open during the overlap.
        byte[] keyId = SynCrypto.layerKeyId(layer);
        for (OnionKey key : onionKeys) {
            if (Arrays.equals(key.id, keyId)) {
                count("onion.opened");
                return SynCrypto.openLayer(key.pair.getPrivate(), key.raw, layer);
            }
        }
        throw new GeneralSecurityException("Onion-Schlüssel abgelaufen oder unbekannt");
    }

    /** We sit as a relay or as the exit node of a sender's cell on the way. */
    private void onForwardCell(byte[] layer) throws GeneralSecurityException, IOException {
        byte[] plain = openWithOnionKey(layer);
        // First byte of the opened layer: 1 means relay, followed by the 8-byte next address and
        // the inner cell; 2 means exit, followed by the UTF-8 JSON request.
        if (plain[0] == 1) { // relay cell: next address, then the remaining cell
            // A node with the relay flag off opens the layer but forwards nothing.
            if (!flag("relay", true)) {
                count("relay.refused");
                return;
            }
            String next = addressFrom(plain, 1);
            // Offset 9 is one type byte plus the eight address bytes.
            byte[] inner = Arrays.copyOfRange(plain, 9, plain.length);
            count("relayed.forward");
            // The inner cell goes out in a new route frame addressed to the next hop, which
            // forward delivers locally when that hop is this node.
            forward(next, routeFrame(next, "fwd", Map.of("cell", B64.encodeToString(inner))));
        } else if (plain[0] == 2) { // exit cell: the request itself
            Map<String, Object> payload = Json.parseObject(
                    new String(plain, 1, plain.length - 1, StandardCharsets.UTF_8));
            // Delivery runs on a worker, so frame handling returns without waiting for host.serve,
            // which may take up to five minutes.
            host.workers().execute(() -> deliver(payload));
        } else {
            throw new GeneralSecurityException("Unbekannte Onion-Zelle");
        }
    }

    /** We sit on the reply way: add our layer of re-encryption, forward. */
    private void onReplyCell(byte[] header, byte[] body) throws GeneralSecurityException, IOException {
        // The header layer holds a JSON instruction with key, next, final and either tag or inner.
        byte[] layer = openWithOnionKey(header);
        Map<String, Object> instruction = Json.parseObject(new String(layer, StandardCharsets.UTF_8));
        if (!flag("relay", true)) {
            count("relay.refused");
            return;
        }
        // The body is transformed with the per-hop key the sender handed this relay; the sender
        // applies the same keys again in onFinalCell.
        byte[] replyKey = B64D.decode(String.valueOf(instruction.get("key")));
        byte[] reencrypted = SynCrypto.stream(replyKey, body);
        String next = String.valueOf(instruction.get("next"));
        count("relayed.reply");
        // The last reply relay sends a fin frame with the tag to the sender; earlier ones pass the
        // next header layer on in a rep frame.
        if (Boolean.TRUE.equals(instruction.get("final"))) {
            forward(next, routeFrame(next, "fin", Map.of("tag", String.valueOf(instruction.get("tag")),
                    "body", B64.encodeToString(reencrypted))));
        } else {
            forward(next, routeFrame(next, "rep", Map.of("hdr", String.valueOf(instruction.get("inner")),
                    "body", B64.encodeToString(reencrypted))));
        }
    }

    /** At the sender: strip off the layers added along the way, open the innermost, complete the request. */
    private void onFinalCell(String tag, byte[] body) throws GeneralSecurityException {
        // Removing the entry means a tag completes at most one request; later or repeated cells
        // find nothing.
        Pending waiting = pending.remove(tag);
        if (waiting == null) {
            count("answers.late"); // arrived too late or is a forgery with an unknown tag
            return;
        }
        byte[] data = body;
        // hopKeys was filled from the last reply relay to the first; the keys are applied again in
        // that order before opening with the reply key.
        for (byte[] hopKey : waiting.hopKeys) {
            data = SynCrypto.stream(hopKey, data);
        }
        // Opens with the reply key chosen in request, the same key deliver sealed the answer with.
        byte[] plain = SynCrypto.open(waiting.replyKey, new byte[12], null, data);
        count("answers.received");
        // Completing the future wakes the thread blocked in request.
        waiting.answer.complete(Json.parseObject(new String(plain, StandardCharsets.UTF_8)));
    }

    private static String addressFrom(byte[] data, int offset) {
        // Reads eight bytes at the offset as a big-endian long and prints them as 16 upper-case
        // hex digits in four groups, so 0x0123456789ABCDEF gives 0123:4567:89AB:CDEF.
        long number = ByteBuffer.wrap(data, offset, 8).getLong();
        String hex = String.format("%016X", number);
        return hex.substring(0, 4) + ":" + hex.substring(4, 8) + ":" + hex.substring(8, 12)
                + ":" + hex.substring(12);
    }

    private static byte[] addressBytes(String address) {
        // Eight big-endian bytes of the address's numeric form, the layout addressFrom reads back.
        return ByteBuffer.allocate(8).putLong(SynAddress.toLong(address)).array();
    }

    // ── Outgoing requests ────────────────────────────────────────────────────────────

    /**
     * Sends a request to an agent, onion-routed through relay agents, and waits
     * for the outcome.
     *
     * @param protocol  the protocol of the request
     * @param service   the target service
     * @param anonymous the request is sent unsigned and without the source address
     */
    public Map<String, Object> request(String target, String protocol, String service,
            Map<String, Object> body, Duration timeout, boolean anonymous) throws IOException {
        if (!running) {
            throw new IOException(name + " läuft nicht");
        }
        // The outgoing packet passes our own synapse-net firewall first.
        Packet out = Packet.synOut(name, protocol, target, service);
        // The firewall sees protocol, target and service before anything is built or sent; any
        // verdict but ALLOW fails the call, naming DROP or REJECT in the message.
        FirewallRule.Action verdict = host.firewall().check(out);
        if (verdict != FirewallRule.Action.ALLOW) {
            count("dropped.firewall.out");
            throw new IOException("Firewall: ausgehende Nachricht an " + target
                    + " (" + protocol + " " + service + ") "
                    + (verdict == FirewallRule.Action.DROP ? "verworfen" : "abgelehnt"));
        }
        // The destination's onion key comes from its directory entry, so a target must have
        // gossiped an entry carrying one.
        Descriptor descriptor = directory.get(target);
        if (descriptor == null || descriptor.onion == null) {
            throw new IOException("Unbekannter Knoten " + target + " (noch keine Beschreibung von ihm im Netz)");
        }
        if (!reaches(target)) {
            throw new IOException("Keine Route zu " + target);
        }
        // Relay count per direction, from the hops setting clamped to 0..5. With the default of 2,
        // the request crosses two forward relays and the answer two reply relays.
        int hops = Math.max(0, Math.min(5, setting("hops", 2)));
        List<Descriptor> forwardRelays = relays(target, hops);
        // Forward and reply relays are drawn independently, so the two ways may share relays or
        // not.
        List<Descriptor> replyRelays = relays(target, hops);
        // requestId is the replay key at the destination; tag is what matches the answer back to
        // this call.
        String requestId = UUID.randomUUID().toString();
        String tag = B64.encodeToString(SynCrypto.random(16));
        byte[] replyKey = SynCrypto.random(32);
        List<byte[]> hopKeys = new ArrayList<>();
        try {
            // Reply way, built by us: each return relay opens its header layer and
            // re-encrypts the answer with the key we hand it.
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("rk", B64.encodeToString(replyKey));
            // With zero reply relays, the destination sends a fin frame with the tag straight to
            // this node's address.
            if (replyRelays.isEmpty()) {
                // No reply relays: the answer comes straight back to us,
                // matched by the tag.
                reply.put("first", address());
                reply.put("tag", tag);
            } else {
                byte[] inner = null;
                // Built innermost first. For relays R0, R1, the layer for R1 says next is this
                // node, final, tag; the layer for R0 says next is R1 and wraps R1's sealed layer
                // as inner. Each layer is sealed to that relay's onion key, and hopKeys ends up as
                // [k1, k0].
                for (int i = replyRelays.size() - 1; i >= 0; i--) {
                    byte[] key = SynCrypto.random(32);
                    hopKeys.add(key);
                    Map<String, Object> layer = new LinkedHashMap<>();
                    boolean last = i == replyRelays.size() - 1;
                    layer.put("next", last ? address() : replyRelays.get(i + 1).address);
                    layer.put("key", B64.encodeToString(key));
                    layer.put("final", last);
                    if (last) {
                        layer.put("tag", tag);
                    } else {
                        layer.put("inner", B64.encodeToString(inner));
                    }
                    inner = SynCrypto.sealFor(replyRelays.get(i).onion,
                            Json.write(layer).getBytes(StandardCharsets.UTF_8));
                }
                // The destination sends the answer to R0 with the outermost header.
                reply.put("first", replyRelays.get(0).address);
                reply.put("hdr", B64.encodeToString(inner));
            }
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("id", requestId);
            payload.put("to", target);
            payload.put("proto", protocol);
            payload.put("service", service);
            payload.put("time", System.currentTimeMillis());
            payload.put("body", body);
            payload.put("reply", reply);
            // Anonymous requests carry no from, key or sig, and deliver names their sender anonym.
            if (!anonymous) {
                // Signing proves origin and integrity towards the recipient; an
                // anonymous request is still transport-encrypted per link and onion layer.
                payload.put("from", address());
                payload.put("key", B64.encodeToString(identity.publicRaw()));
                // Signed over signedPart after from is set, since from is part of the signed text.
                payload.put("sig", B64.encodeToString(sign(signedPart(payload))));
            }
            // Onion the request: the destination's layer first, outermost last - each relay peels
            // one layer and learns only the next hop.
            byte[] cell = SynCrypto.sealFor(descriptor.onion,
                    SynCrypto.concat(new byte[] { 2 }, Json.write(payload).getBytes(StandardCharsets.UTF_8)));
            // Wrapped from the last forward relay outwards. For F0, F1, with | joining bytes, the
            // cell becomes seal(F0, 1|F1|seal(F1, 1|target|seal(target, 2|payload))), and next
            // ends as F0, the first hop the frame is sent to.
            String next = target;
            for (int i = forwardRelays.size() - 1; i >= 0; i--) {
                cell = SynCrypto.sealFor(forwardRelays.get(i).onion,
                        SynCrypto.concat(new byte[] { 1 }, addressBytes(next), cell));
                next = forwardRelays.get(i).address;
            }
            CompletableFuture<Map<String, Object>> answer = new CompletableFuture<>();
            // Registered before sending, so an answer arriving quickly already finds its pending
            // entry.
            pending.put(tag, new Pending(answer, replyKey, hopKeys, target));
            count("messages.sent");
            forward(next, routeFrame(next, "fwd", Map.of("cell", B64.encodeToString(cell))));
            try {
                // Blocks the calling thread up to the timeout; stop may complete the future
                // exceptionally meanwhile.
                return answer.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                count("timeouts");
                throw new IOException("Keine Antwort von " + target + " in " + timeout.toSeconds()
                        + " s (Ziel nicht erreichbar oder Firewall des Ziels verwirft die Nachricht)");
            } catch (ExecutionException e) {
                // Unwraps the exception the future was completed with, such as the one from stop.
                throw new IOException(e.getCause().getMessage(), e.getCause());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Unterbrochen");
            } finally {
                // The entry is removed whatever the outcome, so a late answer is counted as late
                // in onFinalCell.
                pending.remove(tag);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Verschlüsselung fehlgeschlagen: " + e.getMessage(), e);
        }
    }

    /**
     * Picks up to {@code count} relays: reachable agents other than the destination
     * with a current onion key and the relay flag, randomly chosen so that repeated
     * requests spread over the network.
     */
    private List<Descriptor> relays(String target, int count) {
        // A count of 0 sends the request or the answer without relays.
        if (count == 0) {
            return List.of();
        }
        long now = System.currentTimeMillis();
        List<Descriptor> candidates = new ArrayList<>();
        // Candidates must relay, hold an onion key valid right now, differ from the target and be
        // reachable. This node is never among them, since its own entry is not in the directory.
        for (Descriptor descriptor : directory.values()) {
            if (descriptor.relay && descriptor.onion != null && descriptor.onionUntil > now
                    && !descriptor.address.equals(target) && reaches(descriptor.address)) {
                candidates.add(descriptor);
            }
        }
        // Shuffled with the crypto module's random source, then the first count are taken; fewer
        // candidates just mean fewer relays.
        Collections.shuffle(candidates, SynCrypto.RANDOM);
        return candidates.subList(0, Math.min(count, candidates.size()));
    }

    /** What the sender signs: the request fields that must not be manipulable in transit. */
    private static byte[] signedPart(Map<String, Object> payload) {
        // A missing or non-map body is signed as an empty map, matching how deliver reads it.
        Map<String, Object> body = payload.get("body") instanceof Map<?, ?> m
                ? new LinkedHashMap<>((Map<String, Object>) m) : Map.of();
        // The signed text joins id, to, proto, service, time and from with |, then appends the hex
        // SHA-256 of the serialised body, so a changed body, target or timestamp breaks the
        // signature.
        String text = payload.get("id") + "|" + payload.get("to") + "|" + payload.get("proto") + "|"
                + payload.get("service") + "|" + payload.get("time") + "|" + payload.get("from") + "|"
                + HexFormat.of().formatHex(SynCrypto.sha256(Json.write(body).getBytes(StandardCharsets.UTF_8)));
        return text.getBytes(StandardCharsets.UTF_8);
    }

    // ── Incoming requests ────────────────────────────────────────────────────────────

    private void deliver(Map<String, Object> payload) {
        long now = System.currentTimeMillis();
        // A request is refused when addressed elsewhere, stamped more than five minutes off the
        // local clock, or already seen; putIfAbsent records the id in the same step, so only the
        // first copy passes.
        String id = String.valueOf(payload.get("id"));
        long time = number(payload.get("time"));
        // Either the request is for us, fresh and not seen before, or we refuse it.
        if (!address().equals(payload.get("to")) || Math.abs(now - time) > MAX_SKEW
                || seenRequests.putIfAbsent(id, now) != null) {
            count("messages.refused");
            return;
        }
        // Requests without from stay anonymous; with from, the key must produce the claimed
        // address and the signature must verify.
        String sender = "anonym";
        if (payload.get("from") != null) {
            byte[] key = B64D.decode(String.valueOf(payload.get("key")));
            String claimed = String.valueOf(payload.get("from"));
            if (!SynAddress.of(key).equals(claimed)
                    || !SynCrypto.verify(key, B64D.decode(String.valueOf(payload.get("sig"))),
                            signedPart(payload))) {
                count("messages.forged");
                return; // forged without valid signature
            }
            sender = claimed;
        }
        count("messages.received");
        String protocol = String.valueOf(payload.get("proto"));
        // A missing service becomes empty; a non-map body or reply becomes an empty map.
        String service = String.valueOf(payload.getOrDefault("service", ""));
        Map<String, Object> body = payload.get("body") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();
        Map<String, Object> reply = payload.get("reply") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();
        // Incoming traffic passes our own synapse-net firewall.
        FirewallRule.Action verdict = host.firewall().check(Packet.synIn(name, protocol, sender, service));
        Map<String, Object> answer;
        // DROP sends no answer at all, so the sender runs into its timeout; REJECT answers with an
        // error.
        if (verdict == FirewallRule.Action.DROP) {
            count("dropped.firewall");
            return; // completely silent
        }
        if (verdict == FirewallRule.Action.REJECT) {
            count("rejected.firewall");
            answer = Map.of("ok", false, "error", "Abgelehnt von der Firewall von "
                    + host.nodeName());
        } else {
            try {
                // The body's own timeout in milliseconds is clamped to 1 s..300 s, default 60 s:
                // 500 becomes 1,000 and 900,000 becomes 300,000.
                long timeout = body.get("timeout") instanceof Number n ? n.longValue() : 60_000L;
                Map<String, Object> served = host.serve(this, protocol, service, sender, body,
                        Duration.ofMillis(Math.max(1_000, Math.min(timeout, 300_000))));
                answer = new LinkedHashMap<>();
                answer.put("ok", true);
                // A null result from serve is sent as an empty map.
                answer.put("reply", served == null ? Map.of() : served);
            } catch (Exception e) {
                // Exceptions from serve reach the sender as ok false with the message, or the
                // exception text when the message is null.
                answer = Map.of("ok", false, "error",
                        e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        try {
            // Seal with the key the sender chose - only the sender can read the answer,
            // the relays forward unreadable cells.
            byte[] sealed = SynCrypto.seal(B64D.decode(String.valueOf(reply.get("rk"))),
                    new byte[12], null, Json.write(new LinkedHashMap<>(answer)).getBytes(StandardCharsets.UTF_8));
            // first is the first reply relay when a header exists, otherwise the sender's own
            // address.
            String first = String.valueOf(reply.get("first"));
            // With a header the answer enters the reply relay chain as rep; without one it goes as
            // fin with the tag directly to the sender.
            if (reply.get("hdr") != null) {
                forward(first, routeFrame(first, "rep", Map.of(
                        "hdr", String.valueOf(reply.get("hdr")),
                        "body", B64.encodeToString(sealed))));
            } else {
                forward(first, routeFrame(first, "fin", Map.of(
                        "tag", String.valueOf(reply.get("tag")),
                        "body", B64.encodeToString(sealed))));
            }
            count("messages.answered");
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            // Failures while answering are only counted and logged; the sender then times out.
            count("answers.failed");
            log.debug("{}: answer failed: {}", name, e.toString());
        }
    }

    // ── Frames incoming from a link ──────────────────────────────────────────────────

    @Override
    public void received(SynLink link, Map<String, Object> frame) {
        // desc frames feed the directory, route frames the routing and onion handling.
        switch (String.valueOf(frame.get("t"))) {
            case "desc" -> onDescriptor(link, frame);
            case "route" -> onRoute(link, frame);
            default -> count("frames.unknown"); // unknown frames are only counted
        }
    }

    // ── Views ────────────────────────────────────────────────────────────────────────

    public List<String> neighbours() {
        // Snapshot copies, so callers cannot change the live maps.
        return List.copyOf(links.keySet());
    }

    public List<Descriptor> directory() {
        return List.copyOf(directory.values());
    }

    /** Closes the link to an address and drops its directory entry. */
    public void drop(String address) {
        // The directory entry removed here may return with the next gossiped copy.
        SynLink link = links.get(address);
        if (link != null) {
            link.close();
        }
        if (directory.remove(address) != null) {
            routesDirty = true;
        }
        // Forces a new announcement on the next tick.
        published = 0;
    }

    public boolean descriptorKnown(String address) {
        return directory.containsKey(address);
    }

    Optional<Descriptor> descriptor(String address) {
        return Optional.ofNullable(directory.get(address));
    }

    /** A flat view of the known agents. */
    public List<Map<String, Object>> known() {
        List<Map<String, Object>> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Descriptor d : directory.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("address", d.address);
            row.put("name", d.name);
            row.put("node", d.nodeId);
            row.put("endpoints", d.endpoints);
            row.put("version", d.version);
            row.put("relay", d.relay);
            // Age counts from the local arrival of the current entry, not from its own timestamp.
            row.put("age", now - d.received);
            // Entries without a recorded source show Verzeichnis.
            row.put("source", sources.getOrDefault(d.address, "Verzeichnis"));
            result.add(row);
        }
        return result;
    }

    public Map<String, Long> counters() {
        // The TreeMap returns the counters sorted by name, with the derived totals added under
        // fixed keys.
        Map<String, Long> result = new TreeMap<>();
        counters.forEach((k, v) -> result.put(k, v.get()));
        long[] totals = totals();
        result.put("bytes.in", totals[0]);
        result.put("bytes.out", totals[1]);
        result.put("frames.in", totals[2]);
        result.put("frames.out", totals[3]);
        result.put("links.rekeys", totals[4]);
        result.put("links.open", (long) links.size());
        result.put("directory.nodes", (long) directory.size());
        result.put("messages.pending", (long) pending.size());
        // Rate over the sampled window.
        synchronized (traffic) {
            if (traffic.size() >= 2) {
                long[] first = traffic.peekFirst();
                long[] last = traffic.peekLast();
                // Bytes per second over the sample window, counted in whole seconds and at least
                // 1. Example: samples 20 s apart with bytes in of 1,000 and 41,000 give rate.in
                // 2,000.
                long seconds = Math.max(1, (last[0] - first[0]) / 1000);
                result.put("rate.in", (last[1] - first[1]) / seconds);
                result.put("rate.out", (last[2] - first[2]) / seconds);
            }
        }
        return result;
    }

    /** Traffic per uplink card. */
    public Map<String, long[]> trafficByUplink() {
        Map<String, long[]> result = new HashMap<>();
        for (SynLink link : links.values()) {
            // Grouped by the uplink label set at handshake time; only open links are included,
            // unlike in the totals.
            long[] sums = result.computeIfAbsent(link.uplink, k -> new long[2]);
            sums[0] += link.bytesIn.get();
            sums[1] += link.bytesOut.get();
        }
        return result;
    }

    /** The full status view of this node. */
    public SynStatus status() {
        long now = System.currentTimeMillis();
        OnionKey onionKey = currentOnionKey();
        List<SynStatus.Link> linkRows = new ArrayList<>();
        for (SynLink link : links.values()) {
            // Link rows take the peer's name from its directory entry, or ? when none is known.
            Descriptor d = directory.get(link.remoteAddress);
            linkRows.add(new SynStatus.Link(link.remoteAddress, d == null ? "?" : d.name, link.endpoint,
                    link.outgoing, link.uplink, link.since, link.rttMillis, link.bytesIn.get(),
                    link.bytesOut.get(), link.framesIn.get(), link.framesOut.get(), link.epoch(),
                    link.lastRekey(), "X25519 · AES-256-GCM"));
        }
        linkRows.sort(Comparator.comparing(SynStatus.Link::name));
        List<SynStatus.Node> nodes = new ArrayList<>();
        // Directly linked nodes show distance 1, others their route distance or -1.
        for (Descriptor d : directory.values()) {
            nodes.add(new SynStatus.Node(d.address, d.name, d.endpoints, d.links,
                    linked(d.address) ? 1 : distance(d.address), d.relay, d.onionUntil,
                    now - d.received, d.version));
        }
        // Unknown distances (-1) sort as 99, after every reachable node, then by name.
        nodes.sort(Comparator.comparingInt((SynStatus.Node n) -> n.distance() < 0 ? 99 : n.distance())
                .thenComparing(SynStatus.Node::name));
        List<SynStatus.Route> routeRows = new ArrayList<>();
        routes().forEach((target, via) -> routeRows.add(
                new SynStatus.Route(target, via[0], Integer.parseInt(via[1]))));
        routeRows.sort(Comparator.comparingInt(SynStatus.Route::distance)
                .thenComparing(SynStatus.Route::target));
        List<String> listening = new ArrayList<>();
        for (var address : host.uplinkAddresses(uplinks())) {
            listening.add(address.getHostAddress() + ":" + port());
        }
        // The loopback endpoint is always listed alongside the uplink addresses.
        listening.add("127.0.0.1:" + port());
        // The shown rotation time is the key's creation plus the current rotation period.
        return new SynStatus(name, address(), SynCrypto.fingerprint(identity.publicRaw()), state, startedAt,
                port(), listening, uplinks(), setting("hops", 2), flag("relay", true),
                onionKey == null ? "" : HexFormat.of().withUpperCase().formatHex(onionKey.id),
                onionKey == null ? 0L : onionKey.created,
                onionKey == null ? 0L : onionKey.created + Math.max(1, setting("onionMinutes", 30)) * 60_000L,
                rekeySeconds(), counters(), linkRows, nodes, routeRows);
    }

    // ── Helper ───────────────────────────────────────────────────────────────────────

    private void count(String key) {
        // Creates the counter on first use; computeIfAbsent keeps concurrent first increments on
        // one counter.
        counters.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
    }

    private void sendQuietly(SynLink link, Map<String, Object> frame) {
        try {
            link.send(frame);
        } catch (IOException e) {
            // A failed send closes just that link; the caller carries on with the others.
            link.close();
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    static long number(Object value) {
        // Non-numbers, including null, read as 0.
        return value instanceof Number n ? n.longValue() : 0L;
    }

    static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        // Non-list values give an empty list; elements become strings, null ones the text null.
        if (value instanceof List<?> l) {
            for (Object o : l) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    /** Splits a configuration list by commas, semicolons and whitespace. */
    public static List<String> split(String text) {
        List<String> result = new ArrayList<>();
        // Example: "a, b;c  d" gives [a, b, c, d]; null, empty or separator-only text gives an
        // empty list, and the empty first part left by a leading separator is skipped.
        for (String part : (text == null ? "" : text).split("[,;\\s]+")) {
            if (!part.isBlank()) {
                result.add(part.trim());
            }
        }
        return result;
    }
}
