package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextArea;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.ui.DropZone;
import de.dn.synapse.vfs.Vfs;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;

/** Text editor – edits text files of the virtual file system in a <em>TextArea</em>. */
public final class EditorApp implements OsApp {

    /** Largest file (1&nbsp;MiB) the editor will load. */
    static final long MAX_BYTES = 1024 * 1024;

    /** The note the editor starts in when launched without a file: a plain text file in the user's
     *  home drive. */
    static String notes(String user) {
        return Vfs.child(Vfs.home(user), "Notizen.txt");
    }

    /** Edit this exact path, or start from "Notizen.txt" in the user's home when null. */
    private final String file;

    /** Dock/start-menu entry: edits the user's notes. */
    public EditorApp() {
        this(null);
    }

    public EditorApp(final String file) {
        this.file = file;
    }

    @Override
    public OsApp withArgument(String argument) {
        return new EditorApp(argument);
    }

    @Override
    public String id() {
        return file == null ? "editor" : "editor:" + file;
    }           // the argument-less editor is the single dock entry; each opened file is its own instance

    @Override
    public String title() {
        return "Editor";
    }

    @Override
    public String icon() {
        return "📝";
    }

    @Override
    public boolean singleInstance() {
        return file == null;
    }

    @Override
    public Window open(final AppContext context) {
        final Vfs vfs = context.vfs();
        final String target = file != null ? file : notes(context.user());
        vfs.ensureHome(context.user());                  // create the home drive on first use

        final Label status = new Label("Lädt " + target + " …").variant("muted").testId("editor-status");
        final TextArea text = new TextArea().rows(16).testId("editor-text");
        // The text Save writes, kept in step by the input and change events and by the load.
        final StringBuilder current = new StringBuilder();     // mirrors the TextArea
        final Button save = Button.of("save", "Speichern").variant("primary")
                .tooltip("Speichern (Strg+S)").testId("editor-save");
        // Both stay disabled until the load ends. After a read failure or non-UTF-8 content they
        // stay disabled, so nothing half-read or undecodable can be saved back over the file.
        text.enabled(false);                                   // until the load decides what we may do with the file
        save.enabled(false);

        text.onInput(e -> current.replace(0, current.length(),
                e.value()));                              // the edit-stream: each change is the new text
        text.onChange(e -> current.replace(0, current.length(), e.value()));

        context.kernel().workers().execute(() -> {           // read on a worker thread
            String content = null;
            boolean writable = true;
            String note;
            try {
                // A missing file is not an error. The content stays null, the area stays empty but
                // editable, and the first save creates the file.
                if (vfs.stat(target).isPresent()) {
                    content = vfs.readText(target, MAX_BYTES);
                    note = target;
                    if (vfs.readOnly(target)) {              // a drive can be flagged read-only
                        writable = false;
                        note = target + " (schreibgeschütztes Laufwerk)";
                    }
                } else {
                    note = "Neu: " + target;                 // saving creates it
                }
            } catch (CharacterCodingException notText) {
                writable = false;
                note = "Keine UTF-8-Textdatei – Bearbeiten ist deaktiviert, damit nichts kaputt gespeichert wird.";
            } catch (IOException | RuntimeException e) {
                writable = false;
                note = "Kann nicht gelesen werden: " + e.getMessage();
            }
            // Effectively final copies, so the UI-side lambda can capture the outcome of the try
            // block.
            final String loaded = content;
            final String shown = note;
            final boolean editable = writable;
            context.access(() -> {                           // back on the UI side to touch widgets
                if (loaded != null) {
                    // Reset the buffer along with the widget, because Save writes this buffer and
                    // not the widget. Otherwise a save before any typing would write empty text
                    // over the loaded file.
                    current.replace(0, current.length(), loaded);
                    text.value(loaded);
                }
                status.text(shown);
                text.enabled(editable);
                save.enabled(editable);
            });
        });

        save.onClick(e -> {
            // Take the snapshot on the UI side before the worker starts, so text typed while the
            // write runs is not part of this save.
            final String content = current.toString();
            // Disabled while the write runs so a second click cannot start an overlapping write.
            // It is re-enabled on success and on failure alike.
            save.enabled(false);
            status.text("Speichert …");
            context.kernel().workers().execute(() -> {        // the write is I/O - keep it on a worker thread
                String error = null;
                try {
                    vfs.writeText(target, content);
                } catch (IOException | RuntimeException ex) {
                    // Some exceptions carry no message, so fall back to toString, which at least
                    // names the exception class.
                    error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                }
                final String failure = error;
                context.access(() -> {                       // and surface the outcome back on the UI side
                    save.enabled(true);
                    if (failure == null) {
                        status.text("Gespeichert: " + target);
                        context.shell().success("Gespeichert.");
                    } else {
                        status.text("Nicht gespeichert: " + failure);
                        context.shell().error("Speichern fehlgeschlagen: " + failure);
                    }
                });
            });
        });

        final Component body = Box.vertical(
                Toolbar.of(save),
                text,
                status).gap(6).padding(0);

        return new Window("Editor – " + Vfs.name(target)).icon(icon()).position(220, 120).size(640, 460)
                .testId("editor-window").content(dropText(context,         // text files dropped in open here
                body));
    }

    /** Route dropped text files into the editor – each opens in its own window (a fresh instance, so a dropped
     *  file never clobbers what's being edited). */
    private static DropZone dropText(final AppContext context, final Component content) {
        DropZone zone = new DropZone("text", content).testId("editor-drop");
        // Several items dropped at once each launch their own editor window.
        zone.onDrop(drop -> drop.items().forEach(item -> context.launcher().openWith("editor", item.path())));
        return zone;
    }
}
