package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The console terminal: {@link #print} queues output lines, the user's lines
 * arrive as {@link #onSubmit} events and Ctrl+C fires {@link #onInterrupt}.
 *
 * <p>Printed lines are coalesced server-side: at most one flush is scheduled
 * at a time, and each flush joins its lines into a few chunk children. Only
 * the newest {@value #MAX_CHUNKS} chunks are kept.
 */
public final class Console extends Component {

    /** Enter with the raw input line. */
    public static final EventType<ValueEvent> SUBMIT = EventType.of("submit", ValueEvent::new);
    /** Ctrl+C pressed. */
    public static final EventType<UiEvent> INTERRUPT = EventType.plain("interrupt");
    /** Completion request with the input's caret offset and line, answered by {@link #completed(String, int)}. */
    public static final EventType<ValueEvent> COMPLETE = EventType.of("complete", ValueEvent::new);

    /** Output chunks kept; older ones are removed. */
    private static final int MAX_CHUNKS = 300;

    /** Soft cap on one chunk's text: a new chunk starts before a line would exceed it. */
    private static final int MAX_CHUNK_CHARS = 16_000;

    private final Session session;

    /** Lines pending the next flush, guarded by {@code pending} (self). */
    private final List<String> pending = new ArrayList<>();

    /**
     * Guarded by pending like the list. It is true from the print that schedules a flush until
     * that flush drains the queue.
     */
    private boolean flushScheduled;

    public Console(Session session) {
        this.session = session;
    }

    @Override
    public String tag() {
        return "syn-console";
    }

    public Console prompt(String prompt) {
        setAttribute("prompt", prompt);
        return this;
    }

    public Console busy(boolean busy) {
        setAttribute("busy", busy);
        return this;
    }

    public Console awaitCommands(boolean awaitCommands) {
        setAttribute("await", awaitCommands);
        return this;
    }

    public Console height(int px) {
        setAttribute("height", px);
        return this;
    }

    public Console readOnly(boolean readOnly) {
        setAttribute("readonly", readOnly);
        return this;
    }

    public Console testId(String testId) {
        setTestId(testId);
        return this;
    }

    /**
     * Queues one line for the output. Lines printed before the scheduled
     * flush runs share that flush; a closed session drops the line.
     */
    public void print(String line) {
        // Returning early keeps lines out of a queue that no flush would drain.
        if (session.isClosed()) {
            return;
        }
        synchronized (pending) {
            pending.add(line);
            // A flush is already pending and will pick this line up.
            if (flushScheduled) {
                return;
            }
            flushScheduled = true;
        }
        // Checked again outside the lock; session.access is only requested while the session is
        // open.
        if (!session.isClosed()) {
            session.access(this::flush);
        }
    }

    /** The command history. */
    public Console history(List<String> history) {
        setAttribute("history", Json.write(history));
        return this;
    }

    /** Clears pending lines and the output. */
    public void clear() {
        synchronized (pending) {
            // A flush that is already scheduled then finds nothing and returns without adding a
            // chunk.
            pending.clear();
        }
        removeAllChildren();
    }

    private void flush() {
        List<String> drained;
        synchronized (pending) {
            // Copied and cleared under the lock, so prints arriving during the chunk building
            // below queue for the next flush. Resetting the flag lets them schedule it.
            drained = new ArrayList<>(pending);
            pending.clear();
            flushScheduled = false;
        }
        if (drained.isEmpty()) {
            return;
        }
        // Join the lines into chunks, starting a new chunk before one grows past the cap.
        StringBuilder chunk = new StringBuilder();
        for (String line : drained) {
            // Example: with 15,990 chars in the chunk, a 20-char line (16,010) starts a new chunk.
            // The newline separator is not counted, so a chunk can end at 16,001 chars (15,990 + 1
            // + 10). A line longer than 16,000 on an empty chunk stays whole in its own chunk.
            if (chunk.length() + line.length() > MAX_CHUNK_CHARS && chunk.length() > 0) {
                appendChild(new Chunk(chunk.toString()));
                chunk.setLength(0);
            }
            if (chunk.length() > 0) {
                chunk.append('\n');
            }
            chunk.append(line);
        }
        appendChild(new Chunk(chunk.toString()));
        // Bound the output to the newest chunks.
        List<Component> children = children();
        for (int i = 0; i < children.size() - MAX_CHUNKS; i++) {
            removeChild(children.get(i));
        }
    }

    /** The output's text content, each chunk followed by a newline. */
    public String text() {
        StringBuilder out = new StringBuilder();
        for (Component child : children()) {
            if (child instanceof Chunk chunk) {
                // Every chunk gets a trailing newline, so n chunks end in n newline characters.
                out.append(chunk.text()).append('\n');
            }
        }
        return out.toString();
    }

    public void focus() {
        callClient("focusInput");
    }

    public HandlerRegistration onSubmit(EventHandler<ValueEvent> handler) {
        return on(SUBMIT, handler);
    }

    public HandlerRegistration onInterrupt(EventHandler<UiEvent> handler) {
        return on(INTERRUPT, handler);
    }

    /** Completion request, answered by {@link #completed(String, int)}. */
    public HandlerRegistration onComplete(EventHandler<ValueEvent> handler) {
        return on(COMPLETE, handler);
    }

    /** The client's completion request: caret offset and line text. */
    public record Completion(int caret, String line) {}

    /** Parses a {@link #COMPLETE} payload ({@code "caret:line"}); otherwise the whole value with the caret at its end. */
    public static Completion completion(ValueEvent event) {
        String value = event.value() == null ? "" : event.value();
        // A missing colon gives -1, so substring(0, -1) throws and the fallback applies.
        int colon = value.indexOf(':');
        try {
            // Example: "12:git st" gives caret 12 and line "git st". Only the first colon splits,
            // so "3:a:b" gives line "a:b".
            return new Completion(Integer.parseInt(value.substring(0, colon)), value.substring(colon + 1));
        } catch (RuntimeException e) {
            // Example: "abc" gives caret 3 and line "abc", and "x:1" keeps the whole "x:1" with
            // caret 3. A null value reads as "", with caret 0.
            return new Completion(value.length(), value);
        }
    }

    /** Tells the client the submitted command finished. */
    public void commandDone() {
        callClient("commandDone");
    }

    /** Applies a completion answer: the new line text and caret offset. */
    public void completed(String line, int caret) {
        // The caret travels as a decimal string.
        callClient("completed", line, Integer.toString(caret));
    }

    /** One block of output text, held in its {@code text} attribute. */
    static final class Chunk extends Component {

        Chunk(String text) {
            setAttribute("text", text);
        }

        String text() {
            return attribute("text", "");
        }

        @Override
        public String tag() {
            return "syn-console-chunk";
        }
    }
}
