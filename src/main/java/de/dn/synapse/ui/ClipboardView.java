package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Session;
import de.dn.synapse.clipboard.Clipboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The live clipboard history of one user. Changes on the shared
 * {@link Clipboard} refresh the view; text copied in the page flows the other
 * way into the {@link Clipboard}.
 */
public final class ClipboardView extends Component {

    /** Text copied in the browser, stored in the history. */
    public static final EventType<ValueEvent> COPIED = EventType.of("copied", ValueEvent::new);
    /** Entry removal: the entry id. */
    public static final EventType<ValueEvent> REMOVE = EventType.of("remove", ValueEvent::new);
    /** Clear all clicked. */
    public static final EventType<ValueEvent> CLEAR = EventType.of("clear", ValueEvent::new);

    private final Clipboard clipboard;
    private final String user;
    /** Unsubscribe hook, run on detach or once the session is closed. */
    private Runnable stop = () -> { };

    public ClipboardView(Clipboard clipboard, String user, Session session) {
        this.clipboard = clipboard;
        this.user = user;
        // Copied text is stored under this view's user with the source "Browser".
        on(COPIED, e -> clipboard.text(user, e.value(), "Browser"));
        on(REMOVE, e -> {
            try {
                // The id arrives as the decimal string written by refresh.
                clipboard.remove(user, Long.parseLong(e.value()));
            } catch (NumberFormatException ignored) {
                // not a number, nothing to remove
            }
        });
        on(CLEAR, e -> clipboard.clear(user));
        // Filled once before subscribing, so the view shows the history without waiting for a
        // change.
        refresh();
        stop = clipboard.onChange(who -> {
            // Changes of other users are ignored.
            if (!who.equals(user)) {
                return;
            }
            // The refresh runs inside the session's access.
            if (session.isClosed()) {
                // Unsubscribes instead of refreshing once the session is gone. The stop field is
                // read when this runs, not when the lambda is created.
                stop.run();
            } else {
                session.access(this::refresh);
            }
        });
    }

    @Override
    public String tag() {
        return "syn-clipboard";
    }

    public ClipboardView testId(String testId) {
        setTestId(testId);
        return this;
    }

    /** Runs the client's toggle. */
    public void toggle() {
        callClient("synToggle");
    }

    @Override
    protected void onDetach() {
        // stop starts as a no-op, so this does nothing if no subscription was made.
        stop.run();
    }

    private void refresh() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Clipboard.Entry entry : clipboard.history(user)) {
            Map<String, Object> item = new LinkedHashMap<>();
            // The id goes out as a decimal string, and REMOVE parses it back with Long.parseLong.
            item.put("id", Long.toString(entry.id()));
            item.put("time", entry.time());
            // The kind picks the client's rendering; file entries carry no text.
            item.put("kind", entry.isFiles() ? (entry.cut() ? "cut" : "files") : "text");
            item.put("text", entry.isFiles() ? "" : entry.text());
            item.put("preview", entry.preview());
            item.put("source", entry.source());
            items.add(item);
        }
        setAttribute("items", Json.write(items));
    }
}
