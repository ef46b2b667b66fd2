/*
 * Builds, checks and unpacks update packages. Each package is a ZIP holding a JSON manifest, its
 * signature text and payload entries under files/. create walks the source parts, hashes each file
 * into a manifest entry, signs the exact manifest bytes and writes the ZIP through a temporary
 * sibling file. verify reads only the manifest and signature entries, each under a size cap, and
 * requires at least one trusted signer. It returns a Verified record that extract consumes.
 * extract streams each payload into a .partial sibling directory, checks its size and SHA-256
 * against the manifest, and renames the directory to the target only after every manifest entry
 * has been matched once.
 */
package de.dn.synapse.update;

import de.dn.synapse.launcher.InstallLayout;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Das Update-Paket: ein ZIP mit signiertem Manifest plus den Dateien unter <code>files/</code>.
 *
 * <p>Zwei Dinge halten es sauber:
 * <ol>
 *   <li>Nur bekannte Dateinamen unter <code>files/</code>, jede mit erwarteter Größe und
 *       sha-256 – eine fremde Datei im Paket ist ein Fehler.</li>
 *   <li>Ziel des Entpackens ist immer ein <em>neues</em> Verzeichnis, nie ein vorhandenes.</li>
 * </ol>
 *
 * <p>Erzeugen ({@link #create}), Prüfen ({@link #verify}) und Entpacken ({@link #extract}) leben
 * zusammen hier – dieselben Regeln, auf beiden Seiten.
 */
public final class UpdatePackage {

    /**
     * Holds the package path, the parsed manifest and the signer list returned by
     * UpdateKeys.signers; extract reopens file and relies on manifest without checking the
     * signature again.
     */
    public record Verified(Path file, UpdateManifest manifest, List<String> signers) {
    }

    public static final String MANIFEST = "manifest.json";
    public static final String SIGNATURE = "manifest.sig";
    /**
     * The trailing slash matters, because extract strips FILES.length() characters, so the entry
     * "files/app/x.jar" becomes the manifest path "app/x.jar".
     */
    static final String FILES = "files/";

    /** Obergrenze für die Gesamtgröße eines Pakets. */
    static final long MAX_TOTAL = 2L * 1024 * 1024 * 1024;

    private UpdatePackage() {
    }

    // --- Erzeugen -----------------------------------------------------------------------------

    /**
     * Erzeugt ein signiertes Paket aus den Verzeichnissen {@code parts} unter {@code source}. Die
     * Dateien werden sortiert; Manifest und Signatur stehen vorne im ZIP.
     */
    public static UpdateManifest create(Path source, List<String> parts, String version,
                                        Importance importance, String channel, String notes, String requires,
                                        PrivateKey key, PublicKey publicKey, Path out)
            throws IOException, GeneralSecurityException {
        // Collects only what visitFile reports, i.e. files and not the directories themselves,
        // across all parts into one list.
        List<Path> files = new ArrayList<>();
        for (String part : parts) {
            Path dir = source.resolve(part);
            // A listed part that is missing or is not a directory aborts before any hashing or
            // writing.
            if (!Files.isDirectory(dir)) throw new IOException("Teil fehlt: " + dir);
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    files.add(file);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        // Natural Path ordering gives the same order for manifest entries and ZIP entries on every
        // run over the same tree.
        files.sort(null);
        List<UpdateManifest.FileEntry> entries = new ArrayList<>();
        for (Path file : files) {
            // The path is taken relative to source, not to the part, so part "app" with file
            // source/app/lib/x.jar is recorded as "app/lib/x.jar".
            entries.add(new UpdateManifest.FileEntry(relative(source, file), Files.size(file), sha256(file)));
        }
        UpdateManifest manifest = new UpdateManifest("synapse", version, importance, channel,
                Instant.now(), notes, requires, entries);
        // These exact bytes are both signed and stored in the ZIP, so verify checks the signature
        // against what it actually reads back.
        byte[] manifestBytes = manifest.toJson().getBytes(StandardCharsets.UTF_8);
        String signature = UpdateKeys.sign(manifestBytes, key, publicKey) + "\n";

        // toAbsolutePath comes first because a bare file name such as "pkg.zip" has a null parent.
        Files.createDirectories(out.toAbsolutePath().getParent());
        // Writing to "<name>.tmp" and moving afterwards leaves an existing out untouched until the
        // package is complete.
        Path temp = out.resolveSibling(out.getFileName() + ".tmp");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(temp))) {
            zip.putNextEntry(new ZipEntry(MANIFEST));
            zip.write(manifestBytes);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(SIGNATURE));
            zip.write(signature.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (Path file : files) {
                // The same relative path used in the manifest, behind the files/ prefix that
                // extract strips again.
                zip.putNextEntry(new ZipEntry(FILES + relative(source, file)));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        // REPLACE_EXISTING lets a package of the same name be rebuilt in place.
        Files.move(temp, out, StandardCopyOption.REPLACE_EXISTING);
        return manifest;
    }

    // --- Prüfen -------------------------------------------------------------------------------

    /**
     * Prüft ein Paket: Signatur gegen die vertrauenswürdigen Schlüssel, dann Manifest lesen. Kein
     * Byte der Nutzdateien wird dabei ausgepackt außer dem Manifest – ob Größe und sha des
     * Inhalts stimmen, zeigt erst {@link #extract}.
     */
    public static Verified verify(Path file, Map<String, PublicKey> trusted) throws IOException {
        // Ohne eingerichteten Schlüssel lässt sich nichts prüfen – das wird eigens gemeldet.
        if (trusted.isEmpty()) {
            throw new IOException("Kein vertrauenswürdiger Schlüssel eingerichtet – Updates können "
                    + "nicht geprüft werden");
        }
        // The caps are 16 MiB for the manifest and 64 KiB for the signature; limited truncates
        // silently, so an oversized manifest yields cut-off bytes that then fail the signature or
        // the parse.
        try (ZipFile zip = new ZipFile(file.toFile())) {
            byte[] manifestBytes = read(zip, MANIFEST, 16L * 1024 * 1024);
            byte[] signature = read(zip, SIGNATURE, 64L * 1024);
            // The signature entry is decoded as UTF-8 text; an empty signer list, meaning no
            // trusted key matched, is rejected below.
            List<String> signers = UpdateKeys.signers(manifestBytes,
                    new String(signature, StandardCharsets.UTF_8), trusted);
            if (signers.isEmpty()) {
                throw new IOException("Die Signatur des Pakets stammt von keinem vertrauenswürdigen Schlüssel");
            }
            UpdateManifest manifest;
            // Parsing happens only after the signature check, and parser RuntimeExceptions become
            // IOExceptions so callers handle one exception type.
            try {
                manifest = UpdateManifest.parse(new String(manifestBytes, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new IOException("Manifest unlesbar: " + e.getMessage(), e);
            }
            // This checks the manifest's declared total only; the real sizes are enforced entry by
            // entry in extract.
            if (manifest.totalSize() > MAX_TOTAL) throw new IOException("Paket zu groß");
            return new Verified(file, manifest, signers);
        }
    }

    // --- Entpacken ----------------------------------------------------------------------------

    /**
     * Entpackt ein geprüftes Paket in ein neues Versionsverzeichnis. Jede Nutzdatei wird gegen
     * Größe und sha-256 des Manifests geprüft, unbekannte Dateien brechen den Vorgang ab – erst
     * danach wird das Ziel sichtbar. Bricht das Entpacken, bleibt nichts zurück.
     */
    public static void extract(Verified verified, Path target) throws IOException {
        // Refuses to merge into an existing version directory.
        if (Files.exists(target)) throw new IOException("Ordner gibt es schon: " + target);
        // For the target versions/1.2.0 the work happens in versions/1.2.0.partial; any leftover
        // from an earlier aborted run is removed first.
        Path partial = target.resolveSibling(target.getFileName() + ".partial");
        InstallLayout.deleteTree(partial);

        // Entries are removed as they are matched, so a duplicate ZIP entry finds null and fails
        // as "not in manifest", and whatever remains at the end is missing from the package.
        Map<String, UpdateManifest.FileEntry> expected = new HashMap<>();
        for (UpdateManifest.FileEntry entry : verified.manifest().files()) expected.put(entry.path(), entry);
        try (ZipFile zip = new ZipFile(verified.file().toFile())) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Manifest, signature and directory entries are skipped; any other entry outside
                // files/ aborts.
                if (name.equals(MANIFEST) || name.equals(SIGNATURE) || entry.isDirectory()) continue;
                if (!name.startsWith(FILES)) throw new IOException("Unerwartete Datei im Paket: " + name);
                String path = name.substring(FILES.length());
                UpdateManifest.FileEntry spec = expected.remove(path);
                if (spec == null) throw new IOException("Datei nicht im Manifest: " + path);
                // The manifest path is mapped under partial and checked before any directory or
                // file is created.
                Path out = safe(partial, path);
                Files.createDirectories(out.getParent());
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long written;
                // Reading at most size+1 bytes caps disk use, yet still exposes an oversized
                // entry: with a declared size of 100 and a 5000-byte entry, 101 bytes are written
                // and the check below fails.
                try (InputStream in = new DigestInputStream(limited(zip.getInputStream(entry),
                        spec.size() + 1), digest); OutputStream fileOut = Files.newOutputStream(out)) {
                    written = in.transferTo(fileOut);
                }
                // Length and digest must both match; equalsIgnoreCase accepts upper-case hex in
                // the manifest even though sha256 produces lower case.
                if (written != spec.size()
                        || !HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(spec.sha256())) {
                    throw new IOException("Datei beschädigt oder verändert: " + path);
                }
            }
            // Manifest entries never seen in the ZIP; the message gives their count and one
            // example path.
            if (!expected.isEmpty()) {
                throw new IOException("Im Paket fehlen " + expected.size() + " Datei(en), z. B. " + expected.keySet().iterator().next());
            }
            // Stores the re-serialized manifest, not the originally signed bytes, next to the
            // unpacked files.
            Files.writeString(partial.resolve(MANIFEST), verified.manifest().toJson());
            // Runs only after all checks, so the target never appears half filled.
            Files.move(partial, target);
        } catch (IOException | RuntimeException e) {
            InstallLayout.deleteTree(partial);
            throw e;
        } catch (GeneralSecurityException e) {
            InstallLayout.deleteTree(partial);
            throw new IOException(e);
        }
    }

    // --- Hilfen -------------------------------------------------------------------------------

    public static String sha256(Path file) throws IOException {
        // Reads in 64 KiB blocks and returns lower-case hex, the format create writes into
        // manifest entries.
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) digest.update(buffer, 0, n);
            return HexFormat.of().formatHex(digest.digest());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Bildet einen Manifest-Pfad sicher unter {@code root} ab – ohne Ausbruch aus dem Verzeichnis. */
    static Path safe(Path root, String path) throws IOException {
        // Rejects empty and absolute paths, backslashes and colons before the path is split.
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":")) {
            throw new IOException("Unzulässiger Pfad im Paket: " + path);
        }
        // split drops trailing empty strings, so "a/" passes as ["a"], while "a//b" yields an
        // empty segment and is rejected.
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                throw new IOException("Unzulässiger Pfad im Paket: " + path);
            }
        }
        // A final check after normalization that the result still lies under root.
        Path resolved = root.resolve(path).normalize();
        if (!resolved.startsWith(root.normalize())) throw new IOException("Unzulässiger Pfad im Paket: " + path);
        return resolved;
    }

    private static String relative(Path source, Path file) {
        // `/` statt Systemtrenner: Manifest soll auf jedem Betriebssystem dasselbe sagen.
        return source.relativize(file).toString().replace('\\', '/');
    }

    /**
     * A missing manifest or signature entry means the ZIP is not an update package at all.
     */
    private static byte[] read(ZipFile zip, String name, long max) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) throw new IOException("Kein Synapse-Update-Paket (" + name + " fehlt)");
        try (InputStream in = limited(zip.getInputStream(entry), max)) {
            return in.readAllBytes();
        }
    }

    /** Liest höchstens {@code max} Byte – Schutz gegen Bomben statt Vertrauen auf angegebene Größen. */
    private static InputStream limited(InputStream in, long max) {
        // Once the cap is reached the stream reports end of data instead of failing, so each
        // caller detects an overrun itself: read by truncation, extract by the size check.
        return new FilterInputStream(in) {
            private long left = max;

            @Override
            public int read() throws IOException {
                if (left <= 0) return -1;
                int b = super.read();
                if (b >= 0) left--;
                return b;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                if (left <= 0) return -1;
                // The cast cannot overflow because the minimum is at most length, an int; with 3
                // bytes left and a buffer of 8192, at most 3 are read.
                int n = super.read(buffer, offset, (int) Math.min(length, left));
                // On end of stream n is -1 and left stays unchanged.
                if (n > 0) left -= n;
                return n;
            }
        };
    }
}
