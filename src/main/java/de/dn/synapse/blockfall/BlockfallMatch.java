/*
 * Runs one two-player Blockfall match from one side: the board widget reports local events, the
 * handlers turn them into typed messages for the opponent through the hub, and event() applies the
 * opponent's messages to the local board and chat. A round starts only when both sides are ready,
 * and only the hosting side picks the seed and sends "start". Each side then reports its score
 * through "gameover" or "final", and finishIfComplete books the round exactly once. A heartbeat
 * pings every four seconds and ends the match after long silence. endMatch clears opponent, which
 * silences every later send and event.
 */
package de.dn.synapse.blockfall;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.ui.BlockfallView;
import de.dn.synapse.ui.ChatLog;
import de.dn.synapse.ui.Forms;

import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One match between two players, shown in two windows: the game itself and a
 * match chat. The game runs in the {@link BlockfallView} widget in the browser;
 * this class relays what one side reports (stack height, cleared lines, items)
 * to the other, tracks who fell, decides the winner from both sides' final
 * scores and hands the result to the {@link Host}.
 */
public final class BlockfallMatch {

  /** Callbacks to the side that owns this match. */
  public interface Host {

    /** The Blockfall name of one of the two players. */
    String name(Blockfall.Player player);

    /** The match started. */
    void began();

    /** The match ended. */
    void ended();

    /**
     * Books a finished round's scores and returns a line for the chat (may be
     * {@code null} or empty). The winner is {@code null} for a draw.
     */
    String recorded(Blockfall.Player me, long myScore, Blockfall.Player opponent, long opponentScore,
                    Blockfall.Player winner, boolean iHost);
  }

  /** Rows cleared → garbage rows the opponent gets. */
  static final Map<Integer, Integer> GARBAGE = Map.of(2, 1, 3, 2, 4, 4);

  /** Item kinds as shown in the chat. */
  static final Map<String, String> ITEM_NAMES = Map.of(
      "bombe", "💣 Bombe", "turbo", "⚡ Turbo", "nebel", "🌫 Nebel", "wirbel", "🔀 Wirbel",
      "besen", "🧹 Besen", "schwerkraft", "⬇ Schwerkraft", "schild", "🛡 Schild");

  private final AppContext context;
  private final Blockfall hub;
  private final Blockfall.Player me;
  private final Host host;

  /** The other side — {@code null} while no match runs. */
  private volatile Blockfall.Player opponent;
  /** Identifies the match so stray messages of an old one are ignored. */
  private volatile String gameId = "";
  /** {@code klassisch} or {@code items}. */
  private volatile String matchMode = "klassisch";

  /** This match's host decides the round seed; the joiner waits for it. */
  private boolean hosting;

  // ---- UI ----

  private Window gameWindow;
  private Window chatWindow;
  private BlockfallView board;
  private ChatLog chat;

  /** Between rounds: who has clicked Start. */
  private boolean readyMe;
  private boolean readyOpponent;
  private boolean playing;
  /** Number of the current round within this match. */
  private int round;

  // ---- per-round bookkeeping ----

  /** {@code null} until the respective board reports game over / the final count. */
  private Long myScore;
  private Long opponentScore;
  private boolean iLost;
  private boolean opponentLost;
  /** The round's scores were booked — once per round. */
  private boolean recorded;

  // ---- connection liveness (panel heartbeat + browser heartbeat) ----

  /** When the embedded browser last proved it is alive. */
  private volatile long browserSeen;
  /** When the last message from the opponent arrived. */
  private volatile long opponentHeard;
  /**
   * Handle of the repeating heartbeat task; null while none runs. startHeartbeat cancels any
   * earlier one before it schedules a new one.
   */
  private ScheduledFuture<?> heartbeat;

  /** The most recently finished match stays open; a new one closes it. */
  private Window lastGame;

  /**
   * Set together with lastGame, and only by endMatch(false). begin closes and clears both.
   */
  private Window lastChat;

  public BlockfallMatch(AppContext context, Blockfall hub, Blockfall.Player me, Host host) {
    this.context = context;
    this.hub = hub;
    this.me = me;
    this.host = host;
  }

