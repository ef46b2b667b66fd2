/*
 * Runs the Game-Net lobby app: a window with a member list, an open chat, Blockfall invitations
 * and solo Blockfall. `open` builds one `Lobby` per desktop session. It joins `GameNet` as a
 * listener, takes a Blockfall seat once the member has a nick, and replays the chat history. From
 * then on, GameNet and Blockfall callbacks update the UI through `context.access`. An invitation
 * goes out via `net.invite`; the invitee's `invited` box answers via `net.answer` and starts as
 * guest, while the inviter's `answered` starts as host. `BlockfallMatch` then runs the game and
 * calls back through its `Host`. Closing runs, in order: leave the match, close any solo window,
 * release the seat, leave the net.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.blockfall.Blockfall;
import de.dn.synapse.blockfall.BlockfallMatch;
import de.dn.synapse.gamenet.GameNet;
import de.dn.synapse.notify.Notifications;
import de.dn.synapse.server.Admins;
import de.dn.synapse.ui.BlockfallView;
import de.dn.synapse.ui.ChatLog;
import de.dn.synapse.ui.Forms;

import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Game-Net – a lobby where people find someone to play with. It has a
 * member list, an open chat for everyone and invitations to two-player
 * Blockfall, plus solo Blockfall modes.
 *
 * Accounts see their friends (★) on top of the member list. Without an account
 * you read along and may pick a nick to join in; members who are free can be
 * invited to Blockfall, members who are playing cannot.
 */
public final class GameNetApp implements OsApp {

    /**
     * Formats chat message times as hours and minutes in the server's default zone; used only in
     * `show`.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault());
    /** Kind of the invitation that opens Blockfall. */
    private static final String BLOCKFALL = "blockfall";

    /**
     * Chooses between the account lobby and the account-less variant; it decides the app id and
     * whether `open` passes an account to the lobby.
     */
    private final boolean visitor;

    /**
     * The default variant is the lobby for a logged-in account.
     */
    public GameNetApp() {
        this(false);
    }

    /**
     * @param visitor a visitor without account: reads along and may join
     *                with a nick.
     */
    public GameNetApp(boolean visitor) {
        this.visitor = visitor;
    }

    @Override
    public String id() {
        // Gives the two variants distinct ids; the id is also handed to the lobby as `appId`,
        // which notifications use as the app they open.
        return visitor ? "public.gamenet" : "gamenet";
    }

    @Override
    public String title() {
        return "Game-Net";
    }

    @Override
    public String icon() {
        return "🎮";
    }

    @Override
    public boolean singleInstance() {
        return true;
    }

    /**
     * The notification target for a visitor, derived from the id of its
     * session.
     */
    public static String visitorNotices(Session session) {
        // Builds the notice target from the session id; for a session id "s1" the target is
        // "~visitor-s1". The lobby uses this target when it has no account.
        return "~visitor-" + session.id();
    }

    @Override
    public Window open(AppContext context) {
        // A visitor gets a null account, so everything account-bound (friends, records, admin) is
        // switched off; only the lobby's window is returned to the shell.
        return new Lobby(context, visitor ? null : context.user(), id()).window;
    }

    /** One desktop session in the Game-Net (registered as listener). */
    private static final class Lobby implements GameNet.Listener, Blockfall.Seat {

        private final AppContext context;
        private final String account;
        private final String appId;
        private final GameNet net;
        private final Blockfall hub;
        /**
         * This session's entry in the GameNet, returned by `net.join`; its id also forms the
         * Blockfall user "gn-" plus id.
         */
        private final GameNet.Member member;
        /** The own Blockfall player of this lobby member. */
        private final Blockfall.Player me;
        /** Runs the two-player games. */
        private final BlockfallMatch match;
        /** Where notices go: the account, or the visitor target of the session. */
        private final String noticeUser;
        /** Whether kicking from the lobby is offered. */
        private final boolean admin;

