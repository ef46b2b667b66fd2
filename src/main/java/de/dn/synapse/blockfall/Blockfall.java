/*
 * Matchmaking and move relay for Blockfall, one instance per Kernel created by of, which binds the
 * "blockfall" bus endpoint and tries to add an inbound firewall rule. Local users register a Seat
 * with sit. players merges the local seats with the replies from every network peer. invite,
 * answer and send post requests to a peer's endpoint, where receive hands them to the seat named
 * in "to". Results of multiplayer and solo games are kept as int counters in the kernel registry
 * under one key per player.
 */
package de.dn.synapse.blockfall;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Message;
import de.dn.synapse.kernel.MessageBus;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.net.NetworkApi;
import de.dn.synapse.net.Peer;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.net.firewall.FirewallRule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * Der Mitspieler-Dienst von Blockfall: wer gerade erreichbar und frei ist, wer
 * eine Partie möchte – und das Durchreichen der Spielzüge.
 *
 * <p>Die Spiellogik selbst bleibt in der App; dieser Dienst befördert nur
 * Nachrichten und führt Statistiken. Er kennt nur Spieler, die sich mit einem
 * Sitz gemeldet haben.</p>
 */
public final class Blockfall {

    /**
     * Used both as the local bus binding and as the suffix of every remote address, so both ends
     * must agree on it.
     */
    public static final String ENDPOINT = "blockfall";

    /** Wie lange auf eine Antwort gewartet wird. */
    private static final Duration ASK = Duration.ofSeconds(3);

    /** Ein Mitspieler-Postfach. */
    public record Player(String user, String node, String nodeName) {

        /**
         * For example, node "n1" gives "n1/blockfall", the bus target of invite, answer and send.
         */
        public String address() {
            return node + "/" + ENDPOINT;
        }

        public String display() {
            return user + "@" + nodeName;
        }

        /**
         * Identity is the user plus the node id; nodeName is ignored, so the same player matches
         * under a different display name.
         */
        public boolean same(Player other) {
            return other != null && user.equals(other.user) && node.equals(other.node);
        }

        /**
         * Returns a mutable LinkedHashMap in fixed key order; receive relies on this when it adds
         * "busy" to each entry.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("user", user);
            map.put("node", node);
            map.put("nodeName", nodeName);
            return map;
        }

        /**
         * user and node must both be strings, otherwise null is returned. A missing nodeName falls
         * back to the node id, and any other value is turned into a string.
         */
        static Player from(Object value) {
            if (value instanceof Map<?, ?> map
                    && map.get("user") instanceof String user
                    && map.get("node") instanceof String node) {
                Object name = map.get("nodeName");
                return new Player(user, node, name == null ? node : String.valueOf(name));
            }
            return null;
        }
    }

    /** Ein Eintrag der Mitspieler-Liste – mit Belegung. */
    public record Listed(Player player, boolean busy) {
    }

    /** So spricht Blockfall zu einer geöffneten Sitzung eines Nutzers. */
    public interface Seat {
        /** Gerade in einer Partie. */
        boolean busy();

        /** Eine Einladung ist eingetroffen. */
        void invited(Player from, String gameId, String mode);

        /** Eine eigene Einladung wurde beantwortet. */
        void answered(Player from, String gameId, boolean accepted);

        /** Spielzug oder Steuerzeichen des Mitspielers. */
        void event(Player from, String gameId, String type, Map<String, Object> data);

        /** Frei gegeben, damit andere ihn sehen. */
        default boolean listed() {
            // A seat that returns false is left out of every player list but still gets
            // invitations and events, because receive looks seats up directly.
            return true;
        }
    }

    /** Fortlaufende Werte eines Spielers auf diesem Knoten. */
    public record Stats(int games, int wins, long best, long total) {
    }

    /**
     * One service per kernel object, so the endpoint is bound once per kernel.
     */
    private static final Map<Kernel, Blockfall> INSTANCES = new ConcurrentHashMap<>();

    private final Kernel kernel;
    /**
     * Keyed by user name, so a second sit for the same user replaces the first seat.
     */
    private final Map<String, Seat> seats = new ConcurrentHashMap<>();

    public static final String FIREWALL_RULE = "blockfall";

    /**
     * Runs inside computeIfAbsent, so binding the receive handler and touching the firewall happen
     * while the instance is created.
     */
    private Blockfall(Kernel kernel) {
        this.kernel = kernel;
        kernel.bus().bind(ENDPOINT, this::receive);
        // Mitspieler anderer Knoten über die Firewall zulassen.
        allowThroughFirewall();
    }

