package de.dn.synapse.theme;

import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Woher Designs und ihre Dateien kommen.
 *
 * <p>Zwei Sorten: die mit Synapse mitgelieferten (im Java-Archiv) und die in
 * <code>{@value Themes#FOLDER}</code>. Ein gleichnamiges Design aus dem Benutzerordner ersetzt das
 * mitgelieferte.
 */
public interface ThemeSource {

  /** Größte erlaubte Begleitdatei in Bytes (8 MB). */
  long MAX_ASSET = 8388608L;

  /** Herkunft für die Anzeige: <code>builtin</code> oder <code>user</code>. */
  String origin();

  /** Alle Bezeichner, die hier verfügbar sind. */
  List<String> ids() throws IOException;

  /** Der Inhalt einer <code>.theme</code>-Datei oder leer, wenn sie nicht hier liegt. */
  Optional<String> text(String id) throws IOException;

  /** Eine Begleitdatei wie ein Hintergrundbild. */
  byte[] asset(String relativePath) throws IOException;

  /** Ein Stempel, der sich bei jeder Änderung ändert. */
  String signature();

  /** Bereinigt einen relativen Pfad; leer, wenn er aus dem Ordner hinausführen könnte. */
  static Optional<String> clean(String path) {
    // Backslashes become slashes first, so "a\..\b" is caught by the ".." test below.
    var value = path.strip().replace('\\', '/');
    // Leading "./" is removed repeatedly, so "././bild.svg" becomes "bild.svg".
    while (value.startsWith("./")) {
      value = value.substring(2);
    }
    // Any "..", even inside a name like "a..b.svg", rejects the path. Any colon rejects it too, as
    // do empty and absolute paths.
    if (value.isEmpty()
        || value.startsWith("/")
        || value.contains("..")
        || value.contains(":")) {
      return Optional.empty();
    }
    return Optional.of(value);
  }

  /** Die mitgelieferten Designs aus dem Java-Archiv. */
  final class Builtin implements ThemeSource {

    static final String ROOT = "de/dn/synapse/themes/";

    @Override
    public String origin() {
      return "builtin";
    }

    @Override
    public List<String> ids() throws IOException {
      var ids = new ArrayList<String>();
      // index.txt holds one id per line; blank lines and lines starting with "#" are skipped. A
      // missing index makes ids() throw.
      var index = read(ROOT + "index.txt");
      for (var line : new String(index, StandardCharsets.UTF_8).split("\\R")) {
        var id = line.strip();
        if (!id.isEmpty() && !id.startsWith("#")) {
          ids.add(id);
        }
      }
      return ids;
    }

    @Override
    public Optional<String> text(String id) throws IOException {
      try {
        // Only a missing resource becomes empty; other read errors propagate.
        return Optional.of(new String(read(ROOT + id + ".theme"), StandardCharsets.UTF_8));
      } catch (FileNotFoundException e) {
        return Optional.empty();
      }
    }

    @Override
    public byte[] asset(String relativePath) throws IOException {
      var path =
          ThemeSource.clean(relativePath)
              .orElseThrow(() -> new IOException("Ungültiger Pfad: " + relativePath));
      return read(ROOT + path);
    }

    @Override
    public String signature() {
      // feste Ressourcen im Archiv: ändert sich nie
      return "builtin";
    }

    private static byte[] read(String resource) throws IOException {
      try (var in = ThemeSource.class.getClassLoader().getResourceAsStream(resource)) {
        if (in == null) {
          throw new FileNotFoundException(resource);
        }
        // Reads at most MAX_ASSET + 1 = 8388609 bytes; a longer resource is cut off at that
        // length.
        return in.readNBytes((int) ThemeSource.MAX_ASSET + 1);
      }
    }
  }

  /** Designs im virtuellen Dateisystem unter {@value Themes#FOLDER}. */
  final class Folder implements ThemeSource {

    private final Vfs vfs;
    private final String folder;

    public Folder(Vfs vfs, String folder) {
      this.vfs = vfs;
      this.folder = folder;
    }

    /** Virtueller Pfad des Ordners. */
    public String folder() {
      return folder;
    }

    /** Dateisystem, in dem die Designs liegen. */
    public Vfs vfs() {
      return vfs;
    }

    @Override
    public String origin() {
      return "user";
    }

    @Override
    public List<String> ids() throws IOException {
      var ids = new ArrayList<String>();
      // A missing folder means no user themes, not an error.
      if (vfs.stat(folder).isEmpty()) {
        return ids;
      }
      for (var entry : vfs.list(folder)) {
        // Directories, other extensions and dot files are skipped; "mein.theme" yields the id
        // "mein".
        if (entry.directory()
            || !entry.name().endsWith(".theme")
            || entry.name().startsWith(".")) {
          continue;
        }
        ids.add(entry.name().substring(0, entry.name().length() - ".theme".length()));
      }
      return ids;
    }

    @Override
    public Optional<String> text(String id) throws IOException {
      var path = Vfs.child(folder, id + ".theme");
      if (vfs.stat(path).isEmpty()) {
        return Optional.empty();
      }
      return Optional.of(vfs.readText(path, 1048576L));
    }

    @Override
    public byte[] asset(String relativePath) throws IOException {
      var path =
          ThemeSource.clean(relativePath)
              .orElseThrow(() -> new IOException("Ungültiger Pfad: " + relativePath));
      var full = folder + "/" + path;
      // The builtin lookup uses the already cleaned path. Its failure is reported as missing from
      // this folder, without the original cause.
      if (vfs.stat(full).isEmpty()) {
        // fehlt die Datei hier, gilt die gleichnamige der mitgelieferten Designs
        try {
          return new Builtin().asset(path);
        } catch (IOException e) {
          throw new IOException(path + " fehlt in " + folder);
        }
      }
      // One byte over the limit is read so that an oversized file shows: 8388609 bytes fail,
      // 8388608 pass.
      var bytes = vfs.readBytes(full, MAX_ASSET + 1);
      if (bytes.length > MAX_ASSET) {
        throw new IOException(path + " ist größer als 8 MB");
      }
      return bytes;
    }

    @Override
    public String signature() {
      // Covers the folder and one level of subdirectories by name, size and modification time;
      // changes deeper down leave the stamp unchanged.
      var out = new StringBuilder();
      try {
        if (vfs.stat(folder).isEmpty()) {
          return "";
        }
        for (var entry : vfs.list(folder)) {
          out.append(entry.name())
              .append(':')
              .append(entry.size())
              .append(':')
              .append(entry.modified())
              .append(';');
          if (entry.directory()) {
            // Bilder und Töne zählen mit: sonst fiele ihre Änderung nicht auf
            for (var inner : vfs.list(Vfs.child(folder, entry.name()))) {
              out.append(entry.name())
                  .append('/')
                  .append(inner.name())
                  .append(':')
                  .append(inner.size())
                  .append(':')
                  .append(inner.modified())
                  .append(';');
            }
          }
        }
      } catch (IOException e) {
        // "error" contains no ";", so it never equals a listing; a read failure and the later
        // recovery both count as a change.
        return "error";
      }
      return out.toString();
    }
  }
}