        /**
         * Assigned late in the constructor, after `net.join` has already registered this lobby;
         * callbacks arriving before that find it null, which `refresh` guards against.
         */
        private final Window window;
        private final Box people = Box.vertical().gap(2).testId("gn-members");
        private final Label readers = new Label("").variant("muted").testId("gn-readers");
        private final ChatLog chat = new ChatLog().testId("gn-chat");
        private final Box compose = Box.horizontal().gap(8).align("end").testId("gn-compose");
        private final Label status = new Label("").variant("muted").testId("gn-status");
        /** Invitations waiting for an answer. */
        private final Box invitations = Box.vertical().gap(6).testId("gn-invitations");
        /**
         * The two-player mode sent with the next invitation; it starts as "klassisch" and is
         * changed only by the mode buttons.
         */
        private String chosenMode = "klassisch";
        /**
         * Insertion order keeps the mode buttons in the order of the loop in the constructor.
         */
        private final Map<String, Button> modeButtons = new LinkedHashMap<>();
        private final Box who = Box.horizontal().gap(10).align("center").testId("gn-me");
        /** user id of a seat → nick, for game event texts. */
        private final Map<String, String> names = new HashMap<>();
        /** Friends that were online at the last refresh (join notices). */
        private Set<String> friendsOnline;
        /** The window of a running solo game; null between solo games. */
        private Window soloWindow;

        /** The highest message id already rendered (log replay + live pushes). */
        private long shownUpTo;
        /**
         * Starts as a no-op, so `close` and `removed` can run it even if no seat was ever taken;
         * `hub.sit` replaces it with the call that gives the seat up.
         */
        private Runnable unsit = () -> { };

        /**
         * Order matters: the member must exist before the Blockfall player id, notice target and
         * match can be derived from it. The window must exist before history is shown and
         * `refresh` runs.
         */
        Lobby(AppContext context, String account, String appId) {
            this.context = context;
            this.account = account;
            this.appId = appId;
            this.net = GameNet.of(context.kernel());
            this.hub = Blockfall.of(context.kernel());
            this.member = net.join(account, this);
            // The "gn-" prefix is three characters, which `record` strips again with
            // `substring(3)` to find the member.
            this.me = hub.me("gn-" + member.id());
            this.noticeUser = account == null ? visitorNotices(context.session()) : account;
            // Only accounts can be admins; a visitor lobby never offers kicking.
            this.admin = account != null && Admins.isAdmin(context.kernel().registry(), account);
            // Host callbacks tie the match to the lobby. `name` uses the nicks stored in `start`
            // and falls back to the raw user id. `began` minimises the lobby. `ended` frees the
            // member and shows the window again if it is still attached. `recorded` hands the
            // result to `record`.
            this.match = new BlockfallMatch(context, hub, me, new BlockfallMatch.Host() {
                @Override
                public String name(Blockfall.Player player) {
                    return names.getOrDefault(player.user(), player.user());
                }

                @Override
                public void began() {
                    window.minimised(true);
                }

                @Override
                public void ended() {
                    net.free(member);
                    if (window.isAttached()) {
                        window.minimised(false);
                    }
                }

                @Override
                public String recorded(Blockfall.Player mine, long myScore,
                        Blockfall.Player other, long otherScore,
                        Blockfall.Player winner, boolean host) {
                    return GameNetApp.Lobby.this.record(other, myScore, otherScore,
                            winner, host);
                }
            });
            // only members with a nick take a Blockfall seat
            if (member.named()) {
                // An unnamed member sits later, in the join action of `fillCompose`.
                this.unsit = hub.sit(me.user(), this);
            }

            Box sidebar = Box.vertical(who, new Label("Im Game-Net").variant("heading"),
                    people, readers).gap(8).testId("gn-sidebar");
            Box center = Box.vertical(chat, compose, status).gap(8).testId("gn-center");

            // Each mode button sets `chosenMode` and reselects all buttons, so only the clicked
            // one stays marked.
            for (String[] mode : new String[][] {
                    { "klassisch", "Klassisch" }, { "items", "Mit Items" } }) {
                Button button = Button.of(mode[0].equals("items") ? "star" : "grid-view", mode[1])
                        .variant("text").selected(mode[0].equals(chosenMode))
                        .testId("gn-mode-" + mode[0]);
                button.onClick(event -> {
                    chosenMode = mode[0];
                    modeButtons.forEach((m, b) -> b.selected(m.equals(chosenMode)));
                });
                modeButtons.put(mode[0], button);
            }
            // games column: invitations, two-player Blockfall and the solo modes
            Box games = Box.vertical(
                    new Label("Spiele").variant("heading"), invitations,
                    Box.vertical(
                            new Label("Blockfall zu zweit").variant("strong"),
                            Box.horizontal(modeButtons.values().toArray(Button[]::new))
                                    .gap(2).testId("gn-modes"),
                            new Label("In der Liste bei jemandem auf ▶ tippen – "
                                            + "wer gerade spielt, kann nicht eingeladen werden.")
                                    .variant("muted")).gap(6).testId("gn-two"),
                    Box.vertical(
                            new Label("Allein spielen").variant("strong"),
                            soloButtons()).gap(6).testId("gn-alone"))
                    .gap(14).testId("gn-games");

            // The layout has three columns: sidebar with member list, chat with compose row, and
            // the games column.
            this.window = new Window("Game-Net").icon("🎮").position(120, 50).size(1060, 640)
                    .minSize(620, 440).testId("gn-window")
                    .content(Box.horizontal(sidebar, center, games).gap(0).testId("gn-layout"));

            // Both closing the window and disposing the context lead to `close`.
            window.onClose(event -> {
                close();
                window.closeWindow();
            });
            context.onDispose(this::close);

            // With an empty history, a welcome line appears and `shownUpTo` stays 0.
            List<GameNet.Message> past = net.history();
            if (past.isEmpty()) {
                chat.add("info", "Willkommen im Game-Net! Hier triffst du andere zum Spielen –"
                        + " schreib einfach los.");
            }
            for (GameNet.Message existing : past) {
                show(existing);
            }
            // The last replayed id becomes the high-water mark. If the history ends at id 42, a
            // pushed message 42 is dropped and 43 is shown.
            shownUpTo = past.isEmpty() ? 0 : past.get(past.size() - 1).id();

            // The compose row and member list are filled only now that every field they read is
            // set.
            fillCompose();
            refresh();
        }

