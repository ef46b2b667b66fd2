/*
 * Plays audio and video files from the user's VFS in a MediaView and lists the playable files of
 * one folder in a table. load lists a folder on a worker thread and hands the result to show,
 * which replaces entries and resets current. play is the only place that sets a valid current: it
 * issues a new media ticket for the chosen file and points the view at the webproxy endpoint. step
 * computes the next index for the previous and next buttons and for the end of a track, honoring
 * repeat and shuffle. The last ticket is revoked when the window is disposed.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.ui.DataTable;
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
import java.util.Locale;
import java.util.Random;

/**
 * Der Medienspieler: spielt Audio- und Video-Dateien aus dem virtuellen
 * Dateisystem im Browser ab; die Dateien liefert der Dienst „webproxy“
 * über eine ticketgebundene Adresse (siehe {@link MediaFiles}).
 *
 * <p>Ohne Argument zeigt er den Heimatordner des Benutzers; auf die
 * Fensterfläche gezogene Dateien öffnen ihren Ordner und werden gespielt.
 * Mit Argument ({@code player:/pfad}) beginnt die Wiedergabe sofort, der
 * Rest des Verzeichnisses liegt als Liste bereit.
 *
 * <p>Vorheriger/Nächster wandern durch die Liste, <b>Wiederholen</b>
 * spielt die Liste endlos, <b>Zufällig</b> wählt den nächsten Titel
 * zufällig. Das Ordnerfeld lädt einen anderen Ordner in die Liste.
 *
 * <p>Das Ticket hinter der Adresse wird beim Schließen widerrufen.
 */
public final class MediaPlayerApp implements OsApp {

  /**
   * VFS path given as start argument, or null for the plain player.
   */
  private final String file;

  public MediaPlayerApp() { this(null); }

  public MediaPlayerApp(String file) { this.file = file; }

  @Override public OsApp withArgument(String argument) { return new MediaPlayerApp(argument); }

  /**
   * With a file the id includes the path, and singleInstance is true only without a file, so each
   * opened file gets its own window while the plain player stays single.
   */
  @Override public String id() { return file == null ? "player" : "player:" + file; }

  @Override public String title() { return "Medien"; }

  @Override public String icon() { return "\uD83C\uDFAC"; }

  @Override public boolean singleInstance() { return file == null; }

  @Override
  public Window open(AppContext context) {
    return new Player(context, file).window;
  }

  /** Ein geöffneter Spieler: Liste, Wiedergabemodi und Medien-Ticket. */
  private static final class Player {

    private final AppContext context;
    private final Vfs vfs;
    private final MediaFiles media;
    private final WebProxyService.State server;
    private final Window window;
    private final MediaView view = new MediaView().testId("player-view");
    private final DataTable list = new DataTable("Titel", "Art", "Größe")
        .height(170).testId("player-list");
    private final Label status = new Label("").variant("muted").testId("player-status");
    private final Label now = new Label("Nichts ausgewählt").variant("strong").testId("player-now");
    private final TextField folder = Forms.field("Ordner", "/home", "player-folder");
    private final Checkbox repeat = Forms.checkbox("Wiederholen", false, "player-repeat");
    private final Checkbox shuffle = Forms.checkbox("Zufällig", false, "player-shuffle");
    private final Random random = new Random();

    /**
     * Playable files of directory in table order. current indexes into this list, with -1 meaning
     * nothing selected, and ticket belongs to the file that plays.
     */
    private List<VfsEntry> entries = List.of();
    private String directory = "/home";
    private int current = -1;
    private String ticket;

    Player(AppContext context, String file) {
      this.context = context;
      // The start directory is the user's home, replacing the field's "/home" default.
      directory = Vfs.home(context.user());
      folder.value(directory);
      this.vfs = context.vfs();
      this.server = context.kernel().require(WebProxyService.State.class);
      this.media = server.media();

      Button previous = button("Vorheriger Titel", "player-previous", () -> step(-1)).icon("skip-previous").iconOnly();
      Button next = button("Nächster Titel", "player-next", () -> step(1)).icon("skip-next").iconOnly();
      // Input in the folder field is resolved relative to the current directory before loading.
      Button openFolder = button("Ordner öffnen", "player-open",
          () -> load(Vfs.resolve(directory, folder.value()), null)).icon("folder-open").variant("tonal");
      folder.onChange(event -> load(Vfs.resolve(directory, event.value()), null));
      list.onActivate(event -> play(indexOf(event.value())));
      // Decides what follows the end of a track. A single entry without repeat stops, and the last
      // entry stops with a notice unless repeat or shuffle is on. Otherwise step(1) moves on and
      // wraps around at the end.
      view.onEnded(() -> {
        if (entries.size() == 1 && !repeat.isChecked()) {
          return;
        }
        if (current == entries.size() - 1 && !repeat.isChecked() && !shuffle.isChecked()) {
          status.text("Ende der Liste.");
          return;
        }
        step(1);
      });
      view.onFailed(reason -> status.text("Diese Datei kann der Browser nicht abspielen"
          + (reason.isEmpty() ? "." : " (" + reason + ").")
          + " Das Format oder die Kodierung wird von diesem Browser nicht unterstützt."));
      // Shows the 1-based position, e.g. "3 von 12" for index 2 among twelve entries.
      view.onLoaded(event -> status.text((current + 1) + " von " + entries.size()));

      this.window = new Window("Medien")
          .icon("\uD83C\uDFAC").position(170, 70).size(860, 720).testId("player-window")
          .content(dropZone(Box.vertical(
              view,
              Box.horizontal(previous, next, now).gap(8).align("center"),
              Box.horizontal(repeat, shuffle, status).gap(14).align("center"),
              Box.horizontal(folder, openFolder).gap(8).align("end").testId("player-folder-bar"),
              list).gap(8).testId("player-layout")));
      // Revokes whichever ticket is current when the window closes.
      context.onDispose(() -> media.revoke(ticket));

      // With a file argument, its parent folder is loaded and the file is then played by name.
      if (file != null) {
        load(Vfs.parent(file), Vfs.name(file));
      } else {
        load(directory, null);
      }
    }

