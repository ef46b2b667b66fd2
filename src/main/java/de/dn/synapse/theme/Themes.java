package de.dn.synapse.theme;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.vfs.Vfs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ausgewählte Designs und ihre Vorlagen.
 *
 * <p>Mit Synapse mitgelieferte Designs liegen im Java-Archiv; in <code>{@value #FOLDER}</code>
 * liegen die eigenen daneben. Das Design des Systems steht in der Registry, unter den Schlüsseln
 * des Benutzers steht eine eigene Wahl vor dieser.
 */
public final class Themes {

  private static final Logger log = LoggerFactory.getLogger(Themes.class);

  /** Werkseinstellung und Ersatz für Designs, die nicht nutzbar sind. */
  public static final String DEFAULT = "synapse-hell";

  /** Ordner, in dem eigene Designs liegen. */
  public static final String FOLDER = "/srv/themes";

  private final Registry registry;
  private final ThemeSource builtin = new ThemeSource.Builtin();
  private final ThemeSource.Folder user;
  /**
   * Keyed by the requested id. Fallbacks for broken themes are cached too, until a folder change
   * or editableCopy clears the map.
   */
  private final Map<String, Theme> cache = new ConcurrentHashMap<>();
  private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

  /**
   * Written by the scheduler thread in look() and by callers of editableCopy and prepareFolder.
   */
  private volatile String signature;

  private Themes(Kernel kernel, Vfs vfs) {
    this.registry = kernel.registry();
    this.user = new ThemeSource.Folder(vfs, FOLDER);
    // Taken before prepareFolder runs; that method refreshes it, so its own files do not count as
    // a change.
    this.signature = user.signature();
    // alle zwei Sekunden nachsehen, ob sich im Ordner etwas geändert hat
    kernel
        .scheduler()
        .scheduleWithFixedDelay(this::look, 2, 2, TimeUnit.SECONDS);
  }

  /** Der Dienst dieses Kernels. */
  public static synchronized Themes of(Kernel kernel) {
    // Synchronized on the class, so concurrent first calls create only one service per kernel. The
    // service is registered before the folder is prepared; failures there are caught and leave it
    // registered.
    return kernel
        .extension(Themes.class)
        .orElseGet(
            () -> {
              var themes = new Themes(kernel, CommandShell.vfs(kernel));
              kernel.extend(Themes.class, themes);
              themes.prepareFolder();
              return themes;
            });
  }

  /** Alle auffindbaren Designs als Kurzinfo, sortiert. */
  public List<Theme.Info> list() {
    var found = new LinkedHashMap<String, Theme.Info>();
    // Builtin first: a user theme with the same id replaces the entry but keeps its place. Every
    // listed id is compiled through get(), so a broken one still shows, marked "(fehlerhaft)".
    for (var source : List.<ThemeSource>of(builtin, user)) {
      try {
        for (var id : source.ids()) {
          found.put(id, get(id).info());
        }
      } catch (IOException e) {
        // ein nicht lesbarer Ordner verbirgt die übrigen Designs nicht
        log.warn("Themes in {} not listed: {}", source.origin(), e.getMessage());
      }
    }
    var infos = new ArrayList<>(found.values());
    // Hidden themes sort last, since false orders before true.
    infos.sort(Comparator.comparing(Theme.Info::hidden)
        .thenComparing(info -> info.name().toLowerCase()));
    return infos;
  }

  /** Das Design mit diesem Bezeichner, sonst ein Ersatz auf Grundlage des Standarddesigns. */
  public Theme get(String id) {
    var wanted = id == null || id.isBlank() ? DEFAULT : id;
    // Not locked: two threads may compile the same id at once, and the later put wins.
    var known = cache.get(wanted);
    if (known != null) {
      return known;
    }
    Theme compiled;
    try {
      compiled = ThemeCompiler.compile(wanted, this::load);
    } catch (IOException | RuntimeException e) {
      // This also ends the recursion below, since the fallback is built from get(DEFAULT).
      if (wanted.equals(DEFAULT)) {
        // ohne Standarddesign gibt es keinen Ersatz
        throw new IllegalStateException("The default theme cannot be read", e);
      }
      log.warn("Theme {} not usable: {}", wanted, e.getMessage());
      var fallback = get(DEFAULT);
      var warnings = new ArrayList<>(fallback.warnings());
      warnings.add(0, "Theme „" + wanted + "“ nicht nutzbar: " + e.getMessage());
      // The fallback keeps the requested id and carries origin "user". It takes the default's look
      // and lists its warnings after the failure message.
      compiled =
          new Theme(
              wanted,
              "user",
              wanted + " (fehlerhaft)",
              "",
              "",
              fallback.scheme(),
              false,
              fallback.css(),
              fallback.sounds(),
              fallback.volume(),
              fallback.symbols(),
              fallback.aliases(),
              fallback.chain(),
              List.copyOf(warnings));
    }
    cache.put(wanted, compiled);
    return compiled;
  }

  /** Wahr, wenn ein Design mit diesem Bezeichner verfügbar ist. */
  public boolean exists(String id) {
    try {
      return user.text(id).isPresent() || builtin.text(id).isPresent();
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Das Design, das gelten soll: die eigene Wahl des Benutzers, sonst die des Systems, sonst das
   * Standarddesign.
   */
  public String selected(String username) {
    var fallback = registry.getString("system/theme", DEFAULT);
    if (username == null || username.isBlank()) {
      return fallback;
    }
    return registry.getString(userKey(username, "theme"), fallback);
  }

  /** Wählt ein Design für einen Benutzer. */
  public void select(String username, String id) {
    registry.put(userKey(username, "theme"), id);
    fire();
  }

  /** Ob Klänge zu hören sind. */
  public boolean sounds(String username) {
    return username == null
        || username.isBlank()
        || registry.getBoolean(userKey(username, "sounds"), true);
  }

  /** Schaltet die Klänge. */
  public void sounds(String username, boolean on) {
    registry.put(userKey(username, "sounds"), on);
    fire();
  }

  /**
   * Stärke des Scheibeneffekts in Prozent: die eigene Wahl des Benutzers, sonst die des
   * ausgewählten Designs.
   */
  public int glass(String username) {
    var own = ownGlass(username);
    return own != null ? own : get(selected(username)).windowGlass();
  }

  /** Eigene Wahl des Benutzers (0 bis 100), oder <code>null</code>, wenn die des Designs gilt. */
  public Integer ownGlass(String username) {
    if (username == null || username.isBlank()) {
      return null;
    }
    var value = registry.getString(userKey(username, "glass"), "").strip();
    try {
      // Examples: "37.6" gives 38, "150" gives 100, "-5" gives 0, "NaN" gives 0, "abc" gives null.
      return value.isEmpty()
          ? null
          : Math.max(0, Math.min(100, (int) Math.round(Double.parseDouble(value))));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Stärke des Scheibeneffekts für einen Benutzer setzen, <code>null</code> für die des Designs. */
  public void glass(String username, Integer level) {
    if (level == null) {
      registry.delete(userKey(username, "glass"));
    } else {
      registry.put(userKey(username, "glass"), Math.max(0, Math.min(100, level)));
    }
    fire();
  }

  /** Die Wahl aller, die nichts eigenes gewählt haben. */
  public void systemDefault(String id) {
    registry.put("system/theme", id);
    fire();
  }

  /** Schlüssel einer Desktop-Einstellung des Benutzers in der Registry. */
  public static String userKey(String username, String key) {
    // Characters outside A-Z, a-z, 0-9, ".", "_" and "-" become "_", so "anna maria" and
    // "anna_maria" share their keys. A missing user gives "users/system/desktop/…", not
    // "system/theme".
    var name =
        username == null || username.isBlank()
            ? "system"
            : username.replaceAll("[^A-Za-z0-9._-]", "_");
    return "users/" + name + "/desktop/" + key;
  }

  /** Meldet einen Listener für Änderungen an; das Ergebnis meldet ihn wieder ab. */
  public Runnable onChange(Runnable listener) {
    listeners.add(listener);
    // Removes one occurrence; a listener added twice needs both returned handles.
    return () -> listeners.remove(listener);
  }

  private void look() {
    try {
      var now = user.signature();
      if (!now.equals(signature)) {
        signature = now;
        // The whole cache is dropped, builtin themes included. A builtin that extends another id
        // picks up a user file of that id.
        cache.clear();
        log.info("Theme folder changed, themes reloaded");
        fire();
      }
    } catch (RuntimeException e) {
      // ein vorübergehend nicht erreichbarer Speicher darf den Dienst nicht stoppen
      log.debug("Theme folder not readable", e);
    }
  }

  private void fire() {
    // Listeners run on the caller's thread; for look() that is the scheduler's thread. One failing
    // listener does not stop the rest.
    for (var listener : listeners) {
      try {
        listener.run();
      } catch (RuntimeException e) {
        log.warn("Theme listener failed", e);
      }
    }
  }

  /**
   * Pfad einer bearbeitbaren Datei: ein eigenes Design wird direkt bearbeitet, von einem
   * mitgelieferten entsteht eine Kopie unter einem freien Namen im Ordner.
   */
  public String editableCopy(String id) throws IOException {
    var theme = get(id);
    // Fallback themes also have origin "user", so a broken id maps straight to a folder path,
    // whether or not that file exists.
    if (theme.origin().equals("user")) {
      return Vfs.child(FOLDER, id + ".theme");
    }
    // Free name: "aurora-eigen", then "aurora-eigen-2", "-3" and so on, checked only against the
    // folder.
    var base = id + "-eigen";
    var copy = base;
    var n = 2;
    while (user.text(copy).isPresent()) {
      copy = base + "-" + n;
      n++;
    }
    var path = Vfs.child(FOLDER, copy + ".theme");
    vfs()
        .writeText(
            path,
            ThemeTemplate.copyOf(
                theme,
                copy,
                builtin.text(id).orElse(""),
                builtin.text(ThemeTemplate.BASE).orElse("")));
    // Cache and signature are reset at once, so the copy shows immediately and look() does not
    // report it a second time.
    cache.clear();
    signature = user.signature();
    fire();
    return path;
  }

  /** Ordner, in dem eigene Designs liegen. */
  public String folder() {
    return FOLDER;
  }

  /** Ordner anlegen und mit einer Anleitung samt Beispiel füllen. */
  private void prepareFolder() {
    try {
      var vfs = vfs();
      if (vfs.stat(FOLDER).isPresent()) {
        // was schon da liegt, wird nicht angerührt, auch kein fehlendes Beispiel
        return;
      }
      vfs.mkdirs(FOLDER);
      vfs.writeText(Vfs.child(FOLDER, "LIESMICH.md"), ThemeTemplate.readme());
      vfs.writeText(Vfs.child(FOLDER, "beispiel.theme"), ThemeTemplate.example());
      // Own writes go into the signature so they do not trigger a reload.
      signature = user.signature();
    } catch (IOException | RuntimeException e) {
      // ohne Ordner fehlen nur Anleitung und Beispiel, die mitgelieferten Designs bleiben benutzbar
      log.warn("Theme folder {} not prepared: {}", FOLDER, e.getMessage());
    }
  }

  private Vfs vfs() {
    return user.vfs();
  }

  /** Erst im Benutzerordner danach, sonst das mitgelieferte. */
  private Optional<ThemeFile> load(String id, ThemeFile child) throws IOException {
    // Ein eigenes Design, das ein gleichnamiges erweitert, meint das mitgelieferte;
    // im Benutzerordner fände es nur sich selbst.
    var shadowing = child != null && child.id().equals(id) && child.source() == user;
    if (!shadowing) {
      var own = user.text(id);
      if (own.isPresent()) {
        return Optional.of(ThemeFile.parse(id, user, own.get()));
      }
    }
    // Empty when neither source has the id.
    return builtin.text(id).map(text -> ThemeFile.parse(id, builtin, text));
  }
}
