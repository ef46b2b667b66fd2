/*
 * Builds a file-browser window over the virtual file system, with a toolbar, location and filter
 * fields, a table or empty-state panel beside an optional preview, and a status line. navigate
 * lists a folder on a worker thread and passes the result back through context.access, where show
 * and render rebuild the table. A counter drops results from navigations that a later call has
 * overtaken. Create, rename, delete, paste and drop actions go through run, which does the work on
 * a worker and then lists the folder again. The per-window Browser holds the shared state: the
 * shown path, the unfiltered and filtered listings and the map of mounted drives.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.clipboard.Clipboard;
import de.dn.synapse.search.RecentFiles;
import de.dn.synapse.server.DesktopSearch;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.DropZone;
import de.dn.synapse.ui.Drops;
import de.dn.synapse.ui.FileBridge;
import de.dn.synapse.ui.Format;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.Picture;
import de.dn.synapse.vfs.CachingDriver;
import de.dn.synapse.vfs.MimeTypes;
import de.dn.synapse.vfs.Trash;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsDriver;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.vfs.VfsType;
import de.dn.synapse.vfs.drivers.SystemDriver;
import de.dn.synapse.web.MediaFiles;
import de.dn.synapse.web.WebProxyService;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Der Files-Browser: ein Fenster, in dem der Nutzer den virtuellen Dateibaum ansieht. */
public final class FilesApp implements OsApp {

    /** Höchstzahl der Einträge, die eine Liste zeigt. */
    static final int MAX_ENTRIES = 1000;

    /**
     * Formats epoch milliseconds in the system default zone for the "Geändert" column and the
     * preview header; entries whose modified value is 0 or less show an empty string instead.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault());

    /**
     * Folder the browser opens first; null makes the constructor open the user's home folder via
     * vfs.ensureHome.
     */
    private final String start;

    public FilesApp() {
        // A null start means the browser will begin in the user's home folder.
        this(null);
    }

    public FilesApp(String start) {
        this.start = start;
    }

    @Override public OsApp withArgument(String argument) {
        // Returns a new instance instead of changing this one, so each argument opens its own
        // browser starting at that path.
        return new FilesApp(argument);
    }

    @Override public String id() {
        return "files";
    }

    @Override public String title() {
        return "Dateien";
    }

    @Override public String icon() {
        return "📁";
    }

    /** Mehrere Browser dürfen offen sein. */
    @Override public boolean singleInstance() {
        return false;
    }

    @Override public Window open(AppContext context) {
        // Each call builds a fresh Browser, whose constructor creates the window and starts the
        // first listing; only the window is handed back, and the Browser lives on through the
        // listeners its widgets hold.
        return new Browser(context, start).window;
    }

    /**
     * All state of one browser window; the UI-side methods read and write these fields, and worker
     * code reaches them through context.access callbacks.
     */
    private static final class Browser {

        private final AppContext context;
        private final Vfs vfs;
        private final Window window;
        /**
         * Set to the shown path after every successful listing and reset to current when a listing
         * fails, so edits that lead nowhere are undone.
         */
        private final TextField location = Forms.field("", "/", "files-location");
        private final Label status = new Label().variant("muted").testId("files-status");
        private final DataTable table =
            new DataTable("Name", "Typ", "Größe", "Geändert").testId("files-table");
        /**
         * Its text narrows the rows of the current listing without listing the folder again.
         */
        private final TextField filter = Forms.field("", "", "files-filter").placeholder("Filtern …");
        // Hauptbereich: Tabelle oder Leerzustand, optional neben einer Vorschau.
        // Die Vorschau steht standardmäßig aus und merkt sich ihre Wahl –
        // layoutMain() baut je nach Zustand wieder auf.
        private final Box main = Box.horizontal().gap(0).testId("files-main");
        /**
         * Rebuilt by showPreview on each selection; it is placed in main only while previewOn is
         * true.
         */
        private final Box preview = Box.vertical().gap(8).testId("files-preview");
        /**
         * Shown in place of the table by layoutMain when a folder other than the root has no
         * entries.
         */
        private final Box empty = Box.vertical(
                new Label("Dieser Ordner ist leer").variant("heading"),
                new Label("Ziehe Dateien von deinem Rechner hierher oder lade sie mit „Hochladen“ hoch.")
                    .variant("muted"))
            .gap(6).align("center").justify("center").testId("files-empty");
        private final FileBridge bridge;
        private final FileTypes types;
        private Button previewToggle;
        /**
         * Persisted per user under previewKey(), so the choice carries over to the next browser
         * that user opens.
         */
        private boolean previewOn;
        /**
         * True while a delayed refresh is scheduled; refreshSoon uses it to merge bursts of
         * requests into one listing.
         */
        private boolean refreshPending;
        /** Zählt die Aufrufe von navigate(); nur das Ergebnis des letzten wird gezeigt. */
        private long navigations;
        /**
         * Path of the folder whose listing is on screen; only show assigns it, so a failed
         * navigation leaves it unchanged.
         */
        private String current = "/";
        /**
         * The filtered list matching the table, including entries beyond MAX_ENTRIES that get no
         * row; selected, open and showPreview look names up here.
         */
        private List<VfsEntry> entries = List.of();
        /**
         * Unfiltered listing of the current folder without entries that lie inside the trash;
         * render filters from this list.
         */
        private List<VfsEntry> all = List.of();
        /** Im Ordner eingehängte Speicher und Laufwerke nach Eintragsname – ihre
            Zeile zeigt Titel und Belegung und nimmt Abwürfe an. */
        private Map<String, Mounted> mounted = Map.of();

        private final Clipboard clipboard;

