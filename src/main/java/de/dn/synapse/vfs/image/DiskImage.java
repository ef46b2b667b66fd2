/*
 * Defines a random-access view of a disk image file and the factory that picks an implementation
 * for it. open normalizes the requested format and opens the file read-only. parse then uses the
 * named format, or detect sniffs one. A writable request reopens and reparses the file only after
 * the first image reports no write blocker.
 */
package de.dn.synapse.vfs.image;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

public interface DiskImage extends Closeable {

    String format();

    long size();

    boolean readOnly();

    /**
     * A non-null value makes open keep the read-only handle even when writing was requested, while
     * null lets open reopen the file writable.
     */
    default String writeBlocker() {
        return null;
    }

    void read(long offset, byte[] buf, int bufOff, int len) throws IOException;

    void write(long offset, byte[] buf, int bufOff, int len) throws IOException;

    void flush() throws IOException;

    @Override
    void close() throws IOException;

    static DiskImage open(Path path, String format, boolean readOnly) throws IOException {
        // A null format counts as auto, and " QCOW2 " becomes "qcow2".
        String wanted = format == null ? "auto" : format.trim().toLowerCase(Locale.ROOT);
        ImageFile file = ImageFile.open(path, false);
        try {
            DiskImage image = parse(file, wanted);
            // The first parse runs on a read-only handle, so write access is only requested once
            // the format allows it. Reassigning file makes the catch blocks close the writable
            // handle if the second parse fails.
            if (!readOnly && image.writeBlocker() == null) {
                file.close();
                file = ImageFile.open(path, true);
                return parse(file, wanted);
            }
            return image;
        } catch (ImageException | RuntimeException e) {
            file.close();
            throw e;
        } catch (IOException e) {
            file.close();
            throw new ImageException("Die Image-Datei lässt sich nicht lesen – wird sie gerade "
                    + "von einem anderen Programm oder Laufwerk verwendet? " + path + " (" + e.getMessage() + ")", e);
        }
    }

    private static DiskImage parse(ImageFile file, String format) throws IOException {
        String kind = format.equals("auto") ? detect(file) : format;
        switch (kind) {
            case "raw":
                return new RawImage(file, 0, file.size(), "RAW");
            case "qcow2":
                return new Qcow2Image(file);
            case "vhd", "vpc":
                return VhdImage.open(file);
            default:
                throw new ImageException("Unbekanntes Image-Format: " + format + " (möglich: auto, raw, qcow2, vhd)");
        }
    }

    private static String detect(ImageFile file) throws IOException {
        // ImageFile pads reads past the end with zeros, so a file shorter than eight bytes
        // compares as zeros and falls through to raw.
        byte[] head = file.read(0, 8);
        if (head[0] == 'Q' && head[1] == 'F' && head[2] == 'I' && (head[3] & 0xFF) == 0xFB) {
            return "qcow2";
        }
        byte[] cookie = "conectix".getBytes(StandardCharsets.US_ASCII);
        // The cookie is matched at the very start, or VhdImage is asked for a footer position
        // elsewhere.
        if (Arrays.equals(head, cookie) || VhdImage.footerPosition(file) >= 0) {
            return "vhd";
        }
        return "raw";
    }
}
