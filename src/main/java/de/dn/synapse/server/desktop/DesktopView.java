/*
 * Shows the signed-in user's Desktop folder as icons on a surface, with a fixed trash icon first,
 * and turns the surface's open, move, context-menu and drop callbacks into filesystem changes
 * through a user-scoped Vfs. It also forwards the taskbar's launch and pin events to the launcher
 * and the settings. apply pushes the stored settings (icon grid, clock, labels, pins, background)
 * into the shell, and refresh rebuilds the icon list. Both run once at construction and again,
 * inside the session, whenever the user's desktop settings change. Each filesystem change goes
 * through run, which reports failures and then refreshes; dispose ends the settings watch and
 * revokes the photo ticket.
 */
package de.dn.synapse.server.desktop;

import de.dn.jsd.api.session.Session;
import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.Shell;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.apps.AppLauncher;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.ui.DesktopSurface;
import de.dn.synapse.ui.Drops;
import de.dn.synapse.ui.Format;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.vfs.TransferMonitor;
import de.dn.synapse.vfs.Trash;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.web.MediaFiles;
import de.dn.synapse.web.WebProxyService;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The icon surface on the desktop: the icons for the {@code Desktop} folder
 * of the signed-in user's home and the trash symbol, context-menu actions,
 * creating, renaming and trashing items, remembered icon positions, files
 * dropped onto the desktop or its folders (moved or copied) or onto the trash
 * (discarded), the taskbar's pins and the transfer symbol.
 */
public final class DesktopView {

    private final Shell shell;
    private final OsServices services;
    private final AppLauncher launcher;
    private final DesktopSettings settings;
    private final Vfs vfs;
    private final Trash trash;
    private final DesktopSurface surface = new DesktopSurface().testId("os-desktop");
    /**
     * The stop handle returned by settings.watch; dispose runs it to end the listener.
     */
    private final Runnable unwatch;
    private final Button transferSymbol = new Button("⇅").icon("swap-vert").iconOnly()
            .tooltip("Übertragungen").testId("os-transfers");
    /**
     * The last text pushed to the transfer symbol, so an unchanged reading pushes nothing. It is
     * written outside session.access, and it is volatile so each call sees the value the previous
     * call stored.
     */
    private volatile String shownTraffic = "⇅";

    /**
     * The symbol while nothing flows.
     */
    private static final String IDLE = "⇅";
    /**
     * The toString of the icon list last pushed to the surface; refresh compares against it to
     * skip identical pushes.
     */
    private String shownIcons = "";
    private String photoPath = ""; // the photo path the current ticket was issued for
    /**
     * Null until a photo background first needs a ticket, and again after dispose.
     */
    private String photoTicket; // the media ticket issued for photoPath
    private final String desktopFolder;

