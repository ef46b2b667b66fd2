/*
 * Opens a file browser in a dialog over the Vfs and passes the picked file's path to a callback.
 * The path label, entries table, problem label and up and choose buttons share a one-element
 * current-folder array. A self-referencing show runnable lists that folder into the table.
 * Activating or choosing a row goes through open, which descends into folders and, for a file,
 * closes the dialog before calling chosen.
 */
package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.Shell;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A file browser over the {@link Vfs} in a {@link Dialog}, for features that
 * need a file inside the system storage.
 */
public final class VfsPicker {
    private VfsPicker() {
    }

    /** Opens a file browser on the vfs; folders open on activation,
     *  {@code chosen} receives the picked file path. */
    public static void pick(Shell shell, Vfs vfs, String title,
            String start, Consumer<String> chosen) {
        Dialog dialog = new Dialog(title).size(620, 520).testId("vfs-picker");
        Label where = new Label().variant("strong").testId("vfs-picker-path");
        Label problem = new Label().variant("muted").testId("vfs-picker-problem");
        DataTable entries = new DataTable("Name", "Größe").height(300).testId("vfs-picker-entries");
        // The one-element arrays let the lambdas reassign the folder and let show refer to itself,
        // so open and the up button can re-run it.
        String[] current = {"/"};
        Runnable[] show = new Runnable[1];
        show[0] = () -> {
            where.text(current[0]);
            List<DataTable.Row> rows = new ArrayList<>();
            try {
                for (VfsEntry entry : vfs.list(current[0])) {
                    String path = Vfs.child(current[0], entry.name());
                    // Each row id carries its kind as a two-character prefix, "d:" or "f:", before
                    // the full path; open tells folders from files by it and strips it with
                    // substring(2).
                    rows.add(DataTable.Row.of((entry.directory() ? "d:" : "f:") + path,
                            (entry.directory() ? "\uD83D\uDCC1 " : "") + entry.name(),
                            entry.directory() ? "" : Format.size(entry.size())));
                }
                problem.text("");
            } catch (Exception e) {
                // On a listing failure the rows stay empty, so the table is cleared rather than
                // keeping the previous folder's entries.
                problem.text(e.getMessage());
            }
            entries.rows(rows);
        };
        Consumer<String> open = id -> {
            if (id.startsWith("d:")) {
                current[0] = id.substring(2);
                show[0].run();
            } else if (id.startsWith("f:")) {
                dialog.close();
                chosen.accept(id.substring(2));
            }
        };
        entries.onActivate(event -> open.accept(event.value()));
        Button up = Button.of("arrow-up", "Hoch").variant("text").testId("vfs-picker-up");
        up.onClick(event -> { current[0] = Vfs.parent(current[0]); show[0].run(); });

        Button choose = Button.of("check", "Auswählen").variant("primary").testId("vfs-picker-choose");
        choose.onClick(event -> {
            String id = entries.selected();
            if (id.isEmpty()) {
                problem.text("Erst eine Datei wählen (Ordner öffnen mit Doppelklick).");
                return;
            }
            open.accept(id); // selecting a folder opens it, a file returns it
        });

        if (start != null && !start.isBlank()) {
            // Start in the parent folder of the given path.
            current[0] = start.contains("/") ? Vfs.parent(start) : "/";
        }
        // The first listing runs only after the start folder has been applied.
        show[0].run();
        shell.open(dialog.content(Box.vertical(
                Box.horizontal(up, where).gap(8).align("center"), entries, problem).gap(8))
                .actions(new Button("Abbrechen").variant("text"), choose));
    }
}
