/*
 * Wraps a FileChannel on an image file with positional reads and writes that never move the
 * channel position, plus static big-endian and range helpers. open checks the path and opens the
 * file read-only or read-write. For write access it takes an exclusive lock that lasts until
 * close. Reads past the end of the file yield zeros rather than failing.
 */
package de.dn.synapse.vfs.image;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

final class ImageFile {

    private final Path path;
    private final FileChannel channel;
    private final boolean writable;

    private ImageFile(Path path, FileChannel channel, boolean writable) {
        this.path = path;
        this.channel = channel;
        this.writable = writable;
    }

    static ImageFile open(Path path, boolean writable) throws IOException {
        // Missing paths and directories are both reported as not found.
        if (!Files.isRegularFile(path)) {
            throw new ImageException("Image-Datei nicht gefunden: " + path);
        }
        FileChannel channel;
        try {
            channel = writable
                    ? FileChannel.open(path, StandardOpenOption.READ, StandardOpenOption.WRITE)
                    : FileChannel.open(path, StandardOpenOption.READ);
        } catch (AccessDeniedException e) {
            throw new ImageException(writable
                    ? "Die Image-Datei lässt sich nicht zum Schreiben öffnen (schreibgeschützt?): " + path
                    : "Kein Zugriff auf die Image-Datei: " + path, e);
        } catch (IOException e) {
            throw new ImageException("Die Image-Datei lässt sich nicht öffnen: " + path, e);
        }
        if (writable) {
            FileLock lock = null;
            try {
                // tryLock returns null when another process holds a lock, and an overlapping lock
                // within this JVM throws. Both cases, like other I/O errors here, end in the
                // in-use error. The lock is not kept in a field and is released when the channel
                // closes.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException | IOException ignored) {
            }
            if (lock == null) {
                channel.close();
                throw new ImageException("Die Image-Datei wird gerade von einem anderen Programm oder "
                        + "Laufwerk verwendet: " + path);
            }
        }
        return new ImageFile(path, channel, writable);
    }

    Path path() {
        return path;
    }

    boolean writable() {
        return writable;
    }

    long size() throws IOException {
        return channel.size();
    }

    void read(long offset, byte[] buf, int bufOff, int len) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(buf, bufOff, len);
        while (bb.hasRemaining()) {
            // bb.position() starts at bufOff, so the file position advances with the bytes already
            // read: with bufOff 100 and 20 bytes read, the next read starts at offset plus 20.
            int n = channel.read(bb, offset + (bb.position() - bufOff));
            if (n < 0) {
                // At end of file the unread tail of the requested slice is zero-filled, since the
                // buffer's position is already an index into buf.
                Arrays.fill(buf, bb.position(), bufOff + len, (byte) 0);
                return;
            }
        }
    }

    byte[] read(long offset, int len) throws IOException {
        byte[] out = new byte[len];
        read(offset, out, 0, len);
        return out;
    }

    void write(long offset, byte[] buf, int bufOff, int len) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(buf, bufOff, len);
        while (bb.hasRemaining()) {
            // Loops because a positional write may write fewer bytes than remain; writing past the
            // end grows the file.
            channel.write(bb, offset + (bb.position() - bufOff));
        }
    }

    void write(long offset, byte[] buf) throws IOException {
        write(offset, buf, 0, buf.length);
    }

    void flush() throws IOException {
        if (writable) {
            // force(false) syncs content without requiring metadata, and read-only handles have
            // nothing to sync.
            channel.force(false);
        }
    }

    void close() throws IOException {
        channel.close();
    }

    /**
     * ByteBuffer defaults to big-endian, so these helpers decode and encode network-order fields.
     */
    static long be64(byte[] buf, int off) {
        return ByteBuffer.wrap(buf, off, 8).getLong();
    }

    static int be32(byte[] buf, int off) {
        return ByteBuffer.wrap(buf, off, 4).getInt();
    }

    static byte[] be64(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * Rejects negative offsets or lengths and any span ending past image.size(), with offset plus
     * len computed as a long.
     */
    static void checkRange(DiskImage image, long offset, int len) throws IOException {
        if (offset < 0 || len < 0 || offset + len > image.size()) {
            throw new ImageException("Zugriff außerhalb des Images (Position " + offset + ", Länge " + len
                    + ", Größe " + image.size() + ").");
        }
    }

    static boolean allZero(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (buf[i] != 0) {
                return false;
            }
        }
        return true;
    }
}
