/*
 * Builds the Blockfall lobby window for a logged-in user and connects it to the kernel's shared
 * Blockfall hub. open() hands off to a per-window Session. The Session registers itself with the
 * hub as a seat, refreshes the player list every six seconds, and on dispose removes the seat,
 * stops the timer and leaves any match. Outgoing invites are sent on worker threads and remember
 * the invite id, mode and recipient, so only the matching answer starts a match as host. Accepting
 * an inbound invite starts it as the invited side, and solo rounds open in their own window and
 * record their results with the hub.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.blockfall.Blockfall;
import de.dn.synapse.blockfall.BlockfallMatch;
import de.dn.synapse.kernel.MessageBus;
import de.dn.synapse.ui.BlockfallView;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * <em>Blockfall</em> as a desktop app. The lobby window has two halves:
 *
 * <ul>
 *   <li><b>Allein spielen</b> &ndash; the solo modes, each with the own
 *       record and the current leader.</li>
 *   <li><b>Zu zweit</b> &ndash; the players seated in a Blockfall lobby,
 *       on this node and on other nodes; whoever accepts an invite opens
 *       the match.</li>
 * </ul>
 *
 * The match between two players is run by {@link BlockfallMatch}.
 */
public final class BlockfallApp implements OsApp {

    @Override
    public String id() {
        return "blockfall";
    }

    @Override
    public String title() {
        return "Blockfall";
    }

    @Override
    public String icon() {
        return "grid-view";
    }

    @Override
    public boolean singleInstance() {
        return true;
    }

    /**
     * The frame is built first so the anonymous notice and the full lobby share the same size,
     * position and test id; only the content differs.
     */
    @Override
    public Window open(AppContext context) {
        Window lobby =
                new Window(title())
                        .icon(icon())
                        .position(200, 60)
                        .size(760, 680)
                        .minSize(380, 460)
                        .testId("bf-lobby");
        if (context.user().isBlank()) {
            // Playing needs a logged-in user.
            return lobby.content(
                    new Label("Blockfall braucht eine Anmeldung.").testId("bf-anonymous"));
        }
        return new Session(context, lobby).build();
    }

    /** The avatar chip of a player: initial on a colour ramp slot. */
    static Label avatar(String user) {
        // A null or blank user falls back to "?"; otherwise the first character is upper-cased
        // with the root locale, so the result does not depend on the server's default language.
        String initial = user == null || user.isBlank() ? "?" : user.substring(0, 1).toUpperCase(Locale.ROOT);
        // floorMod keeps the slot in 0 to 5 even for a negative hash code, e.g. a hash of -7 gives
        // slot 5; a null user always lands in slot 0.
        return new Label(initial).variant("avatar-" + Math.floorMod(user == null ? 0 : user.hashCode(), 6));
    }

    /** One window session: the lobby, its seat and at most one match. */
    private static final class Session implements Blockfall.Seat {

        private final AppContext context;
        private final Window lobby;
        /**
         * The kernel's Blockfall hub: player lists, invites, answers, statistics and solo records
         * all go through it.
         */
        private final Blockfall hub;
        /**
         * This session's player, resolved once from the logged-in user; the same object is used to
         * filter the player list and to send every invite and answer.
         */
        private final Blockfall.Player me;

        // The lobby view.
        private final Box playerList = Box.vertical().gap(6).testId("bf-players");
        private final Box invitations = Box.vertical().gap(6).testId("bf-invitations");
        private final Label lobbyStatus = new Label().variant("muted").testId("bf-lobby-status");
        private final Label ownStats = new Label().testId("bf-own-stats");
        private final Box ranking = Box.vertical().gap(2).testId("bf-ranking");

        /**
         * Mode offered by the next outgoing invite; only the mode buttons change it, and invite()
         * reads it at click time.
         */
        private String chosenMode = "klassisch";
        /**
         * Insertion-ordered, so the buttons render in the order build() adds them, and the click
         * handler can reselect them by mode id.
         */
        private final Map<String, Button> modeButtons = new LinkedHashMap<>();

        // The solo half: local bests, and the open solo window.
        private final Map<String, Label> soloBest = new LinkedHashMap<>();
        /**
         * Null while no solo round is open; the close handler compares against it by identity, so
         * a replaced window cannot clear its successor.
         */
        private Window soloWindow;

        // The at most one match.
        private BlockfallMatch match;

