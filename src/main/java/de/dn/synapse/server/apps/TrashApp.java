/*
 * Builds a window that lists trashed entries in a table and lets the user restore one, purge one,
 * empty the whole bin, or drop files onto it to discard them. Reading and changing the bin happen
 * on the kernel's worker pool. Table, label and count updates are handed back through
 * context.access. One shared loader runs on open, after each change or drop, from the refresh
 * button and on a three-second fixed-delay schedule that is cancelled on dispose. An atomic flag
 * keeps loads from overlapping.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.DropZone;
import de.dn.synapse.ui.Format;
import de.dn.synapse.vfs.Trash;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Trash window: lists what {@link Trash} holds, restores and purges items and
 * refreshes itself every few seconds, so changes made elsewhere show up here as
 * well. Purging asks first.
 */
public final class TrashApp implements OsApp {
    /**
     * The zone is fixed to the server's system default, so the deletion time follows where the
     * server runs, not the viewer.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

    /** The change behind a button; may do IO, runs off the session thread. */
    private interface Change {
        /**
         * Unlike Runnable this may throw IOException; the runner catches it together with
         * RuntimeException and turns either into an error message.
         */
        void run() throws IOException;
    }

    @Override
    public String id() {
        return "trash";
    }

    @Override
    public String title() {
        return "Papierkorb";
    }

    @Override
    public String icon() {
        return "\uD83D\uDDD1";
    }

