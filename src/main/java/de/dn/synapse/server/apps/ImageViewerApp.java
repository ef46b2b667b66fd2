/*
 * The image viewer lists the image files of one folder and shows them one at a time. The
 * constructor builds the widgets, wires their handlers and starts the first load. load reads the
 * folder on a worker thread and hands the result to the UI side through context.access, which then
 * calls show. show revokes the previous media ticket, issues one for the new picture and points
 * the MediaView at it. The folder listing, current index, ticket and slideshow task belong to one
 * Viewer per window, and disposing the window stops the slideshow and revokes the last ticket.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.ui.DropZone;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.MediaView;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.web.MediaFiles;
import de.dn.synapse.web.WebProxyService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The image viewer ("Bilder", internal id {@code images}) - step through a folder, rotate, zoom, run a
 * slideshow and set the desktop background. The {@link MediaView} loads each picture through a ticket
 * issued by the web proxy's {@link MediaFiles}.
 *
 * <p>Opened without an argument it shows the user's home folder; opened with a file path ("Öffnen mit …") it
 * shows that file's directory, starting at that image.
 */
public final class ImageViewerApp implements OsApp {

    /** Slideshow interval in seconds. */
    private static final int SLIDE_SECONDS = 4;

    /** The file to show, or null for the user's home folder. */
    private final String file;

    /** The dock-entry instance: opens the user's home folder, single (re)focusable window. */
    public ImageViewerApp() {
        this(null);
    }

    public ImageViewerApp(final String file) {
        this.file = file;
    }

    @Override
    public OsApp withArgument(final String argument) {
        return new ImageViewerApp(argument);     // each viewed file is its own window
    }

    @Override
    public String id() {
        // The argument-less viewer keeps the plain id "images", while one opened with a path gets
        // "images:" plus that path, so different files get different ids.
        return file == null ? "images" : "images:" + file;
    }

    @Override
    public String title() {
        return "Bilder";
    }

    @Override
    public String icon() {
        return "\uD83D\uDDBC";
    }

    @Override
    public boolean singleInstance() {
        // Only the argument-less dock entry is single-instance, matching the plain id above.
        return file == null;
    }

    @Override
    public Window open(final AppContext context) {
        // A new Viewer per call keeps listing, ticket and slideshow separate for every window.
        return new Viewer(context, file).window;
    }

    /** One viewer window - owns its folder listing, the view and everything created for it (tickets, slideshow). */
    private static final class Viewer {
        private final AppContext context;
        private final Vfs vfs;
        private final MediaFiles media;
        private final WebProxyService.State server;
        private final Window window;
        private final MediaView view = new MediaView().testId("image-view");
        private final Label status = new Label("").variant("muted").testId("image-status");
        private final TextField folder = Forms.field("Ordner", "/home", "image-folder");
        private final Checkbox slideShow = Forms.checkbox("Diashow", false, "image-slideshow");
        /**
         * Replaced as a whole by load on the UI side; stays empty until the first listing arrives.
         */
        private List<VfsEntry> entries = List.of();
        private String directory = "/home";
        /**
         * Index into entries, -1 while nothing is shown; step treats -1 as 0.
         */
        private int current = -1;
        /**
         * Kept in 0..359 by floorMod in the rotate buttons.
         */
        private int rotation;
        private boolean actualSize;
        /**
         * Empty until the browser reports the decoded dimensions, and reset by each show.
         */
        private String size = "";
        /**
         * Null before the first show; always revoked before being replaced.
         */
        private String ticket;
        /**
         * The scheduled slideshow task, null while the slideshow is off.
         */
        private ScheduledFuture<?> slides;