        // The outgoing invite.
        private volatile String pendingInvite = "";
        /**
         * The three pending fields are written on a worker thread in invite() and read inside
         * context.access in answered(), hence volatile; an empty pendingInvite means no invite is
         * awaiting an answer.
         */
        private volatile String pendingMode = "klassisch";
        private volatile Blockfall.Player pendingTo;

        /**
         * Creates the one BlockfallMatch this session reuses for every two-player round; its Host
         * callbacks tie each round back to the lobby window and the statistics panels.
         */
        Session(AppContext context, Window lobby) {
            this.context = context;
            this.lobby = lobby;
            this.hub = Blockfall.of(context.kernel());
            this.me = hub.me(context.user());
            this.match = new BlockfallMatch(context, hub, me, new BlockfallMatch.Host() {
                @Override
                public String name(Blockfall.Player player) {
                    // Opponents are named by their plain user name.
                    return player.user();
                }

                @Override
                public void began() {
                    // The lobby steps down while the match plays.
                    lobby.minimised(true);
                    // Refreshing right away disables every invite button, because match.active()
                    // is now true.
                    refreshPlayers();
                }

                @Override
                public void ended() {
                    // The lobby may already be detached when a match ends after the window was
                    // closed, so it is only restored while it is still attached.
                    if (lobby.isAttached()) {
                        lobby.minimised(false);
                    }
                    refreshPlayers();
                }

                @Override
                public String recorded(
                        Blockfall.Player mine,
                        long myScore,
                        Blockfall.Player other,
                        long theirScore,
                        Blockfall.Player won,
                        boolean host) {
                    // Two players on the same node share one scoreboard,
                    // so there only the host records the round.
                    if (host || !other.node().equals(mine.node())) {
                        hub.record(mine, myScore, other, theirScore, won);
                    }
                    // The returned line shows both players' totals after this round, each built by
                    // line(), for example "<user> 3 von 5 gewonnen (Bestwert …)", joined by a
                    // middle dot.
                    showStats();
                    return "Bilanz: "
                            + line(mine, hub.stats(mine))
                            + " \u00b7 "
                            + line(other, hub.stats(other));
                }
            });
        }