    /**
     * Builds the desktop's icon surface, its settings and watchers.
     */
    public DesktopView(Shell shell, OsServices services, AppLauncher launcher, DesktopSettings settings) {
        this.shell = shell;
        this.services = services;
        this.launcher = launcher;
        this.settings = settings;
        // Every file operation in this view goes through this Vfs, bound to the launcher's user.
        // ensureHome runs before the Desktop folder path is derived or used.
        this.vfs = CommandShell.vfs(services.kernel()).as("Desktop").forUser(launcher.user());
        this.vfs.ensureHome(launcher.user());
        this.desktopFolder = DesktopSettings.folder(launcher.user());
        // The trash works on the same user-bound Vfs, so discards and emptying act as that user.
        this.trash = new Trash(vfs);

        // Open and context actions come back into this view. A move is stored straight away, and
        // settings.position also clears any other item that held that cell.
        surface.listen(new DesktopSurface.Listener() {
            @Override
            public void open(String id) {
                DesktopView.this.open(id);
            }

            @Override
            public void moved(String id, int column, int row, int columns, int rows) {
                settings.position(id, column, row, columns, rows);
            }

            @Override
            public void action(String action, String id, int column, int row) {
                DesktopView.this.action(action, id, column, row);
            }
        });
        // A drop on the trash id discards every item. Any other drop moves or copies the items
        // into the Desktop folder (empty target) or into the desktop subfolder named by the
        // target. run refreshes the icons afterwards, even on failure.
        surface.onDrop(drop -> run(() -> {
            if (drop.target().equals(DesktopSettings.TRASH)) {
                for (var item : drop.items()) {
                    trash.discard(item.path());
                }
                shell.info(Drops.describe(drop.items()) + " in den Papierkorb gelegt.");
                return;
            }
            // Example: dropping on the folder icon "Projekte" targets child(desktopFolder,
            // "Projekte"), and the message names "Projekte" rather than "Desktop".
            var folder = drop.target().isEmpty() ? desktopFolder
                    : de.dn.synapse.vfs.Vfs.child(desktopFolder, drop.target());
            var moved = de.dn.synapse.ui.Drops.transfer(vfs, drop.items(), folder, drop.copy());
            // The success message appears only when at least one item was transferred.
            if (moved > 0) {
                shell.info(Drops.describe(drop.items()) + (drop.copy() ? " kopiert nach " : " verschoben nach ")
                        + (folder.equals(desktopFolder) ? "Desktop" : de.dn.synapse.vfs.Vfs.name(folder)) + ".");
            }
        }));
        // An unknown app id yields an empty Optional, so the launch is silently skipped.
        shell.taskbar().onLaunch(event -> launcher.app(event.value()).ifPresent(launcher::launch));
        // A pin event without a "pinned" flag counts as an unpin.
        shell.taskbar().onPin(event -> settings.pin(event.value(), event.bool("pinned", false)));
        var session = shell.desktop().session();
        // Released again in dispose.
        unwatch = settings.watch(() -> {
            if (!session.isClosed()) {
                session.access(() -> {
                    apply();
                    refresh();
                });
            }
        });
        // The first paint; changes made after this arrive through the watcher.
        apply();
        refresh();
    }

    /**
     * The top bar's transfer symbol: a double arrow, tinted while a transfer
     * is under way; a click opens the transfers app.
     */
    public Button transferSymbol() {
        transferSymbol.onClick(event -> launcher.launch("transfers"));
        return transferSymbol;
    }

    /**
     * Update the transfer symbol from the live TransferMonitor: ⇅ when
     * nothing flows, down/up arrows with counts while it does; only transfers
     * running at least 400 ms are counted, so short ones never flicker in.
     */
    public void traffic() {
        // A closed session gets no further updates.
        var session = shell.desktop().session();
        if (session.isClosed()) {
            return;
        }
        // Without a transfer monitor the symbol stays idle.
        var monitor = services.kernel().extension(TransferMonitor.class).orElse(null);
        var shown = IDLE;
        if (monitor != null) {
            var now = System.currentTimeMillis();
            var uploads = 0;
            var downloads = 0;
            for (var transfer : monitor.active()) {
                // A transfer counts only after 400 ms. Example: one started 300 ms ago is skipped
                // on this call and counted on a later one.
                if (now - transfer.started() < 400) {
                    continue;
                }
                if (transfer.writing()) {
                    uploads++;
                } else {
                    downloads++;
                }
            }
            if (uploads + downloads > 0) {
                // Downloads come first, then uploads, with a space only when both are present.
                // Example: 2 downloads and 1 upload give "⬇2 ⬆1"; a single upload gives "⬆1".
                shown = (downloads > 0 ? "⬇" + downloads : "")
                        + (downloads > 0 && uploads > 0 ? " " : "")
                        + (uploads > 0 ? "⬆" + uploads : "");
            }
        }
        if (shown.equals(shownTraffic)) {
            return;
        }
        shownTraffic = shown;
        var text = shown;
        // Widgets change only inside session.access; the tonal variant marks a busy symbol and the
        // icon variant the idle one.
        session.access(() -> {
            transferSymbol.text(text);
            transferSymbol.variant(text.equals(IDLE) ? "icon" : "tonal");
        });
    }

