/*
 * Runs a small paint program in which the browser does the drawing and Java keeps the tool,
 * colour, stroke width, fill flag and save target. Each window gets its own Session. The toolbar,
 * palette, slider and checkbox all end in settings(), which sends the current state to the canvas
 * renderer as JSON. The renderer reports edits back through onMessage, which drives the undo/redo
 * buttons and the unsaved marker in the title. Saving asks the canvas for a snapshot, and
 * onSnapshot hands the data URL to write(). Both loading and writing do their file work on a
 * worker thread and apply the result to the UI inside context.access.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Canvas;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Slider;
import de.dn.jsd.widgets.TextField;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.ui.DropZone;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.vfs.Vfs;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Kleines Zeichenprogramm oberhalb von {@code de.dn.jsd.widgets.Canvas}.
 *
 * <p>Gezeichnet wird im Browser (Canvas-Renderer {@code synapse-paint}); Java
 * hält Werkzeug, Farbe, Stärke und Speicherziel und vermittelt zwischen VFS
 * und Browser. Gespeichert wird immer als PNG.
 */
public final class PaintApp implements OsApp {

    /** Grösse der Leinwand. */
    public static final int WIDTH = 1024;
    public static final int HEIGHT = 704;

    /** Obergrenze beim Einlesen einer Vorlage in die Leinwand. */
    private static final long MAX_BYTES = 16L * 1024 * 1024;

    /** Werkzeuge in Anzeigereihenfolge: Kennung, Symbol, Beschriftung. */
    private static final List<String[]> TOOLS = List.of(
            new String[]{"pen", "✏", "Stift"},
            new String[]{"eraser", "⌫", "Radierer"},
            new String[]{"line", "╱", "Linie"},
            new String[]{"rect", "▭", "Rechteck"},
            new String[]{"ellipse", "◯", "Ellipse"},
            new String[]{"fill", "◧", "Füllen"});

    /**
     * The list order is the palette order: swatch i covers x from i*SWATCH to (i+1)*SWATCH. The
     * first entry is the starting colour.
     */
    private static final List<String> COLORS = List.of(
            "#1f1f1f", "#ffffff", "#9e9e9e", "#d32f2f", "#f57c00", "#fbc02d",
            "#388e3c", "#00897b", "#1976d2", "#3949ab", "#8e24aa", "#6d4c41");

    /**
     * Edge length of one palette swatch in pixels, so the palette canvas is 12 * 26 = 312 by 26.
     */
    private static final int SWATCH = 26;

    /**
     * A null value means a new, unnamed drawing; the value also feeds into id().
     */
    private final String file;

    public PaintApp() {
        this(null);
    }

    public PaintApp(String file) {
        this.file = file;
    }

    @Override
    public OsApp withArgument(String argument) {
        // Returns a fresh instance for the argument and leaves this one unchanged.
        return new PaintApp(argument);
    }

    @Override
    public String id() {
        // Gives each file its own id, for example "paint:/x.png", and gives a new drawing plain
        // "paint".
        return file == null ? "paint" : "paint:" + file;
    }

    @Override
    public String title() {
        return "Zeichnen";
    }

    @Override
    public String icon() {
        return "palette";
    }

    @Override
    public Window open(AppContext context) {
        // Builds a new Session on every call, so two windows never share tool, colour or dirty
        // state.
        return new Session(context, file).window;
    }