        /** Leaves the lobby and closes a running solo game. */
        private void close() {
            // The match is left first so the opponent gets the departure reason before the seat
            // and membership go away.
            match.leave("hat das Game-Net verlassen");
            if (soloWindow != null && soloWindow.isAttached()) {
                soloWindow.closeWindow();
            }
            unsit.run();
            net.leave(member);
        }

        /** The compose row depends on whether a name was chosen yet. */
        private void fillCompose() {
            // Without a nick, the compose row offers a nick field and a join button instead of the
            // message input.
            if (!member.named()) {
                TextField nick = Forms.bound(new TextField().placeholder("Dein Spitzname")
                        .testId("gn-nick"));
                Button join = Button.of("login", "Mitmachen").variant("primary")
                        .testId("gn-join");
                // `net.name` signals a rejected nick with `IllegalArgumentException`, whose
                // message is shown in the status line. The predicate makes any name matching an
                // existing username count as taken. On success the seat is taken, and the compose
                // row is rebuilt, now taking the named branch.
                Runnable take = () -> {
                    try {
                        // existing usernames cannot be taken as nicks
                        net.name(member, nick.value(),
                                name -> context.services().users().findByUsername(name).isPresent());
                        this.unsit = hub.sit(me.user(), this);
                        status.text("");
                        fillCompose();
                        refresh();
                    } catch (IllegalArgumentException e) {
                        status.text(e.getMessage());
                    }
                };
                join.onClick(event -> take.run());
                nick.onSubmit(event -> take.run());
                compose.setContent(nick, join);
                who.setContent(
                        BlockfallApp.avatar("?"),
                        Box.vertical(new Label("Du liest mit").variant("strong"),
                                new Label("Wähle unten einen Spitznamen, um zu schreiben"
                                        + " und zu spielen.").variant("muted")).gap(0));
                return;
            }
            // Named members get the message field and send button, and their nick and guest state
            // appear in the `who` box.
            TextField input = Forms.bound(new TextField().placeholder("Nachricht an alle")
                    .testId("gn-input"));
            Button send = Button.of("send", "Senden").variant("tonal").testId("gn-send");
            Runnable say = () -> {
                // A null field value counts as empty, and blank text is not sent at all.
                String text = input.value() == null ? "" : input.value();
                if (text.isBlank()) {
                    return;
                }
                try {
                    net.say(member, text);
                    input.value("");
                    status.text("");
                } catch (IllegalStateException e) {
                    status.text(e.getMessage());
                }
            };
            send.onClick(event -> say.run());
            input.onSubmit(event -> say.run());
            compose.setContent(input, send);
            who.setContent(
                    BlockfallApp.avatar(member.nick()),
                    Box.vertical(new Label(member.nick()).variant("strong"),
                            new Label(member.guest() ? "Gast" : "angemeldet")
                                    .variant(member.guest() ? "chip-guest" : "muted")).gap(2));
        }

