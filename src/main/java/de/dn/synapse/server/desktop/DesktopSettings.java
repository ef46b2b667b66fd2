package de.dn.synapse.server.desktop;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.kernel.Registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The desktop's preferences, per user, in the kernel registry —
 * the {@code users/<user>/desktop/} subtree.
 *
 * <p>A wallpaper may be the theme background, one of the shipped samples, a
 * chosen photo, a flat colour, or a gradient taken from the presets or the
 * two stops of a custom one. How a picture is placed is kept as {@code fit}.</p>
 *
 * <p>The desktop icons' positions, the taskbar's pins, labels and clock, the
 * icon grid and the window focus preferences are kept here as well.</p>
 */
public final class DesktopSettings {

    /** The desktop folder's name inside the user's home. */
    public static final String FOLDER_NAME = "Desktop";

    /**
     * The id of the trash symbol on the desktop.
     */
    public static final String TRASH = ":trash";

    /**
     * The desktop folder inside {@code user}'s home.
     */
    public static String folder(String user) {
        return de.dn.synapse.vfs.Vfs.child(de.dn.synapse.vfs.Vfs.home(user), FOLDER_NAME);
    }

    /**
     * A shipped wallpaper's id and name.
     */
    public record Sample(String id, String title) {
    }

    /**
     * A preset gradient's id, name and CSS.
     */
    public record Gradient(String id, String title, String css) {
    }

    /**
     * The shipped wallpapers.
     */
    public static final List<Sample> SAMPLES = List.of(
            new Sample("berge", "Bergsee"),
            new Sample("wald", "Wald im Nebel"),
            new Sample("duenen", "Dünen"),
            new Sample("polarlicht", "Polarlicht"),
            new Sample("wiese", "Blumenwiese"),
            new Sample("meer", "Strand"));

    /**
     * The preset gradients — the first the default wallpaper; "custom" builds one from two
     * chosen stops.
     */
    public static final List<Gradient> GRADIENTS = List.of(
            new Gradient("synapse", "Synapse (Standard)", "radial-gradient(1400px 900px at 15% 10%, "
                    + "rgba(47, 111, 235, 0.35), transparent 60%), radial-gradient(1000px 700px at 85% 90%, "
                    + "rgba(120, 70, 200, 0.30), transparent 60%), linear-gradient(135deg, #10172e 0%, "
                    + "#1d2b5a 55%, #3b2f6e 100%)"),
            new Gradient("sunset", "Sonnenuntergang",
                    "linear-gradient(160deg, #2b1055 0%, #b5446e 55%, #f6a45c 100%)"),
            new Gradient("ocean", "Ozean",
                    "linear-gradient(160deg, #06283d 0%, #1363df 60%, #47b5ff 100%)"),
            new Gradient("forest", "Wald",
                    "linear-gradient(160deg, #0b2b26 0%, #235347 55%, #8eb69b 100%)"),
            new Gradient("graphite", "Graphit",
                    "linear-gradient(160deg, #16181d 0%, #2b303a 60%, #4a5261 100%)"),
            new Gradient("custom", "Eigener Verlauf", ""));

    /**
     * An icon cell at its narrowest, in pixels.
     */
    public static final int MIN_CELL = 64;

    /**
     * An icon cell at its widest, in pixels.
     */
    public static final int MAX_CELL = 240;

    private final Registry registry;
    private final String base;

    /**
     * Preferences for {@code user}; a missing or blank user stands for {@code system}.
     */
    public DesktopSettings(Registry registry, String user) {
        this.registry = registry;
        // A null or blank user stands for "system"; every character outside letters, digits, dot,
        // underscore and hyphen becomes an underscore, so "a/b" yields the subtree
        // "users/a_b/desktop/" and a name cannot add registry path levels.
        var safe = user == null || user.isBlank() ? "system" : user;
        safe = safe.replaceAll("[^A-Za-z0-9._-]", "_");
        // The trailing slash lets keys be appended directly ("background/kind"); watch() strips it
        // again.
        this.base = "users/" + safe + "/desktop/";
    }

