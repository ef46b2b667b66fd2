package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.api.json.Json;
import de.dn.synapse.web.WebProxyService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The grid desktop. {@link #icons} sets the positioned entries (col/row);
 * opens, moves and actions report through {@link #listen}.
 * {@link #locked} locks the desktop, {@link #grid} sets the cell size.
 */
public final class DesktopSurface extends Component {

    /** Grid icon activated. */
    public static final EventType<UiEvent> OPEN = EventType.plain("open");
    /** Icon dragged to a new cell: column, row, grid columns, rows. */
    public static final EventType<UiEvent> MOVE = EventType.plain("move");
    /** Action triggered. */
    public static final EventType<UiEvent> ACTION = EventType.plain("action");

    /** One positioned grid entry. */
    public record Icon(String id, String label, String glyph, String kind, int column, int row,
                       int gridColumns, int gridRows) {
        /** Entry without grid extents. */
        public Icon(String id, String label, String glyph, String kind, int column, int row) {
            // Zero grid extents, sent as cols and rows 0.
            this(id, label, glyph, kind, column, row, 0, 0);
        }
    }

    @Override
    public String tag() {
        return "syn-desktop";
    }

    /** Grid cell size in pixels. */
    public DesktopSurface grid(int cellWidth, int cellHeight) {
        setAttribute("cell-width", cellWidth);
        setAttribute("cell-height", cellHeight);
        return this;
    }

    /**
     * The background: a CSS background, the endpoint's ports and public URL,
     * an image address (null for none) and how the image fits.
     */
    public DesktopSurface background(String css, WebProxyService.Endpoint endpoint,
                                     String address, String fit) {
        setAttribute("background", css);
        // endpoint must be non-null, since its port, plain port and public URL are all read.
        setAttribute("port", endpoint.port());
        setAttribute("plain-port", endpoint.plainPort());
        setAttribute("public-url", endpoint.publicUrl());
        // A null address becomes an empty image attribute.
        setAttribute("image", address == null ? "" : address);
        setAttribute("fit", fit);
        return this;
    }

    /** The grid columns the client last reported (0 = unknown). */
    public int gridColumns() {
        return gridColumns;
    }

    /** The grid rows the client last reported (0 = unknown). */
    public int gridRows() {
        return gridRows;
    }

    /** Wires the typed events to the listener. */
    public void listen(Listener handler) {
        on(OPEN, e -> handler.open(e.string("id", "")));
        on(MOVE, e -> {
            // The extents are updated before the callback, so moved receives those of this same
            // event.
            grid(e);
            // When this event reports no extents, these may still hold an earlier event's values.
            handler.moved(e.string("id", ""), e.integer("col", 0), e.integer("row", 0),
                    gridColumns, gridRows);
        });
        on(ACTION, e -> {
            grid(e);
            // Missing col and row default to -1 here, unlike MOVE, where they default to 0.
            handler.action(e.string("action", ""), e.string("id", ""), e.integer("col", -1), e.integer("row", -1));
        });
    }

    /** Takes the grid extents the event reports, if both are positive. */
    private void grid(UiEvent event) {
        int cols = event.integer("cols", 0);
        int rows = event.integer("rows", 0);
        // Both must be positive. A zero, negative or missing value keeps the last known pair
        // instead of changing only one of them.
        if (cols > 0 && rows > 0) {
            gridColumns = cols;
            gridRows = rows;
        }
    }

    public DesktopSurface testId(String testId) {
        setTestId(testId);
        return this;
    }

    public DesktopSurface onDrop(Consumer<Drops.Drop> handler) {
        // Setting the attribute marks the surface as accepting file drops.
        setAttribute("syn-drop", "files");
        on(Drops.DROP, e -> {
            Drops.Drop drop = Drops.parse(e);
            // Drops without items never reach the handler.
            if (!drop.items().isEmpty()) {
                handler.accept(drop);
            }
        });
        return this;
    }

    /** Grid extents the client last reported; 0 until known. */
    private volatile int gridColumns;
    /**
     * volatile, so reads through the getters see the latest value written by the event handlers.
     */
    private volatile int gridRows;

    /** Callbacks for the desktop's events. */
    public interface Listener {
        void open(String id);
        /** Cell coordinates and the grid extents known for them. */
        void moved(String id, int column, int row, int gridColumns, int gridRows);
        /** Action, {@code column}/{@code row} -1 when not reported. */
        void action(String action, String id, int column, int row);
    }

    /** Sets the grid entries. */
    public DesktopSurface icons(List<Icon> items) {
        List<Object> wire = new ArrayList<>();
        for (Icon item : items) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", item.id());
            map.put("label", item.label());
            map.put("glyph", item.glyph());
            map.put("kind", item.kind());
            map.put("col", item.column());
            map.put("row", item.row());
            // Always sent, 0 for entries without extents.
            map.put("cols", item.gridColumns());
            map.put("rows", item.gridRows());
            wire.add(map);
        }
        setAttribute("items", Json.write(wire));
        return this;
    }

    /** Locks the desktop. */
    public DesktopSurface locked(boolean locked) {
        setAttribute("locked", locked);
        return this;
    }
}
