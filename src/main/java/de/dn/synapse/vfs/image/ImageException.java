/*
 * Checked IOException for images that cannot be read or written, carrying a message meant for the
 * user and optionally the cause.
 */
package de.dn.synapse.vfs.image;

import java.io.IOException;

/** Ein Image lässt sich nicht lesen oder schreiben – die Meldung sagt dem Menschen, warum. */
public class ImageException extends IOException {

    public ImageException(String message) {
        super(message);
    }

    public ImageException(String message, Throwable cause) {
        super(message, cause);
    }
}
