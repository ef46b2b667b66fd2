package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.component.Container;
import de.dn.jsd.api.event.HandlerRegistration;

import java.util.List;
import java.util.function.Consumer;

/**
 * A drop target, the component shape of the {@code syn-drop} attribute: wrap
 * content in a {@link #DropZone(String, Component...) zone} and receive the
 * parsed drop through {@link #onDrop}. {@link #accept(String) accept} names
 * the accepted items; {@link #onDrop} filters by it again server-side.
 */
public final class DropZone extends Container {

    public DropZone(String accept, Component... children) {
        setAttribute("syn-drop", accept);
        add(children);
    }

    @Override
    public String tag() {
        return "syn-dropzone";
    }

    public DropZone accept(String accept) {
        setAttribute("syn-drop", accept);
        return this;
    }

    public DropZone hint(String hint) {
        setAttribute("hint", hint);
        return this;
    }

    public DropZone testId(String testId) {
        setTestId(testId);
        return this;
    }

    public HandlerRegistration onDrop(Consumer<Drops.Drop> handler) {
        // Read once here. A later accept(...) changes the client's filter but not this handler's,
        // which keeps the value from registration. Without the attribute the filter is "files".
        String accept = attribute("syn-drop", "files");
        return on(Drops.DROP, e -> {
            Drops.Drop drop = Drops.parse(e);
            // Re-apply the accept filter server-side.
            List<Drops.Item> accepted = drop.items().stream()
                    .filter(item -> Drops.accepts(accept, item))
                    .toList();
            // The handler never sees an empty drop, including one whose items were all filtered
            // out.
            if (!accepted.isEmpty()) {
                // Target and copy flag carry over; only the items are narrowed.
                handler.accept(new Drops.Drop(accepted, drop.target(), drop.copy()));
            }
        });
    }
}
