package de.dn.synapse.module;

import de.dn.jsd.api.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Modulpakete ({@code .synmod}).
 *
 * <pre>Paket = ZIP aus  module.json · module.jar · lib/*.jar
 *
 * Installiertes Modul:
 *
 *   &lt;root&gt;/&lt;modulId&gt;/&lt;fassung&gt;/module.json · module.jar · lib/*.jar
 *   &lt;root&gt;/&lt;modulId&gt;/current            ← aktive Fassung</pre>
 */
public final class ModulePackages {

    /** Aktuelle Schnittstellenstufe. Ein Modul, das eine höhere verlangt,
     *  braucht ein neueres Synapse. */
    public static final int API = 2;
    /** Paketwurzel der installierten Module. */
    private final Path root;

    /** @param root Paketwurzel
     *  @param offerFolders Ablageordner, in denen nach Paketen gesucht wird */
    public ModulePackages(Path root, List<Path> offerFolders) {
        this.root = root;                                                          // Paketwurzel
        // The copy fixes the search order; in offers() a package from an earlier folder wins over
        // one with the same version from a later folder.
        this.offerFolders = List.copyOf(offerFolders);                             // Ablageordner in Suchfolge
    }

    /** Paketwurzel ({@code <root>/<modul>/<fassung>/} samt {@code current}). */
    public Path root() { return root; }

    /** Metadaten eines Pakets (aus der {@code module.json}). */
    public record Manifest(String id, String title, String version,
                           String entry, int api, String description) { }

    /** Ein Angebot: ein {@code .synmod} in einem Ablageordner oder eine
     *  Modul-Fassung aus dem signierten Store. Dann ist {@code store} der
     *  TUF-Zielname und {@code file} null. */
    public record Offer(Manifest manifest, Path file, String store) {
        public Offer(Manifest manifest, Path file) {
            this(manifest, file, null);                                              // Paketdatei, nicht aus dem Store
        }
        public static Offer inStore(Manifest manifest, String store) {
            return new Offer(manifest, null, store);                                   // nur der Zielname im Store
        }
        public boolean fromStore() { return store != null; }
    }

    /** Ein installiertes Modul: Fassung, Ort, Klassenpfad ({@code module.jar} zuerst). */
    public record Installed(Manifest manifest, Path folder, List<Path> jars) { }

    /** Das Manifest eines {@code .synmod} lesen. Das {@code module.jar} wird
     *  dabei nicht geöffnet. */
    public static Manifest read(Path synmod) throws IOException {
        // Only module.json is read; a missing file or a broken archive surfaces as IOException.
        try (ZipFile zip = new ZipFile(synmod.toFile())) {                          // Paket als ZIP
            ZipEntry mani = zip.getEntry("module.json");                            // das Manifest
            if (mani == null) {                                                     // kein module.json
                throw new IOException(synmod.getFileName() + " ist kein Modulpaket (module.json fehlt).");
            }
            try (InputStream in = zip.getInputStream(mani)) {                       // lesen
                // The file name serves only as the place named in error messages.
                return manifest(new String(in.readAllBytes(), StandardCharsets.UTF_8), synmod.getFileName().toString());
            }
        }
    }