        /** Appends one message to the chat (log or live). */
        private void show(GameNet.Message message) {
            // System messages show as info lines without sender or time.
            if ("system".equals(message.kind())) {
                chat.add("info", message.text());
                return;
            }
            // own messages show as user bubbles
            boolean own = member.named() && message.from().equals(member.nick())
                    && message.guest() == member.guest();
            // The sender header is nick, an optional guest mark, a dot and the time, then the text
            // on its own line. A guest "x" writing at 14:05 shows "x (Gast) · 14:05" above the
            // text.
            chat.add(own ? "user" : "agent", message.from()
                    + (message.guest() ? " (Gast)" : "") + " · "
                    + TIME.format(message.time()) + "\n" + message.text());
        }

        @Override
        public void message(GameNet.Message message) {
            // Pushed messages at or below the high-water mark were already shown by the replay;
            // newer ones raise the mark and are appended.
            context.access(() -> {
                // `member` is null when a push arrives during `net.join`, before the constructor
                // has assigned it.
                if (member == null || message.id() <= shownUpTo) {
                    return; // log already replayed this message
                }
                shownUpTo = message.id();
                show(message);
            });
        }

        @Override
        public void cleared() {
            // Clearing the chat leaves `shownUpTo` unchanged, so older ids stay suppressed.
            context.access(chat::clear);
        }

        @Override
        public void removed(String why) {
            // The lobby is shut down from outside: seat released, match left with a reason, the
            // reason shown as a warning, and the window closed if still attached.
            context.access(() -> {
                unsit.run(); // the seat goes with the lobby
                match.leave("wurde entfernt");
                context.shell().warn(why);
                if (window.isAttached()) {
                    window.closeWindow();
                }
            });
        }

        @Override
        public void members() {
            // Any change in membership rebuilds the whole list.
            context.access(this::refresh);
        }

        /**
         * Rebuilds the member list from scratch and, for accounts, posts a notice for each friend
         * who newly appears.
         */
        private void refresh() {
            if (member == null || window == null) {
                return; // not set up yet
            }
            // Visitors have no friends set, so every row goes under the plain header.
            Set<String> friends = account == null ? Set.of() : net.friends(account);
            List<GameNet.Member> list = net.members(account);
            people.removeAll();
            Set<String> online = new HashSet<>();
            boolean friendsShown = false;
            boolean othersShown = false;
            // A header is inserted before the first friend and before the first non-friend. Two
            // friends and one other give "Freunde", f1, f2, "Alle anderen", o1; no friends at all
            // gives "Alle" followed by everyone.
            for (GameNet.Member other : list) {
                boolean friend = other.account() != null && friends.contains(other.account());
                if (friend && !friendsShown) {
                    people.add(new Label("Freunde").variant("muted"));
                    friendsShown = true;
                } else if (!friend && !othersShown) {
                    people.add(new Label(friendsShown ? "Alle anderen" : "Alle").variant("muted"));
                    othersShown = true;
                }
                if (friend) {
                    online.add(other.account());
                }
                people.add(row(other, friend));
            }
            // The placeholder appears only when the list is empty, so no header was added.
            if (list.isEmpty()) {
                people.add(new Label("Noch niemand mit Namen da.").variant("muted"));
            }
            // Counts readers without a nick: 0 shows nothing, 1 uses the singular sentence, and 3
            // gives "3 weitere lesen mit."
            int reading = net.readers();
            readers.text(reading == 0 ? ""
                    : reading == 1 ? "1 weitere Person liest mit." : reading + " weitere lesen mit.");
            // notices for friends who just came online
            if (account != null) {
                // Only friends were collected into `online`, so only friends can raise these
                // notices.
                for (String name : online) {
                    // Nothing is posted before the first refresh has recorded the baseline, so
                    // friends already online when the window opens raise no notice.
                    if (friendsOnline != null && !friendsOnline.contains(name)) {
                        notice("Dein Freund " + name + " ist im Game-Net", "", "info");
                    }
                }
                // Stores this refresh as the baseline for the next comparison; an empty result is
                // stored as an immutable empty set rather than the mutable one.
                friendsOnline = online.isEmpty() ? Set.of() : online;
            }
        }

