/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.core.session.Internals;
import de.dn.jsd.core.session.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A window of the shell. The user moves, resizes, minimises, maximises and closes it on the client;
 * the server keeps its geometry. Every close, by the user or by {@link #closeWindow()}, runs the close
 * handlers once.
 */
public class Window extends Component {

    private static final EventType<UiEvent> CLOSE = EventType.plain("close");
    private static final EventType<UiEvent> MOVE = EventType.plain("move");
    private static final EventType<UiEvent> RESIZE = EventType.plain("resize");
    private static final EventType<UiEvent> FRONT = EventType.plain("front");
    private static final EventType<UiEvent> MINIMISE = EventType.plain("minimise");
    private static final EventType<UiEvent> MAXIMISE = EventType.plain("maximise");

    Shell shell;
    String layoutKey;
    private boolean closing;
    private final List<EventHandler<UiEvent>> closeHandlers = new ArrayList<>();

    public Window(String title) {
        title(title);
        position(80, 60);
        size(640, 420);
        minSize(200, 120);
        on(CLOSE, event -> closeWindow());
        on(MOVE, event -> {
            position(event.integer("x", x()), event.integer("y", y()));
            saveLayout();
        });
        on(RESIZE, event -> {
            size(event.integer("width", width()), event.integer("height", height()));
            saveLayout();
        });
        on(FRONT, event -> toFront());
        on(MINIMISE, event -> minimised(event.bool("value", true)));
        on(MAXIMISE, event -> {
            maximised(event.bool("value", true));
            saveLayout();
        });
    }

    @Override
    public String tag() {
        return "jsd-window";
    }

    public Window title(String title) {
        setAttribute("title", title == null ? "" : title);
        changed();
        return this;
    }

    public String title() {
        return attribute("title", "");
    }

    public Window icon(String icon) {
        setAttribute("icon", icon);
        changed();
        return this;
    }

    public String icon() {
        return attribute("icon", null);
    }

    public Window position(int x, int y) {
        setAttribute("x", x);
        setAttribute("y", y);
        return this;
    }

    public Window size(int width, int height) {
        setAttribute("width", width);
        setAttribute("height", height);
        return this;
    }

    public Window minSize(int width, int height) {
        setAttribute("min-width", width);
        setAttribute("min-height", height);
        return this;
    }

    public Window testId(String id) {
        setTestId(id);
        return this;
    }

    /** Replaces the window's content. */
    public Window content(Component... children) {
        removeAllChildren();
        for (Component child : children) {
            appendChild(child);
        }
        return this;
    }

    public Window minimised(boolean value) {
        setAttribute("minimised", value);
        changed();
        return this;
    }

    public boolean isMinimised() {
        return Boolean.parseBoolean(attribute("minimised", "false"));
    }

    public Window maximised(boolean value) {
        setAttribute("maximised", value);
        return this;
    }

    public Window toFront() {
        if (shell != null && isAttached()) {
            shell.toFront(this);
        }
        return this;
    }

    /** Closes the window: the close handlers run, then it leaves the shell. Safe while closing. */
    public void closeWindow() {
        if (closing || shell == null || !isAttached()) {
            return;
        }
        closing = true;
        UiEvent event = Internals.events().raw("close", Map.of(), null);
        try {
            for (EventHandler<UiEvent> handler : List.copyOf(closeHandlers)) {
                handler.handle(event);
            }
        } finally {
            shell.closed(this);
        }
    }

    /** Whether the window is open in a shell. */
    public boolean isAttached() {
        return Node.of(this).attached();
    }

    public HandlerRegistration onClose(EventHandler<UiEvent> handler) {
        closeHandlers.add(handler);
        return new HandlerRegistration() {
        };
    }

    /** The app the window belongs to (taskbar grouping). */
    public Window app(String appId) {
        setAttribute("app", appId);
        return this;
    }

    /** Keeps the window's geometry under this key in the layout database. */
    public Window layoutKey(String key) {
        this.layoutKey = key;
        return this;
    }

    public int x() {
        return number("x", 0);
    }

    public int y() {
        return number("y", 0);
    }

    int width() {
        return number("width", 0);
    }

    int height() {
        return number("height", 0);
    }

    public int minWidth() {
        return number("min-width", 0);
    }

    public int minHeight() {
        return number("min-height", 0);
    }

    /** Takes the keyboard focus this long after opening; 0 leaves the focus where it is. */
    public Window focusOnOpen(int delayMillis) {
        setAttribute("focus-delay", delayMillis);
        return this;
    }

    // --- for the shell ------------------------------------------------------------------------

    void opened(Shell owner, int z) {
        shell = owner;
        closing = false;
        setAttribute("z", z);
    }

    void front(int z, boolean active) {
        if (z > 0) {
            setAttribute("z", z);
        }
        setAttribute("active", active);
    }

    int z() {
        return number("z", 0);
    }

    Map<String, Object> taskEntry(boolean active) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", Node.of(this).id());
        entry.put("title", title());
        entry.put("icon", icon());
        entry.put("app", attribute("app", null));
        entry.put("minimised", isMinimised());
        entry.put("active", active);
        return entry;
    }

    void applyLayout(String json) {
        try {
            Map<String, Object> layout = Json.parseObject(json);
            if (layout.get("x") instanceof Number x && layout.get("y") instanceof Number y) {
                position(x.intValue(), y.intValue());
            }
            if (layout.get("width") instanceof Number w && layout.get("height") instanceof Number h) {
                size(Math.max(w.intValue(), minWidth()), Math.max(h.intValue(), minHeight()));
            }
            if (layout.get("maximised") instanceof Boolean max) {
                maximised(max);
            }
        } catch (RuntimeException e) {
            // A damaged entry leaves the window where the app put it.
        }
    }

    private void saveLayout() {
        if (shell != null && layoutKey != null) {
            Map<String, Object> layout = new LinkedHashMap<>();
            layout.put("x", x());
            layout.put("y", y());
            layout.put("width", width());
            layout.put("height", height());
            layout.put("maximised", Boolean.parseBoolean(attribute("maximised", "false")));
            shell.saveLayout(layoutKey, Json.write(layout));
        }
    }

    private void changed() {
        if (shell != null && isAttached()) {
            shell.windowsChanged();
        }
    }

    private int number(String name, int fallback) {
        try {
            return Integer.parseInt(attribute(name, Integer.toString(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