    /** Vorschlagsname für eine neue Zeichnung im Home-Verzeichnis. */
    static String newFile(String user) {
        // The name comes from the current local time to the second, formatted with Locale.ROOT so
        // it does not depend on the default locale. Two calls within the same second give the same
        // name.
        return Vfs.child(Vfs.home(user), "Zeichnung-"
                + LocalDateTime.now().format(
                        DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss", Locale.ROOT))
                + ".png");
    }

    /** Dekodiert eine {@code data:image/png;base64,…}-Adresse, {@code null} bei Fremdformat oder ungültigem Inhalt. */
    static byte[] png(String dataUrl) {
        // Only PNG data URLs pass this check. A JPEG data URL, or null, returns null.
        String prefix = "data:image/png;base64,";
        if (dataUrl == null || !dataUrl.startsWith(prefix)) {
            return null;
        }
        try {
            // The basic decoder throws IllegalArgumentException on characters outside the Base64
            // alphabet, such as line breaks, and that case returns null.
            return Base64.getDecoder().decode(dataUrl.substring(prefix.length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Ein Fenster mit einem Dokument. */
    private static final class Session {

        private final AppContext context;
        private final Vfs vfs;

        /**
         * All drawing commands and settings reach the "synapse-paint" renderer through
         * canvas.send.
         */
        private final Canvas canvas = new Canvas(WIDTH, HEIGHT)
                .renderer("synapse-paint")
                .background("#e0e0e0")
                .testId("paint-canvas");

        private final Canvas palette = new Canvas(COLORS.size() * SWATCH, SWATCH)
                .fit("none")
                .testId("paint-palette");

        /**
         * Keyed by tool id in TOOLS order; choose() walks this map to mark the active button.
         */
        private final Map<String, Button> tools = new LinkedHashMap<>();
        /**
         * Range is 1 to 60 px, starting at 4.
         */
        private final Slider width = new Slider("Stärke", 1, 60, 4).unit("px")
                .testId("paint-width");
        private final Checkbox filled = Forms.checkbox("Gefüllt", false, "paint-filled");

        private final Button undo = Button.of("history", "Rückgängig").iconOnly()
                .tooltip("Rückgängig").testId("paint-undo");
        private final Button redo = Button.of("refresh", "Wiederholen").iconOnly()
                .tooltip("Wiederholen").testId("paint-redo");
        private final Button save = Button.of("save", "Speichern").variant("primary")
                .testId("paint-save");
        private final TextField target;
        private final Label status = new Label("").variant("muted").testId("paint-status");

        private final Window window;

        private String tool = "pen";
        private String color = COLORS.get(0);
        /**
         * Set by the first "changed" event and cleared after a successful load or save.
         */
        private boolean dirty;

        Session(AppContext context, String file) {
            this.context = context;
            this.vfs = context.vfs();
            // The home directory has to exist before the default target is placed inside it by
            // newFile.
            vfs.ensureHome(context.user());
            this.target = Forms.field("Datei",
                    file != null ? file : newFile(context.user()), "paint-file");

            Toolbar bar = new Toolbar();
            for (String[] entry : TOOLS) {
                Button button = Button.of(entry[1], entry[2])
                        .tooltip(entry[2])
                        .testId("paint-tool-" + entry[0]);
                button.onClick(event -> choose(entry[0]));
                tools.put(entry[0], button);
                bar.with(button);
            }
            Button clear = Button.of("delete", "Leeren").iconOnly()
                    .tooltip("Alles leeren").testId("paint-clear");
            // Clear, undo and redo go to the renderer as plain command JSON. Undo and redo stay
            // disabled until the renderer reports counts in changed().
            clear.onClick(event -> canvas.send("{\"cmd\":\"clear\"}"));
            undo.onClick(event -> canvas.send("{\"cmd\":\"undo\"}"));
            redo.onClick(event -> canvas.send("{\"cmd\":\"redo\"}"));
            undo.enabled(false);
            redo.enabled(false);
            bar.separator().with(undo, redo, clear);

            palette.onPointerDown(event -> {
                // Maps the pointer x to a swatch. For example, x = 60 gives 60 / 26 = 2, which
                // selects "#9e9e9e". Indices outside the palette are ignored.
                int index = (int) (event.x() / SWATCH);
                if (index >= 0 && index < COLORS.size()) {
                    color = COLORS.get(index);
                    drawPalette();
                    settings();
                }
            });
            drawPalette();

            width.onChange(event -> {
                // Stores the value from the event first, so settings() sends the new width rather
                // than the old one.
                width.value(Slider.valueOf(event, width.value()));
                settings();
            });
            filled.onChange(event -> settings());
            canvas.onMessage(event -> changed(event.value()));
            canvas.onSnapshot(event -> write(event.value()));

            save.onClick(event -> {
                // The button stays disabled until write() finishes or rejects the snapshot, so a
                // second click cannot start an overlapping save.
                save.enabled(false);
                status.text("Speichert …");
                canvas.snapshot();
            });

            // Marks the pen button as selected and sends the initial settings before the window
            // exists.
            choose("pen");
            Box options = Box.horizontal(palette, width, filled).gap(12).align("center");
            Box footer = Box.horizontal(target, save).gap(8).align("end");

            this.window = new Window(title(file))
                    .icon("palette")
                    .position(160, 60)
                    .size(900, 700)
                    .minSize(620, 480)
                    .testId("paint-window")
                    .content(dropZone(Box.vertical(bar, options, canvas, footer, status)
                            .gap(6).padding(0)));

            // The file loads asynchronously, so the canvas starts empty until the worker finishes.
            if (file != null) {
                load(file);
            }
        }

        /** Lädt ein abgelegtes Bild auf die Leinwand; Speicherziel wird die gleichnamige PNG-Datei. */
        private DropZone dropZone(Component content) {
            DropZone zone = new de.dn.synapse.ui.DropZone("image", content).testId("paint-drop");
            zone.onDrop(drop -> {
                // Only the first dropped item is used.
                String path = drop.items().get(0).path();
                // A PNG path is kept as the target. Any other path becomes a PNG beside it, for
                // example "foto.JPG" becomes "foto.png".
                target.value(path.toLowerCase(Locale.ROOT).endsWith(".png")
                        ? path
                        : Vfs.child(Vfs.parent(path), stem(Vfs.name(path)) + ".png"));
                window.title(title(path));
                load(path);
            });
            return zone;
        }

        private static String stem(String name) {
            int dot = name.lastIndexOf('.');
            // The dot > 0 check keeps names such as ".bashrc" whole; "a.b.jpg" gives "a.b".
            return dot > 0 ? name.substring(0, dot) : name;
        }

        private static String title(String file) {
            return file == null ? "Zeichnen" : Vfs.name(file) + " – Zeichnen";
        }

        private void choose(String name) {
            this.tool = name;
            // Exactly one button ends up selected when name is a key in the map.
            this.tools.forEach((key, button) -> button.selected(key.equals(name)));
            settings();
        }

        private void settings() {
            // LinkedHashMap keeps the JSON keys in the order tool, color, width, filled. Unlike
            // the commands, this message has no "cmd" key.
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("tool", tool);
            message.put("color", color);
            message.put("width", width.value());
            message.put("filled", filled.isChecked());
            canvas.send(Json.write(message));
        }

        /** Zeichnet die Farbfelder; die gewählte Farbe wird zusätzlich umrandet. */
        private void drawPalette() {
            palette.paint(p -> {
                for (int i = 0; i < COLORS.size(); i++) {
                    // Each swatch is inset by 2 px, so swatch i is drawn at x = i*26 + 2 with a
                    // size of 22 by 22.
                    p.fill(COLORS.get(i)).stroke("#757575", 1).rect(
                            i * SWATCH + 2, 2, SWATCH - 4, SWATCH - 4);
                }
                // color only ever comes from COLORS, so the index is found. For example, index 3
                // puts the ring at x = 78.5.
                int chosen = COLORS.indexOf(color);
                p.noFill().stroke("#1976d2", 3).roundRect(
                        chosen * SWATCH + 0.5, 0.5, SWATCH - 1, SWATCH - 1, 4);
            });
        }

        private void changed(String json) {
            Map<String, Object> message;
            try {
                // Messages that do not parse are dropped without feedback.
                message = Json.parseObject(json);
            } catch (RuntimeException e) {
                return;
            }
            if ("changed".equals(message.get("event"))) {
                // A count that is missing or not a number reads as 0, which disables the button.
                undo.enabled(number(message.get("undo")) > 0);
                redo.enabled(number(message.get("redo")) > 0);
                // The title is only rewritten on the first change after a load or save, and it is
                // based on the current target field.
                if (!dirty) {
                    dirty = true;
                    // Ungespeicherte Änderungen mit einem Punkt im Titel markieren.
                    window.title("● " + title(target.value()));
                }
            }
        }

        private static double number(Object value) {
            return value instanceof Number n ? n.doubleValue() : 0;
        }

        private void load(String path) {
            // Status is shown right away on the UI side, before the worker starts.
            status.text("Lädt " + path + " …");
            context.kernel().workers().execute(() -> {
                String problem = null;
                String address = null;
                try {
                    byte[] bytes = vfs.readBytes(path, MAX_BYTES);
                    String lower = path.toLowerCase(Locale.ROOT);
                    // The MIME type comes only from the extension. Anything not listed, such as
                    // "bild.bmp", is labelled image/png.
                    String type = lower.endsWith(".jpg") || lower.endsWith(".jpeg")
                            ? "image/jpeg"
                            : lower.endsWith(".webp") ? "image/webp"
                                    : lower.endsWith(".gif") ? "image/gif" : "image/png";
                    address = "data:" + type + ";base64,"
                            + Base64.getEncoder().encodeToString(bytes);
                } catch (IOException | RuntimeException e) {
                    // Some exceptions carry no message, so toString() is used instead.
                    problem = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                // These copies are effectively final so the UI lambda can capture them.
                String failed = problem;
                String loaded = address;
                context.access(() -> {
                    if (failed != null) {
                        status.text("Kann nicht geöffnet werden: " + failed);
                        return;
                    }
                    Map<String, Object> message = new LinkedHashMap<>();
                    // The file reaches the renderer as a data URL inside a "load" command.
                    message.put("cmd", "load");
                    message.put("src", loaded);
                    canvas.send(Json.write(message));
                    status.text(path);
                    dirty = false;
                });
            });
        }

        private void write(String dataUrl) {
            byte[] bytes = png(dataUrl);
            // A relative target is resolved against the user's home directory, after surrounding
            // whitespace is stripped.
            String path = Vfs.resolve(Vfs.home(context.user()), target.value().strip());
            if (bytes == null) {
                // The snapshot was unusable, so the save button is re-enabled here because no
                // worker will run.
                save.enabled(true);
                status.text("Der Browser hat kein Bild geliefert.");
                context.shell().error("Speichern fehlgeschlagen: kein Bild vom Browser.");
                return;
            }
            // The file always gets a PNG extension, for example "bild" becomes "bild.png", while
            // "Bild.PNG" is kept as is.
            String file = path.toLowerCase(Locale.ROOT).endsWith(".png") ? path : path + ".png";

            // Schreiben im Hintergrund, Rückmeldung wieder im UI-Kontext.
            context.kernel().workers().execute(() -> {
                String problem = null;
                // try-with-resources closes the stream even when the write fails.
                try (OutputStream out = vfs.write(file)) {
                    out.write(bytes);
                } catch (IOException | RuntimeException e) {
                    problem = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                String failed = problem;
                context.access(() -> {
                    // Re-enabled in both outcomes, which ends the lock taken in the save click
                    // handler.
                    save.enabled(true);
                    if (failed == null) {
                        dirty = false;
                        // The field is updated to the final ".png" name so the next save targets
                        // the same file.
                        target.value(file);
                        window.title(title(file));
                        status.text("Gespeichert: " + file);
                        context.shell().success("Gespeichert.");
                    } else {
                        status.text("Nicht gespeichert: " + failed);
                        context.shell().error("Speichern fehlgeschlagen: " + failed);
                    }
                });
            });
        }
    }
}
