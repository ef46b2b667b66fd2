package de.dn.synapse.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wer den Datenverkehr zum VFS zählen, mitschneiden oder stoppen will, klinkt sich am
 * Einklinkpunkt {@link Vfs#ACCESS} ein. {@code begin} und {@code end} erhalten denselben
 * {@link VfsAccess}.
 */
public interface VfsInterceptor {

    /** Eine Operation beginnt. */
    default void begin(VfsAccess access) throws IOException {
    }

    /** Umwickelt den Lesestrom. */
    default InputStream reading(VfsAccess access, InputStream in) throws IOException {
        // By default the stream passes through unchanged; an interceptor returns its own wrapper
        // in its place.
        return in;
    }

    /** Umwickelt den Schreibstrom. */
    default OutputStream writing(VfsAccess access, OutputStream out) throws IOException {
        return out;
    }

    /** Die Operation ist vorbei – {@code failure} trägt den Fehler, {@code null} den Erfolg. */
    default void end(VfsAccess access, IOException failure) {
    }
}