    private Button button(String text, String testId, Runnable action) {
      Button button = new Button(text).testId(testId);
      button.onClick(event -> action.run());
      return button;
    }

    /** Füllt die Liste mit den abspielbaren Dateien eines Ordners. */
    private void load(String target, String startWith) {
      status.text("Lade " + target + " …");
      // The listing runs on a worker, and show updates the table through context.access. On
      // failure the message is shown and the folder field goes back to the directory still loaded,
      // since show was never reached.
      context.kernel().workers().submit(() -> {
        try {
          List<VfsEntry> playable = new java.util.ArrayList<>();
          for (VfsEntry entry : vfs.list(target)) {
            String kind = MediaFiles.kind(entry.name());
            // Keeps only non-directory entries whose name MediaFiles classifies as audio or video.
            if (!entry.directory() && (kind.equals("audio") || kind.equals("video"))) {
              playable.add(entry);
            }
          }
          context.access(() -> show(target, playable, startWith));
        } catch (IOException | RuntimeException e) {
          context.access(() -> {
            status.text(e.getMessage() == null ? e.toString() : e.getMessage());
            folder.value(directory);
          });
        }
      });
    }

    private void show(String target, List<VfsEntry> playable, String startWith) {
      // current goes back to -1, so the next step starts from the first or the last entry.
      this.directory = target;
      this.entries = playable;
      this.current = -1;
      folder.value(target);
      List<DataTable.Row> rows = new java.util.ArrayList<>();
      for (VfsEntry entry : playable) {
        // The name is passed twice: once as the row key used by onActivate and list.selected, once
        // as the title column. Size is in MiB with a German decimal comma, so 1572864 bytes shows
        // "1,5 MB".
        rows.add(DataTable.Row.of(entry.name(), entry.name(),
            MediaFiles.kind(entry.name()).equals("video") ? "Film" : "Musik",
            String.format(java.util.Locale.GERMAN, "%.1f MB", entry.size() / (1024.0 * 1024.0))));
      }
      list.rows(rows);
      status.text(playable.isEmpty() ? "In diesem Ordner liegt nichts Abspielbares."
          : playable.size() + (playable.size() == 1 ? " Titel" : " Titel") + " – Doppelklick spielt ab.");
      if (startWith != null) {
        // A name missing from the list gives -1, which play ignores.
        play(indexOf(startWith));
      }
    }

    /** Position eines Titels in der Liste, -1 wenn er fehlt. */
    private int indexOf(String name) {
      for (int i = 0; i < entries.size(); i++) {
        if (entries.get(i).name().equals(name)) {
          return i;
        }
      }
      return -1;
    }

    /** Die Ablagefläche: eine gezogene Datei lädt ihren Ordner und wird gespielt. */
    private DropZone dropZone(Component content) {
      DropZone zone = new DropZone("audio,video", content).testId("player-drop");
      // Only the first dropped item is used.
      zone.onDrop(drop -> load(Vfs.parent(drop.items().get(0).path()),
          drop.items().get(0).name()));
      return zone;
    }

    private void step(int direction) {
      if (entries.isEmpty()) {
        return;
      }
      int next;
      // Shuffle adds a random offset from 1 to size-1 to current, so a selected track is never
      // picked again at once. With 4 entries and current 2 the choices are 3, 0 and 1.
      if (shuffle.isChecked() && entries.size() > 1) {
        next = (current + 1 + random.nextInt(entries.size() - 1)) % entries.size();
      } else {
        // Without a selection, forward starts at 0 and backward at the last entry. Otherwise the
        // index wraps: with 5 entries, current 4 and +1 give 0, and current 0 and -1 give 4.
        next = Math.floorMod((current < 0 ? (direction > 0 ? -1 : 0) : current) + direction,
            entries.size());
      }
      play(next);
    }

    private void play(int index) {
      // Guards against -1 from indexOf and indices outside the current list.
      if (index < 0 || index >= entries.size()) {
        return;
      }
      // webproxy serves the file, so it must run before a ticket is issued; if it does not,
      // current and the view stay unchanged.
      if (!server.ensureRunning(context.kernel())) {
        status.text("Der Dienst „webproxy" + "“ läuft nicht – er liefert die Dateien an den Browser.");
        return;
      }
      VfsEntry entry = entries.get(index);
      current = index;
      // The previous ticket is revoked before a new one is issued, so a player holds at most one
      // issued ticket.
      media.revoke(ticket);
      ticket = media.issue(Vfs.child(directory, entry.name()), vfs);
      view.show(server.endpoint(), MediaFiles.address(ticket),
          MediaFiles.kind(entry.name()), entry.name(), true);
      list.selected(entry.name());
      now.text(entry.name());
      window.title(entry.name() + " – Medien");
      context.log("Spielt " + Vfs.child(directory, entry.name()));
    }
  }
}