  /**
   * A match counts as running exactly while opponent is set. endMatch clears it, begin sets it.
   */
  public boolean active() {
    return opponent != null;
  }

  public Blockfall.Player opponent() {
    return opponent;
  }

  /** A mode's name for the panel. */
  public static String label(String mode) {
    // Any other value, null included, shows as the classic mode.
    return "items".equals(mode) ? "mit Items" : "klassisch";
  }

  /**
   * Open both windows and wait for the Start buttons.
   */
  public void begin(Blockfall.Player other, String id, String mode, boolean iHost) {
        // Windows of the previous match step aside for this one.
    for (Window old : new Window[]{lastGame, lastChat}) {
      // These windows were kept by endMatch after it had already cleared gameWindow and
      // chatWindow. Their close handlers therefore find a different current window and do not call
      // leave.
      if (old != null && old.isAttached()) {
        old.closeWindow();
      }
    }
    lastGame = null;
    lastChat = null;
    this.opponent = other;
    this.gameId = id;
    this.matchMode = mode;
    this.hosting = iHost;
    // Reset to 0 so that the first "start" the host sends carries round 1.
    this.round = 0;
    this.readyMe = false;
    this.readyOpponent = false;
    this.playing = false;

    this.board = new BlockfallView(host.name(me), host.name(other), mode).testId("bf-board");
    board.on(BlockfallView.READY, event -> onReady());
    board.on(BlockfallView.LINES, event -> onLines(BlockfallView.data(event)));
    // Height reports pass through unchanged. The other side reads "height" and "score" from them.
    board.on(BlockfallView.HEIGHT, event -> send("height", BlockfallView.data(event)));
    board.on(BlockfallView.ITEM, event -> onItem(BlockfallView.data(event)));
    board.on(BlockfallView.GAME_OVER, event -> onGameOver(BlockfallView.data(event)));
    board.on(BlockfallView.FINAL, event -> onFinal(BlockfallView.data(event)));
    // Browser heartbeat: the view reports it is alive, so a closed browser tab
    // goes quiet and the heartbeat notices.
    board.on(BlockfallView.ALIVE, event -> browserSeen = System.currentTimeMillis());
    // Also resets browserSeen and opponentHeard to now, so the opponent gets the full GONE_AFTER
    // grace from the start of the match.
    startHeartbeat();
    gameWindow = new Window("Blockfall – " + host.name(me) + " gegen " + host.name(other))
        .icon("grid-view").position(100, 30).size(620, 680).minSize(360, 480).testId("bf-game-window")
        .content(board);
    // Reference comparison: closing an old match's window must not end the current match.
    Window thisGame = gameWindow;
    // leave runs only while thisGame is still the current game window. The window is then closed
    // if it is still attached.
    gameWindow.onClose(event -> {
      if (gameWindow == thisGame) {
        leave("hat das Spiel verlassen");
      }
      if (thisGame.isAttached()) {
        thisGame.closeWindow();
      }
    });

    this.chat = new ChatLog().testId("bf-chat");
    var input = Forms.bound(
        new TextField().placeholder("Nachricht an " + host.name(other)).testId("bf-chat-input"));
    var sendButton = Button.of("send", "Senden").variant("tonal").testId("bf-chat-send");
    // Blank input is ignored. The local line shows the full text, while the message sent is cut to
    // 500 characters; a 620-character text arrives as its first 500.
    Runnable say = () -> {
      String text = input.value() == null ? "" : input.value().strip();
      if (text.isEmpty()) {
        return;
      }
      input.value("");
      chat.add("user", host.name(me) + ": " + text);
      send("chat", Map.of("text", text.length() > 500 ? text.substring(0, 500) : text));
    };
    sendButton.onClick(event -> say.run());
    input.onSubmit(event -> say.run());
    this.chatWindow = new Window("Blockfall – Chat").icon("chat").position(740, 30).size(360, 680)
        .minSize(280, 300).testId("bf-chat-window")
        .content(Box.vertical(
            chat,
            Box.horizontal(input, sendButton).gap(8).align("end")).gap(8).padding(4));
    Window thisChat = chatWindow;
    chatWindow.onClose(event -> {
      if (chatWindow == thisChat) {
        leave("hat das Spiel verlassen");
      }
      if (thisChat.isAttached()) {
        thisChat.closeWindow();
      }
    });

    context.shell().open(chatWindow);
    context.shell().open(gameWindow.focusOnOpen(1));
    host.began();
    info("Spiel gegen " + host.name(other) + " – " + label(mode) + ". Klickt beide auf Start.");
  }

