/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.core.session.Node;

import java.util.Map;

/** A docked panel, with or without a frame and title; its size can be kept in the layout database. */
public class Panel extends Component {

    private static final EventType<UiEvent> CLOSE = EventType.plain("close");
    private static final EventType<UiEvent> RESIZE = EventType.plain("resize");

    String layoutKey;

    public Panel() {
        this(null);
    }

    public Panel(String title) {
        setAttribute("title", title);
        on(CLOSE, event -> {
            Node parent = Node.of(this).parent();
            if (parent != null) {
                parent.remove(this);
            }
        });
        on(RESIZE, event -> {
            size(event.integer("size", 0));
            Shell shell = Element.shellOf(this);
            if (shell != null && layoutKey != null) {
                shell.saveLayout(layoutKey, Json.write(Map.of("size", event.integer("size", 0))));
            }
        });
    }

    @Override
    public String tag() {
        return "jsd-panel";
    }

    /** Without chrome the panel has no frame and title. */
    public Panel chrome(boolean value) {
        setAttribute("chrome", value);
        return this;
    }

    /** The extent along the dock edge in pixels. */
    public Panel size(int px) {
        setAttribute("size", px);
        return this;
    }

    public Panel closable(boolean value) {
        setAttribute("closable", value);
        return this;
    }

    public Panel layoutKey(String key) {
        this.layoutKey = key;
        return this;
    }

    public Panel testId(String id) {
        setTestId(id);
        return this;
    }

    public Panel content(Component... children) {
        removeAllChildren();
        for (Component child : children) {
            appendChild(child);
        }
        return this;
    }

    void edge(DockEdge edge) {
        setAttribute("edge", edge.name().toLowerCase(java.util.Locale.ROOT));
    }

    void applyLayout(String json) {
        try {
            if (Json.parseObject(json).get("size") instanceof Number size && size.intValue() > 0) {
                size(size.intValue());
            }
        } catch (RuntimeException e) {
            // A damaged entry keeps the app's size.
        }
    }
}
