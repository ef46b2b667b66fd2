/*
 * Keeps a store of signed name records per authority and serves it on the bus endpoint dns, where
 * neighbours ask for info, for records after a serial, for a single name, or to register or delete
 * one. start binds the endpoint, and sync is then called again and again by the caller. Each sync
 * round asks every direct peer for its serials and its own authority, remembers announced
 * authorities as candidates, and fetches records that the peer holds beyond the local serial.
 * Lookups and changes use the effective authority: the configured one, or else this node's own
 * address while authorityRunning is set. When this node is that authority, issue signs records
 * locally; otherwise the request goes over the network and the signed reply is stored. Each change
 * notifies the listeners registered through onChange.
 */
package de.dn.synapse.net.dns;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Message;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.net.DnsApi;
import de.dn.synapse.net.DnsEntry;
import de.dn.synapse.net.NetAdapter;
import de.dn.synapse.net.NetworkApi;
import de.dn.synapse.net.Peer;
import de.dn.synapse.net.SynAddress;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.net.firewall.FirewallRule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der DNS-Dienst – Namen statt Adressen. Jeder Teilnehmer, der den Dienst
 * {@code dns} laufen lässt, ist gleichzeitig <b>Resolver</b> und <b>Mitverteiler</b>: Namen werden
 * von einer Autorität ({@code dns-autoritaet}) signiert ausgegeben, mit den Nachbarn über den
 * Bus-Endpunkt {@code <adresse>/dns} abgeglichen und lokal beantwortet.
 *
 * <p>Die Autorität lässt sich einstellen ({@code dns authority <adresse>}) – Default ist „die
 * Autorität, die ich selbst bin".
 */
public final class Dns implements DnsApi {

    private static final Logger log = LoggerFactory.getLogger(Dns.class);

    /**
     * Also the suffix of every remote address used here, as in "<node>/dns", so peers must bind
     * the same name.
     */
    public static final String ENDPOINT = "dns";

    private final Kernel kernel;
    private final Registry registry;
    private final DnsStore store;

    /** Im Sync gesehene Autoritäten mit dem Zeitpunkt, zu dem sie zuletzt gemeldet wurden. */
    private final Map<String, Long> candidates = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so changed() can iterate while onChange adds a listener or its returned
     * handle removes one.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    private volatile boolean running;
    /** Der Dienst {@code dns-autoritaet} läuft – dieser Einsprung darf Namen ausgeben. */
    private volatile boolean authorityRunning;
    /** Zeit des letzten Sync-Umlaufs (epoch millis). */
    private volatile long lastSync;
    /**
     * The handle returned by the bus bind. stop runs it once and then resets it to a no-op.
     */
    private volatile Runnable unbind = () -> {};
    /**
     * start replaces this with the process log, so issue's register and delete lines end up in the
     * dns service's log.
     */
    private volatile Consumer<String> logger = line -> log.info(line);

    public Dns(Kernel kernel) {
        this.kernel = kernel;
        this.registry = kernel.registry();
        // The store is persisted under <home>/net/dns.json, or gets a null path when the kernel
        // has no home directory.
        this.store = new DnsStore(kernel.home() == null ? null : kernel.home().resolve("net").resolve("dns.json"));
        // putIfAbsent keeps existing settings. An empty authority means "use this node's own
        // address while the authority service runs".
        registry.putIfAbsent("system/net/dns/authority", "");
        registry.putIfAbsent("system/net/dns/authorityAdapter", "syn0");
        registry.putIfAbsent("system/net/dns/syncSeconds", 15);
    }

    /**
     * Throws IllegalStateException when the network extension is absent. sync and authorityAddress
     * look it up optionally instead and treat its absence as nothing to do.
     */
    private NetworkApi network() {
        return kernel.extension(NetworkApi.class)
                .orElseThrow(() -> new IllegalStateException("Der Netzwerkstack ist nicht geladen"));
    }

    // ═══════════════════════════════════════════════════ Lebenszyklus & Endpunkt