    /**
     * The background kind: {@code theme} (the theme's own), {@code sample} (one of the shipped
     * wallpapers), {@code photo} (a chosen picture), {@code color} (flat) or {@code gradient}
     * (from the presets or the two stops below) — otherwise {@code theme}.
     */
    public String kind() {
        var kind = text("background/kind", "theme");
        // Any stored value outside these five reads as "theme", so css() only ever sees these
        // kinds.
        return List.of("theme", "sample", "photo", "color", "gradient").contains(kind) ? kind : "theme";
    }

    /**
     * The chosen shipped wallpaper's id (one of {@link #SAMPLES}), defaulting to the first.
     */
    public String sample() {
        var id = text("background/sample", SAMPLES.get(0).id());
        // An id that is no longer shipped falls back to the first sample, not to an empty
        // wallpaper.
        return SAMPLES.stream().anyMatch(sample -> sample.id().equals(id)) ? id : SAMPLES.get(0).id();
    }

    /**
     * The chosen photo's path, or empty.
     */
    public String photo() {
        return text("background/photo", "");
    }

    /**
     * The flat colour as {@code #rrggbb}, defaulting to a dark slate.
     */
    public String color() {
        // colour() accepts only the six-digit form, so "#abc" or "red" read as the fallback.
        return colour(text("background/color", ""), "#1d2b5a");
    }

    /**
     * The preset gradient's id — or {@code custom} for one built from the two stops below.
     */
    public String gradient() {
        var id = text("background/gradient", "synapse");
        // "custom" is itself an entry of GRADIENTS, so it passes this check and gradientCss()
        // builds it from the stops.
        return GRADIENTS.stream().anyMatch(gradient -> gradient.id().equals(id)) ? id : "synapse";
    }

    /**
     * The custom gradient's start colour as {@code #rrggbb}.
     */
    public String gradientFrom() {
        return colour(text("background/from", ""), "#10172e");
    }

    /**
     * The custom gradient's end colour as {@code #rrggbb}.
     */
    public String gradientTo() {
        return colour(text("background/to", ""), "#3b2f6e");
    }

    /**
     * The custom gradient's angle in degrees, {@code 0} to {@code 359}.
     */
    public int gradientAngle() {
        // The stored value is normalised on read: -45 gives 315, 360 gives 0, 495 gives 135.
        return Math.floorMod(registry.getInt(base + "background/angle", 135), 360);
    }

    /**
     * How a picture background is placed — one of {@code cover, contain, stretch,
     * center, tile} (default {@code cover}).
     */
    public String fit() {
        var fit = text("background/fit", "cover");
        // Unknown placements read as "cover"; fit(String) stores whatever it is given.
        return List.of("cover", "contain", "stretch", "center", "tile").contains(fit) ? fit : "cover";
    }

    /**
     * The background as a CSS {@code background} value (a colour or a gradient).
     */
    public String css() {
        return switch (kind()) {
            case "theme" -> "var(--syn-wallpaper, #10172e)";
            case "color" -> color();
            case "gradient" -> gradientCss();
            // kind() only returns the five checked kinds, so this branch covers exactly sample and
            // photo.
            default -> "#0b0d10"; // sample/photo: the colour behind the picture
        };
    }

    private String gradientCss() {
        var id = gradient();
        if (id.equals("custom")) {
            // With angle 135 and the default stops this gives "linear-gradient(135deg, #10172e 0%,
            // #3b2f6e 100%)".
            return "linear-gradient(" + gradientAngle() + "deg, " + gradientFrom() + " 0%, " + gradientTo() + " 100%)";
        }
        // The fallback to the first preset only applies if the id has no entry.
        return GRADIENTS.stream().filter(gradient -> gradient.id().equals(id)).findFirst().orElse(GRADIENTS.get(0)).css();
    }

    /**
     * Store one background choice: its values and its kind.
     */
    public void background(String kind, Map<String, Object> values) {
        // Values are stored unchecked under "background/<key>"; the readers above validate them
        // and fall back. The kind is written after its values.
        values.forEach((key, value) -> registry.put(base + "background/" + key, value));
        registry.put(base + "background/kind", kind);
    }

    /**
     * Store how a background is placed; {@link #fit()} reads unknown values as
     * {@code cover}.
     */
    public void fit(String value) {
        registry.put(base + "background/fit", value);
    }

