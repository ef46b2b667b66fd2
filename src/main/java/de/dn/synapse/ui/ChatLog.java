package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.component.Container;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.UiEvent;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The chat's message scrollback: the parent chat view appends role-styled
 * messages through the typed {@link de.dn.synapse.ui.ChatLog.Entry Entry}
 * builder and the log bounds its backlog. The builder keeps the wire names
 * ({@code role}/{@code text}) inside the component.
 */
public final class ChatLog extends Container {

    /** Oldest messages are pruned beyond this. */
    private static final int MAX_ENTRIES = 400;

    /** One message. Streamed text is set through {@link #text(String) text}. */
    public static final class Entry extends Component {

        private Entry(String role, String text) {
            setAttribute("role", role);
            setAttribute("text", text == null ? "" : text);
        }

        @Override
        public String tag() {
            return "syn-chat-entry";
        }

        /** Sets the entry text, null blanks it. */
        public Entry text(String text) {
            setAttribute("text", text == null ? "" : text);
            return this;
        }

        /** Restyles the entry through its {@code role}. */
        public Entry role(String role) {
            setAttribute("role", role);
            return this;
        }

        public static final EventType<UiEvent> DETAILS = EventType.plain("details");

        /** Sets the entry's details flag. */
        public Entry details(boolean details) {
            // Written as the string "true" or "false".
            setAttribute("details", Boolean.toString(details));
            return this;
        }

        public HandlerRegistration onDetails(EventHandler<UiEvent> handler) {
            return on(DETAILS, handler);
        }
    }

    /**
     * Tracks only entries created by add(String, String), oldest first. Pruning and drop work from
     * this deque.
     */
    private final Deque<Entry> entries = new ArrayDeque<>();

    /** An entry without a parent yet. */
    public static Entry entry(String role, String text) {
        // The log does not track this entry, so it does not count toward MAX_ENTRIES and drop
        // ignores it.
        return new Entry(role, text);
    }

    public ChatLog() {
        super("syn-chat");
    }

    public ChatLog testId(String testId) {
        setTestId(testId);
        return this;
    }

    /** Adds a message entry, prunes past the backlog cap. */
    public Entry add(String role, String text) {
        Entry message = new Entry(role, text);
        entries.addLast(message);
        add(message);
        // Example: the 401st add removes the oldest tracked entry, leaving 400.
        while (entries.size() > MAX_ENTRIES) {
            remove(entries.removeFirst());
        }
        return message;
    }

    /** Removes one entry if it is still in the log. */
    public void drop(Entry entry) {
        // Only a tracked entry is removed from the children; any other is left alone.
        if (entries.remove(entry)) {
            remove(entry);
        }
    }

    /** Empties the backlog. */
    public void clear() {
        entries.clear();
        // Removes every child, tracked or not.
        removeAll();
    }
}