    /** Öffnet den {@code dns}-Endpunkt und stellt die Firewall-Regel sicher. */
    public synchronized void start(Consumer<String> processLog) {
        // A second start returns early, so the endpoint is never bound twice and the first log
        // consumer stays.
        if (running) {
            return;
        }
        this.logger = processLog;
        unbind = kernel.bus().bind(ENDPOINT, this::endpoint);
        // Eine Regel unter dem Namen dns-autoritaet wird entfernt, die Regel dns bei Bedarf angelegt.
        kernel.extension(Firewall.class).ifPresent(firewall -> {
            // Only runs when a Firewall extension exists. It deletes any dns-autoritaet rule and
            // creates the dns rule, allowing inbound bus traffic from syn* peers to this endpoint,
            // only if no rule of that name exists yet.
            if (firewall.rule("dns-autoritaet").isPresent()) {
                firewall.delete("dns-autoritaet");
            }
            if (firewall.rule("dns").isEmpty()) {
                firewall.save(new FirewallRule("dns",
                        "DNS (Namen abfragen, verteilen, eintragen)", true,
                        FirewallRule.Direction.IN,
                        FirewallRule.Action.ALLOW, "syn*", "bus", "*",
                        ENDPOINT, false, firewall.nextOrder()));
            }
        });
        // Set only after the bind, so sync and change refuse work until the endpoint can answer.
        running = true;
        changed();
    }

    /** Schließt den Endpunkt – auch der Authority-Dienst-Einsprung endet. */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Clearing this makes authorityAddress empty until authorityRunning(true) is called again,
        // even if the authority service is still running.
        authorityRunning = false;
        unbind.run();
        unbind = () -> {};
        changed();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    // ═══════════════════════════════════════════════════ Synchronisation