    /**
     * The surface component for the desktop's center slot.
     */
    public DesktopSurface surface() {
        return surface;
    }

    /**
     * The session on which the desktop's background work must run.
     */
    public Session session() {
        return shell.desktop().session();
    }

    /**
     * Ends the settings watch and releases the photo ticket.
     */
    public void dispose() {
        unwatch.run();
        var media = media();
        if (media != null) {
            media.revoke(photoTicket);
        }
        photoTicket = null;
    }

    /**
     * Pinned ids the launcher does not know are left off the taskbar but stay stored in the
     * settings.
     */
    private void apply() {
        surface.grid(settings.cellWidth(), settings.cellHeight());
        shell.taskbar().clockFormat(settings.clock());
        shell.taskbar().showLabels(settings.taskbarLabels());
        shell.taskbar().pinned(settings.pinned().stream()
                .flatMap(id -> launcher.app(id).stream())
                .map(app -> new de.dn.jsd.shell.Taskbar.Pin(app.id(), app.title(), app.icon()))
                .toList());
        var kind = settings.kind();
        // image stays empty for theme, colour and gradient backgrounds, and for a photo when its
        // path is blank or media() is null.
        var image = "";
        if (kind.equals("sample")) {
            image = MediaFiles.wallpaper(settings.sample());
        } else if (kind.equals("photo") && !settings.photo().isBlank()) {
            var media = media();
            if (media != null) {
                // A new ticket is issued only when the photo path changed or no ticket is held.
                // The superseded ticket is revoked first, so repeated applies reuse one ticket.
                if (!settings.photo().equals(photoPath) || photoTicket == null) {
                    media.revoke(photoTicket); // the superseded photo's ticket
                    photoTicket = media.issue(settings.photo());
                    photoPath = settings.photo();
                }
                image = MediaFiles.address(photoTicket);
            }
        }
        // The web proxy is started only when a picture must be served. If it does not come up, the
        // endpoint stays NONE, while the CSS background and fit are still passed on.
        var endpoint = WebProxyService.Endpoint.NONE;
        if (!image.isEmpty()) {
            var proxy = services.kernel().require(WebProxyService.State.class);
            if (proxy.ensureRunning(services.kernel())) {
                endpoint = proxy.endpoint();
            }
        }
        surface.background(settings.css(), endpoint, image, settings.fit());
    }

    /**
     * The media proxy's file registry, or {@code null} when there is none.
     */
    private MediaFiles media() {
        return services.kernel().require(WebProxyService.State.class).media();
    }

    /**
     * Read the Desktop folder and push the icons — except when nothing
     * visible changed.
     */
    public void refresh() {
        // The trash icon is always the first icon, and it still shows when the folder cannot be
        // read.
        var shown = new ArrayList<DesktopSurface.Icon>();
        shown.add(icon(DesktopSettings.TRASH, "Papierkorb", "\uD83D\uDDD1", "trash"));
        try {
            // A missing Desktop folder is created on the first refresh.
            if (vfs.stat(desktopFolder).isEmpty()) {
                vfs.mkdirs(desktopFolder);
            }
            var entries = new ArrayList<>(vfs.list(desktopFolder));
            // Reversing the boolean comparator puts directories (true) before files, and names
            // then sort case-insensitively. Example: folder "b", "A.txt", "c.txt" gives b, A.txt,
            // c.txt.
            entries.sort(java.util.Comparator.comparing((VfsEntry e) -> e.directory())
                    .reversed() // folders first
                    .thenComparing(entry -> entry.name().toLowerCase()));
            for (var entry : entries) {
                // Dot-named entries stay hidden; ask rejects such names, so none are created from
                // here.
                if (entry.name().startsWith(".")) {
                    continue;
                }
                shown.add(icon(entry.name(), entry.name(), glyph(entry), entry.directory() ? "folder" : "file"));
            }
        } catch (IOException | RuntimeException notADirectory) {
            // An unreadable folder shows whatever was read before the failure.
        }
        var signature = shown.toString();
        if (!signature.equals(shownIcons)) {
            shownIcons = signature;
            surface.icons(shown);
        }
    }