        /**
         * Builds one member row: avatar, name with friend star and self mark, state chip, and the
         * actions allowed for that member.
         */
        private Box row(GameNet.Member other, boolean friend) {
            // Self means a local member whose nick equals the own nick, ignoring case. While
            // unnamed, the own nick is null and compares as "".
            boolean self = !other.remote()
                    && other.nick().equalsIgnoreCase(member.nick() == null ? "" : member.nick());
            // remote members are keyed with their node
            String key = (other.remote() ? other.node() + "-" : "")
                    + other.nick().replaceAll("[^A-Za-z0-9_-]", "_");
            // Characters other than letters, digits, underscore and dash become underscores, and a
            // remote node prefixes the key: node "n1" with nick "a b" gives "n1-a_b".
            String displayName = other.display();
            Label name = new Label((friend ? "★ " : "") + displayName + (self ? " (du)" : ""))
                    .variant("strong");
            // Busy members show their game; free remote members show their node name; free local
            // ones show guest or plain free.
            String state = other.busy() ? "spielt " + other.playing()
                    : other.remote() ? "@" + other.nodeName() + " · frei"
                    : other.guest() ? "Gast · frei" : "frei";
            Box text = Box.vertical(name, new Label(state)
                    .variant(other.busy() ? "chip-busy" : "muted")).gap(0).testId("gn-member-text");

            Box actions = Box.horizontal().gap(0).align("center").testId("gn-member-actions");
            // No actions are offered on the own row.
            if (!self) {
                // the play symbol invites to the selected game mode;
                // busy targets cannot be invited
                Button invite = Button.of("play", "Einladen").variant("text").iconOnly()
                        .tooltip("Zu Blockfall einladen (" + BlockfallMatch.label(chosenMode) + ")")
                        .testId("gn-invite-" + key)
                        .enabled(member.named() && !other.busy() && !member.busy());
                // Invite is enabled only when this member has a nick and neither side is busy.
                invite.onClick(event -> invite(other));
                actions.add(invite);
                // friends are remembered per account, not per guest name
                if (!other.remote() && account != null && other.account() != null) {
                    Button star = Button.of("star", friend ? "Kein Freund mehr"
                                    : "Als Freund merken")
                            .variant("text").iconOnly()
                            .tooltip(friend ? "Kein Freund mehr" : "Als Freund merken")
                            .selected(friend).testId("gn-friend-" + key);
                    star.onClick(event -> {
                        // Toggles the stored friendship to the opposite of the state the row was
                        // built with.
                        net.friend(account, other.account(), !friend);
                        status.text(friend
                                ? other.nick() + " ist kein Freund mehr."
                                : other.nick() + " ist jetzt dein Freund.");
                    });
                    actions.add(star);
                }
                // admins may remove members who are not admins from the lobby
                if (!other.remote() && admin
                        && (other.account() == null
                        || !Admins.isAdmin(context.kernel().registry(), other.account()))) {
                    Button kick = Button.of("close", "Aus der Lobby entfernen")
                            .variant("text").iconOnly()
                            .tooltip("Aus der Lobby entfernen")
                            .testId("gn-kick-" + key);
                    // Removal is keyed by the target's nick and passes the acting admin's account.
                    kick.onClick(event -> net.remove(other.nick(), account));
                    actions.add(kick);
                }
            }
            return Box.horizontal(BlockfallApp.avatar(other.nick()), text, actions)
                    .gap(10).align("center").testId("gn-member-" + key);
        }