    /** Legt, falls sie fehlt, eine Regel an, die syn*-Knoten an die Blockfall-Anschrift lässt. */
    private void allowThroughFirewall() {
        // Without a Firewall extension nothing happens. An existing rule with this name is left
        // untouched whether enabled or not, so a disabled rule stays disabled.
        kernel.extension(Firewall.class).ifPresent(firewall -> {
            if (firewall.rule(FIREWALL_RULE).isPresent()) {
                return;
            }
            try {
                firewall.save(new FirewallRule(FIREWALL_RULE,
                        "Blockfall (Mitspieler im Synapse-Net)", true,
                        FirewallRule.Direction.IN, FirewallRule.Action.ALLOW,
                        "syn*", "bus", "*", ENDPOINT, false, firewall.nextOrder()));
            } catch (RuntimeException ignored) {
                // Regel ließ sich nicht speichern; der Dienst läuft trotzdem.
            }
        });
    }

    /** True, wenn die Firewall-Regel aktiv ist oder es keine Firewall-Regel gibt. */
    public boolean reachable() {
        // A missing firewall and a missing rule both give true; only an existing, disabled rule
        // gives false.
        return kernel.extension(Firewall.class)
                .flatMap(firewall -> firewall.rule(FIREWALL_RULE))
                .map(FirewallRule::enabled).orElse(true);
    }

    public static Blockfall of(Kernel kernel) {
        // computeIfAbsent makes concurrent first calls for the same kernel share one instance.
        return INSTANCES.computeIfAbsent(kernel, Blockfall::new);
    }

    public Player me(String user) {
        // Builds the same identity that local() lists for this node's seats.
        return new Player(user, kernel.nodeId(), kernel.nodeName());
    }

    /** Meldet einen Mitspieler; der Schließer nimmt ihn wieder fort. */
    public Runnable sit(String user, Seat seat) {
        // The closer uses remove(key, value), so it removes only this exact seat; if the user has
        // since sat again, the old closer leaves the new seat alone.
        seats.put(user, seat);
        return () -> seats.remove(user, seat);
    }

    // --- Liste ---------------------------------------------------------------