    /**
     * The icon-cell width in pixels, within {@link #MIN_CELL} and {@link #MAX_CELL}.
     */
    public int cellWidth() {
        // The stored value is clamped on read too, so a value put into the registry by other means
        // still lands within 64 to 240.
        return clamp(registry.getInt(base + "grid/width", 96));
    }

    /**
     * The icon-cell height in pixels, within {@link #MIN_CELL} and {@link #MAX_CELL}.
     */
    public int cellHeight() {
        return clamp(registry.getInt(base + "grid/height", 100));
    }

    /**
     * Store the icon-cell size, kept within the supported pixel range.
     */
    public void grid(int width, int height) {
        // Clamped before storing, e.g. 300 is stored as 240 and 10 as 64.
        registry.put(base + "grid/width", clamp(width));
        registry.put(base + "grid/height", clamp(height));
    }

    private static int clamp(int value) {
        return Math.max(MIN_CELL, Math.min(MAX_CELL, value));
    }

    /**
     * The taskbar clock's format — {@code time, seconds, date, date-seconds, stacked,
     * stacked-seconds} (default {@code time}).
     */
    public String clock() {
        var clock = text("clock", "time");
        return List.of("time", "seconds", "date", "date-seconds", "stacked", "stacked-seconds").contains(clock)
                ? clock : "time";
    }

    /**
     * Store the taskbar clock's format.
     */
    public void clock(String value) {
        registry.put(base + "clock", value);
    }

    /** The pins used when neither the user nor the system chose any; an explicit choice
     *  (even an empty one) supersedes this. */
    public static final List<String> DEFAULT_PINNED = List.of("files", "browser", "terminal");

    /**
     * Whether the taskbar apps carry their labels (default true).
     */
    public boolean taskbarLabels() {
        return registry.getBoolean(base + "taskbar/labels", true);
    }

    /**
     * Store whether the taskbar apps carry their labels.
     */
    public void taskbarLabels(boolean value) {
        registry.put(base + "taskbar/labels", value);
    }

    /**
     * The apps pinned to the taskbar — the user's own comma list, else the operator's preset
     * ({@code system/taskbar/defaultPinned}), else {@link #DEFAULT_PINNED}.
     */
    public List<String> pinned() {
        String raw;
        // Presence, not content, decides: a stored empty string means "nothing pinned" and
        // overrides both the system preset and DEFAULT_PINNED.
        if (registry.get(base + "taskbar/pinned").isPresent()) {
            raw = text("taskbar/pinned", "");
        } else if (registry.get("system/taskbar/defaultPinned").isPresent()) {
            raw = registry.getString("system/taskbar/defaultPinned", "");
        } else {
            return DEFAULT_PINNED;
        }
        // " files, ,browser,files" gives [files, browser]; an empty string splits to one empty id,
        // which is filtered out.
        return java.util.Arrays.stream(raw.split(",")).map(String::strip)
                .filter(id -> !id.isEmpty()).distinct().toList();
    }

    /**
     * Pin or unpin one app; a newly pinned app goes to the end.
     */
    public void pin(String appId, boolean pinned) {
        // pinned() may return an unmodifiable list, so a mutable copy is taken before editing.
        var ids = new ArrayList<>(pinned());
        // Removing first makes a repeated pin move the app to the end instead of listing it twice.
        ids.remove(appId);
        if (pinned) {
            ids.add(appId);
        }
        // From now on the user's own list wins, even when unpinning leaves it empty ("").
        registry.put(base + "taskbar/pinned", String.join(",", ids));
    }

    /**
     * Whether a fresh window takes the keyboard (default yes).
     */
    public boolean focusNewWindows() {
        return registry.getBoolean(base + "windows/focus", true);
    }

    /**
     * Milliseconds a new window waits before it takes the keyboard — 1000 when none
     * is set, always between 1 and 10000.
     */
    public int focusDelay() {
        var millis = registry.getInt(base + "windows/focusMillis", 1000);
        // Out-of-range stored values are clamped on read, e.g. 0 gives 1 and 60000 gives 10000.
        return Math.max(1, Math.min(10000, millis));
    }