        /**
         * Creates the mode toggles, seats this session in the hub, starts the refresh timer and
         * registers cleanup before assembling the layout; the seat and the timer live until the
         * context disposes the window.
         */
        Window build() {
            // Two-player modes.
            for (String[] mode : new String[][] {
                {"klassisch", "Klassisch"},
                {"items", "Mit Items"},
            }) {
                // The items mode gets the star icon and classic the grid icon; the button that
                // starts selected is the one matching chosenMode.
                Button button =
                        Button.of(
                                        mode[0].equals("items") ? "star" : "grid-view",
                                        mode[1])
                                .variant("text")
                                .selected(mode[0].equals(chosenMode))
                                .testId("bf-mode-" + mode[0]);
                // Each click updates every button, so exactly one toggle shows as selected at a
                // time.
                button.onClick(click -> {
                    chosenMode = mode[0];
                    modeButtons.forEach((id, b) -> b.selected(id.equals(chosenMode)));
                });
                modeButtons.put(mode[0], button);
            }
            Button refresh =
                    Button.of("refresh", "Aktualisieren")
                            .variant("text")
                            .iconOnly()
                            .tooltip("Spieler neu suchen")
                            .testId("bf-refresh");
            refresh.onClick(click -> refreshPlayers());

            // sit registers this session as the seat the hub calls back into (invited, answered,
            // event, busy); the returned Runnable undoes that and runs on dispose.
            Runnable unsit = hub.sit(me.user(), this);
            // A fixed delay of six seconds with no initial delay, so the list is filled at once;
            // ticks after the UI session has closed do nothing.
            ScheduledFuture<?> timer =
                    context.services()
                            .scheduler()
                            .scheduleWithFixedDelay(
                                    () -> {
                                        if (context.session().isClosed()) {
                                            return;
                                        }
                                        refreshPlayers();
                                    },
                                    0,
                                    6,
                                    TimeUnit.SECONDS);
            context.onDispose(() -> {
                // Passing false lets a refresh that is already running finish instead of being
                // interrupted.
                timer.cancel(false);
                unsit.run();
                // Closing the lobby leaves a running match with notice.
                match.leave("hat Blockfall geschlossen");
            });

            // soloCards must run before showStats, because showStats fills the record labels that
            // soloCards stores in soloBest.
            Box solo = soloCards();
            showStats();
            // From top to bottom: heading, received invitations, solo cards, the two-player
            // section with mode toggles and refresh, own statistics beside the leaderboard, and a
            // firewall note whose text depends on hub.reachable().
            Box content =
                    Box.vertical(
                                    Box.vertical(
                                                    new Label("Blockfall").variant("heading"),
                                                    new Label(
                                                                    "Fallende Bl\u00f6cke \u2013 allein gegen die Uhr "
                                                                            + "oder zu zweit \u00fcber das Synapse-Net.")
                                                            .variant("muted"))
                                            .gap(2)
                                            .testId("bf-head"),
                                    // Invitations received.
                                    invitations,
                                    Box.vertical(new Label("Allein spielen").variant("heading"), solo)
                                            .gap(8)
                                            .testId("bf-solo"),
                                    Box.vertical(
                                                    Box.horizontal(
                                                                    new Label("Zu zweit").variant("heading"),
                                                                    Box.horizontal(
                                                                                    modeButtons
                                                                                            .values()
                                                                                            .toArray(Button[]::new))
                                                                            .gap(2)
                                                                            .testId("bf-modes"),
                                                                    refresh)
                                                            .gap(8)
                                                            .align("center")
                                                            .testId("bf-two-head"),
                                                    playerList,
                                                    lobbyStatus)
                                            .gap(8)
                                            .testId("bf-two"),
                                    Box.horizontal(
                                                    Box.vertical(
                                                                    new Label("Deine Bilanz").variant("strong"),
                                                                    ownStats)
                                                            .gap(4)
                                                            .testId("bf-own-card"),
                                                    Box.vertical(
                                                                    new Label("Bestenliste").variant("strong"),
                                                                    ranking)
                                                            .gap(4)
                                                            .testId("bf-ranking-card"))
                                            .gap(12)
                                            .testId("bf-totals"),
                                new Label(
                                                hub.reachable()
                                                        ? "Mitspieler anderer Knoten erreichen dich über die "
                                                                + "Firewall-Regel \u201eBlockfall\u201c (nur dieses Spiel)."
                                                        : "Die Firewall-Regel \u201eBlockfall\u201c ist aus: "
                                                                + "nur Spieler auf diesem Knoten können dich einladen.")
                                        .variant("muted")
                                        .testId("bf-firewall"))
                            .gap(18)
                            .padding(4)
                            .testId("bf-lobby-layout");
            return lobby.content(content);
        }

        /**
         * True while a two-player match runs or a solo window is open, so either kind of play
         * marks this seat as taken.
         */
        @Override
        public boolean busy() {
            return match.active() || soloWindow != null;
        }

        // ------------------------------------------------------------------
        // The lobby
        // ------------------------------------------------------------------

        private void refreshPlayers() {
            // The hub is queried on the calling thread (timer or UI); only the widget changes run
            // inside context.access.
            List<Blockfall.Listed> listed = hub.players();
            context.access(() -> {
                playerList.removeAll();
                // Counts the rows actually added. Because this player is skipped, a list that
                // holds only this player still shows the empty-state card.
                int shown = 0;
                for (Blockfall.Listed item : listed) {
                    Blockfall.Player player = item.player();
                    if (player.same(me)) {
                        continue; // never yourself
                    }
                    shown++;
                    Label name = new Label(player.user()).variant("strong");
                    Label where =
                            new Label("auf " + player.nodeName()).variant("muted");
                    Label state =
                            new Label(item.busy() ? "spielt gerade" : "frei")
                                    .variant(item.busy() ? "chip-busy" : "chip-free");
                    Button invite =
                            Button.of("send", "Einladen")
                                    .variant("tonal")
                                    .testId("bf-invite-" + player.user())
                                    // A busy player, or one while our own
                                    // match runs, is not invitable.
                                    .enabled(!item.busy() && !match.active());
                    // The player captured here is the one this row's button invites, even if later
                    // refreshes rebuild the list.
                    invite.onClick(click -> invite(player));
                    playerList.add(
                            Box.horizontal(avatar(player.user()),
                                            Box.vertical(name, where)
                                                    .gap(0)
                                                    .testId("bf-player-name"),
                                            state,
                                            invite)
                                    .gap(12)
                                    .align("center")
                                    .testId("bf-player-" + player.user()));
                }
                if (shown == 0) {
                    // Tell the user instead of showing an empty list.
                    playerList.add(
                            Box.vertical(
                                            new Label("Gerade niemand da").variant("strong"),
                                            new Label(
                                                            "Wer Blockfall öffnet – hier oder auf einem anderen "
                                                                    + "Knoten im Synapse-Net –, erscheint hier. Mit "
                                                                    + "Gästen und Chat spielst du im Game-Net.")
                                                    .variant("muted"))
                                    .gap(2)
                                    .testId("bf-nobody"));
                }
            });
        }