        Browser(AppContext context, String start) {
            this.context = context;
            this.vfs = context.vfs();
            this.types = new FileTypes(context.kernel().registry(), context.user());
            this.clipboard = Clipboard.of(context.kernel());
            // Reads the stored preview choice before the toggle button is created, so the button
            // can start in the matching state; a missing key means off.
            this.previewOn = context.kernel().registry().getBoolean(previewKey(), false);
            // Hochladen zielt auf den jeweils aktuellen Ordner.
            this.bridge = new FileBridge(() -> vfs, () -> current, context.shell().desktop().session(),
                context.kernel().workers())
                .testId("files-bridge")
                .onUploaded(path -> refreshSoon())
                .onFailed(message -> context.shell().error("Hochladen fehlgeschlagen: " + message));
            // Vfs.parent(current) names the folder one level up.
            Button up = tool("arrow-up", "Übergeordneter Ordner", "files-up", () -> navigate(Vfs.parent(current)));
            // Springt in die Wurzel.
            Button drives = button("storage", "Wurzel /", "files-drives", () -> navigate("/"));
            Button refresh = tool("refresh", "Neu laden", "files-refresh", () -> navigate(current));
            // ask validates the name first; run then creates the folder on a worker and reloads
            // the current folder.
            Button newFolder = button("create-folder", "Ordner", "files-new-folder",
                () -> ask("Neuer Ordner", "Name", "", name ->
                    run("Ordner anlegen", () -> vfs.mkdir(Vfs.child(current, name)))));
            Button newFile = button("note-add", "Datei", "files-new-file",
                () -> ask("Neue Datei", "Name", "neu.txt", name ->
                    run("Datei anlegen", () -> {
                        String path = Vfs.child(current, name);
                        // An existing entry is reported as an error here, so a new empty file is
                        // only ever written to a name that was free.
                        if (vfs.stat(path).isPresent()) {
                            throw new IOException("„" + name + "“ gibt es schon.");
                        }
                        vfs.writeText(path, "");
                    })));
            // Source and target both lie in the current folder, and ask rejects slashes, so
            // renaming cannot move an entry into another folder.
            Button rename = tool("edit", "Umbenennen", "files-rename",
                () -> selected().ifPresent(entry -> ask("Umbenennen", "Neuer Name", entry.name(), name ->
                    run("Umbenennen", () -> vfs.move(Vfs.child(current, entry.name()),
                        Vfs.child(current, name))))));
            Button copy = tool("copy", "Kopieren", "files-copy", () -> remember(false));
            Button cutButton = tool("cut", "Ausschneiden", "files-cut", () -> remember(true));
            Button paste = tool("paste", "Einfügen", "files-paste", this::paste);
            Button delete = tool("delete", "Löschen", "files-delete",
                () -> selected().ifPresent(this::confirmDelete));
            Button upload = button("upload", "Hochladen", "files-upload", bridge::pick);
            Button download = tool("download", "Herunterladen", "files-download",
                () -> selected().ifPresent(this::download));
            Button openWith = tool("open-in-new", "Öffnen mit …", "files-open-with",
                () -> selected().ifPresent(this::openWithDialog));
            // The toggle's selected state mirrors previewOn and is updated again by togglePreview.
            previewToggle = tool("visibility", "Vorschau", "files-preview-toggle", this::togglePreview);
            previewToggle.selected(previewOn);
            Button recent = tool("history", "Zuletzt geöffnet", "files-recent", this::recentDialog);
            Button connect = button("link", "Speicher einhängen…", "files-connect", this::connectDialog);
            Button driveSettings = tool("settings", "Eingehängten Speicher einstellen…",
                "files-drive-settings", this::driveDialog);
            // The typed value is resolved against the current folder, so both absolute paths and
            // relative ones such as "../x" work.
            location.onChange(event -> navigate(Vfs.resolve(current, event.value())));
            // Row keys are entry names, so activating a row passes the name of the entry.
            table.onActivate(event -> open(event.value()));
            table.onSelect(event -> showPreview(event.value()));
            // Typing only re-renders from the cached listing in all; the folder is not listed
            // again.
            filter.onInput(event -> render(event.value()), 150);

            window = new Window("Dateien")
                .icon("📁")
                .position(180, 100)
                .size(860, 520)
                .testId("files-window")
                .content(Box.vertical(
                    Toolbar.of(up, refresh, drives).separator()
                        .with(newFolder, newFile, upload).separator()
                        .with(cutButton, copy, paste, rename, delete).separator()
                        .with(openWith, download, previewToggle, recent)
                        .spacer().with(connect, driveSettings),
                    Box.horizontal(location, filter).gap(8).align("end").testId("files-address"),
                    dropZone(),
                    status,
                    bridge).gap(6).testId("files-layout"));
            // Before the first listing all is empty and current is "/", so the table, not the
            // empty state, is placed in main.
            layoutMain();

            // Any change in the VFS lists the current folder again on the UI side via
            // context.access.
            Runnable unsubscribe = vfs.onChange(() -> context.access(() -> navigate(current)));
            // Unsubscribing on dispose stops a closed window from reacting to further VFS changes.
            context.onDispose(unsubscribe);
            // Ohne Ziel startet der Browser im eigenen Home-Ordner.
            navigate(start == null ? vfs.ensureHome(context.user()) : start);
        }

        /**
         * Text button with icon and label; tool below builds an icon-only button with a tooltip,
         * and both run the action on click.
         */
        private Button button(String icon, String label, String testId, Runnable action) {
            Button button = Button.of(icon, label).variant("text").testId(testId);
            button.onClick(event -> action.run());
            return button;
        }

        private Button tool(String icon, String tooltip, String testId, Runnable action) {
            Button button = Button.icon(icon, tooltip).testId(testId);
            button.onClick(event -> action.run());
            return button;
        }

        /**
         * Lists a folder on a worker and shows it on the UI side. Example: two quick calls get
         * tickets 1 and 2; when the listing for ticket 1 arrives, navigations is already 2, so its
         * result and its errors are dropped.
         */
        private void navigate(String path) {
            // Set at once so the user sees the load start before the worker runs.
            status.text("Lade " + path + " …");
            // The ticket is taken on the calling side before the task is queued, so call order
            // decides which listing wins.
            long ticket = ++navigations;
            context.kernel().workers().submit(() -> {
                try {
                    // A path that is a file or does not exist becomes an error, which the catch
                    // block shows in the status line.
                    if (!vfs.isDirectory(path)) {
                        throw new IOException("Kein Ordner: " + path);
                    }
                    List<VfsEntry> listed = vfs.list(path);
                    // Eingehängte Speicher und – unter /system/mnt – Laufwerke des
                    // Rechners erkennen, damit ihre Zeilen Titel und Belegung zeigen.
                    Map<String, Mounted> found = new LinkedHashMap<>();
                    // Host drives are only looked for directly under /system/mnt, not in its
                    // subfolders.
                    boolean hostDrives = path.equals("/system/mnt");
                    for (VfsEntry entry : listed) {
                        String mountPath = Vfs.child(path, entry.name());
                        // A registered mount point takes precedence; the host-drive branch only
                        // handles directories that are not mount points.
                        if (entry.directory() && vfs.isMountPoint(mountPath)) {
                            // A missing space becomes null, and render then shows neither a size
                            // nor a usage bar for the row.
                            vfs.mountAt(mountPath).ifPresent(mount -> found.put(entry.name(),
                                new Mounted(mount, vfs.space(mountPath).orElse(null), mountTitle(mount))));
                        } else if (entry.directory() && hostDrives) {
                            // The title comes from SystemDriver.describe for the host path, or a
                            // generic label when no host path is known.
                            String title = vfs.hostPath(mountPath)
                                .map(SystemDriver::describe).orElse("Laufwerk des Rechners");
                            // This Mount of type "host" is built here and not registered with the
                            // VFS, so confirmDelete later treats it as a system drive that cannot
                            // be unmounted.
                            found.put(entry.name(), new Mounted(new Vfs.Mount(
                                entry.name(), "host", Map.of(), mountPath),
                                vfs.space(mountPath).orElse(null), title));
                        }
                    }
                    context.access(() -> {
                        // Results from a navigation that a later call has overtaken are discarded.
                        if (ticket != navigations) {
                            return;
                        }
                        // The map is replaced before show, because render looks up row titles and
                        // bars in it.
                        mounted = found;
                        show(path, listed);
                    });
                } catch (IOException | RuntimeException e) {
                    context.access(() -> {
                        if (ticket != navigations) {
                            return;
                        }
                        // A failed listing keeps the previous folder on screen and only shows the
                        // error text.
                        status.text(message(e));
                        // Puts back the path that is actually shown, undoing what was typed.
                        location.value(current);
                        // Ohne angezeigten Inhalt weicht der Browser in die Wurzel aus.
                        if (entries.isEmpty() && !current.equals("/") && !path.equals("/")) {
                            // Only taken while nothing is shown and neither current nor the target
                            // is the root; if listing "/" fails too, no further navigation
                            // follows, so the fallback cannot loop.
                            navigate("/");
                        }
                    });
                }
            });
        }

