package de.dn.synapse.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

/**
 * Ein Treiber bindet eine Speicherressource an das {@link Vfs} an und übersetzt dessen Operationen
 * ({@code list}, {@code read}, {@code write} …) in die Sprache dieser Ressource.
 *
 * <p>Die Pfade sind relativ zur Wurzel des Laufwerks ({@code "a/b/c.txt"}, Wurzel {@code ""}).</p>
 */
public interface VfsDriver extends AutoCloseable {

    /** Verzeichnisinhalt. */
    List<VfsEntry> list(String path) throws IOException;

    /** Metadaten eines Eintrags. */
    VfsEntry stat(String path) throws IOException;

    /** Liest den Inhalt. */
    InputStream read(String path) throws IOException;

    /** Gibt einen Strom zum Schreiben des Eintrags. */
    OutputStream write(String path) throws IOException;

    void mkdir(String path) throws IOException;

    /** Löscht den Eintrag. */
    void delete(String path) throws IOException;

    /** Verschiebt innerhalb dieses Laufwerks. */
    void move(String from, String to) throws IOException;

    /** Ob das Laufwerk schreibgeschützt ist. */
    default boolean readOnly() {
        return false;
    }

    /** Der Pfad im Host-Dateisystem zu {@code path}, oder {@code null}, wenn es keinen gibt. */
    default Path hostPath(String path) {
        // Drivers without host files keep null.
        return null;
    }

    /** Speicherplatz des Laufwerks, oder {@code null}, wenn er nicht bekannt ist. */
    default Space space() {
        return null;
    }

    /** Der Speicherplatz bei {@code path} – standardmäßig {@link #space()}. */
    default Space space(String path) {
        // Drivers whose free space differs by path override this.
        return space();
    }

    /** Gibt gehaltene Ressourcen frei. */
    @Override
    default void close() {
    }

    static IOException readOnlyError() {
        return new IOException("Dieses Laufwerk ist schreibgeschützt.");
    }

    /** Pfadhilfen für laufwerksrelative Pfade. */
    static String parent(String path) {
        int slash = path.lastIndexOf('/');
        // A top-level name has the root "" as parent; "a/b/c.txt" gives "a/b".
        return slash < 0 ? "" : path.substring(0, slash);
    }

    static String name(String path) {
        // "a/b/c.txt" gives "c.txt"; without a slash, the whole path.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String child(String directory, String name) {
        // Under the root "" no slash is prefixed, so child("", "x") is "x".
        return directory.isEmpty() ? name : directory + "/" + name;
    }

    /** Gesamter und freier Speicherplatz in Bytes. */
    record Space(long total, long free) {
        /** Belegter Platz. */
        public long used() {
            // Never negative, even if free exceeds total.
            return Math.max(0, total - free);
        }

        /** Belegter Anteil – in {@code [0,1]}. */
        public double fraction() {
            // A total of 0 or less gives 0 and avoids division by zero; the result is clamped to
            // [0,1].
            return total <= 0 ? 0 : Math.min(1, Math.max(0, (double) used() / total));
        }
    }
}