        /**
         * Sends an invitation for the currently selected mode; a refusal from the net arrives as
         * `IllegalStateException` and is shown in the status line.
         */
        private void invite(GameNet.Member other) {
            String mode = chosenMode;
            try {
                net.invite(member, other, BLOCKFALL, mode);
                status.text("Einladung an " + other.display() + " gesendet –"
                        + " Blockfall " + BlockfallMatch.label(mode) + ".");
            } catch (IllegalStateException e) {
                status.text(e.getMessage());
            }
        }

        // ---- invitations: the answer box in the games column ----

        @Override
        public void invited(GameNet.Invitation invitation) {
            // Adds an answer box for an incoming invitation, brings the lobby to the front and
            // posts a notice. Accepting while busy or in a match declines instead and says why. If
            // `net.answer` returns false, the invitation has lapsed; otherwise the game starts
            // with this side as guest.
            context.access(() -> {
                GameNet.Member from = invitation.from();
                Label text = new Label(from.display() + " lädt dich zu Blockfall ein – "
                        + BlockfallMatch.label(invitation.mode())).variant("strong");
                Button accept = Button.of("check", "Annehmen").variant("primary")
                        .testId("gn-accept");
                Button decline = Button.of("close", "Ablehnen").variant("text")
                        .testId("gn-decline");
                Box row = Box.vertical(text, Box.horizontal(accept, decline).gap(8))
                        .gap(6).testId("gn-invitation");
                accept.onClick(event -> {
                    invitations.remove(row);
                    if (member.busy() || match.active()) {
                        net.answer(invitation.id(), member, false);
                        status.text("Erst das laufende Spiel beenden.");
                    } else if (net.answer(invitation.id(), member, true)) {
                        start(from, invitation, false);
                    } else {
                        status.text("Die Einladung gilt nicht mehr.");
                    }
                });
                // Declining removes the box and answers false without any further message.
                decline.onClick(event -> {
                    invitations.remove(row);
                    net.answer(invitation.id(), member, false);
                });
                invitations.add(row);
                if (window.isAttached()) {
                    window.minimised(false); // to the front for the answer
                }
                notice(from.display() + " lädt dich zu Blockfall ein",
                        BlockfallMatch.label(invitation.mode()), "info");
            });
        }

        @Override
        public void answered(GameNet.Invitation invitation, boolean accepted) {
            context.access(() -> {
                if (invitation.from() != member) {
                    status.text("Die Einladung gilt nicht mehr.");
                    return;
                }
                if (!accepted) {
                    status.text(invitation.to().display() + " hat abgelehnt.");
                    notice(invitation.to().display() + " hat deine Einladung abgelehnt", "", "info");
                    return;
                }
                if (match.active() || member.busy()) {
                    return; // no second game while one is running
                }
                status.text(""); // leftovers from earlier attempts
                start(invitation.to(), invitation, true);
            });
        }

        /**
         * Starts the two-player game; the host announces it in the lobby.
         */
        private void start(GameNet.Member other, GameNet.Invitation invitation, boolean host) {
            // Remote opponents get a player built with their node; local ones come from the hub.
            // Both use the "gn-" plus member id scheme that `record` relies on.
            Blockfall.Player them = other.remote()
                    ? new Blockfall.Player("gn-" + other.id(), other.node(), other.nodeName())
                    : hub.me("gn-" + other.id());
            // Stores both display names under their Blockfall user ids, for the `name` callback.
            names.put(me.user(), member.display());
            names.put(them.user(), other.display());
            // Marks the member as playing; `Host.ended` frees it again.
            net.playing(member, "Blockfall");
            // the lobby hears who started what with whom
            if (host) {
                // Only the host announces the game, so each game is posted once.
                net.system(member.display() + " und " + other.display()
                        + " spielen Blockfall " + BlockfallMatch.label(invitation.mode()) + ".");
            }
            // Both sides pass the invitation id and mode, so the two ends refer to the same game.
            match.begin(them, invitation.id(), invitation.mode(), host);
        }