        private void invite(Blockfall.Player to) {
            // A fresh UUID per invite lets answered() tell this invite apart from any earlier one.
            String inviteId = UUID.randomUUID().toString();
            // The mode is captured now, so switching the toggle after clicking does not change
            // what this invite offers.
            String mode = chosenMode;
            lobbyStatus.text("Einladung an " + to.display() + " gesendet …");
            // The invite is sent off the UI thread.
            context.kernel()
                    .workers()
                    .submit(() -> {
                        try {
                            // The pending fields are set before the message goes out, so an answer
                            // that arrives quickly already finds them; a newer invite overwrites
                            // them, and an answer to the older one is then ignored.
                            pendingInvite = inviteId;
                            pendingMode = mode;
                            pendingTo = to;
                            hub.invite(me, to, inviteId, mode);
                        } catch (MessageBus.BusException e) {
                            // This runs on a worker thread, so the failure text reaches the status
                            // line through context.access.
                            context.access(() -> lobbyStatus.text(
                                    "Einladung nicht möglich: " + e.getMessage()));
                        }
                    });
        }

        // ------------------------------------------------------------------
        // Inbound seat callbacks
        // ------------------------------------------------------------------

        @Override
        public void invited(Blockfall.Player from, String inviteId, String mode) {
            // Built on the UI side; several invitation cards can stack up in the invitations box,
            // one per received invite.
            context.access(() -> {
                Label text =
                        new Label(from.display() + " lädt dich ein – " + label(mode))
                                .variant("strong");
                Button accept = Button.of("check", "Annehmen").variant("primary").testId("bf-accept");
                Button decline = Button.of("close", "Ablehnen").variant("text").testId("bf-decline");
                Box invitation =
                        Box.vertical(text, Box.horizontal(accept, decline).gap(8))
                                .gap(6)
                                .testId("bf-invitation");
                // The card is removed before the active-match check, so a raced invitation
                // disappears too.
                accept.onClick(click -> {
                    invitations.remove(invitation);
                    if (match.active()) {
                        return; // raced invitations: first one stands
                    }
                    // The acceptance goes out before the local match starts.
                    answer(from, inviteId, true);
                    // Join as the invited side.
                    match.begin(from, inviteId, mode, false);
                });
                decline.onClick(click -> {
                    invitations.remove(invitation);
                    answer(from, inviteId, false);
                });
                invitations.add(invitation);
                // A shell notification is raised as well, so the invite is noticed even while the
                // lobby is minimised during play.
                context.shell().info(from.display() + " lädt dich zu Blockfall ein");
            });
        }

        /**
         * Sends the reply on a worker thread; a failure only updates the status line and does not
         * bring the invitation card back.
         */
        private void answer(Blockfall.Player to, String inviteId, boolean accepted) {
            context.kernel()
                    .workers()
                    .submit(() -> {
                        try {
                            hub.answer(me, to, inviteId, accepted);
                        } catch (MessageBus.BusException e) {
                            context.access(() -> lobbyStatus.text(
                                    "Antwort an "
                                            + to.display()
                                            + " nicht zugestellt: "
                                            + e.getMessage()));
                        }
                    });
        }

        @Override
        public void answered(Blockfall.Player from, String inviteId, boolean accepted) {
            context.access(() -> {
                // Ignores answers carrying any other invite id or coming from anyone but the
                // invited player, e.g. a late answer to an invite that a newer one has replaced.
                if (!inviteId.equals(pendingInvite) || pendingTo == null || !pendingTo.same(from)) {
                    return;
                }
                // Cleared before anything else, so a duplicate answer to the same invite fails the
                // check above.
                pendingInvite = "";
                if (!accepted) {
                    lobbyStatus.text(from.display() + " hat abgelehnt.");
                    return;
                }
                if (match.active()) {
                    return; // raced answers: the seat is taken already
                }
                lobbyStatus.text("");
                // The inviter hosts the match.
                match.begin(from, inviteId, pendingMode, true);
            });
        }