    /**
     * Store whether a new window takes the keyboard, and after how many milliseconds.
     */
    public void focus(boolean enabled, int millis) {
        registry.put(base + "windows/focus", enabled);
        registry.put(base + "windows/focusMillis", Math.max(1, Math.min(10000, millis)));
    }

    /**
     * The remembered {@code {column, row}} and, when the grid that stored it is known, its
     * {@code columns} and {@code rows} for {@code id} — empty when unknown.
     */
    public Optional<int[]> position(String id) {
        var stored = positions().get(id);
        // Only lists of two or four numbers count; any other shape is treated as no position.
        if (stored instanceof List<?> list && (list.size() == 2 || list.size() == 4)
                && list.stream().allMatch(value -> value instanceof Number)) {
            // Always four slots: a two-number entry leaves columns and rows at 0, meaning the grid
            // is unknown.
            var position = new int[4];
            for (var i = 0; i < list.size(); i++) {
                position[i] = ((Number) list.get(i)).intValue();
            }
            return Optional.of(position);
        }
        return Optional.empty();
    }

    /**
     * Remember {@code id}'s cell, without a grid (a two-number position).
     */
    public void position(String id, int column, int row) {
        position(id, column, row, 0, 0);
    }

    /**
     * Remember {@code id}'s cell as a {@code column}, a {@code row}, and — when both given —
     * the {@code columns} and {@code rows} it was stored in. No two items share a cell: any
     * item already in that cell loses its remembered position.
     */
    public void position(String id, int column, int row, int columns, int rows) {
        var icons = positions();
        // The cell is matched by column and row only, whatever grid the other entry was stored in.
        icons.values().removeIf(value -> value instanceof List<?> list
                && list.size() >= 2
                && list.get(0) instanceof Number x
                && list.get(1) instanceof Number y
                && x.intValue() == column && y.intValue() == row);
        // Negative coordinates are stored as 0; the grid is kept only when both columns and rows
        // are positive.
        icons.put(id, columns > 0 && rows > 0
                ? List.of(Math.max(0, column), Math.max(0, row), columns, rows)
                : List.of(Math.max(0, column), Math.max(0, row)));
        // All positions live in one JSON value, so every change rewrites the whole map.
        store(icons);
    }

    /**
     * Forget {@code id}'s position — for items that left the desktop.
     */
    public void forget(String id) {
        var icons = positions();
        // Nothing is written when the id had no position.
        if (icons.remove(id) != null) {
            store(icons);
        }
    }

    /**
     * Carry a position over to a new name — a rename keeps the cell it was in.
     */
    public void renamed(String from, String to) {
        var icons = positions();
        var place = icons.remove(from);
        if (place != null) {
            // A position already stored under the new name is replaced by the carried-over one.
            icons.put(to, place);
            store(icons);
        }
    }

    /**
     * Forget all positions.
     */
    public void arrange() {
        // With the key gone, positions() reads the "{}" default, so every icon is unplaced.
        registry.delete(base + "icons");
    }

    private Map<String, Object> positions() {
        try {
            // The copy makes the map mutable and keeps the stored order; unreadable JSON reads as
            // no positions and is overwritten by the next store().
            return new java.util.LinkedHashMap<>(Json.parseObject(text("icons", "{}")));
        } catch (RuntimeException corrupt) {
            return new java.util.LinkedHashMap<>();
        }
    }

    private void store(Map<String, Object> icons) {
        registry.put(base + "icons", Json.write(icons));
    }

    /**
     * Call {@code listener} whenever one of these settings changes; the returned call
     * stops watching.
     */
    public Runnable watch(Runnable listener) {
        // Watches the subtree path without its trailing slash, e.g. "users/system/desktop"; the
        // changed name and value are ignored.
        return registry.watch(base.substring(0, base.length() - 1),
                (name, value) -> listener.run());
    }

    private String text(String key, String fallback) {
        return registry.getString(base + key, fallback);
    }

    private static String colour(String value, String fallback) {
        // A null value is tolerated and reads as the fallback.
        return value != null && value.matches("#[0-9a-fA-F]{6}") ? value : fallback;
    }
}