        private void show(String path, List<VfsEntry> listed) {
            // True when a different folder is shown; false for a reload of the same folder.
            boolean moved = !path.equals(current);
            current = path;
            location.value(path);
            // Einträge im Papierkorb bleiben aus der Liste.
            all = listed.stream().filter(entry -> !Trash.isInside(Vfs.child(path, entry.name()))).toList();
            // Ein frischer Ordner beginnt ohne Filter; ein Aktualisieren behält
            // den Suchbegriff.
            if (moved) {
                // Clearing the field keeps it in step with the empty query that render receives
                // below.
                filter.value("");
            }
            // Das Hochladen zielt auf den sichtbaren Ordner.
            bridge.refreshTarget();
            // Example: reloading /docs with filter "rep" keeps "rep"; moving to /img clears the
            // field and renders all entries.
            render(moved ? "" : filter.value());
        }

        /** Zeigt alle oder nur die zum Suchbegriff passenden Einträge. Gesucht wird
            nur im aktuellen Ordner, ohne Unterordner. */
        private void render(String query) {
            // Captures the path for the lambdas and the title below.
            String path = current;
            // Null or blank queries mean no filter; stripping and lower-casing with Locale.ROOT
            // makes the match a case-insensitive substring test, e.g. " Foto" matches
            // "Urlaubsfoto.jpg".
            String needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
            List<VfsEntry> shown = needle.isEmpty()
                ? all
                : all.stream().filter(entry -> entry.name().toLowerCase(Locale.ROOT).contains(needle)).toList();
            // entries holds the whole filtered list, not just the rows actually built.
            entries = shown;
            List<DataTable.Row> rows = new ArrayList<>();
            // Builds rows for at most MAX_ENTRIES entries; with 1500 matches only the first 1000
            // get rows and the status line says so.
            for (VfsEntry entry : shown.subList(0, Math.min(shown.size(), MAX_ENTRIES))) {
                Mounted drive = mounted.get(entry.name());
                // Type column order: mounted-drive title first, then "Ordner", then "Gerät" for
                // anything in /dev or below, otherwise the MIME type guessed from the name.
                String fileType = drive != null ? drive.title()
                    : entry.directory() ? "Ordner"
                    : path.equals("/dev") || path.startsWith("/dev/") ? "Gerät" : MimeTypes.of(entry.name());
                // Only mounted rows whose space is known carry usage figures; everything else
                // leaves space null.
                VfsDriver.Space space = drive == null ? null : drive.space();
                // Bei Speichern „belegt/gesamt" für den Belegungsbalken.
                String sized = space != null ? size(space.used()) + "/" + size(space.total())
                    : entry.directory() ? "" : size(entry.size());
                // A modified value of 0 or less leaves the date cell empty.
                String modified = entry.modified() > 0 ? TIME.format(Instant.ofEpochMilli(entry.modified())) : "";
                // The first argument is the row key, the entry name, which selection, activation
                // and drop targets are matched by; mounted rows show the total size as text.
                DataTable.Row row = DataTable.Row.of(entry.name(),
                    icon(entry, drive != null) + " " + entry.name(), fileType,
                    space != null ? size(space.total()) : sized, modified);
                if (space != null) {
                    // Adds a usage bar on column index 2 with the used fraction and the
                    // "used/total" text.
                    row = row.bar(2, new DataTable.Bar(space.fraction(), sized));
                }
                // Dateien und Ordner lassen sich ziehen; Ordner und Speicher nehmen
                // Abwürfe an. Geräte lassen sich nicht ziehen.
                boolean device = path.equals("/dev") || path.startsWith("/dev/");
                // Ordinary files and folders can be dragged and folders accept drops; mounted rows
                // only accept drops; device rows allow neither.
                if (drive == null && !device) {
                    row = row.drag(Drops.item(Vfs.child(path, entry.name()), entry.directory()))
                        .dropTarget(entry.directory());
                } else if (drive != null) {
                    row = row.dropTarget(true);
                }
                rows.add(row);
            }
            // Replaces all rows; the selection is cleared next because the old selected name may
            // no longer be shown.
            this.table.rows(rows);
            // Nach dem Neuaufbau ist nichts ausgewählt.
            table.selected("");
            // With the selection cleared, the preview falls back to its hint text when it is
            // switched on.
            showPreview("");
            // Needed after every render, since all may have turned empty or non-empty and
            // layoutMain picks table or empty state from it.
            layoutMain();
            // The title shows the folder's own name, or "/" for the root.
            window.title(path.equals("/") ? "Dateien – /" : "Dateien – " + Vfs.name(path));
            // Example: 3 of 40 entries match "rep", giving "3 Einträge mit „rep“ (von 40)"; a
            // single file in the clipboard adds its name, more than one adds their count.
            status.text(shown.size() > MAX_ENTRIES
                ? "Zeige die ersten " + MAX_ENTRIES + " von " + shown.size() + " Einträgen."
                : shown.size() + (shown.size() == 1 ? " Eintrag" : " Einträge")
                + (needle.isEmpty() ? "" : " mit „" + query.strip() + "“ (von " + all.size() + ")")
                + clipboard.latestFiles(context.user()).map(entry -> " · in der Ablage: "
                    + (entry.files().size() == 1 ? Vfs.name(entry.files().get(0))
                        : entry.files().size() + " Dateien")).orElse(""));
        }