  // ---- rounds ----

  private void onReady() {
    // Clicks on Start are ignored after the match ended and while a round is running.
    if (opponent == null || playing) {
      return;
    }
    readyMe = true;
    board.ready(true, readyOpponent);
    info(host.name(me) + " ist bereit.");
    send("ready", Map.of());
    maybeStart();
  }

  private void maybeStart() {
    // Whichever readiness arrives last, the local click or the opponent's "ready", calls this.
    // Only the hosting side goes on; the joiner waits for the "start" message.
    if (!hosting || !readyMe || !readyOpponent || playing) {
      return;
    }
    // nextInt gives 0 to MAX_VALUE−1, so the seed lies between 1 and Integer.MAX_VALUE. It is
    // never 0, and it survives number()'s int conversion on the receiving side.
    long seed = new SecureRandom().nextInt(Integer.MAX_VALUE) + 1;
    int next = round + 1;
    // Both sides call startRound with the same seed and round number, so both boards get the same
    // seed.
    send("start", Map.of("seed", seed, "round", next));
    startRound(seed, next);
  }

  /**
   * Clears all per-round state, which allows finishIfComplete to book once per round again.
   */
  private void startRound(long seed, int number) {
    round = number;
    playing = true;
    readyMe = false;
    readyOpponent = false;
    myScore = null;
    opponentScore = null;
    iLost = false;
    opponentLost = false;
    recorded = false;
    board.start(seed, matchMode);
    info("Runde " + round + " beginnt – viel Glück!");
  }

  // ---- board reports → opponent's side ----

  private void onLines(Map<String, Object> data) {
    // A missing or non-numeric count becomes 0.
    int count = number(data.get("count"));
    // Counts above 4 are treated as 4. Counts 0 and 1 are not in GARBAGE and give 0; 3 gives 2.
    int garbage = GARBAGE.getOrDefault(Math.min(4, count), 0);
    StringBuilder text = new StringBuilder(host.name(me) + " hat " + count
        + (count == 1 ? " Reihe" : " Reihen") + " aufgelöst");
    if (garbage > 0) {
      text.append(" – ").append(host.name(opponent)).append(" bekommt ").append(garbage)
          .append(garbage == 1 ? " Reihe" : " Reihen");
    }
    // Collected item kinds are shown by their ITEM_NAMES label; unknown kinds appear as sent.
    if (data.get("items") instanceof List<?> items && !items.isEmpty()) {
      text.append(" und sammelt ").append(String.join(", ", items.stream()
          .map(item -> ITEM_NAMES.getOrDefault(String.valueOf(item), String.valueOf(item))).toList()));
    }
    text.append('.');
    info(text.toString());

    // The finished chat line travels along, so the opponent shows the same text without building
    // it again.
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("count", count);
    out.put("garbage", garbage);
    out.put("text", text.toString());
    send("lines", out);
  }

  private void onItem(Map<String, Object> data) {
    String kind = String.valueOf(data.get("kind"));
    String name = ITEM_NAMES.getOrDefault(kind, kind);
    // Only the exact target "opponent" counts. Only then does the receiving board apply the item.
    boolean against = "opponent".equals(data.get("target"));
    String text = host.name(me) + " setzt " + name + " ein"
        + (against ? " – gegen " + host.name(opponent) : "") + ".";
    info(text);
    send("item", Map.of("kind", kind, "against", against, "text", text));
  }

  private void onGameOver(Map<String, Object> data) {
    // iLost makes a one-sided loss decisive in finishIfComplete, whatever the two scores are.
    myScore = Long.valueOf(number(data.get("score")));
    iLost = true;
    playing = false;
    info(host.name(me) + " ist raus (" + points(myScore) + " Punkte).");
    send("gameover", Map.of("score", myScore));
    finishIfComplete();
  }