    private DesktopSurface.Icon icon(String id, String label, String glyph, String kind) {
        // Without a remembered cell, column and row are -1 and the grid is 0 by 0. Two-number
        // positions arrive with columns and rows left at 0.
        var position = settings.position(id).orElse(new int[]{-1, -1, 0, 0});
        return new DesktopSurface.Icon(id, label, glyph, kind,
                position[0], position[1], position[2], position[3]);
    }

    /** The icon glyph for an entry, by its {@link MediaFiles#kind}. */
    private static String glyph(VfsEntry entry) {
        if (entry.directory()) {
            return "📁";
        }
        // Folders take the folder glyph first. Other entries go by media kind, then text, then a
        // generic package glyph.
        return switch (MediaFiles.kind(entry.name())) {
            case "image" -> "🖼";
            case "audio" -> "🎵";
            case "video" -> "🎬";
            default -> Format.isText(entry.name()) ? "📄" : "📦";
        };
    }

    private void open(String id) {
        if (id.equals(DesktopSettings.TRASH)) {
            launcher.launch("trash");
            return;
        }
        // An icon id is the entry's name inside the Desktop folder.
        var path = de.dn.synapse.vfs.Vfs.child(desktopFolder, id);
        try {
            var entry = vfs.stat(path).orElse(null);
            if (entry == null) {
                refresh(); // the item is gone by now
            } else if (entry.directory()) {
                launcher.launch("files", path);
            } else if (Format.isText(id) || !MediaFiles.kind(id).isEmpty()) {
                launcher.openFile(path);
            } else {
                shell.info("Für \u201e" + id + "\u201c ist kein Programm vorhanden.");
            }
        } catch (IOException error) {
            shell.error(error.getMessage());
        }
    }

    /**
     * column and row are the clicked cell; new items are created there and remember it.
     */
    private void action(String action, String id, int column, int row) {
        switch (action) {
            case "open" -> open(id);
            // free suggests a name not yet taken, computed when the menu action is chosen.
            case "new-folder" -> ask("Neuer Ordner", free("Neuer Ordner"),
                    name -> create(name, true, column, row));
            case "new-file" -> ask("Neue Textdatei", free("Neue Textdatei.txt"),
                    name -> create(name, false, column, row));
            case "rename" -> {
                // Rename and trash ignore the empty id of a background click and the trash icon
                // itself.
                if (!id.isEmpty() && !id.equals(DesktopSettings.TRASH)) {
                    ask("Umbenennen", id, name -> rename(id, name));
                }
            }
            case "trash" -> {
                if (!id.isEmpty() && !id.equals(DesktopSettings.TRASH)) {
                    // The position is forgotten only after the discard succeeds; a failing discard
                    // skips forget and run shows the error.
                    run(() -> {
                        trash.discard(de.dn.synapse.vfs.Vfs.child(desktopFolder, id));
                        settings.forget(id);
                    });
                }
            }
            case "empty-trash" -> confirmEmpty();
            case "arrange" -> {
                settings.arrange();
            }
            case "refresh" -> {
                refresh();
            }
            case "files" -> {
                launcher.launch("files", desktopFolder);
            }
            case "settings" -> {
                launcher.launch("desktop");
            }
            default -> {
            } // unknown actions are ignored
        }
    }

    /**
     * Perform one change, then refresh — failures shown as an error message,
     * never thrown.
     */
    private void run(Change change) {
        // run always refreshes, even after a failure, so a half-done change shows as it is.
        try {
            change.run();
        } catch (IOException | RuntimeException failure) {
            // Exceptions without a message are shown by their toString.
            shell.error(failure.getMessage() == null ? failure.toString() : failure.getMessage());
        }
        refresh();
    }