    /**
     * Alle Mitspieler, die sich erreichen lassen – der eigene Knoten mit
     * seinen Sitzen, dann jeder verbundene Knoten, um Antwort gefragt.
     * Unerreichbare entfallen leise. Blockiert; nicht auf der Oberfläche
     * rufen.
     */
    public List<Listed> players() {
        // Local seats come first, so when a peer reports a player already in the list, the local
        // entry and its busy flag win.
        List<Listed> result = new ArrayList<>(local());
        Optional<NetworkApi> network = kernel.extension(NetworkApi.class);
        if (network.isPresent()) {
            // Alle Knoten gleichzeitig fragen.
            List<Future<Map<String, Object>>> answers = new ArrayList<>();
            for (Peer peer : network.get().peers()) {
                // Each peer is asked on the worker pool, so the waits run at the same time instead
                // of one after another.
                answers.add(kernel.workers().submit(() ->
                        kernel.bus().request(peer.id() + "/" + ENDPOINT, "players", Map.of(), ASK)));
            }
            for (Future<Map<String, Object>> answer : answers) {
                try {
                    // Replies without a "players" list, unreadable entries and players already
                    // listed are skipped; busy is true only for a Boolean true.
                    if (answer.get().get("players") instanceof List<?> list) {
                        for (Object item : list) {
                            Player player = Player.from(item);
                            if (player != null && item instanceof Map<?, ?> map
                                    && result.stream().noneMatch(l -> l.player().same(player))) {
                                result.add(new Listed(player, Boolean.TRUE.equals(map.get("busy"))));
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt stops reading further replies but keeps what was gathered and
                    // sets the flag again; any other failure drops only that peer.
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception ignored) {
                    // unerreichbar oder ohne gemeldeten Blockfall-Nutzer
                }
            }
        }
        // Sorted by node name, then user: bob@alpha, amy@beta, ann@alpha come out as ann@alpha,
        // bob@alpha, amy@beta.
        result.sort(Comparator
                .comparing((Listed l) -> l.player().nodeName())
                .thenComparing(l -> l.player().user()));
        return result;
    }

    /**
     * Reads the concurrent map while it may change, so seats added or removed meanwhile may or may
     * not appear.
     */
    private List<Listed> local() {
        List<Listed> result = new ArrayList<>();
        seats.forEach((user, seat) -> {
            if (seat.listed()) {
                result.add(new Listed(me(user), seat.busy()));
            }
        });
        return result;
    }

    // --- Auf Zuruf -----------------------------------------------------------

    /** Lädt ein; lehnt der Gefragte ab, wird der Grund als Fehler geworfen. */
    public void invite(Player from, Player to, String gameId, String mode)
            throws MessageBus.BusException {
        // "from" carries the full Player map, while "to" is only the user name the receiving node
        // uses to pick the seat.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("from", from.toMap());
        body.put("to", to.user());
        body.put("gameId", gameId);
        body.put("mode", mode);
        Map<String, Object> answer = kernel.bus().request(
                to.address(), "invite", body, ASK);
        // Every reply without ok set to TRUE, including a refusal for a busy or missing seat,
        // becomes a BusException with the reason, or "abgelehnt" if none is given.
        if (!Boolean.TRUE.equals(answer.get("ok"))) {
            throw new MessageBus.BusException(String.valueOf(answer.getOrDefault("reason", "abgelehnt")));
        }
    }

    /** Beantwortet eine Einladung. */
    public void answer(Player from, Player to, String gameId, boolean accepted)
            throws MessageBus.BusException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("from", from.toMap());
        body.put("to", to.user());
        body.put("gameId", gameId);
        body.put("accepted", accepted);
        // The reply's ok flag is not checked; only bus-level failures reach the caller as an
        // exception.
        kernel.bus().request(to.address(), "answer", body, ASK);
    }

    /**
     * Reicht einen Spielzug oder ein Steuerzeichen durch, ohne zu blockieren.
     * Scheitert die Zustellung, wird {@code failed} mit dem Grund gerufen.
     */
    public void send(Player from, Player to, String gameId, String type,
                     Map<String, Object> data, Consumer<String> failed) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("from", from.toMap());
        body.put("to", to.user());
        body.put("gameId", gameId);
        body.put("type", type);
        // null data is sent as an empty map, so the receiver always finds a map.
        body.put("data", data == null ? Map.of() : data);
        // The request runs on the worker pool, so the caller does not wait up to ASK. failed is
        // then called on a worker thread, and a null failed ignores failures.
        kernel.workers().submit(() -> {
            try {
                Map<String, Object> answer = kernel.bus().request(
                        to.address(), "event", body, ASK);
                if (!Boolean.TRUE.equals(answer.get("ok")) && failed != null) {
                    failed.accept(String.valueOf(answer.getOrDefault("reason", "nicht zugestellt")));
                }
            } catch (MessageBus.BusException e) {
                if (failed != null) {
                    failed.accept(e.getMessage());
                }
            }
        });
    }

    // --- Empfang -------------------------------------------------------------

    private Map<String, Object> receive(Message message) {
        // "players" needs no sender or seat: it answers with the local seats, each map extended
        // with its busy flag.
        Map<String, Object> body = message.body();
        if ("players".equals(message.topic())) {
            List<Object> list = new ArrayList<>();
            for (Listed listed : local()) {
                Map<String, Object> entry = listed.player().toMap();
                entry.put("busy", listed.busy());
                list.add(entry);
            }
            return Map.of("players", list);
        }

        // Other topics need a readable sender and a seat for the "to" name; a missing "to" is
        // looked up as the string "null".
        Player from = Player.from(body.get("from"));
        Seat seat = seats.get(String.valueOf(body.get("to")));
        String gameId = String.valueOf(body.getOrDefault("gameId", ""));
        if (from == null || seat == null) {
            // Absender unlesbar oder Empfänger hat keinen Sitz gemeldet.
            return Map.of("ok", false, "reason", "Spieler hat Blockfall nicht offen");
        }
        switch (message.topic()) {
            case "invite" -> {
                // Only invitations are refused for a busy seat; answers and events are delivered
                // regardless.
                if (seat.busy()) {
                    return Map.of("ok", false, "reason", "spielt gerade");
                }
                // Every mode other than "items" is treated as "klassisch".
                String mode = "items".equals(body.get("mode")) ? "items" : "klassisch";
                seat.invited(from, gameId, mode);
            }
            case "answer" -> seat.answered(from, gameId, Boolean.TRUE.equals(body.get("accepted")));
            case "event" -> {
                Object data = body.get("data");
                // Data that is not a map becomes an empty map; a map is passed on with an
                // unchecked cast and its values are not checked.
                Map<String, Object> map = data instanceof Map<?, ?> m
                        ? (Map<String, Object>) m : Map.of();
                seat.event(from, gameId, String.valueOf(body.get("type")), map);
            }
            default -> {
                return Map.of("ok", false, "reason", "unbekannt: " + message.topic());
            }
        }
        // The ok reply is returned only after the seat callback has returned.
        return Map.of("ok", true);
    }

    // --- Fortlaufende Werte --------------------------------------------------

    private static final String STATS = "apps/blockfall/stats/";

    /**
     * Missing counters read as 0, so an unknown player gets Stats(0, 0, 0, 0); the int values are
     * widened into the long fields.
     */
    public Stats stats(Player player) {
        Registry data = kernel.registry();
        String base = STATS + key(player) + "/";
        return new Stats(data.getInt(base + "games", 0), data.getInt(base + "wins", 0),
                data.getInt(base + "best", 0), data.getInt(base + "total", 0));
    }

    /** Schreibt je eine Partie auf jede Seite; {@code null} als Sieger heißt unentschieden. */
    public void record(Player a, long scoreA, Player b, long scoreB, Player winner) {
        // Both sides get one more game. A win goes only to the side that same matches, so a null
        // winner, or one matching neither, counts as a draw for both.
        add(a, scoreA, winner != null && winner.same(a));
        add(b, scoreB, winner != null && winner.same(b));
    }

    /** Die besten Spieler dieses Knotens: nach Siegen, dann nach Punkten. */
    public List<Map.Entry<String, Stats>> ranking(int limit) {
        Registry data = kernel.registry();
        // The stats path without its trailing slash, "apps/blockfall/stats", whose subfolders are
        // the player keys.
        String root = STATS.substring(0, STATS.length() - 1);
        List<Map.Entry<String, Stats>> result = new ArrayList<>();
        for (String key : data.folders(root)) {
            String base = STATS + key + "/";
            // Without a stored name, the sanitised key is shown.
            String name = data.getString(base + "name", key);
            result.add(Map.entry(name, new Stats(
                    data.getInt(base + "games", 0), data.getInt(base + "wins", 0),
                    data.getInt(base + "best", 0), data.getInt(base + "total", 0))));
        }
        // Wins descending, then best descending through the negated value: (5, 100), (3, 800), (3,
        // 500) in that order.
        result.sort(Comparator
                .comparing((Map.Entry<String, Stats> e) -> e.getValue().wins()).reversed()
                .thenComparing(e -> -e.getValue().best()));
        // A limit larger than the list returns every entry; the result is a subList view of the
        // sorted list.
        return result.subList(0, Math.min(limit, result.size()));
    }

    /** Synchronisiert, damit gleichzeitige Einträge keine Zählung verlieren. */
    private synchronized void add(Player player, long score, boolean won) {
        // The lock is this instance, shared with recordSolo; record calls add once per side, so
        // the two sides are not written as one unit.
        Registry data = kernel.registry();
        String base = STATS + key(player) + "/";
        data.put(base + "name", player.display());
        data.put(base + "games", data.getInt(base + "games", 0) + 1);
        if (won) {
            data.put(base + "wins", data.getInt(base + "wins", 0) + 1);
        }
        // Clamped to 0..Integer.MAX_VALUE because the registry holds ints: -5 is stored as 0,
        // 3000000000 as 2147483647.
        int points = (int) Math.min(Integer.MAX_VALUE, Math.max(0, score));
        data.put(base + "best", Math.max(data.getInt(base + "best", 0), points));
        // Summed as long and then clamped, so the total stops at Integer.MAX_VALUE instead of
        // wrapping negative.
        data.put(base + "total", (int) Math.min(Integer.MAX_VALUE,
                (long) data.getInt(base + "total", 0) + points));
    }

    // --- Einzelspiel ---------------------------------------------------------

    public static final Map<String, String> SOLO_MODES = soloModes();

    /**
     * Keyed by the same mode ids as SOLO_MODES, but Map.of keeps no order, so iterate SOLO_MODES
     * for display.
     */
    public static final Map<String, String> SOLO_HINTS = Map.of(
            "sprint100", "100 Reihen, so schnell du kannst",
            "endlos", "Gleiches Tempo – wie weit kommst du?",
            "endlos-speed", "Alle 10 Reihen schneller",
            "klassisch-speed", "Jede Minute schneller");

    private static final String SOLO = "apps/blockfall/solo/";

    /**
     * Insertion order sets the display order; the keys also act as the list of modes recordSolo
     * accepts.
     */
    private static Map<String, String> soloModes() {
        Map<String, String> modes = new LinkedHashMap<>();
        modes.put("sprint100", "100 Reihen");
        modes.put("endlos", "Endlos");
        modes.put("endlos-speed", "Endlos Speed");
        modes.put("klassisch-speed", "Klassisch Speed");
        return Collections.unmodifiableMap(modes);
    }

    /** Bestwert eines Spielers in einem Einzelspiel-Modus. */
    public record SoloBest(String name, long score, long timeMs, int lines, int games) {

        public boolean hasTime() {
            // 0 means no completed timed run is stored.
            return timeMs > 0L;
        }
    }

    /** True, wenn der Modus nach Zeit statt nach Punkten gewertet wird. */
    public static boolean ranksByTime(String mode) {
        // Only sprint100 ranks by time; all other modes rank by score.
        return "sprint100".equals(mode);
    }

    /** Der Bestwert des Spielers im Modus; {@code null}, wenn er ihn nie gespielt hat. */
    public SoloBest soloBest(Player player, String mode) {
        Registry data = kernel.registry();
        // Solo data lives under apps/blockfall/solo/<mode>/<key>/, and the mode is used in the
        // path as given.
        String base = SOLO + mode + "/" + key(player) + "/";
        // A games count of 0 marks a mode the player never played.
        if (data.getInt(base + "games", 0) == 0) {
            return null;
        }
        return new SoloBest(data.getString(base + "name", player.display()), data.getInt(base + "score", 0),
                data.getInt(base + "time", 0), data.getInt(base + "lines", 0),
                data.getInt(base + "games", 0));
    }

    /** Zählt ein Einzelspiel; liefert true, wenn es ein neuer Bestwert ist. */
    public synchronized boolean recordSolo(Player player, String mode, long score, int lines, long timeMs,
                                           boolean completed) {
        // Unknown modes are not stored at all and never count as a best.
        if (!SOLO_MODES.containsKey(mode)) {
            return false;
        }
        Registry data = kernel.registry();
        String base = SOLO + mode + "/" + key(player) + "/";
        // The old best is read before anything is written, so the games count and the comparison
        // use the previous values.
        SoloBest old = soloBest(player, mode);
        data.put(base + "name", player.display());
        // Every recorded game is counted, whether or not it is a best or was completed.
        data.put(base + "games", (old == null ? 0 : old.games()) + 1);
        boolean better;
        if (ranksByTime(mode)) {
            // Only completed runs can be a best here, and a completed run beats an entry without a
            // time. 90 s beats 95 s, but 95 s does not beat 95 s.
            better = completed && (old == null || !old.hasTime() || timeMs < old.timeMs());
        } else {
            // The first game is always a best; after that only a strictly higher score replaces
            // it.
            better = old == null || score > old.score();
        }
        if (better) {
            data.put(base + "score", (int) Math.min(Integer.MAX_VALUE, Math.max(0, score)));
            // A time is stored only for time-ranked modes and is 0 otherwise, which is what
            // hasTime checks.
            data.put(base + "time", ranksByTime(mode) ? (int) Math.min(Integer.MAX_VALUE, timeMs) : 0);
            data.put(base + "lines", lines);
        }
        return better;
    }

    /** Die Bestenliste eines Modus: nach Zeit aufsteigend oder nach Punkten absteigend. */
    public List<SoloBest> soloRanking(String mode, int limit) {
        Registry data = kernel.registry();
        List<SoloBest> result = new ArrayList<>();
        for (String key : data.folders(SOLO + mode)) {
            String base = SOLO + mode + "/" + key + "/";
            SoloBest best = new SoloBest(data.getString(base + "name", key), data.getInt(base + "score", 0),
                    data.getInt(base + "time", 0), data.getInt(base + "lines", 0),
                    data.getInt(base + "games", 0));
            // Players with only incomplete sprint runs have no stored time and are left out.
            if (ranksByTime(mode) && !best.hasTime()) {
                continue;
            }
            result.add(best);
        }
        if (ranksByTime(mode)) {
            // Fastest time first for time-ranked modes; highest score first otherwise.
            result.sort(Comparator.comparingLong(SoloBest::timeMs));
        } else {
            result.sort(Comparator.comparingLong(SoloBest::score).reversed());
        }
        return result.subList(0, Math.min(limit, result.size()));
    }

    private static String key(Player player) {
        // Every character other than letters, digits, @ . _ - becomes "_", so the key is a single
        // path segment: user "anna/x" on node "n 1" gives "anna_x@n_1".
        return (player.user() + "@" + player.node()).replaceAll("[^A-Za-z0-9@._-]", "_");
    }
}
