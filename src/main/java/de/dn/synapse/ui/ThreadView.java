package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.component.Container;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.synapse.dev.AgentThreads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * One agent thread in a {@link ThreadList}. Expanded it shows its
 * conversation; collapsed it shows only its last agent, failure or user
 * entry. A running thread adds a live bubble, and with
 * {@link #tail(Component)} a custom tail can follow the entries.
 *
 * <p>Updates are incremental: as long as the previously shown entries are a
 * prefix of the wanted ones, only the new entries are appended; otherwise the
 * entries are rebuilt.</p>
 */
public final class ThreadView extends Container {
    /** An action reported by the client. */
    public static final EventType<ValueEvent> ACTION = EventType.of("action", ValueEvent::new);

    private final String id;
    private boolean expanded;
    private final List<AgentThreads.Entry> shown = new ArrayList<>();
    private final List<ChatLog.Entry> nodes = new ArrayList<>();
    private ChatLog.Entry live;
    private Component tail;
    private boolean tailShown;
    private IntConsumer details = call -> {};

    public ThreadView(AgentThreads.Thread thread) {
        super("syn-thread");
        this.id = thread.id();
        setTestId("ide-thread");
        setAttribute("thread", thread.id());
        // expanded starts false, so the first update builds the collapsed view.
        update(thread);
    }

    public String threadId() {
        return id;
    }

    public HandlerRegistration onAction(EventHandler<ValueEvent> handler) {
        return on(ACTION, handler);
    }

    public boolean expanded() {
        return expanded;
    }

    public ThreadView expanded(boolean value) {
        this.expanded = value;
        setAttribute("expanded", Boolean.toString(value));
        return this;
    }

    /** Marks whether the thread is filtered out by the panel's filter. */
    public ThreadView filtered(boolean value) {
        setAttribute("filtered", Boolean.toString(value));
        return this;
    }

    /** Handler for a tool row's details, receiving the call index. */
    public ThreadView onDetails(java.util.function.IntConsumer value) {
        this.details = value;
        return this;
    }

    /** Custom tail shown after the entries of an inactive thread when it is
     *  expanded, asking or done. Added at most once. */
    public ThreadView tail(Component component) {
        this.tail = component;
        return this;
    }

    public void update(AgentThreads.Thread thread) {
        AgentThreads.State state = thread.state();
        setAttribute("heading", thread.title());
        setAttribute("state", state.name().toLowerCase(Locale.ROOT));
        setAttribute("state-label", state.label);
        setAttribute("activity", thread.activity());
        setAttribute("project", thread.project() == null ? "" : thread.project());
        setAttribute("running", Boolean.toString(state == AgentThreads.State.RUNNING));
        setAttribute("asking", Boolean.toString(state == AgentThreads.State.ASKING));
        setAttribute("archived", Boolean.toString(thread.archived()));
        // This shows "used/limit", such as "1200/8000", only for a positive limit, and is empty
        // otherwise.
        setAttribute("context", thread.contextLimit() > 0
                ? thread.contextUsed() + "/" + thread.contextLimit() : "");
        setAttribute("expanded", Boolean.toString(expanded));

        List<AgentThreads.Entry> wanted = wanted(thread.entries());
        // Entries are compared with equals(). For example, shown [a,b] and wanted [a,b,c] appends
        // only c. Collapsing from [a,b,c] to [c] rebuilds everything.
        boolean prefix = wanted.size() >= shown.size();
        for (int i = 0; prefix && i < shown.size(); i++) {
            prefix = wanted.get(i).equals(shown.get(i));
        }
        if (!prefix) { // shown entries are no longer a prefix — rebuild
            // Only entry nodes are removed here. The live bubble and the tail are repositioned
            // below.
            nodes.forEach(this::remove);
            nodes.clear();
            shown.clear();
        }
        boolean added = false;
        for (AgentThreads.Entry entry : wanted.subList(shown.size(), wanted.size())) {
            ChatLog.Entry node = ChatLog.entry(entry.role(), entry.text());
            // A non-negative call index marks a tool row.
            if (entry.call() >= 0) { // tool row — expandable, reports its call index
                int call = entry.call();
                // The details field is read at click time, so a handler set later still reaches
                // existing rows.
                node.details(true).onDetails(event -> details.accept(call));
            }
            nodes.add(node);
            shown.add(entry);
            add(node);
            added = true;
        }
        String text = thread.live();
        // thread.live() must not be null here. The bubble exists only while running with non-blank
        // text.
        boolean writing = state == AgentThreads.State.RUNNING && !text.isBlank();
        if (writing) {
            if (live == null) {
                live = ChatLog.entry("live", text);
                add(live);
                added = true;
            } else {
                live.text(text);
            }
        } else if (live != null) {
            remove(live);
            live = null;
        }
        // New entries were appended after the live bubble, so it is moved back to the end.
        if (added && live != null) {
            remove(live); // keep the live bubble last
            add(live);
        }
        boolean showTail = tail != null && !state.active()
                && (expanded || state == AgentThreads.State.ASKING
                        || state == AgentThreads.State.DONE);
        // The tail is taken out when it is no longer wanted or when entries were added. It is then
        // re-added so it stays below them.
        if (tailShown && (!showTail || added)) {
            remove(tail); // re-appended below the new entries
            tailShown = false;
        }
        if (showTail && !tailShown) {
            add(tail);
            tailShown = true;
        }
    }

    /** Expanded: all entries but the first. Collapsed: only the last agent,
     *  failure or user entry among them. */
    private List<AgentThreads.Entry> wanted(List<AgentThreads.Entry> entries) {
        // The first entry is skipped in both modes.
        List<AgentThreads.Entry> rest = entries.isEmpty() ? List.of()
                : entries.subList(1, entries.size()); // the first entry is skipped
        if (expanded) {
            return rest;
        }
        // Scanning from the end, the last agent, fail or user entry wins, and other roles are
        // passed over. With none found, nothing is shown.
        for (int i = rest.size() - 1; i >= 0; i--) {
            String role = rest.get(i).role();
            if (role.equals("agent") || role.equals("fail")) {
                return List.of(rest.get(i));
            }
            if (role.equals("user")) {
                return List.of(rest.get(i));
            }
        }
        return List.of();
    }
}