  /**
   * The score arrives without a loss mark, so iLost keeps its value.
   */
  private void onFinal(Map<String, Object> data) {
    myScore = Long.valueOf(number(data.get("score")));
    playing = false;
    send("final", Map.of("score", myScore));
    finishIfComplete();
  }

  // ---- messages from the opponent ----

  /**
   * A game message from the opponent for the given match; messages from anyone
   * else or for another match are ignored.
   */
  public void event(Blockfall.Player from, String id, String type, Map<String, Object> data) {
    context.access(() -> {
      // Also drops messages that arrive after endMatch, because opponent is null by then.
      if (opponent == null || !opponent.same(from) || !gameId.equals(id) || board == null) {
        return; // a match that is not (or no longer) ours
      }
      // Every accepted message, pings included, counts as a sign of life for the heartbeat check.
      opponentHeard = System.currentTimeMillis();
      switch (type) {
        case "ready" -> {
          readyOpponent = true;
          board.ready(readyMe, true);
          info(host.name(opponent) + " ist bereit.");
          maybeStart();
        }
        // On the joiner this takes the host's seed and round number, overwriting its own round.
        case "start" -> startRound(number(data.get("seed")), number(data.get("round")));
        case "height" -> board.opponent(number(data.get("height")), number(data.get("score")));
        case "lines" -> {
          info(String.valueOf(data.get("text")));
          int garbage = number(data.get("garbage"));
          // Garbage and items hit the board only during a running round; otherwise only the chat
          // line appears.
          if (garbage > 0 && playing) {
            board.garbage(garbage);
          }
        }
        case "item" -> {
          info(String.valueOf(data.get("text")));
          if (Boolean.TRUE.equals(data.get("against")) && playing) {
            board.item(String.valueOf(data.get("kind")));
          }
        }
        case "gameover" -> {
          opponentScore = Long.valueOf(number(data.get("score")));
          opponentLost = true;
          info(host.name(opponent) + " ist raus (" + points(opponentScore) + " Punkte).");
          // Still playing: end the local board; otherwise settle the round now.
          if (playing) {
            // The first argument has the same meaning as in finishIfComplete: true means our side
            // won.
            board.end(true, "");
          } else {
            finishIfComplete();
          }
        }
        case "final" -> {
          opponentScore = Long.valueOf(number(data.get("score")));
          finishIfComplete();
        }
        // The text is shown as received, under the opponent's name.
        case "chat" -> chat.add("agent", host.name(opponent) + ": " + data.get("text"));
        case "ping" -> {
          // The other side's heartbeat: is its browser still there?
          if (Boolean.FALSE.equals(data.get("alive"))) {
            gone(host.name(opponent) + " ist nicht mehr online (Browser getrennt)");
          }
        }
        // No reply is sent. endMatch(false) keeps both windows open so the last state stays
        // readable.
        case "leave" -> {
          info(host.name(opponent) + " " + data.getOrDefault("text", "hat das Spiel verlassen") + ".");
          board.end(null, host.name(opponent) + " ist nicht mehr da.");
          endMatch(false);
        }
        default -> {}
      }
    });
  }

  /** Both scores are in: decide the winner, book the round and end it on the board. */
  private void finishIfComplete() {
    // recorded keeps a round from being booked twice when both "gameover" and "final" paths
    // arrive. Until both scores are in, nothing happens.
    if (recorded || myScore == null || opponentScore == null) {
      return;
    }
    recorded = true;
    Blockfall.Player winner;
    if (iLost && !opponentLost) {
      winner = opponent;
    } else if (opponentLost && !iLost) {
      winner = me;
    } else {
      winner = myScore > opponentScore ? me : opponentScore > myScore ? opponent : null;
    }
    String result = winner == null ? "Unentschieden" : host.name(winner) + " gewinnt";
    info("Runde " + round + ": " + result + " – " + host.name(me) + " " + points(myScore) + " : "
        + points(opponentScore) + " " + host.name(opponent) + ".");
    // hosting is passed through exactly as begin received it.
    String totals = host.recorded(me, myScore, opponent, opponentScore, winner, hosting);
    if (totals != null && !totals.isEmpty()) {
      info(totals);
    }
    board.end(winner == null ? null : winner.same(me),
        result + " · " + points(myScore) + " : " + points(opponentScore));
  }

