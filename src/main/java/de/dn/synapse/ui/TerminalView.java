package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.session.Session;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * A terminal as a Java component. Output is streamed through as
 * {@code write(data)} client calls; input reports back as {@link #DATA} events.
 *
 * <p>Output is coalesced per session access: a burst of writes batches into a
 * single client call instead of one per write.</p>
 */
public final class TerminalView extends Component {
    /** Keystrokes / pasted input from the terminal. */
    public static final EventType<ValueEvent> DATA = EventType.of("data", ValueEvent::new);
    /** The terminal changed size (columns/rows). */
    public static final EventType<UiEvent> RESIZE = EventType.plain("resize");
    /** The terminal is initialized client-side and reports its size. */
    public static final EventType<UiEvent> READY = EventType.plain("ready");

    /** Server-side scrollback budget (chars), replayed to the client on ready. */
    private static final int SCROLLBACK_CHARS = 200_000;

    private final Session session;
    private final StringBuilder pending = new StringBuilder();
    private final StringBuilder scrollback = new StringBuilder();
    private boolean flushScheduled;
    /**
     * This size applies until the client reports its own.
     */
    private int columns = 80;
    private int rows = 24;

    public TerminalView(Session session) {
        this.session = session;
        on(READY, event -> {
            size(event);
            // The output kept on the server is replayed, so a client that initializes again shows
            // the earlier output.
            callClient("reset", scrollback.toString());
        });
    }

    @Override
    public String tag() {
        return "syn-term";
    }

    public TerminalView testId(String value) {
        setTestId(value);
        return this;
    }

    /** Queue output for the client. Cheap to call per read; flushed in batches. */
    public void write(String data) {
        if (data == null || data.isEmpty() || session.isClosed()) {
            return;
        }
        // The flag is read and set under the same lock, so only the first write of a burst
        // schedules a flush. Later writes just append until flush() resets the flag.
        synchronized (pending) {
            pending.append(data);
            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
        }
        if (!session.isClosed()) {
            session.access(this::flush);
        }
    }

    /** Writes a yellow line. */
    public void notice(String text) {
        write("\r\n\u001b[33m" + text + "\u001b[0m\r\n");
    }

    /** Clears the terminal including the scrollback. */
    public void clear() {
        synchronized (pending) {
            // Queued output is dropped so it doesn't reappear after the reset. A flush already
            // scheduled then finds nothing and returns.
            pending.setLength(0);
        }
        scrollback.setLength(0);
        callClient("reset", "");
    }

    /** Moves the browser caret into the terminal's input. */
    public void focus() {
        callClient("focusInput");
    }

    public void onData(Consumer<String> handler) {
        on(DATA, event -> handler.accept(event.value()));
    }

    public void onResize(BiConsumer<Integer, Integer> handler) {
        on(RESIZE, event -> {
            if (size(event)) {
                handler.accept(columns, rows);
            }
        });
        // On ready the handler always gets the size, even when it didn't change.
        on(READY, event -> handler.accept(columns, rows));
    }

    public int columns() {
        return columns;
    }

    public int rows() {
        return rows;
    }

    /** The flushed output so far, including escape codes, within the scrollback budget. */
    public String text() {
        return scrollback.toString();
    }

    /** Adopts the reported size; true when it actually changed. */
    private boolean size(UiEvent event) {
        // Columns are clamped to 2..500 and rows to 1..300. A missing value keeps the current one,
        // and cols=1000 becomes 500.
        int newColumns = Math.max(2, Math.min(500, event.integer("cols", columns)));
        int newRows = Math.max(1, Math.min(300, event.integer("rows", rows)));
        boolean changed = newColumns != columns || newRows != rows;
        columns = newColumns;
        rows = newRows;
        return changed;
    }

    private void flush() {
        String data;
        // The buffer is taken and the flag reset before the client call, so a write during that
        // call schedules a new flush.
        synchronized (pending) {
            data = pending.toString();
            pending.setLength(0);
            flushScheduled = false;
        }
        if (data.isEmpty()) {
            return;
        }
        scrollback.append(data);
        // For example, at 200_050 chars the search starts at 50. A newline at 120 deletes 0..120,
        // so the replay starts on a line boundary. Without a newline it cuts exactly to the
        // budget.
        if (scrollback.length() > SCROLLBACK_CHARS) {
            int cut = scrollback.indexOf("\n", scrollback.length() - SCROLLBACK_CHARS);
            scrollback.delete(0, cut < 0 ? scrollback.length() - SCROLLBACK_CHARS : cut + 1);
        }
        callClient("write", data);
    }
}