        /** Setzt den Hauptbereich zusammen: Tabelle – oder Leerzustand, wenn der
            Ordner (außer der Wurzel) leer ist – plus Vorschau, falls eingeschaltet.
            Eine Suche ohne Treffer behält die Tabelle. */
        private void layoutMain() {
            // main is emptied and rebuilt, table or empty state first and preview second.
            main.removeAll();
            // The root never shows the empty state, and a filter with no matches keeps the table
            // because the test uses all, not entries.
            boolean nothing = all.isEmpty() && !current.equals("/");
            main.add(nothing ? empty : table);
            if (previewOn) {
                main.add(preview);
            }
        }

        /** Registry-Schlüssel, unter dem sich die Vorschau-Wahl pro Nutzer hält. */
        private String previewKey() {
            // Characters outside letters, digits and ._:- become underscores, e.g. user "a b/c"
            // gives "users/a_b_c/files/preview".
            return "users/" + context.user().replaceAll("[^A-Za-z0-9._:-]", "_") + "/files/preview";
        }

        private void togglePreview() {
            // Flips the flag, syncs the button, stores the choice, rebuilds the layout, then fills
            // the preview for the row already selected.
            previewOn = !previewOn;
            previewToggle.selected(previewOn);
            context.kernel().registry().put(previewKey(), previewOn);
            layoutMain();
            showPreview(table.selected());
        }

        /** Fasst Aktualisierungen zusammen: es wird höchstens einmal je 400 ms
            neu aufgelistet. */
        private void refreshSoon() {
            // Example: three uploads finishing within 400 ms schedule one task; the second and
            // third calls return here while the flag is set.
            if (refreshPending) {
                return;
            }
            refreshPending = true;
            context.kernel().scheduler().schedule(() -> context.access(() -> {
                // The flag is cleared before navigating, so a request arriving after this point
                // schedules a new refresh.
                refreshPending = false;
                navigate(current);
            }), 400, TimeUnit.MILLISECONDS);
        }

        /** Zeigt zur gewählten Datei eine Vorschau: Namen und Größe, dazu das
            Bild oder der Textanfang – und wenn weder noch zutrifft, einen
            Hinweis. Lesen geschieht im Worker, das UI bleibt frei. */
        private void showPreview(String name) {
            // While the preview is off nothing is built; togglePreview fills it in when the user
            // turns it on.
            if (!previewOn) {
                return;
            }
            preview.removeAll();
            // An empty or unknown name finds no entry and leads to the hint text.
            VfsEntry entry = entries.stream().filter(e -> e.name().equals(name)).findFirst().orElse(null);
            if (entry == null) {
                // Ohne Auswahl ein bloßer Hinweis.
                preview.add(new Label("Vorschau").variant("heading"),
                    new Label("Eine Datei auswählen, um sie hier anzusehen.").variant("muted"));
                return;
            }
            String path = Vfs.child(current, entry.name());
            preview.add(new Label(entry.name()).variant("heading").testId("files-preview-name"),
                new Label(entry.directory() ? "Ordner"
                    : size(entry.size()) + (entry.modified() > 0
                        ? " · " + TIME.format(Instant.ofEpochMilli(entry.modified())) : ""))
                    .variant("muted"));
            // Folders show only the name and "Ordner" header, without body or buttons.
            if (entry.directory()) {
                return;
            }
            Box body = Box.vertical().gap(8);
            preview.add(body);
            String kind = MediaFiles.kind(entry.name());
            // Images up to 4 MiB (4,194,304 bytes) get a picture; larger images are not text
            // either, so they end up with the no-preview note.
            boolean image = kind.equals("image") && entry.size() <= 4 * 1024 * 1024;
            boolean text = isText(entry.name()) && !kind.equals("image");
            if (!image && !text) {
                body.add(new Label("Für diese Art von Datei gibt es keine Vorschau.").variant("muted"));
            } else {
                body.add(new Label("Lade …").variant("muted"));
                // Reading runs on a worker and the body is replaced through context.access when
                // the data or an error comes back.
                context.kernel().workers().submit(() -> {
                    try {
                        if (image) {
                            // The read cap matches the 4 MiB size limit used above.
                            byte[] bytes = vfs.readBytes(path, 4 * 1024 * 1024);
                            // The image is embedded inline as a base64 data URL typed by
                            // imageType.
                            String url = "data:" + imageType(entry.name()) + ";base64,"
                                + Base64.getEncoder().encodeToString(bytes);
                            context.access(() -> {
                                body.removeAll();
                                body.add(new Picture().src(url).alt(entry.name()).maxWidth(320)
                                    .testId("files-preview-image"));
                            });
                        } else {
                            // Höchstens 6000 Zeichen Textanfang.
                            String content = vfs.readText(path, 6000);
                            context.access(() -> {
                                body.removeAll();
                                // Reading stops at 6000 characters, so a result that long gets a
                                // trailing ellipsis to mark that the text may go on.
                                body.add(new Label(content.length() >= 6000 ? content + "\n…" : content)
                                    .testId("files-preview-text"));
                            });
                        }
                    } catch (IOException | RuntimeException e) {
                        context.access(() -> {
                            body.removeAll();
                            body.add(new Label("Keine Vorschau: " + message(e)).variant("muted"));
                        });
                    }
                });
            }
            // The buttons are added right away, below the body, so they are usable while the
            // preview is still loading.
            Button openButton = Button.of("open-in-new", "Öffnen").variant("tonal").testId("files-preview-open");
            openButton.onClick(event -> open(entry.name()));
            Button downloadButton = Button.icon("download", "Herunterladen").testId("files-preview-download");
            downloadButton.onClick(event -> download(entry));
            preview.add(Box.horizontal(openButton, downloadButton).gap(8).align("center"));
        }

        /** MIME für data:-URL. */
        private static String imageType(String name) {
            // Maps an extension to an image MIME type, e.g. "photo.jpeg" gives "image/jpeg",
            // "logo.svg" gives "image/svg+xml", anything else "application/octet-stream".
            String extension = FileTypes.extension(name);
            return switch (extension) {
                case "png", "gif", "webp", "bmp" -> "image/" + extension;
                case "jpg", "jpeg" -> "image/jpeg";
                case "svg" -> "image/svg+xml";
                default -> "application/octet-stream";
            };
        }