  /** We are out of the match — tell the other side and close both windows. */
  public void leave(String why) {
    // This does nothing once the match has ended, so a window closed later sends no second
    // "leave".
    if (opponent == null) {
      return;
    }
    // This must come before endMatch, which clears opponent; after that send would drop the
    // message.
    send("leave", Map.of("text", why));
    endMatch(true);
  }

  /** Silence from the opponent longer than this ends the match. */
  private static final long GONE_AFTER = 15_000;

  private void startHeartbeat() {
    stopHeartbeat();
    long now = System.currentTimeMillis();
    browserSeen = now;
    opponentHeard = now;
    // Fixed delay: the first tick comes four seconds after the start, then one every four seconds
    // after the previous tick ends.
    heartbeat = context.services().scheduler().scheduleWithFixedDelay(() -> {
      if (context.session().isClosed()) { // the session is gone, so is the heartbeat
        stopHeartbeat();
        return;
      }
      long at = System.currentTimeMillis();
      // Tell the opponent whether our browser reported in recently.
      send("ping", Map.of("alive", at - browserSeen < 10_000));
      // No message from the opponent for too long means disconnected.
      if (opponent != null && at - opponentHeard > GONE_AFTER) {
        // The tick runs on the scheduler thread, so gone is run inside context.access. The ternary
        // covers an opponent cleared between the check and the access call.
        context.access(() -> gone(opponent == null ? ""
            : host.name(opponent) + " ist nicht mehr online (keine Antwort seit " + (at - opponentHeard) / 1000
                + " s)"));
      }
    }, 4, 4, TimeUnit.SECONDS);
  }

  private void stopHeartbeat() {
    if (heartbeat != null) {
      // cancel(false) does not interrupt a tick that is already running.
      heartbeat.cancel(false);
      heartbeat = null;
    }
  }

  /** The other side is gone — the game cannot go on. */
  private void gone(String why) {
    // This does nothing once the match has ended, so repeated heartbeat ticks or pings produce
    // only one warning.
    if (opponent == null || board == null) {
      return;
    }
    info(why + " – das Spiel ist beendet.");
    board.end(null, "Verbindung verloren", why + ".");
    context.shell().warn(why);
    endMatch(false);
  }

  /**
   * Release the match. The windows close if {@code closeWindows} is set;
   * otherwise they stay open until the next match begins.
   */
  private void endMatch(boolean closeWindows) {
    // opponent is cleared first, so any send or event that follows is dropped. gameWindow and
    // chatWindow are cleared before closing, so the close handlers do not call leave again.
    stopHeartbeat();
    opponent = null;
    playing = false;
    Window game = gameWindow;
    Window talk = chatWindow;
    gameWindow = null;
    chatWindow = null;
    if (closeWindows) {
      if (game != null && game.isAttached()) {
        game.closeWindow();
      }
      if (talk != null && talk.isAttached()) {
        talk.closeWindow();
      }
    } else {
      // Kept open until the next begin closes them.
      lastGame = game;
      lastChat = talk;
    }
    host.ended();
  }

  // ---- helpers ----

  private void send(String type, Map<String, Object> data) {
    final Blockfall.Player to = opponent;
    if (to == null) {
      return;
    }
    // Pings carry no failure callback, so heartbeat failures do not fill the chat. Other failures
    // are shown in the chat only while a match runs, and the captured name stays correct even
    // after opponent is cleared.
    hub.send(me, to, gameId, type, data, "ping".equals(type) ? null : problem -> context.access(() -> {
      if (chat != null && opponent != null) {
        chat.add("fail", "Verbindung zu " + host.name(to) + " gestört: " + problem);
      }
    }));
  }

  private void info(String text) {
    if (chat != null) {
      chat.add("info", text);
    }
  }

  /** Formats a score with German thousands separators, locale-independently ("1.234"). */
  public static String points(long value) {
    // The locale is fixed, so 1234567 always prints as "1.234.567".
    return NumberFormat.getIntegerInstance(Locale.GERMANY).format(value);
  }

  static int number(Object value) {
    // null and non-numbers give 0; fractional values are truncated, so 3.9 becomes 3.
    return value instanceof Number n ? n.intValue() : 0;
  }
}
