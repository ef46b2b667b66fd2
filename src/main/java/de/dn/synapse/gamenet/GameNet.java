/*
 * Runs one chat lobby per kernel, where local connections join either with an account or as
 * guests. Members pick names, chat under a rate limit, keep friend lists in the registry and
 * invite each other to games. Every state change reaches each local member's Listener through
 * notifyQuietly, and changed() prompts them to re-read members(viewer). Local presence, chat and
 * invitations go to peers as bus requests to the service bound under FIREWALL_RULE, which the
 * peer's receive handles, while syncRemote rebuilds remoteMembers from each peer's member list.
 * Local members are keyed by id in members, peer members by node id plus lower-cased nick in
 * remoteMembers, and open invitations by invitation id in invitations.
 */
package de.dn.synapse.gamenet;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.net.NetworkApi;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.net.firewall.FirewallRule;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Das Game-Net: eine Lobby pro Kernel mit Chat, Freundesliste und Spieleinladungen,
 * abgeglichen mit den Peers im Synapse-Net.
 */
public final class GameNet {

    /** Wie viele Eintr&auml;ge der Verlauf h&auml;lt. */
    public static final int HISTORY = 200;
    /** Maximale L&auml;nge einer Nachricht. */
    public static final int MAX_TEXT = 500;

    /** H&ouml;chstens so viele Nachrichten ... */
    static final int BURST = 5;
    /** ... pro so vielen Millisekunden. */
    static final long BURST_WINDOW = 10_000;

