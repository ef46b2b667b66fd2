/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core.session;

import de.dn.jsd.api.component.Container;
import de.dn.jsd.api.session.Desktop;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One desktop of a session: a root container whose tree the screens showing it mirror. */
public final class UiDesktop implements Desktop {

    private final UiSession session;
    private final String id;
    private volatile String name;
    private final Container root = new Container("jsd-desktop");
    private final Map<Integer, Node> index = new HashMap<>();
    /** Framework parts bound to this desktop (the shell), by their type. */
    private final Map<Class<?>, Object> parts = new java.util.concurrent.ConcurrentHashMap<>();

    UiDesktop(UiSession session, String id, String name) {
        this.session = session;
        this.id = id;
        this.name = name;
        Node.of(root).attach(this);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
        session.desktopsChanged();
    }

    @Override
    public UiSession session() {
        return session;
    }

    @Override
    public Container root() {
        return root;
    }

    /** A framework part kept with the desktop, such as its shell. */
    public <T> T part(Class<T> type) {
        return type.cast(parts.get(type));
    }

    public <T> void part(Class<T> type, T value) {
        if (value == null) {
            parts.remove(type);
        } else {
            parts.put(type, value);
        }
    }

    void record(List<Object> op) {
        session.record(this, op);
    }

    synchronized void index(Node node) {
        index.put(node.id(), node);
    }

    synchronized void unindex(Node node) {
        index.remove(node.id(), node);
    }

    public synchronized Node find(int nodeId) {
        return index.get(nodeId);
    }

    /** Detaches the whole tree, running every component's onDetach. */
    void dispose() {
        Node.of(root).detach();
    }

    @Override
    public String toString() {
        return "Desktop[" + id + " " + name + "]";
    }
}