        @Override
        public void event(Blockfall.Player from, String inviteId, String type, Map<String, Object> body) {
            // Match traffic is passed straight to the match object on the caller's thread; this
            // method does no filtering of its own.
            match.event(from, inviteId, type, body);
        }

        // ------------------------------------------------------------------
        // Solo
        // ------------------------------------------------------------------

        private Box soloCards() {
            // One card per solo mode; each card's record label is kept in soloBest for showStats
            // to fill in.
            Box row = Box.horizontal().gap(10).testId("bf-solo-modes");
            for (Map.Entry<String, String> mode : Blockfall.SOLO_MODES.entrySet()) {
                String key = mode.getKey();
                Label best = new Label("").variant("muted").testId("bf-solo-" + key + "-best");
                soloBest.put(key, best);
                Button play = Button.of("play", "Spielen").variant("tonal").testId("bf-solo-" + key);
                play.onClick(click -> openSolo(key));
                row.add(Box.vertical(
                                new Label(mode.getValue()).variant("strong"),
                                new Label(Blockfall.SOLO_HINTS.getOrDefault(key, "")).variant("muted"),
                                best,
                                play)
                        .gap(4)
                        .testId("bf-solo-card-" + key));
            }
            return row;
        }

        private void openSolo(String mode) {
            // Solo play is refused while a two-player match runs, and the status line names the
            // opponent.
            if (match.active()) {
                lobbyStatus.text("Erst das Spiel gegen " + match.opponent().user() + " beenden.");
                return;
            }
            // Only one solo window at a time: an open one is closed before the new round replaces
            // it.
            if (soloWindow != null && soloWindow.isAttached()) {
                soloWindow.closeWindow();
            }
            String title = Blockfall.SOLO_MODES.get(mode);
            // A fresh random seed once the board is ready.
            BlockfallView board =
                    new BlockfallView(me.user(), "", mode)
                            .solo(true)
                            .best(bestText(mode))
                            .testId("bf-solo-board");
            // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so adding 1L gives a seed from 1
            // to Integer.MAX_VALUE, never 0; the round starts only once the board signals READY.
            board.on(BlockfallView.READY, data -> board.start(new SecureRandom().nextInt(Integer.MAX_VALUE) + 1L, mode));
            board.on(BlockfallView.FINISHED, data -> finishSolo(board, mode, BlockfallView.data(data)));
            Window window =
                    new Window("Blockfall \u2013 " + title)
                            .icon("grid-view")
                            .position(140, 40)
                            .size(620, 680)
                            .testId("bf-solo-window")
                            .content(board);
            // The identity check stops a window that has already been replaced from clearing the
            // newer soloWindow or restoring the lobby; the lobby only comes back if no match runs
            // and it is still attached.
            window.onClose(event -> {
                if (soloWindow == window) {
                    soloWindow = null;
                    if (!match.active() && lobby.isAttached()) {
                        lobby.minimised(false);
                    }
                    refreshPlayers();
                }
                // The window is closed in every case, whether or not it was the current one.
                window.closeWindow();
            });
            // Assigned before the window opens, so busy() already reports true for the new round.
            soloWindow = window;
            context.shell().open(window.focusOnOpen(1));
            // The lobby steps down while playing.
            lobby.minimised(true);
        }

        private void finishSolo(BlockfallView board, String mode, Map<String, Object> result) {
            // number() turns a missing or non-numeric entry into 0 and narrows any Number with
            // intValue.
            long score = number(result.get("score"));
            int lines = number(result.get("lines"));
            long timeMs = number(result.get("time"));
            // Only an explicit Boolean TRUE counts as completed; a missing key means the run was
            // not completed.
            boolean complete = Boolean.TRUE.equals(result.get("completed"));
            // recordSolo returns true when this run set a new best.
            boolean best = hub.recordSolo(me, mode, score, lines, timeMs, complete);
            String detail;
            // Time-ranked modes describe a finished run by its time and an aborted one by the
            // lines reached out of 100; score-ranked modes always show points, lines and time.
            if (Blockfall.ranksByTime(mode)) {
                detail =
                        complete
                                ? lines + " Reihen in " + clock(timeMs) + " · " + points(score) + " Punkte"
                                : "Raus nach " + lines + " von 100 Reihen · " + points(score) + " Punkte";
            } else {
                detail = points(score) + " Punkte · " + lines + " Reihen · " + clock(timeMs);
            }
            // Read after recordSolo, so it already reflects this run; the board's record label is
            // updated to match.
            String bestText = bestText(mode);
            board.best(bestText);
            // "Neuer Rekord!" takes precedence over "Geschafft!", which takes precedence over
            // "Vorbei". The previous record line is appended only when this run was not a record
            // and a record exists.
            board.end(
                    null,
                    best ? "Neuer Rekord!" : complete ? "Geschafft!" : "Vorbei",
                    detail + (best || bestText.isEmpty() ? "" : "\nDein Rekord: " + bestText));
            showStats();
        }