        /**
         * Records a two-player result (only on the host side) and returns the
         * win tallies of both accounts; empty without two accounts.
         */
        private String record(Blockfall.Player other, long myScore, long otherScore,
                Blockfall.Player winner, boolean host) {
            // Looks the opponent up by stripping the "gn-" prefix. Without both accounts no tally
            // is kept, and the text is empty.
            GameNet.Member them = net.byId(other.user().substring(3)).orElse(null);
            if (account == null || them == null || them.account() == null) {
                return "";
            }
            // Results are stored under account-keyed players, not the per-session "gn-" seat
            // players; the winner is mapped by comparing it with the own seat.
            Blockfall.Player mine = hub.me(account);
            Blockfall.Player theirs = hub.me(them.account());
            Blockfall.Player won = winner == null ? null
                    : winner.same(me) ? mine : theirs;
            // Only the host writes the result, so a game counts once, while both sides read the
            // stats.
            if (host) {
                hub.record(mine, myScore, theirs, otherScore, won);
            }
            Blockfall.Stats a = hub.stats(mine);
            Blockfall.Stats b = hub.stats(theirs);
            // Example result: "Bilanz: a 3 von 5 · b 2 von 5".
            return "Bilanz: " + account + " " + a.wins() + " von " + a.games()
                    + " · " + them.account() + " " + b.wins() + " von " + b.games();
        }

        // ---- solo play inside the Game-Net -------------------------------

        /** One row per solo mode: button and hint. */
        private Box soloButtons() {
            // Builds one button per entry of the solo mode map, in its iteration order, each with
            // its hint below or an empty label if none exists.
            Box rows = Box.vertical().gap(6);
            for (Map.Entry<String, String> mode : Blockfall.SOLO_MODES.entrySet()) {
                String id = mode.getKey();
                Button button = Button.of("play", mode.getValue()).variant("tonal")
                        .testId("gn-solo-" + id);
                button.onClick(event -> openSolo(id));
                rows.add(Box.vertical(button,
                        new Label(Blockfall.SOLO_HINTS.getOrDefault(id, "")).variant("muted"))
                        .gap(2).testId("gn-solo-row"));
            }
            return rows;
        }

        /** Opens a solo game in a second window. */
        private void openSolo(String soloMode) {
            // A solo game needs a nick and no running two-player game.
            if (!member.named()) {
                status.text("Erst einen Spitznamen wählen.");
                return;
            }
            if (match.active()) {
                status.text("Erst das Spiel zu zweit beenden.");
                return;
            }
            // Closes an earlier solo window first, so only one solo game runs at a time.
            if (soloWindow != null && soloWindow.isAttached()) {
                soloWindow.closeWindow(); // one solo game at a time
            }
            String name = Blockfall.SOLO_MODES.get(soloMode);
            // Without an account, nothing is recorded and no personal best is shown.
            Blockfall.Player scored = account == null ? null : hub.me(account);
            String best = scored == null ? "" : bestText(scored, soloMode);
            BlockfallView view = new BlockfallView(member.nick(), "", soloMode)
                    .solo(true).best(best).testId("bf-solo-board");
            // The seed lies from 1 to `Integer.MAX_VALUE`: `nextInt` yields 0 up to MAX−1, and
            // adding 1 shifts that up by one.
            view.on(BlockfallView.READY, event -> view.start(
                    new SecureRandom().nextInt(Integer.MAX_VALUE) + 1L, soloMode));
            view.on(BlockfallView.FINISHED, event -> finishSolo(view, scored, soloMode,
                    BlockfallView.data(event)));

            Window solo = new Window("Blockfall – " + name).icon("grid-view")
                    .position(140, 40).size(620, 680).minSize(360, 480)
                    .testId("bf-solo-window").content(view);
            // Only the current solo window frees the member and restores the lobby; an older
            // window closing leaves a newer one's state alone.
            solo.onClose(event -> {
                if (soloWindow == solo) {
                    soloWindow = null;
                    net.free(member);
                    if (window.isAttached()) {
                        window.minimised(false);
                    }
                }
                solo.closeWindow();
            });
            soloWindow = solo;
            // The member is marked as playing before the solo window opens, and the lobby is
            // minimised after it.
            net.playing(member, "Blockfall (allein)");
            context.shell().open(solo.focusOnOpen(1));
            window.minimised(true);
        }