    /** Erlaubte Gastnamen: 2 bis 20 Zeichen. */
    static final Pattern NICK = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N} _.-]{0,18}[\\p{L}\\p{N}_.]");
    /** Registry-Pr&auml;fix der Freundeslisten. */
    static final String FRIENDS = "apps/gamenet/friends/";

    /** Eine Spieleinladung. */
    public record Invitation(String id, Member from, Member to, String game, String mode) {
    }

    /** R&uuml;ckmeldungen der Lobby an einen Anschluss; alle Methoden sind optional. */
    public interface Listener {
        /** Die Mitgliederliste hat sich geändert. */
        default void members() {
        }

        /** Eine neue Nachricht ist angekommen. */
        default void message(final Message message) {
        }

        /** Der Besitzer dieses Anschlusses wurde eingeladen. */
        default void invited(final Invitation invitation) {
        }

        /** Eine eigene Einladung wurde beantwortet. */
        default void answered(final Invitation invitation, final boolean accepted) {
        }

        /** Der Chat wurde geleert. */
        default void cleared() {
        }

        /** Der Anschluss wurde aus der Lobby entfernt. */
        default void removed(final String reason) {
        }
    }

    /** Ein Chateintrag; {@code from} leer bei Systemmeldungen, {@code guest} = ohne Konto. */
    public record Message(long id, Instant time, String from, boolean guest, String text, String kind) {
    }

    /** Ein Lobbyteilnehmer. Ohne {@code account} ist es ein Gast. */
    public static final class Member {

        /**
         * Local members get a random 16-hex-character id from newId. Peer members get the id their
         * node reported, or node/nick when none was sent.
         */
        private final String id;
        /**
         * Null marks a guest; for an account member join also copies it into nick.
         */
        private final String account;
        /**
         * node and nodeName are set only for peer members built by remoteMember; remote() just
         * tests node for null.
         */
        private final String node;
        private final String nodeName;
        private final Listener listener;
        /**
         * Stays null until named: join sets it for accounts, name() for guests, remoteMember for
         * peer members. It is volatile so a write on one thread is seen by lookups and list builds
         * on others.
         */
        private volatile String nick;
        /**
         * An empty string means free, and busy() relies on it never being null, which is why
         * playing() and remoteMember turn null into empty.
         */
        private volatile String playing = "";
        /**
         * Millisecond send times of this member's recent chat messages, oldest first; say trims
         * and appends while holding this deque's monitor.
         */
        private final Deque<Long> recent = new ArrayDeque<>();

        /**
         * Builds a local member: node and nodeName stay null, so remote() is false.
         */
        Member(final String id, final String account, final Listener listener) {
            this(id, account, null, null, listener);
        }

        private Member(final String id, final String account, final String node, final String nodeName,
                       final Listener listener) {
            this.id = id;
            this.account = account;
            this.node = node;
            this.nodeName = nodeName;
            this.listener = listener;
        }

        public String id() {
            return id;
        }

        public String account() {
            return account;
        }

        /** {@code true} für einen Gast ohne Konto. */
        public boolean guest() {
            return account == null;
        }

        /** Die Node-Kennung eines entfernten Mitglieds, sonst {@code null}. */
        public String node() {
            return node;
        }

        public String nodeName() {
            return nodeName;
        }

        public boolean remote() {
            return node != null;
        }

        public String nick() {
            return nick;
        }

        public boolean named() {
            return nick != null;
        }

        /** Das Spiel, das dieses Mitglied gerade spielt (leer = frei). */
        public String playing() {
            return playing;
        }

        /** {@code true}, solange ein Spiel läuft. */
        public boolean busy() {
            return !playing.isEmpty();
        }

        /** Anzeigename mit Gast- und Node-Zusatz. */
        public String display() {
            // An unnamed member shows as ?. A guest nick Fox on a node named Hall shows as Fox
            // (Gast)@Hall, and an account member of this node as its bare nick.
            if (nick == null) {
                return "?";
            }
            final String name = guest() ? nick + " (Gast)" : nick;
            return remote() ? name + "@" + nodeName : name;
        }
    }

    /**
     * One GameNet per Kernel object; entries are only ever added, by of().
     */
    private static final Map<Kernel, GameNet> INSTANCES = new ConcurrentHashMap<>();
    /** Zufallsquelle für die Kennungen. */
    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    /** Name der Firewall-Regel und des Bus-Dienstes. */
    public static final String FIREWALL_RULE = "gamenet";

    /**
     * Null only with the test constructor; broadcastPresence, relayChat and syncRemote check it
     * and return early, leaving a purely local lobby.
     */
    private final Kernel kernel;
    private final Registry registry;
    /**
     * Local connections by member id, unnamed guests included; several entries can share one nick
     * when an account has more than one window open.
     */
    private final Map<String, Member> members = new ConcurrentHashMap<>();
    /**
     * Bounded to HISTORY entries and guarded by this, like nextMessage.
     */
    private final Deque<Message> history = new ArrayDeque<>();
    /**
     * Holds open invitations both sent from here and received from peers. An entry goes when it is
     * answered here, when a peer's answer arrives, or when a local side of it leaves.
     */
    private final Map<String, Invitation> invitations = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so the forEach in post runs over a snapshot, and the unregister action
     * returned by watch can run at any time without disturbing it.
     */
    private final List<Runnable> watchers = new CopyOnWriteArrayList<>();
    /**
     * Next chat id. It is only read and incremented inside post's synchronized block, starts at 1
     * and is never reset, not even by clearChat.
     */
    private long nextMessage = 1;

    /** Für Tests: ohne Kernel und ohne Netz. */
    GameNet(final Registry registry) {
        // Without a kernel there is no bus binding, no firewall rule and no peer sync.
        this.kernel = null;
        this.registry = registry;
    }

    /**
     * Binds receive under FIREWALL_RULE first so peers can reach this lobby, then adds the
     * firewall rule. The first syncRemote runs on a worker, so construction, and with it of(),
     * never waits for peers.
     */
    private GameNet(final Kernel kernel, final Registry registry) {
        this.kernel = kernel;
        this.registry = registry;
        kernel.bus().bind(FIREWALL_RULE, this::receive);
        allowThroughFirewall();
        kernel.workers().submit(this::syncRemote);
    }

    /**
     * Adds an inbound allow rule only when a Firewall extension exists and has no rule of this
     * name yet. An existing rule is kept unchanged, and a RuntimeException from save leaves the
     * lobby running without one.
     */
    private void allowThroughFirewall() {
        kernel.extension(Firewall.class).ifPresent(firewall -> {
            if (firewall.rule(FIREWALL_RULE).isPresent()) {
                return; // vorhandene Regel bleibt
            }
            try {
                firewall.save(new FirewallRule(FIREWALL_RULE,
                        "Game-Net (Mitspieler im Synapse-Net)", true,
                        FirewallRule.Direction.IN, FirewallRule.Action.ALLOW,
                        "syn*", "bus", "*", FIREWALL_RULE, false, firewall.nextOrder()));
            } catch (final RuntimeException e) {
                // Firewall nicht beschreibbar: dann ohne Regel
            }
        });
    }

    /** Der <b>eine</b> Lobby-Dienst dieses Kernels. */
    public static GameNet of(final Kernel kernel) {
        // computeIfAbsent on a ConcurrentHashMap runs the constructor at most once per kernel,
        // even if first calls race, so the bus binding and firewall setup happen once.
        return INSTANCES.computeIfAbsent(kernel, k -> new GameNet(k, k.registry()));
    }

    /** Ein neuer Anschluss tritt ein; {@code account} leer = Gast. */
    public Member join(final String account, final Listener listener) {
        // A null or blank account makes a guest; any other string becomes both the account and,
        // below, the nick.
        final Member member = new Member(newId(),
                account == null || account.isBlank() ? null : account, listener);
        // Mit Konto ist das Konto der Name.
        if (member.account != null) {
            member.nick = member.account;
        }
        // Weitere offene Fenster derselben Person werden nicht angesagt.
        final boolean already = member.nick != null && byNick(member.nick).isPresent();
        // The duplicate check above runs before this put, so byNick can only find another window.
        // A second window of account fox therefore adds no arrival notice, but still triggers
        // changed() and a join broadcast.
        members.put(member.id, member);
        // Guests stay silent and absent from members(viewer) until name() gives them a nick; until
        // then only readers() counts them.
        if (!member.guest()) {
            if (!already) {
                system(member.nick + " ist da.");
            }
            changed();
            broadcastPresence("join", member);
        }
        return member;
    }

    /** Ein Gast wählt seinen Namen; Kontonamen und reservierte Namen sind ausgeschlossen. */
    public synchronized void name(final Member member, final String wanted, final java.util.function.Predicate<String> isAccount) {
        // Synchronized, so two guests cannot both pass the uniqueness loop for the same nick at
        // the same time.
        if (!member.guest()) {
            throw new IllegalArgumentException("Mit Konto heißt du wie dein Konto.");
        }
        // Null becomes empty and then fails the pattern. Inner whitespace runs collapse to one
        // space, so "  Red   Fox " is checked as "Red Fox".
        final String nick = wanted == null ? "" : wanted.strip().replaceAll("\\s+", " ");
        // NICK wants a letter or digit first, a letter, digit, _ or . last, and 0 to 18 letters,
        // digits, spaces, _, . or - in between. So "ab" passes, while "a" and "ab-" fail.
        if (!NICK.matcher(nick).matches()) {
            throw new IllegalArgumentException("2 bis 20 Zeichen: Buchstaben, Ziffern, Leerzeichen, _ . -");
        }
        // The caller's predicate is asked with the name as typed and lower-cased, so a guest
        // cannot take an account's name in either form.
        if (isAccount.test(nick) || isAccount.test(nick.toLowerCase(java.util.Locale.ROOT))) {
            throw new IllegalArgumentException("„" + nick + "“ ist der Name eines Kontos – bitte einen anderen wählen.");
        }
        if (nick.equalsIgnoreCase("system") || nick.equalsIgnoreCase("admin")) {
            throw new IllegalArgumentException("Dieser Name ist reserviert.");
        }
        // Only local members are compared, ignoring case; peer members in remoteMembers are not
        // checked.
        for (final Member other : members.values()) {
            if (other != member && other.nick != null && other.nick.equalsIgnoreCase(nick)) {
                throw new IllegalArgumentException("„" + nick + "“ ist gerade vergeben.");
            }
        }
        // before is null on a guest's first name, which is announced as an arrival; later choices
        // are announced as a rename from the old nick.
        final String before = member.nick;
        member.nick = nick;
        system(before == null ? member.display() + " ist da." : before + " heißt jetzt " + nick + ".");
        changed();
        // Peers receive a name action and replace their entry for this member id with one under
        // the new nick.
        broadcastPresence("name", member);
    }

    /** Ein Anschluss geht; angesagt wird nur, wenn niemand mit demselben Namen bleibt. */
    public void leave(final Member member) {
        // A second leave for the same member stops here, so there are no duplicate notices or
        // broadcasts.
        if (members.remove(member.id) == null) {
            return;
        }
        // Compares by identity and drops every invitation this member sent or received, so a later
        // answer to one of them finds nothing.
        invitations.values().removeIf(invitation -> invitation.from() == member || invitation.to() == member);
        // Unnamed guests vanish silently. A named member is announced and broadcast only when no
        // remaining local member has exactly the same nick (case-sensitive), for example when the
        // last of two windows of one account closes.
        if (member.named() && sameNameStillHere(member).isEmpty()) {
            system(member.display() + " ist gegangen.");
            broadcastPresence("leave", member);
        }
        // Runs even when the departure is not announced, so the remaining members refresh their
        // lists.
        changed();
    }

    /**
     * Called after the member was removed from members, so it can only find other connections.
     */
    private java.util.Optional<Member> sameNameStillHere(final Member member) {
        return members.values().stream().filter(other -> member.nick.equals(other.nick)).findFirst();
    }

    /**
     * Die benannten Mitglieder, lokal und entfernt; je Name nur einer (ein gerade spielender gewinnt).
     * Freunde zuerst, dann Konten vor Gästen, dann nach Namen.
     */
    public List<Member> members(final String viewer) {
        // The friend set is loaded only for a given viewer; with a null viewer every member counts
        // as a non-friend.
        final Set<String> friends = viewer == null ? Set.of() : friends(viewer);
        // Schlüssel je Person: lokal der Name, entfernt Node und Name.
        final Map<String, Member> byName = new java.util.LinkedHashMap<>();
        for (final Member member : members.values()) {
            if (member.named()) {
                // A local key is just the lower-cased nick, so all windows of one person collapse
                // into one entry. Peer keys include the node, so equal nicks on different nodes
                // are both listed.
                final String key = member.remote() ? member.node() + "/" + member.nick.toLowerCase(java.util.Locale.ROOT)
                        : member.nick.toLowerCase(java.util.Locale.ROOT);
                // On a key clash the entry already kept stays only if it is busy; otherwise the
                // later one replaces it. With two idle windows, which one is shown depends on map
                // iteration order.
                byName.merge(key, member, (a, b) -> a.busy() ? a : b);
            }
        }
        // Peer entries are merged under the same node/nick key they carry in remoteMembers.
        for (final Member remote : remoteMembers.values()) {
            if (remote.named()) {
                final String key = remote.node() + "/" + remote.nick.toLowerCase(java.util.Locale.ROOT);
                byName.merge(key, remote, (a, b) -> a.busy() ? a : b);
            }
        }
        final List<Member> named = new ArrayList<>(byName.values());
        // Boolean keys sort false first: members whose account is in the viewer's friend set come
        // first, then account members before guests, then by lower-cased nick. For example, friend
        // Owl, account Ant and guest Elk sort as Owl, Ant, Elk.
        named.sort(java.util.Comparator
                .comparing((Member member) -> member.account == null || !friends.contains(member.account))
                .thenComparing(Member::guest)
                .thenComparing(member -> member.nick.toLowerCase(java.util.Locale.ROOT)));
        return named;
    }

    // ─── Abgleich mit den Peers im Synapse-Net ──────

    /** Mitglieder anderer Nodes, Schlüssel Node und Name. */
    private final Map<String, Member> remoteMembers = new ConcurrentHashMap<>();

    /** Meldet Eintritt, Namen, Austritt oder Spielstand eines lokalen Mitglieds an alle Peers. */
    private void broadcastPresence(final String action, final Member member) {
        // Without a kernel there is neither a node id nor a bus, so nothing is sent.
        if (kernel == null) {
            return;
        }
        // The body carries everything the receiving handlePresence needs to build or update its
        // entry, including this node's id for the key and its name for display.
        final Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("action", action);
        body.put("id", member.id());
        body.put("nick", member.nick());
        body.put("account", member.account());
        body.put("guest", member.guest());
        body.put("playing", member.playing());
        body.put("node", kernel.nodeId());
        body.put("nodeName", kernel.nodeName());
        sendToAllPeers("presence", body);
    }

    /** Leitet eine Chatnachricht an alle Peers weiter. */
    private void relayChat(final String from, final boolean guest, final String text) {
        if (kernel == null) {
            return;
        }
        final Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("from", from);
        body.put("guest", guest);
        body.put("text", text);
        sendToAllPeers("say", body);
    }

    /** Schickt eine Anfrage an den Game-Net-Dienst jedes Peers; Fehler werden ignoriert. */
    private void sendToAllPeers(final String topic, final Map<String, Object> body) {
        // Without a NetworkApi extension there are no known peers, and the message is dropped.
        final Optional<NetworkApi> network = kernel.extension(NetworkApi.class);
        if (!network.isPresent()) {
            return;
        }
        for (final de.dn.synapse.net.Peer peer : network.get().peers()) {
            // One worker task per peer, so the caller never waits and an unreachable peer,
            // blocking for up to ASK (3 seconds), delays no other. Only BusException is caught
            // here.
            kernel.workers().submit(() -> {
                try {
                    kernel.bus().request(peer.id() + "/" + FIREWALL_RULE, topic, body, ASK);
                } catch (final de.dn.synapse.kernel.MessageBus.BusException e) {
                    // Peer nicht erreichbar: Meldung geht verloren
                }
            });
        }
    }

    /** Holt die Mitglieder aller Peers neu; Einträge von Nodes ohne Antwort fallen weg. */
    public void syncRemote() {
        if (kernel == null) {
            return;
        }
        final Optional<NetworkApi> network = kernel.extension(NetworkApi.class);
        if (!network.isPresent()) {
            return;
        }
        // All requests are submitted before any is awaited, so the total wait is about that of the
        // slowest peer, not the sum of all.
        final List<java.util.concurrent.Future<Map<String, Object>>> answers = new ArrayList<>();
        for (final de.dn.synapse.net.Peer peer : network.get().peers()) {
            answers.add(kernel.workers().submit(() -> kernel.bus().request(
                    peer.id() + "/" + FIREWALL_RULE, "members", Map.of(), ASK)));
        }
        // Collects the node ids that delivered at least one complete entry; the pruning at the end
        // keeps only their entries.
        final Set<String> seenNodes = new java.util.LinkedHashSet<>();
        for (final java.util.concurrent.Future<Map<String, Object>> answer : answers) {
            try {
                // answer.get() blocks until that worker finishes; a failed request surfaces as an
                // exception and the generic catch below skips that peer.
                final Object members = answer.get().get("members");
                if (!(members instanceof List<?> list)) {
                    continue;
                }
                for (final Object item : list) {
                    if (!(item instanceof Map<?, ?> map)) {
                        continue;
                    }
                    // An entry without nick, node or id is skipped and does not mark its node as
                    // seen.
                    final String nick = map.get("nick") == null ? null : String.valueOf(map.get("nick"));
                    if (nick == null || nick.isBlank()) {
                        continue;
                    }
                    final String node = map.get("node") == null ? null : String.valueOf(map.get("node"));
                    if (node == null || node.isBlank()) {
                        continue;
                    }
                    final String id = map.get("id") == null ? null : String.valueOf(map.get("id"));
                    if (id == null || id.isBlank()) {
                        continue;
                    }
                    final String nodeName = map.get("nodeName") == null ? node : String.valueOf(map.get("nodeName"));
                    seenNodes.add(node);
                    // Only a Boolean true counts as guest, and a guest's account is dropped even
                    // if sent, so guest() and a null account always agree.
                    final boolean guest = Boolean.TRUE.equals(map.get("guest"));
                    final String account = guest || map.get("account") == null
                            ? null : String.valueOf(map.get("account"));
                    final String playing = map.get("playing") == null ? "" : String.valueOf(map.get("playing"));
                    // Replaces any entry under the same node/nick key with a freshly built Member.
                    remoteMembers.put(node + "/" + nick.toLowerCase(java.util.Locale.ROOT),
                            remoteMember(id, node, nodeName, nick, account, playing));
                }
            } catch (final InterruptedException e) {
                // Restores the interrupt flag and stops reading. The pruning below still runs, so
                // nodes not read yet drop out of the list.
                Thread.currentThread().interrupt();
                break;
            } catch (final Exception e) {
                // Peer hat nicht geantwortet: seine Mitglieder fallen weg
            }
        }
        // Nodes ohne Antwort fallen aus der Liste.
        remoteMembers.keySet().removeIf(key -> !seenNodes.contains(key.substring(0, key.indexOf('/'))));
    }

    /**
     * Builds a peer member with NO_LISTENER, so notifications addressed to it do nothing. A null
     * playing is stored as empty so busy() keeps working.
     */
    private Member remoteMember(final String id, final String node, final String nodeName,
                                final String nick, final String account, final String playing) {
        final Member member = new Member(id, account, node, nodeName, NO_LISTENER);
        member.nick = nick;
        member.playing = playing == null ? "" : playing;
        return member;
    }

    /** Listener für Mitglieder anderer Nodes, die hier nichts empfangen. */
    private static final Listener NO_LISTENER = new Listener() {
    };

    /** Beantwortet Bus-Anfragen der Peers: members, presence, say, invite und answer. */
    java.util.Map<String, Object> receive(final de.dn.synapse.kernel.Message message) {
        final java.util.Map<String, Object> body = message.body();
        // Dispatches on the topic, and every branch returns a map; an unknown topic gets ok false
        // plus a reason instead of an exception.
        if ("members".equals(message.topic())) {
            // Nur lokale Mitglieder mit Namen.
            final List<Object> list = new ArrayList<>();
            // Unnamed guests are left out, as in members(viewer); each entry carries this node's
            // id so the asking side can build its node/nick key.
            for (final Member member : members.values()) {
                if (member.named()) {
                    final java.util.Map<String, Object> entry = new java.util.LinkedHashMap<>();
                    entry.put("id", member.id());
                    entry.put("nick", member.nick());
                    entry.put("account", member.account());
                    entry.put("guest", member.guest());
                    entry.put("playing", member.playing());
                    entry.put("node", kernel.nodeId());
                    entry.put("nodeName", kernel.nodeName());
                    list.add(entry);
                }
            }
            return java.util.Map.of("members", list);
        }
        if ("presence".equals(message.topic())) {
            handlePresence(body);
            return java.util.Map.of("ok", true);
        }
        if ("say".equals(message.topic())) {
            // Sender and text go through clean just like local input, and an empty sender is shown
            // as ?.
            final String sender = clean(body.get("from") == null ? null : String.valueOf(body.get("from")));
            final String from = sender.isEmpty() ? "?" : sender;
            final boolean guest = Boolean.TRUE.equals(body.get("guest"));
            final String text = clean(body.get("text") == null ? null : String.valueOf(body.get("text")));
            // Empty text is acknowledged without posting. Other text is posted without the rate
            // limit and with relay off, so it is not forwarded again and cannot bounce between
            // nodes.
            if (text.isEmpty()) {
                return java.util.Map.of("ok", true);
            }
            // Von Peers kommende Nachrichten werden nicht erneut weitergeleitet.
            post(from, guest, text, "user", false);
            return java.util.Map.of("ok", true);
        }
        if ("invite".equals(message.topic())) {
            handleRemoteInvite(body);
            return java.util.Map.of("ok", true);
        }
        if ("answer".equals(message.topic())) {
            handleRemoteAnswer(body);
            return java.util.Map.of("ok", true);
        }
        return java.util.Map.of("ok", false, "reason", "unbekannt: " + message.topic());
    }

    /** Eintritt, Namenswechsel, Austritt oder Spielstand eines Mitglieds anderer Nodes. */
    private void handlePresence(final java.util.Map<String, Object> body) {
        // A missing action becomes empty and falls into the default branch; a missing node becomes
        // ?.
        final String action = body.get("action") == null ? "" : String.valueOf(body.get("action"));
        final String nick = body.get("nick") == null ? null : String.valueOf(body.get("nick"));
        if (nick == null || nick.isBlank()) {
            return;
        }
        final String id = body.get("id") == null ? null : String.valueOf(body.get("id"));
        final String node = body.get("node") == null ? "?" : String.valueOf(body.get("node"));
        final String nodeName = body.get("nodeName") == null ? node : String.valueOf(body.get("nodeName"));
        final boolean guest = Boolean.TRUE.equals(body.get("guest"));
        final String account = guest ? null
                : (body.get("account") == null ? null : String.valueOf(body.get("account")));
        final String playing = body.get("playing") == null ? "" : String.valueOf(body.get("playing"));
        // Uses the same node/nick key as syncRemote, so presence updates and full syncs address
        // the same entry.
        final String key = node + "/" + nick.toLowerCase(java.util.Locale.ROOT);
        switch (action) {
            case "join", "name" -> {
                // A missing id falls back to the key itself, so a later name action can still
                // match this entry by id.
                final String remoteId = id == null || id.isBlank() ? node + "/" + nick.toLowerCase(java.util.Locale.ROOT) : id;
                final Member remote = remoteMember(remoteId, node, nodeName, nick, account, playing);
                // On a rename the old entry is found by node and member id rather than by nick,
                // because the message carries only the new nick.
                if ("name".equals(action)) {
                    remoteMembers.values().removeIf(other -> node.equals(other.node()) && remoteId.equals(other.id()));
                }
                remoteMembers.put(node + "/" + nick.toLowerCase(java.util.Locale.ROOT), remote);
                // Only a join is announced in the chat here; a rename just updates the lists.
                if ("join".equals(action)) {
                    system(remote.display() + " ist da.");
                }
                changed();
            }
            case "leave" -> {
                // Only an entry that was actually removed is announced, so repeated leave messages
                // stay silent.
                if (remoteMembers.remove(key) != null) {
                    system(nick + "@" + nodeName + " ist gegangen.");
                    changed();
                }
            }
            case "playing" -> {
                // A playing update for an unknown member is ignored; the member turns up with its
                // current state at the next join or syncRemote.
                final Member existing = remoteMembers.get(key);
                if (existing != null) {
                    existing.playing = playing;
                    changed();
                }
            }
            default -> { }
        }
    }

    /** Eine Einladung von einem Peer an ein lokales Mitglied. */
    private void handleRemoteInvite(final java.util.Map<String, Object> body) {
        // Only a missing recipient aborts; other missing fields get defaults: sender ?, game ?,
        // mode items.
        final String fromNick = body.get("from") == null ? "?" : String.valueOf(body.get("from"));
        final String toNick = body.get("to") == null ? null : String.valueOf(body.get("to"));
        if (toNick == null) {
            return;
        }
        // The recipient is looked up among local members only, ignoring case; the first window
        // with that nick receives the invitation.
        final java.util.Optional<Member> target = byNick(toNick);
        if (target.isEmpty()) {
            return; // kein Mitglied mit diesem Namen
        }
        final Member to = target.get();
        // A busy recipient drops the invitation, and the inviter gets no answer.
        if (to.busy()) {
            return; // spielt gerade
        }
        final String game = body.get("game") == null ? "?" : String.valueOf(body.get("game"));
        final String mode = body.get("mode") == null ? "items" : String.valueOf(body.get("mode"));
        final String node = body.get("node") == null ? "?" : String.valueOf(body.get("node"));
        final String nodeName = body.get("nodeName") == null ? node : String.valueOf(body.get("nodeName"));
        final String id = body.get("id") == null ? null : String.valueOf(body.get("id"));
        // "id" is the inviter's invitation id: the answer and the match go by it. The inviter
        // is the member known from the peer's presence, with its own member id.
        final Member known = remoteMembers.get(node + "/" + fromNick.toLowerCase(java.util.Locale.ROOT));
        // Falls back to a new member keyed like a remoteMembers entry, with the nick also used as
        // account, so it counts as an account member.
        final Member from = known != null ? known : remoteMember(
                node + "/" + fromNick.toLowerCase(java.util.Locale.ROOT), node, nodeName, fromNick, fromNick, "");
        // Stored under the inviter's id when one was sent, so answer later sends that id back and
        // the inviter's node finds its own entry.
        final Invitation invitation = new Invitation(id == null || id.isBlank() ? newId() : id, from, to, game, mode);
        invitations.put(invitation.id(), invitation);
        notifyQuietly(() -> to.listener.invited(invitation));
    }

    /** Antwort eines Peers auf eine von hier verschickte Einladung. */
    private void handleRemoteAnswer(final java.util.Map<String, Object> body) {
        // Removing the entry first means a duplicate or late answer finds nothing and is ignored.
        final String invitationId = body.get("id") == null ? null : String.valueOf(body.get("id"));
        if (invitationId == null) {
            return;
        }
        final boolean accepted = Boolean.TRUE.equals(body.get("accepted"));
        final Invitation invitation = invitations.remove(invitationId);
        if (invitation == null) {
            return; // schon beantwortet oder verfallen
        }
        // from is the local inviter whose invite created this entry; its listener receives the
        // outcome.
        notifyQuietly(() -> invitation.from().listener.answered(invitation, accepted));
    }

    /** Wie viele Anschlüsse noch ohne Namen mitlesen. */
    public int readers() {
        // Counts local connections without a nick, that is guests who have not yet called name;
        // peer members are never counted.
        return (int) members.values().stream().filter(member -> !member.named()).count();
    }

    public java.util.Optional<Member> byId(final String id) {
        // A local id is a direct map lookup, while a peer id needs a scan of remoteMembers.
        final Member local = members.get(id);
        if (local != null) {
            return Optional.of(local);
        }
        return remoteMembers.values().stream().filter(member -> member.id.equals(id)).findFirst();
    }

    /** Sucht ein lokales Mitglied nach Namen, ohne Groß-/Kleinschreibung. */
    public java.util.Optional<Member> byNick(final String nick) {
        // Searches local members only; when several windows share a nick, the first in map order
        // wins.
        return members.values().stream()
                .filter(member -> member.nick != null && member.nick.equalsIgnoreCase(nick))
                .findFirst();
    }

    /** Der Chatverlauf. */
    public synchronized List<Message> history() {
        // The copy is taken under the same lock post uses, so a caller never sees a half-trimmed
        // deque.
        return List.copyOf(history);
    }

    // ─── Chat ──────────────────────────────────────────────────────────────

    /** Ein Mitglied schreibt; höchstens {@link #BURST} Nachrichten pro {@link #BURST_WINDOW}. Ohne Namen nicht erlaubt. */
    public void say(final Member member, final String text) {
        // Unnamed guests may read but not write.
        if (!member.named()) {
            throw new IllegalStateException("Erst einen Namen wählen.");
        }
        final String clean = clean(text);
        if (clean.isEmpty()) {
            return;
        }
        final long now = System.currentTimeMillis();
        synchronized (member.recent) {
            // Timestamps older than BURST_WINDOW are dropped first. With sends at 0, 1, 2, 3 and 4
            // s, a sixth at 5 s is refused, while one at 10.001 s passes because the 0 s entry is
            // then 10001 ms old and gets dropped. A refused attempt adds no timestamp, and an
            // entry exactly 10000 ms old still counts.
            while (!member.recent.isEmpty() && now - member.recent.peekFirst() > BURST_WINDOW) {
                member.recent.pollFirst();
            }
            if (member.recent.size() >= BURST) {
                throw new IllegalStateException("Langsamer bitte – höchstens " + BURST + " Nachrichten in "
                        + (BURST_WINDOW / 1000) + " Sekunden.");
            }
            member.recent.addLast(now);
        }
        // Posting happens after the lock on recent is released, so listener work never holds up
        // this member's next rate check.
        post(member.nick, member.guest(), clean, "user");
    }

    /** Schreibt im Namen eines Kontos, ohne Ratenbremse. */
    public void sayAs(final String account, final String text) {
        // Posts as a non-guest under the given name, with no name or rate check; the text is still
        // cleaned and relayed to peers.
        final String clean = clean(text);
        if (!clean.isEmpty()) {
            post(account, false, clean, "user");
        }
    }

    /** Systemeintrag ohne Absender. */
    public void system(final String text) {
        // An empty sender with kind system marks a notice; post never relays it, so each node
        // writes its own notices.
        post("", false, text, "system");
    }

    /** Leert den Chat und meldet das allen Anschlüssen. */
    public void clearChat(final String by) {
        // Only the clear itself is locked. Listeners hear about it afterwards, and then the notice
        // is posted, making it the first entry of the new history.
        synchronized (this) {
            history.clear();
        }
        for (final Member member : members.values()) {
            notifyQuietly(member.listener::cleared);
        }
        system("Der Chat wurde von " + by + " geleert.");
    }

    /**
     * The default for local posts: user messages go on to peers.
     */
    private void post(final String from, final boolean guest, final String text, final String kind) {
        post(from, guest, text, kind, true);
    }

    /**
     * Legt eine Nachricht in den Verlauf (die letzten {@link #HISTORY}), benachrichtigt alle Anschlüsse und
     * Beobachter und leitet Nutzernachrichten bei {@code relay} an die Peers weiter.
     */
    private void post(final String from, final boolean guest, final String text, final String kind, final boolean relay) {
        final Message message;
        // Id, timestamp, append and trim share one lock, so ids follow history order; with HISTORY
        // at 200, the 201st message pushes out the oldest.
        synchronized (this) {
            message = new Message(nextMessage++, Instant.now(), from, guest, text, kind);
            history.addLast(message);
            while (history.size() > HISTORY) {
                history.pollFirst();
            }
        }
        // Listeners and watchers run after the lock is released, so other threads can post
        // meanwhile. Watchers run for every entry, system notices included.
        for (final Member member : members.values()) {
            notifyQuietly(() -> member.listener.message(message));
        }
        watchers.forEach(Runnable::run);
        // Nur Nutzernachrichten gehen an die Peers; Systemeinträge entstehen dort selbst.
        if (relay && "user".equals(kind)) {
            relayChat(from, guest, text);
        }
    }

    /**
     * Null becomes empty. Control characters other than newline and tab are removed, then every
     * whitespace run, newlines and tabs included, becomes one space and the ends are stripped, so
     * "  hi\n\n you " becomes "hi you".
     */
    static String clean(final String text) {
        if (text == null) {
            return "";
        }
        final String one = text.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").replaceAll("\\s+", " ").strip();
        // Longer text is cut to MAX_TEXT characters plus an ellipsis, so a result can be 501
        // characters long.
        return one.length() > MAX_TEXT ? one.substring(0, MAX_TEXT) + "…" : one;
    }

    // ─── Freundesliste je Konto (in der Registry) ──

    /** Die Freunde dieses Kontos, in der Reihenfolge des Hinzufügens. */
    public java.util.Set<String> friends(final String account) {
        // Friends are stored as one comma-joined string; a missing key reads as empty and gives an
        // empty set.
        final String value = registry.getString(FRIENDS + key(account), "");
        final java.util.Set<String> set = new java.util.LinkedHashSet<>();
        // "x, y,,z" gives x, y, z in that order, with blank parts dropped and names stripped.
        for (final String name : value.split(",")) {
            if (!name.isBlank()) {
                set.add(name.strip());
            }
        }
        return set;
    }

    /** Fügt einen Freund hinzu oder entfernt ihn. */
    public void friend(final String account, final String other, final boolean on) {
        // Both names must be given and differ (case-sensitive); other is not checked against
        // existing accounts.
        if (account == null || other == null || account.equals(other)) {
            throw new IllegalArgumentException("Freunde gibt es nur zwischen zwei Konten.");
        }
        // Reads, changes and writes back the whole list; adding a present friend or removing an
        // absent one rewrites the same value.
        final java.util.Set<String> set = friends(account);
        if (on) {
            set.add(other);
        } else {
            set.remove(other);
        }
        registry.put(FRIENDS + key(account), String.join(",", set));
        // Calls changed() so listeners re-read members(viewer), whose friends-first order depends
        // on this list.
        changed();
    }

    /** Registerschlüssel aus dem Kontonamen (andere Zeichen werden zu {@code _}). */
    private static String key(final String account) {
        // Everything except ASCII letters, digits, dot, underscore and hyphen becomes _, so "a
        // b+c" gives "a_b_c".
        return account.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // ─── Einladungen ────────────────────────────────────────────────────────

    /** Lädt ein Mitglied zu einem Spiel ein; entfernte Mitglieder über den Bus. */
    public Invitation invite(final Member from, final Member to, final String game, final String mode) {
        // Checks run in this order: both named, not the same person, invitee free, inviter free,
        // invitee still present.
        if (!from.named() || !to.named()) {
            throw new IllegalStateException("Erst einen Namen wählen.");
        }
        // Comparing nicks as well as identity also refuses an invitation to another window of
        // oneself.
        if (from == to || from.nick.equalsIgnoreCase(to.nick)) {
            throw new IllegalStateException("Mit dir selbst spielst du allein – unter „Allein spielen“.");
        }
        if (to.busy()) {
            throw new IllegalStateException(to.display() + " spielt gerade " + to.playing + ".");
        }
        if (from.busy()) {
            throw new IllegalStateException("Erst das laufende Spiel beenden.");
        }
        // A local invitee is looked up by id and a peer invitee by its node/nick key. For local
        // members remoteKey returns an empty string, which no remoteMembers key equals.
        if (!members.containsKey(to.id) && !remoteMembers.containsKey(remoteKey(to))) {
            throw new IllegalStateException(to.display() + " ist nicht mehr da.");
        }
        // Stored here under a new id for both kinds of invitee; a peer invitee's node keeps this
        // id and sends it back with its answer.
        final Invitation invitation = new Invitation(newId(), from, to, game, mode);
        invitations.put(invitation.id(), invitation);
        if (to.remote()) {
            final java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("id", invitation.id());
            body.put("from", from.nick());
            body.put("to", to.nick());
            body.put("game", game);
            body.put("mode", mode);
            body.put("node", kernel.nodeId());
            body.put("nodeName", kernel.nodeName());
            // Sent on a worker without waiting. If the peer cannot be reached, the entry stays in
            // invitations until the inviter leaves.
            kernel.workers().submit(() -> {
                try {
                    kernel.bus().request(to.node() + "/" + FIREWALL_RULE,
                            "invite", body, ASK);
                } catch (final de.dn.synapse.kernel.MessageBus.BusException e) {
                    // Peer nicht erreichbar: Einladung geht verloren
                }
            });
        } else {
            notifyQuietly(() -> to.listener.invited(invitation));
        }
        return invitation;
    }

    /**
     * Beantwortet eine Einladung. Eine Zusage an einen lokalen Einladenden, der gegangen ist oder gerade spielt,
     * wird dem Antwortenden als Absage gemeldet.
     *
     * @return ob die Antwort zugestellt wurde
     */
    public boolean answer(final String invitationId, final Member by, final boolean accepted) {
        // Removing first means each invitation can be answered once; by must be the very Member
        // object that was invited.
        final Invitation invitation = invitations.remove(invitationId);
        if (invitation == null || invitation.to() != by) {
            return false;
        }
        final Member from = invitation.from();
        // Only a local inviter's state is known here; a peer inviter is never treated as gone.
        final boolean inviterGone = !from.remote() && (from.busy() || !members.containsKey(from.id));
        // An acceptance to a busy or departed local inviter is reported back to by as declined and
        // is not delivered, while a decline is still passed on.
        if (accepted && inviterGone) {
            notifyQuietly(() -> by.listener.answered(invitation, false));
            return false;
        }
        if (from.remote()) {
            final java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            // invitationId is the inviter's own id, kept by handleRemoteInvite, so
            // handleRemoteAnswer on that node finds its entry.
            body.put("id", invitationId);
            body.put("accepted", accepted);
            kernel.workers().submit(() -> {
                try {
                    kernel.bus().request(from.node() + "/" + FIREWALL_RULE,
                            "answer", body, ASK);
                } catch (final de.dn.synapse.kernel.MessageBus.BusException e) {
                    // Peer nicht erreichbar: Antwort geht verloren
                }
            });
        } else {
            notifyQuietly(() -> from.listener.answered(invitation, accepted));
        }
        return true;
    }

    /** Schlüssel eines entfernten Mitglieds in {@code remoteMembers}, für lokale leer. */
    private static String remoteKey(final Member member) {
        // Local members have no entry in remoteMembers; the empty string matches no key there,
        // since every key contains a slash.
        if (!member.remote()) {
            return "";
        }
        return member.node() + "/" + member.nick.toLowerCase(java.util.Locale.ROOT);
    }

    /** Setzt das laufende Spiel eines Mitglieds (leer = frei). */
    public void playing(final Member member, final String game) {
        // Null is stored as empty, meaning free; the change reaches local lists and goes to peers
        // as a playing action.
        member.playing = game == null ? "" : game;
        changed();
        broadcastPresence("playing", member);
    }

    public void free(final Member member) {
        playing(member, "");
    }

    /** Entfernt ein lokales Mitglied aus der Lobby und meldet ihm, von wem. */
    public boolean remove(final String nick, final String by) {
        // Only local members are found by nick; when several windows share it, only the first
        // match is removed.
        final java.util.Optional<Member> found = byNick(nick);
        if (found.isEmpty()) {
            return false;
        }
        final Member member = found.get();
        // The removed notice goes out first; leave then drops invitations and announces the
        // departure as usual.
        notifyQuietly(() -> member.listener.removed("Von " + by + " aus der Lobby entfernt."));
        leave(member);
        return true;
    }

    /** Registriert einen Beobachter für neue Nachrichten; das Ergebnis meldet ihn wieder ab. */
    public Runnable watch(final Runnable onMessage) {
        // The returned action removes this exact Runnable from the list; running it twice is
        // harmless because the second removal finds nothing.
        watchers.add(onMessage);
        return () -> watchers.remove(onMessage);
    }

    /**
     * Tells local listeners only that something changed, without details; peer members carry
     * NO_LISTENER and are not in members anyway.
     */
    private void changed() {
        for (final Member member : members.values()) {
            notifyQuietly(member.listener::members);
        }
    }

    /**
     * Catches RuntimeException only, so one failing listener does not stop the loop over the
     * others; other throwables still propagate.
     */
    private static void notifyQuietly(final Runnable call) {
        try {
            call.run();
        } catch (final RuntimeException e) {
            // Ein fehlerhafter Listener stört die anderen nicht
        }
    }

    /** Wartezeit für Bus-Anfragen an Peers. */
    private static final java.time.Duration ASK = java.time.Duration.ofSeconds(3);

    /**
     * Eight bytes from SecureRandom, formatted as 16 lowercase hex digits.
     */
    private static String newId() {
        final byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return java.util.HexFormat.of().formatHex(bytes);
    }
}