        Viewer(final AppContext context, final String file) {
            this.context = context;
            // The home folder replaces the field's "/home" default, so typed relative folders
            // resolve against it.
            this.directory = Vfs.home(context.user());
            folder.value(directory);
            vfs = context.vfs();
            // The web proxy state supplies both the media tickets and the endpoint the view loads
            // from.
            server = context.kernel().require(WebProxyService.State.class);
            media = server.media();

            final Button previous = button("Vorheriges Bild", "image-previous", () -> step(-1))
                    .icon("arrow-back").iconOnly();
            final Button next = button("Nächstes Bild", "image-next", () -> step(1))
                    .icon("arrow-forward").iconOnly();
            final Button zoom = Button.of("fullscreen", "1:1").variant("text")
                    .tooltip("Originalgröße oder eingepasst").testId("image-zoom");
            // The label names the mode the next click switches to: "Einpassen" while at actual
            // size, "1:1" while fitted.
            zoom.onClick(e -> {
                actualSize = !actualSize;
                view.zoom(actualSize ? "actual" : "fit");
                zoom.text(actualSize ? "Einpassen" : "1:1");
            });
            // floorMod keeps the angle non-negative: from 0, rotating left gives floorMod(-90,
            // 360) = 270, and rotating right from 270 gives 0.
            final Button left = button("Nach links drehen", "image-rotate-left",
                    () -> view.rotation(rotation = Math.floorMod(rotation - 90, 360)))
                    .icon("history").iconOnly();
            final Button right = button("Nach rechts drehen", "image-rotate-right",
                    () -> view.rotation(rotation = Math.floorMod(rotation + 90, 360)))
                    .icon("rotate").iconOnly();
            final Button wallpaper = button("Als Hintergrund", "image-wallpaper", () -> {
                // Only acts when current points at a listed image, so nothing happens before the
                // first picture is shown.
                if (current >= 0 && current < entries.size()) {
                    final String path = Vfs.child(directory, entries.get(current).name());
                    new DesktopSettings(context.kernel().registry(), context.user())
                            .background("photo", Map.of("photo", path));
                    context.shell().success("„" + Vfs.name(path) + "“ ist jetzt der Desktop-Hintergrund.");
                }
            });
            final Button openFolder = button("Ordner öffnen", "image-open",
                    () -> load(Vfs.resolve(directory, folder.value()), null))
                    .icon("folder-open").variant("tonal");
            wallpaper.icon("wallpaper").variant("text");
            folder.onChange(e -> load(Vfs.resolve(directory, e.value()), null));
            slideShow.onChange(e -> {
                // The checkbox echoes the event's state before the slideshow is started or
                // stopped.
                slideShow.checked(e.checked());
                slides(e.checked());
            });
            view.onLoaded(e -> {                               // the browser reports the decoded picture's size
                // For example width 800 and height 600 give "800×600"; missing values become 0.
                size = e.integer("width", 0) + "×" + e.integer("height", 0);
                describe();
            });
            view.onFailed(unused -> status.text("Dieses Bild kann der Browser nicht anzeigen."));

            window = new Window("Bilder").icon("🖼")
                    .position(190, 60).size(900, 700).testId("image-window")
                    .content(dropZone(Box.vertical(
                            Toolbar.of(previous, next)
                                    .separator().with(zoom, left, right).separator().with(wallpaper, slideShow)
                                    .spacer().with(status),
                            view,
                            Box.horizontal(folder, openFolder).gap(8).align("end").testId("image-folder-bar"))
                            .gap(8).testId("image-layout")));
            context.onDispose(() -> {
                slides(false);                                 // stop the slideshow …
                media.revoke(ticket);                          // … and revoke the current ticket
            });

            // With a file argument the parent folder is listed and the file's name becomes the
            // start image.
            if (file != null) {
                load(Vfs.parent(file), Vfs.name(file));        // start AT the opened image
            } else {
                load(directory, null);
            }
        }

        private Button button(final String text, final String testId, final Runnable action) {
            final Button button = new Button(text).testId(testId);
            button.onClick(e -> action.run());
            return button;
        }

