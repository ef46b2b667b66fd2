package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Blockfall game. Game logic lives in the component's client module; the
 * server drives the lobby ({@code ready}/{@code start}), the opponent's board
 * ({@code opponent}), incoming {@code garbage} and items, and the end screen.
 *
 * <p>Client events carry the raw value; {@link #data} reads JSON object payloads.
 */
public final class BlockfallView extends Component {

    public static final EventType<ValueEvent> READY = EventType.of("ready", ValueEvent::new);
    public static final EventType<ValueEvent> LINES = EventType.of("lines", ValueEvent::new);
    public static final EventType<ValueEvent> HEIGHT = EventType.of("height", ValueEvent::new);
    public static final EventType<ValueEvent> ITEM = EventType.of("item", ValueEvent::new);
    public static final EventType<ValueEvent> GAME_OVER = EventType.of("gameover", ValueEvent::new);
    public static final EventType<ValueEvent> FINAL = EventType.of("final", ValueEvent::new);
    public static final EventType<ValueEvent> ALIVE = EventType.of("alive", ValueEvent::new);
    public static final EventType<ValueEvent> FINISHED = EventType.of("finished", ValueEvent::new);

    /** Parses an event's JSON object value; a blank, invalid or non-object value yields an empty map. */
    public static Map<String, Object> data(ValueEvent event) {
        try {
            // A null or blank value short-circuits to an empty map without calling the parser.
            Object parsed = event.value() == null || event.value().isBlank() ? Map.of() : Json.parse(event.value());
            // Anything other than a JSON object (an array, number or string) yields an empty map.
            // JSON object keys are always strings, so the cast keeps the keys as they were parsed.
            return parsed instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
        } catch (RuntimeException e) {
            // Parse failures are swallowed, so a malformed client payload reads as an empty map
            // instead of failing the event.
            return Map.of();
        }
    }

    public BlockfallView(String me, String opponent, String mode) {
        setAttribute("me", me);
        setAttribute("opponent", opponent);
        setAttribute("mode", mode);
    }

    @Override
    public String tag() {
        return "syn-blockfall";
    }

    /** Play alone. */
    public BlockfallView solo(boolean value) {
        setAttribute("solo", value);
        return this;
    }

    /** This player's best; empty means none. */
    public BlockfallView best(String value) {
        setAttribute("best", value == null ? "" : value);
        return this;
    }

    public BlockfallView testId(String value) {
        setTestId(value);
        return this;
    }

    // Server > client calls.

    /** Lobby state, booleans {@code me} and {@code opponent} ready. */
    public void ready(boolean me, boolean opponent) {
        callClient("bfReady", Json.write(Map.of("me", me, "opponent", opponent)));
    }

    /** Starts the run from the shared seed. */
    public void start(long seed, String mode) {
        // The attribute is updated along with the call so it matches the mode the run started in.
        setAttribute("mode", mode);
        // Map.of rejects null values, so mode must not be null here.
        callClient("bfStart", Json.write(Map.of("seed", seed, "mode", mode)));
    }

    /** Opponent progress, board height and score so far. */
    public void opponent(int height, long score) {
        callClient("bfOpponent", Json.write(Map.of("height", height, "score", score)));
    }

    /** Rows of incoming garbage. */
    public void garbage(int rows) {
        callClient("bfGarbage", Integer.toString(rows));
    }

    /** Sends an item, by its kind name. */
    public void item(String kind) {
        callClient("bfItem", kind);
    }

    /** Match end with an optional win flag and a text. */
    public void end(Boolean won, String stats) {
        end(won, null, stats);
    }

    /** Match end with an optional win flag, an optional title and a text. */
    public void end(Boolean won, String title, String stats) {
        // A LinkedHashMap rather than Map.of, because absent values are left out instead of stored
        // as null.
        Map<String, Object> payload = new LinkedHashMap<>();
        // A null won leaves out "win" entirely, giving three outcomes: won, lost, or no verdict.
        if (won != null) {
            payload.put("win", won);
        }
        if (title != null) {
            payload.put("title", title);
        }
        // "text" is always sent, empty for null stats.
        payload.put("text", stats == null ? "" : stats);
        callClient("bfEnd", Json.write(payload));
    }
}