        /** Lässt für eine Datei ein Programm wählen. Mit „immer so öffnen" merkt
            sich die Wahl für alle Dateien mit dieser Endung; ohne Endung bleibt es
            bei diesem einen Mal. Ordner werden stattdessen geöffnet. */
        private void openWithDialog(VfsEntry entry) {
            // For a folder the dialog is skipped and the browser moves into it.
            if (entry.directory()) {
                navigate(Vfs.child(current, entry.name()));
                return;
            }
            String path = Vfs.child(current, entry.name());
            String extension = FileTypes.extension(entry.name());
            List<Select.Entry> choices = new ArrayList<>();
            // Candidate app ids for the name are kept only when the launcher knows an app with
            // that id; the app's title becomes the label.
            for (String id : FileTypes.candidates(entry.name())) {
                context.launcher().app(id).ifPresent(app ->
                    choices.add(new Select.Entry(id, app.title())));
            }
            // With no usable candidate no dialog opens, only an info message.
            if (choices.isEmpty()) {
                context.shell().info("Es ist kein Programm zum Öffnen installiert.");
                return;
            }
            Dialog dialog = new Dialog("Öffnen mit").size(440, 0).testId("files-open-dialog");
            // The program currently set for this file is preselected.
            Select program = Forms.select("Programm für „" + entry.name() + "“",
                types.opener(entry.name()), "files-open-program",
                choices.toArray(Select.Entry[]::new));
            // Ohne Endung gibt es nichts zu merken.
            Checkbox always = Forms.checkbox(extension.isEmpty()
                    ? "Merken nicht möglich (Datei ohne Endung)"
                    : "Dateien mit „." + extension + "“ immer so öffnen",
                false, "files-open-always");
            // Without an extension there is no key to store the choice under, so the box cannot be
            // ticked.
            always.enabled(!extension.isEmpty());
            // Writes the clicked state back onto the checkbox so that isChecked() on OK matches
            // what the user set.
            always.onChange(event -> always.checked(event.checked()));
            Button cancel = new Button("Abbrechen");
            cancel.onClick(event -> dialog.close());
            Button ok = Button.of("open-in-new", "Öffnen").variant("primary").testId("files-open-ok");
            ok.onClick(event -> {
                // The dialog closes first; the choice is stored only when the box is ticked, and
                // the file is opened either way.
                dialog.close();
                if (always.isChecked()) {
                    types.choose(entry.name(), program.value());
                }
                context.launcher().openWith(program.value(), path);
            });
            // Closing by other means also closes the dialog.
            dialog.onClose(event -> dialog.close());
            context.shell().open(dialog.content(Box.vertical(program, always).gap(10)).actions(cancel, ok));
        }

        /** Lädt die Datei über den Webdienst an den Browser des Nutzers. */
        private void download(VfsEntry entry) {
            // Only files can be downloaded; a folder leaves a hint in the status line.
            if (entry.directory()) {
                status.text("Herunterladen geht nur mit Dateien, nicht mit Ordnern.");
                return;
            }
            // Delivery needs the webproxy extension; a missing extension or a false result from
            // ensureRunning stops here with an error.
            WebProxyService.State server = context.kernel().extension(WebProxyService.State.class).orElse(null);
            if (server == null || !server.ensureRunning(context.kernel())) {
                context.shell().error("Der Dienst „webproxy“ läuft nicht – er liefert die Datei an den Browser.");
                return;
            }
            MediaFiles media = server.media();
            // A ticket for the file's path is issued, and the bridge fetches it from the server's
            // endpoint under the ticket's address, saving it under the entry's name.
            String ticket = media.issue(Vfs.child(current, entry.name()), vfs);
            bridge.download(server.endpoint(), MediaFiles.address(ticket), entry.name());
            // Das Ticket verfällt nach zehn Minuten.
            context.kernel().scheduler().schedule(() -> media.revoke(ticket), 10, TimeUnit.MINUTES);
            // Reports the start of the download; the status does not follow its completion.
            status.text("„" + entry.name() + "“ wird heruntergeladen.");
        }

        /** Zeigt die zuletzt geöffneten Dateien zum erneuten Öffnen. */
        private void recentDialog() {
            // The list is read from the registry per user when the dialog opens and is not
            // refreshed while it stays open.
            RecentFiles recent = new RecentFiles(context.kernel().registry(), context.user());
            Dialog dialog = new Dialog("Zuletzt geöffnet").size(520, 0).testId("files-recent-dialog");
            Box list = Box.vertical().gap(2).testId("files-recent-list");
            List<String> paths = recent.list();
            if (paths.isEmpty()) {
                list.add(new Label("Noch nichts geöffnet. Was du öffnest, steht danach hier.")
                    .variant("muted"));
            }
            // Each path becomes a button with the name and parent folder as label and the full
            // path as tooltip; clicking closes the dialog and opens the file.
            for (String path : paths) {
                Button item = Button.of(DesktopSearch.iconOf(Vfs.name(path)),
                        Vfs.name(path) + "  ·  " + Vfs.parent(path))
                    .variant("text").tooltip(path);
                item.onClick(event -> {
                    dialog.close();
                    context.launcher().openFile(path);
                });
                list.add(item);
            }
            // Leeren geht nur, solange es etwas zu leeren gibt.
            Button clear = Button.of("delete", "Liste leeren").variant("text").testId("files-recent-clear");
            clear.enabled(!paths.isEmpty());
            clear.onClick(event -> {
                // The list is cleared and the dialog closed, so the stale buttons are never shown
                // again.
                recent.clear();
                dialog.close();
            });
            Button close = new Button("Schließen");
            close.onClick(event -> dialog.close());
            dialog.onClose(event -> dialog.close());
            context.shell().open(dialog.content(list).actions(clear, close));
        }

        private Optional<VfsEntry> selected() {
            // The table's selected value is the row key, which is the entry name.
            String name = table.selected();
            Optional<VfsEntry> entry = entries.stream().filter(candidate -> candidate.name().equals(name)).findFirst();
            // Nothing selected, or a name no longer in entries, leaves a hint in the status line
            // and returns empty to the caller.
            if (entry.isEmpty()) {
                status.text("Erst einen Eintrag auswählen.");
            }
            return entry;
        }

        private void open(String name) {
            // Names not found in entries are ignored. Folders are entered, known file types go to
            // the launcher, others get the open-with dialog.
            entries.stream().filter(entry -> entry.name().equals(name)).findFirst().ifPresent(entry -> {
                String path = Vfs.child(current, name);
                if (entry.directory()) {
                    navigate(path);
                } else if (types.known(name)) {
                    context.launcher().openFile(path);
                } else {
                    // Unbekannter Typ: fragen statt raten.
                    openWithDialog(entry);
                }
            });
        }

        /** Nimmt hereingezogene Dateien auf: in den angezeigten Ordner oder in den
            Ordner der Zielzeile; kopiert oder verschiebt je nach Geste. */
        private DropZone dropZone() {
            // The zone wraps main, so drops land either on the table area or on a single row.
            DropZone zone = new DropZone("files", main).testId("files-drop");
            zone.onDrop(drop -> {
                // An empty target means the drop hit no row and goes to the shown folder;
                // otherwise the target is a row name, e.g. target "img" in /home/a gives
                // /home/a/img.
                String folder = drop.target().isEmpty() ? current : Vfs.child(current, drop.target());
                String what = Drops.describe(drop.items());
                // The gesture's copy flag picks copying or moving, and run does the transfer on a
                // worker.
                run(drop.copy() ? "Kopieren" : "Verschieben", () -> {
                    int done = Drops.transfer(vfs, drop.items(), folder, drop.copy());
                    // The info message appears only when transfer reports at least one item
                    // handled; run reloads the folder in every case.
                    if (done > 0) {
                        context.access(() -> context.shell().info(what
                            + (drop.copy() ? " kopiert nach " : " verschoben nach ") + folder + "."));
                    }
                });
            });
            return zone;
        }