    /** Ein Sync-Umlauf: jeden direkten Nachbarn nach Autorität und Seriennummern fragen. */
    public void sync() {
        NetworkApi network = kernel.extension(NetworkApi.class).orElse(null);
        // Silently skips the round while stopped or while the network is missing or down. lastSync
        // then keeps its old value.
        if (!running || network == null || !network.isRunning()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Vorschläge veralten nach zehn Minuten.
        candidates.values().removeIf(seen -> now - seen > 600_000);
        for (Peer peer : network.peers()) {
            // Only direct neighbours are polled. Each request may take up to 6 s, and peers are
            // handled one after another.
            if (!peer.direct()) {
                continue;
            }
            try {
                Map<String, Object> info = kernel.bus().request(peer.id() + "/" + ENDPOINT, "info",
                        Map.of(), Duration.ofSeconds(6));
                // Only a string that SynAddress.isValid accepts becomes a candidate; the empty
                // string sent by nodes without an authority is never stored.
                if (info.get("authority") instanceof String authority && SynAddress.isValid(authority)) {
                    candidates.put(authority, now);
                }
                if (info.get("serials") instanceof Map<?, ?> serials) {
                    for (Map.Entry<?, ?> entry : serials.entrySet()) {
                        String authority = String.valueOf(entry.getKey());
                        // A serial that is not a number counts as 0. For example, a peer reporting
                        // 12 for an authority we hold at 9 triggers a fetch; 9 or less does not.
                        long theirs = entry.getValue() instanceof Number n ? n.longValue() : 0;
                        if (SynAddress.isValid(authority) && theirs > store.serial(authority)) {
                            fetch(peer.id(), authority);
                        }
                    }
                }
            } catch (Exception e) {
                log.debug("DNS sync with {} failed: {}", peer.name(), e.getMessage());
            }
        }
        // Written even when every peer failed, so this is the time of the last round, not of the
        // last successful exchange.
        lastSync = now;
    }

    /** Holt jeden neueren Eintrag einer Autorität beim Nachbarn und fügt ihn ein. */
    private void fetch(String peer, String authority) throws Exception {
        // Asks for records after our current serial. Since the answer is capped at 500, a larger
        // gap is left for later rounds, which fetch again while the peer's serial is still ahead.
        Map<String, Object> answer = kernel.bus().request(peer + "/" + ENDPOINT, "since",
                Map.of("authority", authority, "since", store.serial(authority)), Duration.ofSeconds(10));
        if (answer.get("records") instanceof List<?> list) {
            List<Map<String, Object>> records = new ArrayList<>();
            for (Object item : list) {
                // Items that are not maps are skipped; the store's accept decides which of the
                // rest it takes and how many.
                if (item instanceof Map<?, ?> map) {
                    records.add((Map<String, Object>) map);
                }
            }
            // Listeners fire only when at least one record was accepted.
            if (store.accept(authority, records) > 0) {
                changed();
            }
        }
    }

    // ═══════════════════════════════════════════════════ Endpunkt

    @SuppressWarnings("unchecked")
    private Map<String, Object> endpoint(Message message) throws Exception {
        // Dispatches on the message topic. Any exception thrown here, such as the
        // missing-authority IOException, goes back to the bus caller instead of a reply.
        Map<String, Object> body = message.body();
        Map<String, Object> reply = new LinkedHashMap<>();
        switch (message.topic()) {
            // Abgleich mit einem Nachbarn: unsere Stände und die eigene Autorität (falls sie läuft).
            case "info" -> {
                // A copy of the serial map, so the reply does not share the store's map.
                reply.put("serials", new LinkedHashMap<>(store.serials()));
                // An empty string when this node is not serving as authority, which askers'
                // isValid check discards.
                reply.put("authority", authorityAddress().orElse(""));
            }
            // Höchstens 500 Einträge einer Autorität nach einer Seriennummer.
            case "since" -> {
                String authority = String.valueOf(body.get("authority"));
                // A missing or non-numeric since becomes 0, so the store is asked for records
                // after serial 0.
                long since = body.get("since") instanceof Number n ? n.longValue() : 0L;
                List<Map<String, Object>> records = store.since(authority, since);
                // The list is cut to its first 500 records and copied. For example, 730 matching
                // records yield indexes 0 to 499.
                reply.put("records", new ArrayList<>(records.subList(0, Math.min(records.size(), 500))));
            }
            // Auflösung: nur als Autorität zuständig.
            case "get" -> {
                // Only an authority answers. It looks the normalised name up among its own
                // records, and an unknown name gives a reply without a record key.
                String self = authorityAddress().orElseThrow(
                        () -> new IOException("Hier läuft keine DNS-Autorität"));
                store.record(self, DnsStore.normalise(String.valueOf(body.get("name"))))
                        .ifPresent(record -> reply.put("record", record));
            }
            // Eintrag anlegen/löschen – nur als Autorität; Eigentümer ist der Absender.
            case "register", "delete" -> {
                // The owner is taken from the sender, not from the body, and a missing target
                // becomes the empty string.
                authorityAddress().orElseThrow(() -> new IOException("Hier läuft keine DNS-Autorität"));
                reply.put("record", issue(owner(message), String.valueOf(body.get("name")),
                        String.valueOf(body.getOrDefault("target", "")), message.topic().equals("delete")));
            }
            default -> throw new IllegalArgumentException("Unbekanntes Thema " + message.topic()
                    + " (info, since, get, register, delete)");
        }
        return reply;
    }

    /**
     * Der eintragende Eigentümer: die Absender-Adresse selbst; bei einem lokalen Absender die
     * Adresse der gewählten Synapse-Net-Karte.
     */
    private String owner(Message message) throws IOException {
        // A sender whose node part is a valid Synapse address owns the name directly. A foreign
        // non-Synapse sender is rejected. A local sender, or one with no node, uses the address of
        // the body's card (default syn0), which must be a Synapse adapter.
        String node = Message.nodeOf(message.from());
        if (node != null && SynAddress.isValid(node)) {
            return SynAddress.normalise(node);
        }
        if (node != null && !node.equals(kernel.nodeId()) && !node.equalsIgnoreCase(kernel.nodeName())) {
            throw new IOException("Namen können nur mit Absender (Synapse-Adresse) eingetragen werden");
        }
        String card = String.valueOf(message.body().getOrDefault("card", "syn0"));
        return network().adapter(card).filter(NetAdapter::synapse).map(NetAdapter::address)
                .orElseThrow(() -> new IOException("Keine Synapse-Net-Karte " + card));
    }

    // ═══════════════════════════════════════════════════ Autorität

    /** Der Authority-Dienst startet oder endet – ab jetzt ist die eigene Adresse die Autorität. */
    public void authorityRunning(boolean value) {
        // Called by the authority service when it starts (true) and when it ends (false).
        // Listeners see the change.
        authorityRunning = value;
        changed();
    }

    /** Die Autorität, die dieser Einsprung bedient – nur wenn der Dienst dafür wirklich läuft. */
    public Optional<String> authorityAddress() {
        if (!authorityRunning) {
            return Optional.empty();
        }
        // Present only when the flag is set, the network extension exists and the configured
        // authority card exists and is up; that card's address is the authority.
        return kernel.extension(NetworkApi.class).flatMap(network -> network.adapter(authorityCard()))
                .filter(NetAdapter::up).map(NetAdapter::address);
    }

    private String authorityCard() {
        return registry.getString("system/net/dns/authorityAdapter", "syn0");
    }

    /** Signiert einen Eintrag als Autorität, speichert ihn und benachrichtigt. */
    private Map<String, Object> issue(String owner, String name, String target, boolean delete) throws Exception {
        // The card is read once, so the address, identity key and signature in this record all
        // come from the same adapter.
        String card = authorityCard();
        String self = authorityAddress().orElseThrow(
                () -> new IOException("Der Dienst dns-autoritaet läuft nicht"));
        NetworkApi network = network();
        Map<String, Object> record = store.issue(new DnsStore.Signer() {
            @Override
            public String address() {
                return self;
            }

            @Override
            public byte[] identityKey() {
                return network.identityKey(card);
            }

            @Override
            public byte[] sign(byte[]... parts) throws GeneralSecurityException {
                // The parts are joined in the given order into one byte array, which is signed
                // once with the card's key.
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] part : parts) {
                    all.writeBytes(part);
                }
                return network.sign(card, all.toByteArray());
            }
        }, owner, name, target, delete);
        // An empty target on register is logged as "(reserviert)".
        logger.accept("DNS: " + (delete ? "gelöscht " : "eingetragen ")
                + DnsStore.entryOf(record).name() + (delete ? "" : " → " + (target.isEmpty() ? "(reserviert)" : target))
                + " für " + owner);
        changed();
        return record;
    }

    // ═══════════════════════════════════════════════════ API (Shell, Fernsteuerung)

    @Override
    public Status status() {
        // Serial and count are 0 while no authority is known.
        String authority = effectiveAuthority();
        return new Status(running, authority, authority.isEmpty() ? 0 : store.serial(authority),
                authority.isEmpty() ? 0 : store.count(authority), authorityAddress().isPresent(),
                authorityAddress().orElse(""), lastSync);
    }

    @Override
    public String authority() {
        return registry.getString("system/net/dns/authority", "");
    }

    @Override
    public void authority(String address) {
        // Null or blank clears the setting, so effectiveAuthority falls back to this node's own
        // address.
        String value = address == null || address.isBlank() ? "" : SynAddress.normalise(address);
        registry.put("system/net/dns/authority", value);
        changed();
    }

    /** Die Autorität: die eingestellte, sonst (laufend als solche) die eigene. */
    private String effectiveAuthority() {
        String configured = authority();
        // A configured authority wins even when this node is also running as an authority.
        return configured.isEmpty() ? authorityAddress().orElse("") : configured;
    }

    @Override
    public List<String> authorityCandidates() {
        // This node's own authority address comes first, followed by every remembered candidate
        // not already listed.
        List<String> result = new ArrayList<>();
        authorityAddress().ifPresent(result::add);
        for (String candidate : candidates.keySet()) {
            if (!result.contains(candidate)) {
                result.add(candidate);
            }
        }
        return result;
    }

    @Override
    public Optional<String> resolve(String rawName) {
        String name;
        try {
            name = DnsStore.normalise(rawName);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        String authority = effectiveAuthority();
        if (authority.isEmpty()) {
            return Optional.empty();
        }
        Optional<DnsEntry> known = store.lookup(authority, name);
        if (known.isPresent()) {
            // A reserved entry is known but has no target, so it resolves to empty.
            return known.get().reserved() ? Optional.empty() : Optional.of(known.get().target());
        }
        // nicht bekannt – bei der Autorität selbst ist das Antwort, sonst bei ihr nachfragen
        if (!running || authorityAddress().filter(authority::equals).isPresent()) {
            return Optional.empty();
        }
        try {
            // Asks the authority directly with an 8-second timeout. The record goes through
            // store.accept and is then read back, so the store's checks decide what resolves.
            Map<String, Object> reply = kernel.bus().request(authority + "/" + ENDPOINT, "get",
                    Map.of("name", name), Duration.ofSeconds(8));
            if (reply.get("record") instanceof Map<?, ?> record) {
                store.accept(authority, List.of((Map<String, Object>) record));
                return store.lookup(authority, name).filter(e -> !e.reserved()).map(DnsEntry::target);
            }
        } catch (Exception e) {
            // Any failure, timeout included, is logged at debug level and the name stays
            // unresolved.
            log.debug("DNS query for {} failed: {}", name, e.getMessage());
        }
        return Optional.empty();
    }

    @Override
    public List<DnsEntry> entries() {
        String authority = effectiveAuthority();
        return authority.isEmpty() ? List.of() : store.entries(authority);
    }

    @Override
    public DnsEntry register(String name, String target, String card) throws Exception {
        // A null target is passed as the empty string, which the log in issue shows as reserved.
        return change(name, target == null ? "" : target, card, false);
    }

    @Override
    public void delete(String name, String card) throws Exception {
        change(name, "", card, true);
    }

    /** Ändert den Eintrag lokal (wir sind die Autorität) oder schickt ihn der Autorität übers Netz. */
    private DnsEntry change(String name, String target, String card, boolean delete) throws Exception {
        // Both checks come before anything is sent. The default card is syn0, and its address
        // becomes the owner only if it is a Synapse adapter and up.
        if (!running) {
            throw new IOException("Der DNS-Dienst läuft nicht (service start dns)");
        }
        String authority = effectiveAuthority();
        if (authority.isEmpty()) {
            throw new IOException("Keine DNS-Autorität eingestellt (dns authority <adresse>)");
        }
        String chosen = card == null || card.isBlank() ? "syn0" : card;
        NetworkApi network = network();
        String owner = network.adapter(chosen).filter(NetAdapter::synapse).filter(NetAdapter::up)
                .map(NetAdapter::address).orElseThrow(
                        () -> new IOException("Synapse-Net-Karte " + chosen + " läuft nicht"));
        Map<String, Object> record;
        // Signed locally only when our running authority address equals the effective authority. A
        // configured foreign authority always takes the network branch.
        if (authorityAddress().filter(authority::equals).isPresent()) {
            record = issue(owner, name, target, delete);
        } else {
            // Fremde Autorität: Anfrage über unsere Karte an sie schicken, sie signiert.
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("name", name);
            body.put("target", target);
            // Sent over the chosen card with a 15-second timeout. The authority's owner() then
            // derives the owner from the sender, not from this body.
            Message message = Message.of(kernel.nodeId() + "/" + ENDPOINT, authority + "/" + ENDPOINT,
                    delete ? "delete" : "register", body);
            Map<String, Object> reply = network.send(chosen, authority, message, Duration.ofSeconds(15));
            // A reply without a record map is an error, so callers never get an entry that was not
            // issued.
            if (!(reply.get("record") instanceof Map<?, ?> map)) {
                throw new IOException("Antwort der Autorität ohne Eintrag");
            }
            record = (Map<String, Object>) map;
            store.accept(authority, List.of(record));
            changed();
        }
        return DnsStore.entryOf(record);
    }

    @Override
    public Runnable onChange(Runnable listener) {
        // The returned Runnable unregisters exactly this listener.
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    private void changed() {
        for (Runnable listener : listeners) {
            // A failing listener is logged, and the remaining ones still run.
            try {
                listener.run();
            } catch (RuntimeException e) {
                log.warn("DNS listener failed", e);
            }
        }
    }
}