    /** Ein Manifest lesen und prüfen. */
    static Manifest manifest(final String json, final String where) throws IOException {
        final Map<String, Object> obj;
        try {
            // Parser failures are turned into IOException, so callers handle a single exception
            // type.
            obj = Json.parseObject(json);
        } catch (final RuntimeException e) {
            throw new IOException(where + ": module.json ist kein gültiges JSON.");
        }
        final String id = text(obj, "id");                                          // Modul-Id
        final String version = text(obj, "version");                                // Fassung
        final String entry = text(obj, "entry");                                    // Einstieg
        // The id becomes a folder name under the root, so this check keeps slashes, dots and upper
        // case out of the path.
        if (!validId(id)) {                                                         // Kennung prüfen — sie wird zum Ordnernamen
            throw new IOException(where + ": ungültige Modul-Id \u201e" + id + "\u201c.");
        }
        // The version also becomes a folder name; "1.2.3-beta" passes, while "1.2.3.4.5" and "v1"
        // are refused.
        if (!version.matches("\\d+(\\.\\d+){0,3}([-.][A-Za-z0-9]+)?")) {            // Fassung prüfen
            throw new IOException(where + ": ungültige Version \u201e" + version + "\u201c.");
        }
        // The entry must look like a Java class name; it is not loaded here.
        if (!entry.matches("[A-Za-z_][A-Za-z0-9_.$]*")) {                           // Einstieg prüfen
            throw new IOException(where + ": ungültiger Einstieg \u201e" + entry + "\u201c.");
        }
        // A missing or non-numeric api counts as level 1, and a fraction is cut, so 2.7 gives 2.
        final int api = obj.get("api") instanceof final Number n ? n.intValue() : 1;   // Schnittstellenstufe, ohne Angabe 1
        final String title = text(obj, "title");                                    // Anzeigename
        // A blank title falls back to the id, so the display name is never empty.
        return new Manifest(id, title.isBlank() ? id : title, version, entry, api,
                text(obj, "description"));
    }

    private static String text(final Map<String, Object> obj, final String key) {
        final Object v = obj.get(key);
        // Values that are not text are turned into their string form; a missing key gives "",
        // which then fails the checks above for id, version and entry.
        return v == null ? "" : String.valueOf(v).trim();                           // kein Eintrag = leerer Text
    }

    /** Gültige Modul-Id? Sie wird zum Ordnernamen unter der Paketwurzel. */
    public static boolean validId(final String id) {
        // The id is 1 to 32 characters and starts with a lower-case letter.
        return id != null && id.matches("[a-z][a-z0-9-]{0,31}");
    }

