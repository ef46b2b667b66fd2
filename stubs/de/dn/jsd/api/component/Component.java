/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.component;

import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventOptions;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.core.session.Internals;
import de.dn.jsd.core.session.Node;

import java.util.List;

/**
 * An element of the user interface. On the client it is an element named {@link #tag()} with the
 * component's attributes ({@code data-testid} for the test id), its children in order, and listeners for
 * the events that have handlers here. Components belong to their session's UI context: change them in an
 * event handler or inside {@code Session.access}.
 */
public abstract class Component {

    static {
        Internals.components(new Internals.Components() {
            @Override
            public Node node(Component component) {
                return component.node;
            }

            @Override
            public void detached(Component component) {
                component.onDetach();
            }
        });
    }

    private final Node node = new Node(this);

    protected Component() {
    }

    /** The name of the client element. */
    public abstract String tag();

    protected void setAttribute(String name, String value) {
        node.set(name, value);
    }

    protected void setAttribute(String name, int value) {
        node.set(name, Integer.toString(value));
    }

    protected void setAttribute(String name, boolean value) {
        node.set(name, Boolean.toString(value));
    }

    /** The attribute as last set, or {@code fallback}. */
    protected String attribute(String name, String fallback) {
        return node.attribute(name, fallback);
    }

    protected void setTestId(String id) {
        node.set("data-testid", id);
    }

    /** Calls {@code element[method](args…)} on the client, in order with the other updates. */
    protected void callClient(String method, String... args) {
        node.call(method, args);
    }

    public <E extends UiEvent> HandlerRegistration on(EventType<E> type, EventHandler<E> handler) {
        return node.listen(type, handler, null);
    }

    public <E extends UiEvent> HandlerRegistration on(EventType<E> type, EventHandler<E> handler,
                                                      EventOptions options) {
        return node.listen(type, handler, options);
    }

    protected void appendChild(Component child) {
        node.append(child);
    }

    protected void removeChild(Component child) {
        node.remove(child);
    }

    protected void removeAllChildren() {
        node.removeAll();
    }

    /** The children as they are now (a copy). */
    public List<Component> children() {
        return node.children();
    }

    /** Called when the component leaves the tree of a desktop (closed window, rebuilt or ended session). */
    protected void onDetach() {
    }
}