        /** List a folder's images (drive I/O - on a worker thread) and show the start image (or the first one). */
        private void load(final String target, final String startWith) {
            status.text("Lade " + target + " …");
            // Only the listing runs on the worker; every field and widget change happens inside
            // context.access.
            context.kernel().workers().submit(() -> {
                try {
                    final List<VfsEntry> pictures = new ArrayList<>();
                    for (VfsEntry entry : vfs.list(target)) {
                        if (!entry.directory() && MediaFiles.kind(entry.name()).equals("image")) {
                            pictures.add(entry);
                        }
                    }
                    context.access(() -> {
                        // directory changes only after a successful listing, so a failed load
                        // leaves the previous folder in place.
                        directory = target;
                        entries = pictures;
                        // Reset before show so a stale index from the old folder is never used.
                        current = -1;
                        folder.value(target);
                        if (pictures.isEmpty()) {
                            view.clear();
                            status.text("In diesem Ordner liegen keine Bilder.");
                            window.title("Bilder");
                            return;
                        }
                        // If no name matches, including a null startWith, start stays 0 and the
                        // first image is shown; with duplicate names the last match wins.
                        int start = 0;
                        for (int i = 0; i < pictures.size(); i++) {
                            if (pictures.get(i).name().equals(startWith)) {
                                start = i;
                            }
                        }
                        show(start);
                    });
                } catch (IOException | RuntimeException e) {
                    // The message falls back to the exception's toString when it has none, and the
                    // field is restored to the unchanged directory.
                    context.access(() -> {
                        status.text(e.getMessage() == null ? e.toString() : e.getMessage());
                        folder.value(directory);
                    });
                }
            });
        }

        /** A drop anywhere on the viewer opens the first dropped image's folder there. */
        private DropZone dropZone(final Component content) {
            final DropZone zone = new DropZone("image", content).testId("image-drop");
            // Only the first dropped item counts: its parent folder is loaded, starting at that
            // item.
            zone.onDrop(drop -> load(Vfs.parent(drop.items().get(0).path()), drop.items().get(0).name()));
            return zone;
        }

        private void step(final int direction) {
            if (!entries.isEmpty()) {
                // Wraps around both ends: with 5 images, stepping forward from index 4 gives
                // floorMod(5, 5) = 0, and stepping back from 0 gives 4.
                show(Math.floorMod(Math.max(current, 0) + direction, entries.size()));
            }
        }

        private void show(final int index) {
            // Without the proxy nothing changes: current, ticket and view keep their previous
            // values.
            if (!server.ensureRunning(context.kernel())) {
                status.text("Der Dienst „webproxy“ läuft nicht – er liefert die Dateien an den Browser.");
                return;
            }
            final VfsEntry entry = entries.get(index);
            current = index;
            // Rotation and size are reset before the new picture so the old picture's angle and
            // dimensions never carry over.
            rotation = 0;                                      // a fresh picture starts unrotated
            size = "";
            view.rotation(0);
            // Revoking first means at most one ticket per window stays valid at a time.
            media.revoke(ticket);                              // the previous picture's ticket is no longer needed
            ticket = media.issue(Vfs.child(directory, entry.name()), vfs);
            view.show(server.endpoint(), MediaFiles.address(ticket), "image", entry.name(), false);
            window.title(entry.name() + " – Bilder");
            describe();
        }

        private void describe() {
            // Guards against an empty or reloaded listing; for example the second of five images
            // shows "name · 2 von 5 · 800×600".
            if (current >= 0 && current < entries.size()) {
                status.text(entries.get(current).name() + " · " + (current + 1)
                        + " von " + entries.size() + (size.isEmpty() ? "" : " · " + size));
            }
        }

        private void slides(final boolean on) {
            // Any running task is cancelled first, so toggling the checkbox never leaves two
            // slideshows running.
            if (slides != null) {
                slides.cancel(false);
                slides = null;
            }
            if (on) {
                // The first step comes after SLIDE_SECONDS and each later one SLIDE_SECONDS after
                // the previous finishes; each tick runs on the UI side.
                slides = context.services().scheduler().scheduleWithFixedDelay(
                        () -> context.access(() -> {           // step only while the window is attached
                            if (window.isAttached()) {
                                step(1);
                            }
                        }),
                        SLIDE_SECONDS, SLIDE_SECONDS, TimeUnit.SECONDS);
            }
        }

    }
}
