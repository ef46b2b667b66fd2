package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data table: the columns are given on construction, the rows through
 * {@link #rows(List)}; both go to the client as JSON attributes. A row click
 * updates the {@link #selected() selection}.
 */
public final class DataTable extends Component {

    /** Row clicked, the row id. */
    public static final EventType<ValueEvent> SELECT = EventType.of("select", ValueEvent::new);
    /** Row activated, the row id. */
    public static final EventType<ValueEvent> ACTIVATE = EventType.of("activate", ValueEvent::new);

    /** One cell's inline meter: {@code fraction} is clamped to [0,1] (NaN becomes 0), {@code text} is its label. */
    public record Bar(double fraction, String text) {
        public Bar {
            // The NaN check is needed because Math.max and Math.min return NaN for a NaN argument.
            // Example: 1.5 becomes 1 and -0.2 becomes 0.
            fraction = Double.isNaN(fraction) ? 0 : Math.max(0, Math.min(1, fraction));
            text = text == null ? "" : text;
        }
    }

    /** One row: its {@code id}, the cells, optional indent, style, bars per cell index, a drag payload and whether it accepts drops. */
    public record Row(String id, List<String> cells, int indent, String style,
                      Map<Integer, Bar> bars, Map<String, Object> drag, boolean dropTarget) {
        public Row(String id, List<String> cells, int indent, String style) {
            // No bars, no drag payload, and not a drop target.
            this(id, cells, indent, style, Map.of(), null, false);
        }

        public static Row of(String id, String... cells) {
            // List.of rejects null, so every cell must be non-null.
            return new Row(id, List.of(cells), 0, "");
        }

        public Row indent(int level) {
            return new Row(id, cells, level, style, bars, drag, dropTarget);
        }

        public Row style(String rowStyle) {
            return new Row(id, cells, indent, rowStyle, bars, drag, dropTarget);
        }

        /** Adds a bar to a cell index. */
        public Row bar(int cell, Bar meter) {
            Map<Integer, Bar> next = new LinkedHashMap<>(bars);
            next.put(cell, meter);
            // Map.copyOf rejects a null meter and has no fixed iteration order, so only wire order
            // is affected. A second bar on the same cell replaces the first.
            return new Row(id, cells, indent, style, Map.copyOf(next), drag, dropTarget);
        }

        /** Drag payload; rows without one are not draggable. */
        public Row drag(Map<String, Object> payload) {
            return new Row(id, cells, indent, style, bars, payload, dropTarget);
        }

        /** Marks the row a drop target. */
        public Row dropTarget(boolean accepts) {
            return new Row(id, cells, indent, style, bars, drag, accepts);
        }
    }

    /** The rows as last set. */
    private List<Row> rows = List.of();

    public DataTable(String... columns) {
        setAttribute("columns", Json.write(List.of(columns)));
        // The client starts from an empty array until rows() is called.
        setAttribute("rows", "[]");
        // The selection attribute follows each row click, so selected() returns the last clicked
        // row id.
        on(SELECT, e -> setAttribute("selected", e.value()));
    }

    @Override
    public String tag() {
        return "syn-table";
    }

    /** Sets the rows and writes them to the client attribute. */
    public DataTable rows(List<Row> rows) {
        // A snapshot: later changes to the caller's list do not show in rows(). List.copyOf
        // rejects null rows.
        this.rows = List.copyOf(rows);
        List<Object> wire = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", row.id());
            item.put("cells", new ArrayList<>(row.cells()));
            // Zero and negative indents are left out of the wire.
            if (row.indent() > 0) {
                item.put("indent", row.indent());
            }
            if (row.style() != null && !row.style().isEmpty()) {
                item.put("style", row.style());
            }
            if (row.bars() != null && !row.bars().isEmpty()) {
                Map<String, Object> meters = new LinkedHashMap<>();
                row.bars().forEach((cell, meter) -> {
                    Map<String, Object> one = new LinkedHashMap<>();
                    // Rounded to three decimals: 0.12345 becomes 0.123.
                    one.put("f", Math.round(meter.fraction() * 1000) / 1000.0);
                    one.put("text", meter.text());
                    // Cell indices become string keys because JSON object keys are strings.
                    meters.put(Integer.toString(cell), one);
                });
                item.put("bars", meters);
            }
            if (row.drag() != null) {
                item.put("drag", row.drag());
            }
            if (row.dropTarget()) {
                item.put("drop", true);
            }
            wire.add(item);
        }
        setAttribute("rows", Json.write(wire));
        return this;
    }

    public List<Row> rows() {
        return rows;
    }

    public String selected() {
        return attribute("selected", "");
    }

    public DataTable selected(String rowId) {
        setAttribute("selected", rowId);
        return this;
    }

    public DataTable empty(String text) {
        setAttribute("empty", text == null ? "" : text);
        return this;
    }

    public DataTable height(int px) {
        setAttribute("height", px);
        return this;
    }

    public DataTable testId(String testId) {
        setTestId(testId);
        return this;
    }

    public HandlerRegistration onSelect(EventHandler<ValueEvent> handler) {
        return on(SELECT, handler);
    }

    public HandlerRegistration onActivate(EventHandler<ValueEvent> handler) {
        return on(ACTIVATE, handler);
    }
}