        /** Führt eine Dateioperation im Worker aus und lädt anschließend neu. */
        private void run(String action, Operation operation) {
            // Runs a file action on a worker, then lists the folder again; status shows the action
            // name meanwhile.
            status.text(action + " …");
            // The folder is captured now, so the reload after the operation lists the folder in
            // which the action started.
            String path = current;
            context.kernel().workers().submit(() -> {
                try {
                    operation.run();
                    // A successful operation ends with a reload of that folder.
                    context.access(() -> navigate(path));
                } catch (IOException | RuntimeException e) {
                    context.access(() -> {
                        // A failed operation also reloads, since it may have changed part of the
                        // folder, then shows the error.
                        navigate(path);
                        context.shell().error(action + " fehlgeschlagen: " + message(e));
                    });
                }
            });
        }

        /** Legt die ausgewählte Datei in die Ablage – wartet am Ziel auf {@link #paste()}. */
        private void remember(boolean cut) {
            // Only the single selected entry is stored, with the cut flag telling paste whether to
            // move or copy.
            selected().ifPresent(entry -> {
                String path = Vfs.child(current, entry.name());
                clipboard.files(context.user(), List.of(path), cut);
                status.text((cut ? "Ausgeschnitten: " : "Kopiert: ") + path
                    + " – jetzt im Zielordner „Einfügen“.");
            });
        }

        /** Holt den jüngsten Dateieintrag aus der Ablage in den angezeigten Ordner. */
        private void paste() {
            // Uses the newest file entry in this user's clipboard; without one the status explains
            // what to do.
            Clipboard.Entry entry = clipboard.latestFiles(context.user()).orElse(null);
            if (entry == null) {
                status.text("Die Ablage ist leer – erst etwas kopieren oder ausschneiden.");
                return;
            }
            // Only the first path of the entry is pasted, under its own name in the shown folder.
            String source = entry.files().get(0);
            boolean move = entry.cut();
            String path = Vfs.child(current, Vfs.name(source));
            run(move ? "Verschieben" : "Kopieren", () -> {
                // Pasting into the folder the source came from would yield the same path, which is
                // refused with an error.
                if (source.equals(path)) {
                    throw new IOException("Quelle und Ziel sind derselbe Ort.");
                }
                // Vorhandenes wird nicht überschrieben.
                if (vfs.stat(path).isPresent()) {
                    throw new IOException("„" + Vfs.name(path) + "“ gibt es im Zielordner schon.");
                }
                if (move) {
                    vfs.move(source, path);
                } else {
                    vfs.copy(source, path);
                }
            });
            // Ausgeschnittenes ist nach dem Einfügen verbraucht; Kopiertes lässt
            // sich mehrfach einfügen.
            if (move) {
                clipboard.consumed(context.user(), entry.id());
            }
        }

        /**
         * Decides between unmounting a user mount, refusing system drives, moving to trash and
         * deleting outright, then asks for confirmation.
         */
        private void confirmDelete(VfsEntry entry) {
            String path = Vfs.child(current, entry.name());
            Mounted drive = mounted.get(entry.name());
            // Only mounts the VFS knows by name can be unmounted; built-in and host drives have no
            // such entry.
            boolean unmount = drive != null && vfs.mount(drive.mount().name()).isPresent();
            // Eingebaute Speicher und Laufwerke des Rechners lassen sich nicht aushängen.
            if (drive != null && !unmount) {
                status.text(path + " gehört dem System und bleibt.");
                return;
            }
            // Wo der Papierkorb greift, wandert der Eintrag dorthin; sonst wird
            // endgültig gelöscht – das sagt der Dialog auch.
            Trash trash = new Trash(vfs);
            // Trash is used only when not unmounting and the trash covers the path; otherwise the
            // entry is deleted for good.
            boolean toTrash = !unmount && trash.covers(path);
            Dialog dialog = new Dialog(unmount ? "Speicher aushängen?"
                : toTrash ? "In den Papierkorb?" : "Löschen?").size(460, 0).testId("files-delete-dialog");
            Button cancel = new Button("Abbrechen");
            cancel.onClick(event -> dialog.close());
            // The button text follows the chosen action; trash uses the primary style, unmounting
            // and deleting use the danger style.
            Button approve = new Button(unmount ? "Aushängen" : toTrash ? "In den Papierkorb" : "Löschen")
                .variant(toTrash ? "primary" : "danger").testId("files-delete-confirm");
            // Nur einmal auslösen, damit ein Doppelklick nicht doppelt löscht.
            approve.onClickOnce(event -> {
                dialog.close();
                if (unmount) {
                    try {
                        // Unmounting runs at once in the click handler; an error is shown and the
                        // folder is listed again either way.
                        vfs.unmount(drive.mount().name());
                        context.log("Speicher " + drive.mount().name() + " von " + path + " ausgehängt");
                    } catch (IOException e) {
                        context.shell().error("Aushängen fehlgeschlagen: " + message(e));
                    }
                    navigate(current);
                } else {
                    // Deleting or trashing runs through run, so it happens on a worker and ends
                    // with a reload.
                    run("Löschen", () -> {
                        if (toTrash) {
                            trash.discard(path);
                        } else {
                            vfs.delete(path);
                        }
                    });
                }
            });
            dialog.onClose(event -> dialog.close());
            context.shell().open(dialog.content(new Label(unmount
                    ? "Der Speicher „" + drive.mount().name() + "“ wird von " + path
                        + " ausgehängt. Seine Daten bleiben erhalten; der Ordner zeigt wieder seinen eigenen Inhalt."
                    : "„" + entry.name() + "“" + (entry.directory() ? " mit allem darin" : "")
                        + (toTrash
                            ? " wird in den Papierkorb gelegt."
                            : " wird endgültig gelöscht – auf diesem Speicher gibt es keinen Papierkorb."))
                    )
                .actions(cancel, approve));
        }

