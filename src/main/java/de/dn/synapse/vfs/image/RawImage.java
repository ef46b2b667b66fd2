package de.dn.synapse.vfs.image;

import java.io.IOException;

/**
 * Rohes Image: die Bytes stehen unverändert ab einem festen Versatz in der Datei;
 * der I/O wird an das {@link ImageFile} delegiert.
 */
public final class RawImage implements DiskImage {
    private final ImageFile file;
    private final long start;
    private final long size;
    private final String format;

    /** {@code format} ist der Name, den {@link #format()} liefert. */
    RawImage(ImageFile file, long start, long size, String format) {
        this.file = file;
        this.start = start;
        this.size = size;
        this.format = format;
    }

    @Override
    public String format() {
        return format;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public boolean readOnly() {
        // Only the file's writability decides whether writing is allowed.
        return !file.writable();
    }

    @Override
    public void read(long position, byte[] buffer, int offset, int length) throws IOException {
        ImageFile.checkRange(this, position, length);
        // Image position p is file position start + p.
        file.read(start + position, buffer, offset, length);
    }

    @Override
    public void write(long position, byte[] buffer, int offset, int length) throws IOException {
        if (readOnly()) {
            throw new ImageException("Das Image ist schreibgeschützt.");
        }
        ImageFile.checkRange(this, position, length);
        file.write(start + position, buffer, offset, length);
    }

    @Override
    public void flush() throws IOException {
        file.flush();
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