    /**
     * Opens one trash window. Every window refreshes on its own schedule, so a
     * change made elsewhere shows up here too, without anyone pressing anything.
     */
    @Override
    public Window open(AppContext context) {
        var trash = new Trash(context.vfs());

        var table = new DataTable("Name", "Ursprünglicher Ort", "Gelöscht", "Größe")
                .empty("Der Papierkorb ist leer. Gelöschtes aus /home landet hier "
                        + "und lässt sich wiederherstellen.")
                .testId("trash-table");
        var status = new Label("Lädt …").variant("muted").testId("trash-status");
        // A one-element array so the lambdas can store the last loaded row count; it is written
        // only inside the session callback and stays 0 until the first load has finished.
        var count = new int[] {0};
        var loading = new AtomicBoolean();

        // Reads the trash off-thread, hands the rows to the session.
        Runnable load = () -> {
            // Only one load can hold the flag; a second call while one is running returns at once
            // rather than queuing, so a tick during a slow read is simply dropped.
            if (!loading.compareAndSet(false, true)) {
                return; // a load is already running; the next tick catches up
            }
            context.kernel().workers().execute(() -> {
                var rows = new ArrayList<DataTable.Row>();
                String problem = null;
                try {
                    // Each row is keyed by the item id, which is what table.selected() later
                    // returns and what restore and purge receive; directories get a folder mark
                    // and an empty size cell.
                    for (var item : trash.items()) {
                        rows.add(DataTable.Row.of(
                                item.id(),
                                (item.directory() ? "📁 " : "📄 ") + item.name(),
                                item.original(),
                                TIME.format(Instant.ofEpochMilli(item.deleted())),
                                item.directory() ? "" : Format.size(item.size())));
                    }
                } catch (IOException | RuntimeException e) {
                    // Some exceptions carry no message, so toString (class name) is shown instead
                    // of the word null.
                    problem = e.getMessage() == null ? e.toString() : e.getMessage();
                } finally {
                    // The flag is released in finally, so even a failed read lets the next tick or
                    // button start a new load.
                    loading.set(false);
                }
                // problem is reassigned in the catch, so this effectively final copy is what the
                // session callback can capture.
                var failed = problem;
                context.access(() -> {
                    count[0] = rows.size();
                    table.rows(rows);
                    // drop a selection that has left the bin
                    if (rows.stream().noneMatch(r -> r.id().equals(table.selected()))) {
                        table.selected("");
                    }
                    // An error message wins; otherwise 0 rows gives the empty text, 1 row gives "1
                    // Element" and 3 rows give "3 Elemente".
                    status.text(failed != null ? failed
                            : rows.isEmpty() ? "Der Papierkorb ist leer."
                            : rows.size() + (rows.size() == 1 ? " Element" : " Elemente"));
                });
            });
        };

        // Runs a change off-thread, reports the outcome, reloads the table.
        Consumer<Change> run = change -> {
            // Set on the calling thread before the work starts, so the user sees at once that
            // something is happening.
            status.text("Einen Moment …");
            context.kernel().workers().execute(() -> {
                String problem = null;
                try {
                    change.run();
                } catch (IOException | RuntimeException e) {
                    problem = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                var failed = problem;
                // The reload happens whether the change succeeded or failed, so a partly applied
                // change still shows in the table.
                load.run();
                if (failed != null) {
                    context.access(() -> context.shell().error(failed));
                }
            });
        };

        // One dialog shape for both purges: never delete without asking.
        BiConsumer<String, Runnable> confirm = (question, action) -> {
            var dialog = new Dialog(question).size(440, 0).testId("trash-confirm-dialog");
            var cancel = new Button("Abbrechen").variant("text");
            cancel.onClick(e -> dialog.close());
            var ok = new Button("Löschen").variant("danger").testId("trash-empty-confirm");
            // onClickOnce keeps a double click from starting the destructive action twice; the
            // dialog closes before the action is handed on.
            ok.onClickOnce(e -> {
                dialog.close();
                action.run();
            });
            dialog.onClose(e -> dialog.close());
            context.shell().open(dialog.content(new Label("Das lässt sich nicht rückgängig machen."))
                    .actions(cancel, ok));
        };

        var restore = Button.of("history", "Wiederherstellen").variant("primary")
                .testId("trash-restore");
        restore.onClick(e -> {
            var id = table.selected();
            if (id.isEmpty()) {
                status.text("Erst ein Element auswählen.");
                return;
            }
            run.accept(() -> {
                var target = trash.restore(id);
                context.access(() -> context.shell().success("Wiederhergestellt: " + target));
            });
        });

        var purge = Button.of("delete", "Endgültig löschen").variant("text").testId("trash-purge");
        purge.onClick(e -> {
            var id = table.selected();
            if (id.isEmpty()) {
                status.text("Erst ein Element auswählen.");
                return;
            }
            // The id is captured now, so the purge acts on the item selected when the button was
            // pressed even if the selection changes while the dialog is open.
            confirm.accept("Endgültig löschen?", () -> run.accept(() -> trash.purge(id)));
        });

        var empty = Button.of("delete", "Papierkorb leeren").variant("text").testId("trash-empty");
        empty.onClick(e -> {
            // This uses the count from the last finished load, which can lag the bin by up to one
            // tick.
            if (count[0] == 0) {
                status.text("Der Papierkorb ist leer.");
                return;
            }
            confirm.accept("Papierkorb leeren?", () -> run.accept(trash::empty));
        });

        var refresh = Button.icon("refresh", "Neu laden").testId("trash-refresh");
        refresh.onClick(e -> load.run());

        // The table is shared store state; polling is how a file explorer shows
        // changes made elsewhere.
        var tick = context.services().scheduler().scheduleWithFixedDelay(
                load, 3, 3, TimeUnit.SECONDS);
        // cancel(false) stops further ticks but lets a load already running finish.
        context.onDispose(() -> tick.cancel(false));

        // The first load starts immediately instead of waiting for the first three-second tick.
        load.run();

        var layout = Box.vertical(
                Toolbar.of(restore).separator().with(purge, empty).spacer().with(status, refresh),
                table).gap(8).testId("trash-layout");

        var zone = new DropZone("files", layout).testId("trash-drop");
        zone.onDrop(drop -> context.kernel().workers().submit(() -> {
            // Each dropped item goes to the trash; the last failure is reported
            String problem = null;
            for (var item : drop.items()) {
                try {
                    trash.discard(item.path());
                } catch (IOException | RuntimeException e) {
                    // Every dropped item is still tried; a later failure overwrites an earlier
                    // one, so only the last is reported.
                    problem = item.name() + ": "
                            + (e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
            var failed = problem;
            context.access(() -> {
                if (failed != null) {
                    context.shell().error("Nicht in den Papierkorb: " + failed);
                }
                // The reload follows every drop, including one where all items failed.
                load.run();
            });
        }));

        return new Window(title())
                .icon(icon())
                .position(220, 110)
                .size(820, 460)
                .testId("trash-window")
                .content(zone);
    }
}