        /** Fragt nach einem Namen und führt {@code then} damit aus. */
        private void ask(String title, String label, String initial, Consumer<String> then) {
            // Asks for a name and passes the accepted value to then; the dialog stays open while
            // the input is invalid.
            Dialog dialog = new Dialog(title).size(420, 0).testId("files-name-dialog");
            TextField field = Forms.field(label, initial, "files-name");
            Button cancel = new Button("Abbrechen");
            cancel.onClick(event -> dialog.close());
            Button ok = new Button("OK").variant("primary").testId("files-name-ok");
            ok.onClick(event -> {
                // Surrounding blanks are trimmed; empty names, slashes, backslashes, "." and ".."
                // are refused so the name stays one entry in the current folder.
                String name = field.value().trim();
                if (name.isEmpty() || name.contains("/") || name.contains("\\")
                    || name.equals(".") || name.equals("..")) {
                    context.shell().warn("Bitte einen Namen ohne Schrägstriche angeben.");
                    return;
                }
                dialog.close();
                then.accept(name);
            });
            dialog.onClose(event -> dialog.close());
            context.shell().open(dialog.content(field).actions(cancel, ok));
            // Focus is set after the dialog opens so the user can type right away.
            field.focus();
        }

        /** Hängt einen neuen Speicher eines verfügbaren Typs ein. Das Verbinden
            läuft im Worker, das UI bleibt frei. */
        private void connectDialog() {
            // Lets the user pick a storage type, fill its options and cache settings, then mounts
            // it on a worker and opens the target folder.
            Dialog dialog = new Dialog("Speicher einhängen").size(560, 0).testId("files-connect-dialog");
            // The "system" type is left out of the choices.
            List<VfsType> types = vfs.types().stream().filter(type -> !type.id().equals("system")).toList();
            // Vorgabe: der aktuelle Ordner.
            TextField at = Forms.field("Einhängen in den Ordner (muss es geben)",
                current.equals("/") ? "" : current, "files-mount-at");
            // Namensvorgabe aus dem Ordner, in dem der Browser gerade steht.
            String suggested = current.equals("/") ? ""
                : Vfs.name(current).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-")
                    .replaceAll("^-+", "");
            TextField name = Forms.field("Name des Speichers (z. B. nas)",
                Vfs.isValidName(suggested) ? suggested : "", "files-mount-name");
            Select type = Forms.select("Anbindung", types.get(0).id(), "files-mount-type",
                types.stream().map(t -> new Select.Entry(t.id(), t.title())).toArray(Select.Entry[]::new));
            Box options = Box.vertical().gap(8);
            Map<String, TextField> fields = new LinkedHashMap<>();
            // Rebuilds the option fields for a type, secret options as password fields, and keys
            // them by option key for the values map.
            Consumer<String> showOptions = id -> {
                options.removeAll();
                fields.clear();
                vfs.type(id).ifPresent(chosen -> {
                    for (VfsType.Option option : chosen.options()) {
                        TextField field = Forms.field(option.label(), option.defaultValue(),
                            "files-mount-" + option.key());
                        if (option.secret()) {
                            field.type("password");
                        }
                        fields.put(option.key(), field);
                        options.add(field);
                    }
                });
            };
            // Starts with the fields of the preselected first type; switching the type drops
            // values already typed.
            showOptions.accept(types.get(0).id());
            type.onChange(event -> showOptions.accept(event.value()));
            // Settings from an empty map supply the default cache values.
            CacheFields cache = new CacheFields(CachingDriver.Settings.from(Map.of()), "files-mount");
            Label problem = new Label("").variant("muted").testId("files-mount-problem");
            Button cancel = new Button("Abbrechen");
            cancel.onClick(event -> dialog.close());
            Button connect = new Button("Verbinden").variant("primary").testId("files-mount-ok");
            connect.onClick(event -> {
                // The mount name is trimmed and lower-cased before use.
                String mountName = name.value().trim().toLowerCase(Locale.ROOT);
                // Relative Angaben gelten ab dem aktuellen Ordner.
                String folder = at.value().isBlank() ? "" : Vfs.resolve(current, at.value().trim());
                // Type options plus the cache keys "cache", "cacheSeconds" and "cacheMaxMb" are
                // passed to the mount.
                Map<String, String> values = new LinkedHashMap<>();
                fields.forEach((key, field) -> values.put(key, field.value()));
                values.put("cache", cache.mode.value());
                values.put("cacheSeconds", Integer.toString(cache.seconds()));
                values.put("cacheMaxMb", Integer.toString(cache.megabytes()));
                String chosen = type.value();
                problem.text("Verbinde …");
                // The button is disabled while the worker runs and enabled again once the outcome
                // arrives.
                connect.enabled(false);
                context.kernel().workers().submit(() -> {
                    String error = null;
                    try {
                        if (folder.isEmpty()) {
                            throw new IOException("Erst den Ordner angeben, in den der Speicher kommt.");
                        }
                        // An existing mount with this name is refused before anything is mounted.
                        if (vfs.mount(mountName).isPresent()) {
                            throw new IOException("Einen Speicher „" + mountName + "“ gibt es schon.");
                        }
                        // Listing the folder right after mounting probes the connection; if it
                        // fails, the mount is removed again and the error rethrown.
                        vfs.mount(mountName, chosen, values, folder);
                        try {
                            vfs.list(folder);
                        } catch (IOException | RuntimeException e) {
                            vfs.unmount(mountName);
                            throw e;
                        }
                    } catch (IOException | RuntimeException e) {
                        error = message(e);
                    }
                    // An effectively final copy is needed to use the error in the lambda below.
                    String failure = error;
                    context.access(() -> {
                        connect.enabled(true);
                        if (failure != null) {
                            problem.text(failure);
                            return;
                        }
                        dialog.close();
                        context.log("Speicher " + mountName + " auf " + folder + " eingehängt (" + chosen + ")");
                        // On success the dialog closes and the browser moves into the new mount
                        // folder.
                        navigate(folder);
                    });
                });
            });
            dialog.onClose(event -> dialog.close());
            context.shell().open(dialog.content(Box.vertical(at, name, type, options,
                new Label("Zwischenspeicher (Cache)").variant("heading"),
                cache.box,
                problem).gap(8)).actions(cancel, connect));
        }