        /**
         * A solo game ended: records the result for accounts and shows the end
         * overlay with the own best.
         */
        private void finishSolo(BlockfallView view, Blockfall.Player scored, String soloMode,
                Map<String, Object> data) {
            // Missing or non-numeric values count as 0, and `number` narrows every value to an
            // int.
            long score = number(data.get("score"));
            int lines = number(data.get("lines"));
            long time = number(data.get("time"));
            boolean completed = Boolean.TRUE.equals(data.get("completed"));
            // `recordSolo` reports whether this run set a new record; visitors never record.
            boolean record = scored != null
                    && hub.recordSolo(scored, soloMode, score, lines, time, completed);
            // Time-ranked modes show "lines in time" when completed, or how far the player got out
            // of 100 lines; other modes lead with points, then lines and time.
            String text = Blockfall.ranksByTime(soloMode)
                    ? (completed ? lines + " Reihen in " + clock(time)
                    : "Raus nach " + lines + " von 100 Reihen")
                    + " · " + BlockfallMatch.points(score) + " Punkte"
                    : BlockfallMatch.points(score) + " Punkte · "
                    + lines + " Reihen · " + clock(time);
            // The best is read again after recording, so a new record shows up right away.
            String best = scored == null ? "" : bestText(scored, soloMode);
            view.best(best);
            // The title prefers "Neuer Rekord!" over "Geschafft!" over "Vorbei". The old record
            // line is added only when no new record was set and a best exists.
            view.end(null, record ? "Neuer Rekord!" : completed ? "Geschafft!" : "Vorbei",
                    text + (!record && !best.isEmpty() ? "\nDein Rekord: " + best : ""));
        }

        /** The own personal best of a solo mode as popup text. */
        private String bestText(Blockfall.Player player, String soloMode) {
            // No best gives "". Time-ranked modes show only a stored time, or "" without one;
            // other modes show the score as points.
            Blockfall.SoloBest best = hub.soloBest(player, soloMode);
            if (best == null) {
                return "";
            }
            if (Blockfall.ranksByTime(soloMode)) {
                return best.hasTime() ? clock(best.timeMs()) : "";
            }
            return BlockfallMatch.points(best.score()) + " Punkte";
        }

        private static String clock(long ms) {
            // Turns milliseconds into minutes, seconds and tenths: 83456 ms gives 834 tenths, then
            // "1:23,4". Negative input becomes "0:00,0".
            long tenths = Math.max(0, ms / 100L);
            return (tenths / 600L) + ":" + String.format("%02d", (tenths / 10L) % 60L)
                    + "," + (tenths % 10L);
        }

        private static int number(Object value) {
            // Any `Number` is narrowed to int; anything else, null included, gives 0.
            return value instanceof Number number ? number.intValue() : 0;
        }

        private void notice(String title, String text, String level) {
            // Notices go to the account or the visitor target, and opening one opens this app's
            // id.
            Notifications.of(context.kernel()).post(noticeUser,
                    Notifications.notice(title).text(text).level(level).icon("🎮")
                            .opens(appId, ""));
        }

        // ---- Blockfall.Seat ----

        @Override
        public boolean busy() {
            // The seat is busy exactly when the lobby member is busy.
            return member.busy();
        }

        @Override
        public boolean listed() {
            // The seat reports itself as not listed to the hub.
            return false;
        }

        /**
         * Left empty: in the lobby, invitations arrive through `GameNet`'s `invited` instead.
         */
        @Override
        public void invited(Blockfall.Player from, String gameId, String gameMode) {
        }

        /**
         * Left empty: answers arrive through `GameNet`'s `answered` instead.
         */
        @Override
        public void answered(Blockfall.Player from, String gameId, boolean accepted) {
        }

        @Override
        public void event(Blockfall.Player from, String gameId, String type,
                Map<String, Object> data) {
            // Game events from the hub go straight to the running match.
            match.event(from, gameId, type, data);
        }
    }
}