    /**
     * A name that is free in the desktop folder, suggested to the user.
     */
    private String free(String name) {
        // freeName returns a path and Vfs.name keeps its last segment; if that lookup fails, the
        // wanted name is suggested as given.
        try {
            return de.dn.synapse.vfs.Vfs.name(
                    Trash.freeName(vfs, desktopFolder, name));
        } catch (IOException failure) {
            return name;
        }
    }

    private void create(String name, boolean folder, int column, int row) {
        run(() -> {
            var path = de.dn.synapse.vfs.Vfs.child(desktopFolder, name);
            // An existing entry of that name aborts with a message, so nothing is overwritten.
            if (vfs.stat(path).isPresent()) {
                throw new IOException("\u201e" + name + "\u201c gibt es schon.");
            }
            if (folder) {
                vfs.mkdir(path);
            } else {
                vfs.writeText(path, "");
            }
            // A negative column or row means no cell was clicked; otherwise the cell is stored
            // with the surface's current grid size.
            if (column >= 0 && row >= 0) {
                settings.position(name, column, row, surface.gridColumns(), surface.gridRows());
            }
        });
    }

    private void rename(String from, String to) {
        // Keeping the same name changes nothing and skips the refresh.
        if (from.equals(to)) {
            return;
        }
        run(() -> {
            // The target name must be free, or the move is not attempted.
            if (vfs.stat(de.dn.synapse.vfs.Vfs.child(desktopFolder, to)).isPresent()) {
                throw new IOException("\u201e" + to + "\u201c gibt es schon.");
            }
            vfs.move(de.dn.synapse.vfs.Vfs.child(desktopFolder, from),
                    de.dn.synapse.vfs.Vfs.child(desktopFolder, to));
            // The remembered cell follows the item to its new name.
            settings.renamed(from, to);
        });
    }

    /** Ask for one name in a dialog; {@code then} receives it once it is valid. */
    private void ask(String title, String value, java.util.function.Consumer<String> then) {
        var dialog = new Dialog(title).size(420, 0).testId("desk-name-dialog");
        var name = Forms.field("Name", value, "desk-name");
        var cancel = new Button("Abbrechen");
        cancel.onClick(event -> dialog.close());
        var ok = new Button("OK").variant("primary").testId("desk-name-ok");
        ok.onClick(event -> {
            // The name is trimmed and must be non-empty, with no slash or backslash and no leading
            // dot. On a warning the dialog stays open for correction.
            var entered = name.value().trim();
            if (entered.isEmpty() || entered.contains("/") || entered.contains("\\") || entered.startsWith(".")) {
                shell.warn("Ein Name ohne Schrägstrich, der nicht mit einem Punkt beginnt.");
                return;
            }
            dialog.close();
            then.accept(entered);
        });
        dialog.onClose(event -> dialog.close());
        shell.open(dialog.content(name).actions(cancel, ok));
    }

    /** Empty the trash, behind a confirmation. */
    private void confirmEmpty() {
        // An empty trash only gets an info message, with no dialog.
        if (trash.isEmpty()) {
            shell.info("Der Papierkorb ist leer.");
            return;
        }
        var dialog = new Dialog("Papierkorb leeren?").size(440, 0).testId("desk-empty-dialog");
        var cancel = new Button("Abbrechen");
        cancel.onClick(event -> dialog.close());
        var confirm = new Button("Leeren").variant("danger").testId("desk-empty-confirm");
        // The confirm handler is registered with onClickOnce, and it closes the dialog before
        // emptying.
        confirm.onClickOnce(event -> {
            dialog.close();
            // trash.empty() returns the number of deleted items, which the message reports; a
            // failure goes through run's error path.
            run(() -> shell.info(trash.empty() + " Element(e) endgültig gelöscht."));
        });
        dialog.onClose(event -> dialog.close());
        shell.open(dialog.content(new Label("Alles im Papierkorb wird endgültig gelöscht."))
                .actions(cancel, confirm));
    }

    /**
     * A filesystem change, which may fail.
     */
    private interface Change {
        void run() throws IOException;
    }
}