    /** Alle {@code .synmod}-Dateien eines Ordners (bis Tiefe 3); Lesefehler
     *  zählen als leer. */
    private static List<Path> packageFiles(final Path dir) {
        final List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) return out;                                   // kein Ordner, keine Pakete
        // Depth 3 counts the folder itself as 0, so packages up to three levels below it are
        // found.
        try (var walk = Files.walk(dir, 3)) {
            // Folders whose names end in .synmod are skipped.
            walk.filter(p -> p.getFileName().toString().endsWith(".synmod") && Files.isRegularFile(p))
                .forEach(out::add);
        } catch (final IOException | RuntimeException ignored) { }                 // unlesbarer Ordner zählt leer
        // An error stops the walk, and any paths found before it remain in the list.
        return out;
    }

    /** Ablageordner, in denen nach Paketen gesucht wird. */
    private final List<Path> offerFolders;

    /** Je Modul-Id das Paket mit der höchsten Fassung; bei gleicher Fassung
     *  gilt das zuerst gefundene. Nach Id sortiert. */
    public List<Offer> offers() {
        final Map<String, Offer> best = new LinkedHashMap<>();
        for (final Path folder : offerFolders) {
            for (final Path f : ModulePackages.packageFiles(folder)) {
                try {
                    final Manifest mf = read(f);
                    final Offer prev = best.get(mf.id());                           // bisher bestes Paket dieser Id
                    // The strict ">" keeps the first package on equal versions, so the folder
                    // order decides.
                    if (prev == null || ModulePackages.compareVersions(mf.version(), prev.manifest().version()) > 0) {
                        best.put(mf.id(), new Offer(mf, f));
                    }
                } catch (final IOException | RuntimeException ignored) { }          // unlesbare Pakete überspringen
            }
        }
        final List<Offer> out = new ArrayList<>(best.values());
        // Ids are unique here because the map is keyed by them.
        out.sort(Comparator.comparing(o -> o.manifest().id()));
        return out;
    }

    /** Ein Angebot zur Modul-Id. */
    public Optional<Offer> offer(final String id) {
        // Every call reads all packages again; there is no cache.
        return offers().stream().filter(o -> o.manifest().id().equals(id)).findFirst();
    }

    /** Alle installierten Module mit eingetragener Fassung, nach Id sortiert. */
    public List<Installed> installed() {
        final List<Installed> out = new ArrayList<>();
        if (!Files.isDirectory(root)) return out;                                   // keine Paketwurzel, keine Module
        try (DirectoryStream<Path> s = Files.newDirectoryStream(root)) {
            for (final Path d : s) {
                // Each entry under the root is tried as an id, and ones without a current file or
                // a readable manifest are left out.
                installed(d.getFileName().toString()).ifPresent(out::add);
            }
        } catch (final IOException ignored) { }
        out.sort(Comparator.comparing(i -> i.manifest().id()));
        return out;
    }

    /** Die als geltend eingetragene Fassung eines Moduls. */
    public Optional<Installed> installed(final String id) {
        // Empty if no current file exists or if the version it names is not installed.
        return current(id).flatMap(v -> version(id, v));
    }

    /** Eine bestimmte installierte Fassung; leer, wenn sie fehlt oder
     *  unlesbar ist. */
    public Optional<Installed> version(final String id, final String version) {
        try {
            final Path dir = root.resolve(id).resolve(version);
            final Path mani = dir.resolve("module.json");
            if (!Files.isRegularFile(mani)) return Optional.empty();                // kein Manifest, keine Fassung
            // The id is used as the place in error messages; an invalid manifest makes the whole
            // version count as missing.
            final Manifest mf = manifest(Files.readString(mani, StandardCharsets.UTF_8), id);
            final List<Path> jars = new ArrayList<>();
            // The existence of module.jar is not checked here, but unpack() refuses packages that
            // lack it.
            jars.add(dir.resolve("module.jar"));                                    // Modul zuerst
            final Path lib = dir.resolve("lib");
            if (Files.isDirectory(lib)) {
                try (Stream<Path> st = Files.list(lib)) {
                    // Libraries are sorted by name so the class path order is the same on every
                    // run.
                    st.filter(p -> p.getFileName().toString().endsWith(".jar"))
                      .sorted().forEach(jars::add);                                 // Bibliotheken nach Namen
                }
            }
            return Optional.of(new Installed(mf, dir, List.copyOf(jars)));
        } catch (final IOException | RuntimeException e) {
            // Any read or parse failure is reported as "not installed" rather than thrown.
            return Optional.empty();
        }
    }

    /** Ein Paket in die Paketwurzel auspacken; eine vorhandene gleiche
     *  Fassung wird ersetzt. Als geltend eingetragen wird sie hier nicht
     *  ({@link #makeCurrent}). */
    public Installed unpack(final Path synmod) throws IOException {
        final Manifest mf = read(synmod);
        // The check runs before anything is written, so a package that is too new leaves the root
        // untouched.
        if (mf.api() > API) {                                                       // Modul verlangt neuere Schnittstellen
            throw new IOException("Modul " + mf.id() + " " + mf.version()
                    + " braucht eine neuere Fassung von Synapse (Schnittstellen " + mf.api() + ", hier " + API + ").");
        }
        final Path dir = root.resolve(mf.id()).resolve(mf.version());               // Zielordner der Fassung
        // Unpacking beside the target keeps an existing copy of this version intact until the new
        // one is complete.
        final Path tmp = root.resolve(mf.id()).resolve(mf.version() + ".neu");      // erst daneben auspacken
        // Leftovers from an aborted earlier run would otherwise mix with the new files.
        deleteTree(tmp);                                                            // Reste eines früheren Versuchs
        Files.createDirectories(tmp);
        try (ZipFile zip = new ZipFile(synmod.toFile())) {
            final var it = zip.entries();
            while (it.hasMoreElements()) {
                final ZipEntry e = it.nextElement();
                final Path target = tmp.resolve(e.getName()).normalize();
                // Entries such as "../x" normalize to a path outside tmp and are refused before
                // anything is written for them.
                if (!target.startsWith(tmp)) {                                      // Pfade aus dem Ordner heraus abweisen
                    throw new IOException("Unzulässiger Pfad im Paket: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                // Archives need not contain directory entries, so parents are created for every
                // file.
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    // If an entry name appears twice, the later entry overwrites the earlier one.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // A package without module.jar is removed again and never reaches the version folder.
        if (!Files.isRegularFile(tmp.resolve("module.jar"))) {                      // ohne module.jar kein Modul
            deleteTree(tmp);
            throw new IOException(synmod.getFileName() + ": module.jar fehlt im Paket.");
        }
        // Between this delete and the move, no copy of this version exists.
        if (Files.exists(dir)) deleteTree(dir);                                     // alte gleiche Fassung ersetzen
        Files.move(tmp, dir);
        // Reading the result through version() returns exactly what later loads will see.
        return version(mf.id(), mf.version())
                .orElseThrow(() -> new IOException("Modul " + mf.id()
                        + " ließ sich nicht entpacken."));
    }

    /** Diese Fassung als die geltende eintragen. */
    public void makeCurrent(final String id, final String version) throws IOException {
        Files.createDirectories(root.resolve(id));
        // This overwrites any earlier entry; the file holds only the version text.
        Files.writeString(root.resolve(id).resolve("current"), version, StandardCharsets.UTF_8);
    }

    /** Die als geltend eingetragene Fassung. */
    public Optional<String> current(final String id) {
        try {
            final Path c = root.resolve(id).resolve("current");
            // Trimming lets a trailing line break still match the folder name.
            return Files.isRegularFile(c)
                    ? Optional.of(Files.readString(c, StandardCharsets.UTF_8).trim())
                    : Optional.empty();                                             // keine Fassung eingetragen
        } catch (final IOException e) {
            return Optional.empty();
        }
    }

    /** Ein Modul samt aller Fassungen entfernen. */
    public boolean delete(final String id) {
        final Path dir = root.resolve(id);
        try {
            // Removing current first means that if deleting the tree fails partway, installed() no
            // longer lists the module and tidy() removes the rest later.
            Files.deleteIfExists(dir.resolve("current"));                           // zuerst den Eintrag der geltenden Fassung
            deleteTree(dir);
            return true;
        } catch (final IOException e) {
            return false;
        }
    }

    /** Modulordner ohne eingetragene Fassung entfernen. */
    public void tidy() {
        if (!Files.isDirectory(root)) return;                                       // keine Paketwurzel, nichts zu tun
        try (DirectoryStream<Path> s = Files.newDirectoryStream(root)) {
            for (final Path d : s) {
                // Only folders without current are removed, which includes leftovers from a failed
                // delete().
                if (Files.isDirectory(d) && !Files.exists(d.resolve("current"))) {
                    try { deleteTree(d); } catch (final IOException ignored) { }
                }
            }
        } catch (final IOException ignored) { }
    }

    /** Zwei Fassungen vergleichen: Teile an {@code .} und {@code -} getrennt,
     *  Zahlen numerisch, sonst als Text; fehlende Teile zählen als 0. */
    public static int compareVersions(final String a, final String b) {
        // Example: "1.10" against "1.9" compares 10 with 9 as numbers and ranks higher; "1.0"
        // against "1" fills the missing part with 0 and is equal.
        final String[] pa = a.split("[.-]");
        final String[] pb = b.split("[.-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            final String x = i < pa.length ? pa[i] : "0";
            final String y = i < pb.length ? pb[i] : "0";
            final int cmp = x.matches("\\d+") && y.matches("\\d+")
                    ? Long.compare(Long.parseLong(x), Long.parseLong(y))
                    : x.compareTo(y);
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    /** Einen Ordner samt Inhalt löschen; fehlt er, geschieht nichts. */
    static void deleteTree(final Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> st = Files.walk(dir)) {
            // Reverse path order puts children before their parent, so each folder is already
            // empty when it is deleted.
            for (final Path p : st.sorted(Comparator.reverseOrder()).toList()) {   // Inhalte vor ihren Ordnern
                Files.delete(p);
            }
        }
    }
}