        /**
         * Returns empty when the player has no entry, or has no recorded time in a time-ranked
         * mode; otherwise the time as a clock string or the score in points.
         */
        private String bestText(String mode) {
            Blockfall.SoloBest solo = hub.soloBest(me, mode);
            if (solo == null) {
                return "";
            }
            if (Blockfall.ranksByTime(mode)) {
                return solo.hasTime() ? clock(solo.timeMs()) : "";
            }
            return points(solo.score()) + " Punkte";
        }

        private static String clock(long ms) {
            // Works in tenths of a second, and negative input clamps to 0. Example: 75432 ms gives
            // 754 tenths, so minutes 754/600 = 1, seconds (754/10)%60 = 15 and tenth 4, giving
            // "1:15,4".
            long tenths = Math.max(0, ms / 100);
            return (tenths / 600) + ":" + String.format("%02d", (tenths / 10) % 60) + "," + (tenths % 10);
        }

        // ------------------------------------------------------------------
        // Local statistics
        // ------------------------------------------------------------------

        private void showStats() {
            // Own totals show a placeholder until at least one game has been recorded.
            Blockfall.Stats own = hub.stats(me);
            ownStats.text(
                    own.games() == 0
                            ? "Noch keine Runde gespielt."
                            : own.wins()
                                    + " Siege aus "
                                    + own.games()
                                    + " Runden · Bestwert "
                                    + points(own.best())
                                    + " · insgesamt "
                                    + points(own.total())
                                    + " Punkte");
            ranking.removeAll();
            // The top five in the hub's order; the leaderboard is rebuilt from scratch on every
            // call.
            List<Map.Entry<String, Blockfall.Stats>> top = hub.ranking(5);
            if (top.isEmpty()) {
                ranking.add(new Label("Noch leer.").variant("muted"));
            }
            // The record line on each solo card.
            for (Map.Entry<String, String> mode : Blockfall.SOLO_MODES.entrySet()) {
                Label line = soloBest.get(mode.getKey());
                if (line == null) {
                    continue;
                }
                String mine = bestText(mode.getKey());
                List<Blockfall.SoloBest> table = hub.soloRanking(mode.getKey(), 1);
                // The leader is shown only when the table has an entry that is not this user, with
                // a time or points to match how the mode ranks.
                String rival =
                        table.isEmpty() || table.get(0).name().equals(me.user())
                                ? ""
                                : " · Bester: "
                                        + table.get(0).name()
                                        + " "
                                        + (Blockfall.ranksByTime(mode.getKey())
                                                ? clock(table.get(0).timeMs())
                                                : points(table.get(0).score()));
                line.text((mine.isEmpty() ? "Noch kein Rekord" : "Dein Rekord: " + mine) + rival);
            }
            // Places are numbered from 1 in the order hub.ranking returned them.
            int place = 1;
            for (Map.Entry<String, Blockfall.Stats> entry : top) {
                ranking.add(new Label(
                                place++
                                        + ". "
                                        + entry.getKey()
                                        + " – "
                                        + entry.getValue().wins()
                                        + " Siege, Bestwert "
                                        + points(entry.getValue().best()))
                        );
            }
        }

        /**
         * Summarises one player for the post-match line: wins out of games, plus the best score.
         */
        private static String line(Blockfall.Player player, Blockfall.Stats stats) {
            return player.user()
                    + " "
                    + stats.wins()
                    + " von "
                    + stats.games()
                    + " gewonnen (Bestwert "
                    + points(stats.best())
                    + ")";
        }

        /**
         * Label and number formatting are shared with BlockfallMatch, so the lobby and the match
         * show values the same way.
         */
        private static String label(String mode) {
            return BlockfallMatch.label(mode);
        }

        private static String points(long value) {
            return BlockfallMatch.points(value);
        }

        /**
         * A pattern-matching instanceof; null and non-numbers give 0, and any Number is narrowed
         * to int.
         */
        private static int number(Object value) {
            return value instanceof Number n ? n.intValue() : 0;
        }
    }
}