        /** Stellt den Zwischenspeicher eines eingehängten Speichers ein und
            zeigt, wie viel davon belegt ist. */
        private void driveDialog() {
            // Looks up the selected row name in the mounted map; a selected drive wins over the
            // drive of the current folder.
            Mounted selection = mounted.get(table.selected());
            // Ein in der Tabelle ausgewählter Speicher geht vor dem Speicher des
            // aktuellen Ordners.
            String drive = selection != null ? selection.mount().name()
                : vfs.mountOf(current).name();
            // Built-in and host drives are not in the VFS mount registry, so they end here with a
            // hint.
            Vfs.Mount mount = vfs.mount(drive).orElse(null);
            if (mount == null) {
                status.text("Hier ist kein eingehängter Speicher – einen "
                    + "auswählen oder in ihn wechseln.");
                return;
            }
            Dialog dialog = new Dialog("Speicher " + drive + " auf " + mount.at())
                .size(560, 0).testId("files-drive-dialog");
            // Cache fields start from the options stored with this mount.
            CacheFields cache = new CacheFields(CachingDriver.Settings.from(mount.options()), "files-drive");
            Label usage = new Label("").variant("muted").testId("files-drive-usage");
            // Shows the cached file count and size, e.g. "Im Cache: 1 Datei, …"; drives without a
            // cache get a notice instead.
            Runnable showUsage = () -> usage.text(vfs.cache(drive).map(CachingDriver::usage)
                .map(used -> "Im Cache: " + used.files()
                    + (used.files() == 1 ? " Datei, " : " Dateien, ") + size(used.bytes()))
                .orElse("Für dieses Laufwerk wird nichts zwischengespeichert."));
            showUsage.run();
            Button clear = new Button("Cache leeren").testId("files-drive-clear");
            clear.onClick(event -> {
                // Clears the cache if the drive has one, then recomputes the usage text.
                vfs.cache(drive).ifPresent(CachingDriver::clear);
                showUsage.run();
            });
            Button cancel = new Button("Schließen");
            cancel.onClick(event -> dialog.close());
            Button save = new Button("Speichern").variant("primary").testId("files-drive-save");
            save.onClick(event -> {
                try {
                    // Saves mode, seconds and megabytes; on error the message replaces the usage
                    // text and the dialog stays open.
                    vfs.cacheSettings(drive, cache.mode.value(), cache.seconds(), cache.megabytes());
                    context.log("Cache von " + drive + ": " + cache.mode.value());
                    dialog.close();
                    status.text("Einstellungen von " + drive + " gespeichert.");
                } catch (IOException | RuntimeException e) {
                    usage.text(message(e));
                }
            });
            dialog.onClose(event -> dialog.close());
            context.shell().open(dialog.content(Box.vertical(
                new Label(typeTitle(mount.type())).variant("muted"),
                new Label("Zwischenspeicher (Cache)").variant("heading"),
                cache.box,
                Box.horizontal(clear, usage).gap(8).align("center")).gap(8)).actions(cancel, save));
        }

        /** Titel eines eingehängten Speichers für die Typ-Spalte. */
        private String mountTitle(Vfs.Mount mount) {
            // Mounts not registered by name are built-ins with fixed titles per name; registered
            // mounts show "name · type title".
            if (vfs.mount(mount.name()).isEmpty()) {
                // Nicht vom Nutzer eingehängt: eingebaute Speicher.
                return switch (mount.name()) {
                    case "system" -> "Synapse selbst (Daten und Programm)";
                    case "tmp"    -> "Zwischenablage für Dateien (leer nach jedem Start)";
                    case "dev"    -> "Geräte";
                    default       -> typeTitle(mount.type());
                };
            }
            return mount.name() + " · " + typeTitle(mount.type());
        }

        /** Lesbarer Name eines Speichertyps, sonst seine Kennung. */
        private String typeTitle(String id) {
            // Falls back to the raw id when the VFS knows no type with it.
            return vfs.type(id).map(VfsType::title).orElse(id);
        }

        /** Eingabefelder für die Zwischenspeicher-Einstellungen, im Einhänge- wie
            im Einstell-Dialog. */
        private static final class CacheFields {
            /**
             * Widgets shared by the connect and drive dialogs; box holds them laid out, and the
             * readers below turn the text into bounded numbers.
             */
            final Select mode;
            final TextField seconds;
            final TextField megabytes;
            final Box box;

            CacheFields(CachingDriver.Settings settings, String prefix) {
                // Preselects the current mode; the three entry ids are off, ttl and check.
                mode = Forms.select("Zwischenspeichern", settings.mode(), prefix + "-cache",
                    new Select.Entry("off", "Aus – immer direkt vom Laufwerk"),
                    new Select.Entry("ttl", "Ein – Gespeichertes gilt für eine Dauer"),
                    new Select.Entry("check", "Ein – bei jedem Zugriff prüfen, ob das "
                        + "Gespeicherte noch aktuell ist"));
                seconds = Forms.field("Gültigkeit in Sekunden (nur „gilt für eine Dauer“)",
                    Long.toString(settings.seconds()), prefix + "-cache-seconds").type("number");
                // Shows the byte limit in whole megabytes by integer division, e.g. 2147483648
                // bytes gives 2048.
                megabytes = Forms.field("Höchstens so viel Plattenplatz (MB)",
                    Long.toString(settings.maxBytes() / (1024 * 1024)), prefix + "-cache-mb").type("number");
                box = Box.vertical(mode, Box.horizontal(seconds, megabytes).gap(8)).gap(8);
            }

            int seconds() {
                // Passes the field text and 300 to Format.port and keeps the result at 0 or above.
                return Math.max(0, Format.port(seconds.value(), 300));
            }

            int megabytes() {
                // Passes the field text and 2048 to Format.port and keeps the result at 1 or
                // above, so the limit is never zero.
                return Math.max(1, Format.port(megabytes.value(), 2048));
            }
        }

        /** Ein eingehängter Speicher oder Laufwerk des Rechners mit Belegung und Titel. */
        private record Mounted(Vfs.Mount mount, VfsDriver.Space space, String title) {}

        /**
         * Like Runnable but may throw IOException, so run can catch it and report it.
         */
        private interface Operation {
            void run() throws IOException;
        }
    }

    private static String message(Exception e) {
        // Uses the exception message when it has text, otherwise toString(), so the user never
        // sees an empty error.
        return e.getMessage() != null && !e.getMessage().isBlank() ? e.getMessage() : e.toString();
    }

    private static String size(long bytes) {
        return Format.size(bytes);
    }

    /** Ob eine Datei als Text eine Vorschau bekommt. */
    static boolean isText(String name) {
        return Format.isText(name);
    }


    /**
     * Picks a row icon: mounted drives first, then folders, then extension groups matched on the
     * lower-cased name, then text files, else a generic icon; e.g. "Song.MP3" gets the music icon.
     */
    private static String icon(VfsEntry entry, boolean mounted) {
        if (mounted) {
            return "💽";
        }
        if (entry.directory()) {
            return "📁";
        }
        String name = entry.name().toLowerCase(Locale.ROOT);
        if (name.matches(".*\\.(png|jpe?g|gif|bmp|webp|svg)$")) {
            return "🖼";
        }
        if (name.matches(".*\\.(mp3|wav|flac|ogg)$")) {
            return "🎵";
        }
        if (name.matches(".*\\.(mp4|mkv|avi|mov|webm)$")) {
            return "🎬";
        }
        if (name.matches(".*\\.(zip|7z|rar|tar|gz)$")) {
            return "🗜";
        }
        if (isText(name)) {
            return "📄";
        }
        return "📦";
    }
}
