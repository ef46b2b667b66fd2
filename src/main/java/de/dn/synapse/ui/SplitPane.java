package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.component.Container;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.synapse.kernel.Registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * A draggable splitter between two or more panels. The divider positions can
 * be remembered through a {@link de.dn.synapse.kernel.Registry}, keyed by the
 * given key and the panel count.
 *
 * <p>Example:</p>
 * <pre>{@code
 * var split = SplitPane.horizontal(files, table).testId("explorer-split")
 *         .remember(registry, user + "/split/files");
 * }</pre>
 */
public final class SplitPane extends Container {
    /** The client reports new divider positions. */
    public static final EventType<ValueEvent> RESIZE = EventType.of("resize", ValueEvent::new);

    /**
     * Default shares, one per panel in panel order; used only when their count matches the panel
     * count.
     */
    private final List<Double> defaults = new ArrayList<>();
    private Registry registry;
    private String key;

    private SplitPane(String orientation) {
        super("syn-split");
        setAttribute("orientation", orientation);
        on(RESIZE, event -> {
            // clean() returns empty when any value is invalid, and then neither the attribute nor
            // the registry is touched.
            String sizes = clean(event.value());
            if (sizes.isEmpty()) {
                return;
            }
            setAttribute("sizes", sizes);
            if (registry != null) {
                // The key includes the panel count, so positions kept for three panels are never
                // applied to two. apply() reads the same key.
                registry.put(key + "/" + panels(), sizes);
            }
        });
    }

    /** Panels side by side. */
    public static SplitPane horizontal(Component... panels) {
        return new SplitPane("horizontal").panels(panels);
    }

    /** Panels stacked on top of each other. */
    public static SplitPane vertical(Component... panels) {
        return new SplitPane("vertical").panels(panels);
    }

    public SplitPane testId(String value) {
        setTestId(value);
        return this;
    }

    private SplitPane panels(Component... panels) {
        add(panels);
        return this;
    }

    /** Default shares, e.g. {@code sizes(35, 65)}. */
    public SplitPane sizes(double... shares) {
        defaults.clear();
        for (double share : shares) {
            defaults.add(share);
        }
        apply();
        return this;
    }

    /** Remembers the divider positions under the given registry key. */
    public SplitPane remember(Registry registry, String key) {
        this.registry = registry;
        this.key = key;
        apply();
        return this;
    }

    /** Appends a panel with its default share. */
    public SplitPane addPanel(Component panel, double share) {
        defaults.add(share);
        add(panel);
        apply();
        return this;
    }

    /** Removes a panel by reference and its default share by index. */
    public SplitPane removePanel(Component panel, int index) {
        // The panel is removed even when the index is out of range. The shares then no longer
        // match the panel count, and apply() clears "sizes".
        if (index >= 0 && index < defaults.size()) {
            defaults.remove(index);
        }
        remove(panel);
        apply();
        return this;
    }

    /**
     * The handler gets the cleaned value, which is empty when the client sent anything invalid.
     */
    public void onResize(Consumer<String> handler) {
        on(RESIZE, event -> handler.accept(clean(event.value())));
    }

    private int panels() {
        return items().size();
    }

    private void apply() {
        // Without a registry nothing is kept, and only the defaults can apply.
        String kept = registry == null ? "" : clean(registry.getString(key + "/" + panels(), ""));
        // A remembered value wins over the defaults, but only with one value per panel.
        if (!kept.isEmpty() && kept.split(",").length == panels()) {
            setAttribute("sizes", kept);
            return;
        }
        // For example, sizes(35, 65) on two panels sends "35.0,65.0". On any count mismatch the
        // client gets an empty "sizes".
        if (defaults.size() == panels()) {
            List<String> values = new ArrayList<>();
            for (double share : defaults) {
                // Locale.ROOT keeps the decimal point. A comma decimal separator would break the
                // comma-joined list.
                values.add(String.format(Locale.ROOT, "%.1f", share));
            }
            setAttribute("sizes", String.join(",", values));
        } else {
            setAttribute("sizes", "");
        }
    }

    /** Normalizes comma-separated size values; empty when any value is invalid. */
    static String clean(String sizes) {
        if (sizes == null) {
            return "";
        }
        List<String> values = new ArrayList<>();
        for (String part : sizes.split(",")) {
            try {
                // An empty part, such as in "35,,65", throws here, so the whole value becomes "".
                double value = Double.parseDouble(part.trim());
                // This rejects zero, negatives, NaN (NaN > 0.0 is false) and infinities. For
                // example, " 35, 65.04" becomes "35.0,65.0".
                if (value > 0.0 && !Double.isInfinite(value)) {
                    values.add(String.format(Locale.ROOT, "%.1f", value));
                    continue;
                }
            } catch (NumberFormatException ignored) {
                // rejected below
            }
            return "";
        }
        return String.join(",", values);
    }
}
