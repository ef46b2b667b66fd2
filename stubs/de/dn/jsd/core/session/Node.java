/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core.session;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventOptions;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.api.session.Screen;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server side of one client element: tag, attributes, children, event listeners. While the node
 * hangs below a desktop root, every change is recorded as an update for the screens showing that
 * desktop. Nodes are confined to their session's UI context, like the components they belong to.
 */
public final class Node {

    private static final Logger log = LoggerFactory.getLogger(Node.class);
    private static final AtomicInteger IDS = new AtomicInteger();

    private final Component component;
    private final int id = IDS.incrementAndGet();
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Component> children = new ArrayList<>();
    private final Map<String, List<Listener>> listeners = new LinkedHashMap<>();
    private final Map<String, Integer> debounce = new LinkedHashMap<>();
    private Node parent;
    private UiDesktop desktop;
    /** Client calls made before the node was first shown; they follow once it is attached. */
    private List<List<Object>> deferred;
    private boolean shownOnce;

    private record Listener(EventType<?> type, EventHandler<?> handler) {
    }

    public Node(Component component) {
        this.component = component;
    }

    public static Node of(Component component) {
        return Internals.components().node(component);
    }

    public int id() {
        return id;
    }

    public Node parent() {
        return parent;
    }

    public UiDesktop desktop() {
        return desktop;
    }

    public boolean attached() {
        return desktop != null;
    }

    public String tag() {
        return component.tag();
    }

    // --- attributes ---------------------------------------------------------------------------

    public void set(String name, String value) {
        String old = value == null ? attributes.remove(name) : attributes.put(name, value);
        if (desktop != null && !java.util.Objects.equals(old, value)) {
            desktop.record(op("attr", id, name, value));
        }
    }

    public String attribute(String name, String fallback) {
        String value = attributes.get(name);
        return value == null ? fallback : value;
    }

    // --- children -----------------------------------------------------------------------------

    public List<Component> children() {
        return List.copyOf(children);
    }

    public void append(Component child) {
        insert(children.size(), child);
    }

    public void insert(int index, Component child) {
        Node node = of(child);
        if (node == this) {
            throw new IllegalArgumentException("Ein Element kann nicht sein eigenes Kind sein");
        }
        for (Node up = this; up != null; up = up.parent) {
            if (up == node) {
                throw new IllegalArgumentException("Ein Element kann nicht unter sich selbst hängen");
            }
        }
        if (node.parent != null) {
            node.parent.remove(child);
        }
        index = Math.max(0, Math.min(index, children.size()));
        children.add(index, child);
        node.parent = this;
        if (desktop != null) {
            desktop.record(op("add", id, index, node.json()));
            node.attach(desktop);
        }
    }

    public void remove(Component child) {
        int index = children.indexOf(child);
        if (index < 0) {
            return;
        }
        children.remove(index);
        Node node = of(child);
        node.parent = null;
        if (desktop != null) {
            desktop.record(op("remove", node.id));
            node.detach();
        }
    }

    public void removeAll() {
        if (children.isEmpty()) {
            return;
        }
        List<Component> old = new ArrayList<>(children);
        children.clear();
        if (desktop != null) {
            desktop.record(op("clear", id));
        }
        for (Component child : old) {
            Node node = of(child);
            node.parent = null;
            if (node.desktop != null) {
                node.detach();
            }
        }
    }

    void attach(UiDesktop owner) {
        desktop = owner;
        shownOnce = true;
        owner.index(this);
        if (deferred != null) {
            List<List<Object>> calls = deferred;
            deferred = null;
            calls.forEach(owner::record);
        }
        for (Component child : children) {
            of(child).attach(owner);
        }
    }

    void detach() {
        for (Component child : children) {
            of(child).detach();
        }
        UiDesktop owner = desktop;
        desktop = null;
        deferred = null;
        if (owner != null) {
            owner.unindex(this);
        }
        try {
            Internals.components().detached(component);
        } catch (RuntimeException e) {
            log.warn("onDetach von {} schlug fehl", tag(), e);
        }
    }

    // --- client calls -------------------------------------------------------------------------

    public void call(String method, String... args) {
        List<Object> op = op("call", id, method, List.of(args == null ? new String[0] : args));
        if (desktop != null) {
            desktop.record(op);
        } else if (!shownOnce) {
            // Kept for the first showing; a call to a component that left the tree goes nowhere.
            if (deferred == null) {
                deferred = new ArrayList<>();
            }
            deferred.add(op);
        }
    }

    // --- events -------------------------------------------------------------------------------

    public <E extends UiEvent> HandlerRegistration listen(EventType<E> type, EventHandler<E> handler,
                                                         EventOptions options) {
        String name = Internals.events().name(type);
        List<Listener> list = listeners.computeIfAbsent(name, key -> new ArrayList<>());
        Listener listener = new Listener(type, handler);
        boolean first = list.isEmpty();
        list.add(listener);
        Integer before = debounce.get(name);
        if (options != null) {
            debounce.put(name, Internals.events().debounce(options));
        } else {
            debounce.putIfAbsent(name, 0);
        }
        if (desktop != null && (first || !debounce.get(name).equals(before))) {
            desktop.record(op("listen", id, name, debounce.get(name)));
        }
        return new Registration(name);
    }

    private static final class Registration implements HandlerRegistration {
        private final String name;

        Registration(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "HandlerRegistration[" + name + "]";
        }
    }

    /** Hands a client event to the handlers registered for its name, in registration order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void dispatch(String name, Map<String, String> data, Screen screen) {
        List<Listener> list = listeners.get(name);
        if (list == null) {
            return;
        }
        UiEvent raw = Internals.events().raw(name, data, screen);
        for (Listener listener : List.copyOf(list)) {
            UiEvent event = Internals.events().convert(listener.type, raw);
            ((EventHandler) listener.handler).handle(event);
        }
    }

    // --- wire ---------------------------------------------------------------------------------

    /** The node with its subtree as the client builds it. */
    public Map<String, Object> json() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("i", id);
        out.put("t", tag());
        out.put("a", new LinkedHashMap<>(attributes));
        if (!debounce.isEmpty()) {
            out.put("l", new LinkedHashMap<>(debounce));
        }
        if (!children.isEmpty()) {
            List<Object> list = new ArrayList<>();
            for (Component child : children) {
                list.add(of(child).json());
            }
            out.put("c", list);
        }
        return out;
    }

    static List<Object> op(Object... parts) {
        List<Object> op = new ArrayList<>(parts.length);
        java.util.Collections.addAll(op, parts);
        return op;
    }
}
