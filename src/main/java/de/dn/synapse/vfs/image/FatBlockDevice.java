/*
 * Exposes a byte range of a DiskImage as a block device for fat32-lib, checking every access
 * against the range and a closed flag. On construction it looks for a FAT32 FSInfo sector and
 * remembers where its free-cluster-count field lies. Every later read that covers that field gets
 * its four bytes replaced with FF FF FF FF 7F, which is 0x7FFFFFFF little-endian, while writes
 * pass through unchanged.
 */
package de.dn.synapse.vfs.image;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class FatBlockDevice implements BlockDevice {

    private final DiskImage image;
    private final long offset;
    private final long length;
    private final boolean readOnly;
    /**
     * Device-relative byte position of the FSInfo free-cluster count, or -1 when none was found.
     */
    private final long freeCountHint;
    private boolean closed;

    public FatBlockDevice(DiskImage image, long offset, long length, boolean readOnly) throws IOException {
        this.image = image;
        this.offset = offset;
        this.length = length;
        // An image that cannot be written forces read-only even if the caller asked for write
        // access.
        this.readOnly = readOnly || image.readOnly();
        this.freeCountHint = locateFreeCountHint();
    }

    /**
     * Reads the boot sector's BPB, recognising FAT32 by zero root entries and zero 16-bit sectors
     * per FAT, and scales the FSInfo sector number at byte 48 by bytes per sector. Example: info
     * sector 1 with 512-byte sectors gives 512, so the field sits at device byte 1000. A missing,
     * out-of-range or unsigned sector yields -1.
     */
    private long locateFreeCountHint() throws IOException {
        // Below two sectors there is no room for a boot sector plus an FSInfo sector.
        if (length < 1024) {
            return -1;
        }
        byte[] boot = new byte[512];
        image.read(offset, boot, 0, boot.length);
        int bytesPerSector = (boot[11] & 0xFF) | ((boot[12] & 0xFF) << 8);
        int rootEntries = (boot[17] & 0xFF) | ((boot[18] & 0xFF) << 8);
        int sectorsPerFat16 = (boot[22] & 0xFF) | ((boot[23] & 0xFF) << 8);
        int infoSector = (boot[48] & 0xFF) | ((boot[49] & 0xFF) << 8);
        if (rootEntries != 0 || sectorsPerFat16 != 0 || infoSector == 0 || infoSector == 0xFFFF) {
            return -1;
        }
        long sector = (long) infoSector * bytesPerSector;
        if (bytesPerSector < 512 || sector + 512 > length) {
            return -1;
        }
        byte[] signature = new byte[4];
        image.read(offset + sector, signature, 0, 4);
        boolean valid = signature[0] == 'R' && signature[1] == 'R' && signature[2] == 'a' && signature[3] == 'A';
        return valid ? sector + 488 : -1;
    }

    @Override
    public long getSize() {
        return length;
    }

    @Override
    public void read(long devOffset, ByteBuffer dest) throws IOException {
        int count = dest.remaining();
        checkRange(devOffset, count);
        // Array-backed buffers are filled in place, and others go through a temporary array that
        // is copied in at the end.
        byte[] data = dest.hasArray() ? dest.array() : new byte[count];
        int start = dest.hasArray() ? dest.arrayOffset() + dest.position() : 0;
        image.read(offset + devOffset, data, start, count);
        // Patches only those of the four field bytes that fall inside this request, so a read that
        // starts or ends mid-field still sees the same replaced bytes.
        for (long hint = freeCountHint; freeCountHint >= 0 && hint < freeCountHint + 4; hint++) {
            if (hint >= devOffset && hint < devOffset + count) {
                data[start + (int) (hint - devOffset)] = (byte) (hint == freeCountHint + 3 ? 0x7F : 0xFF);
            }
        }
        if (dest.hasArray()) {
            dest.position(dest.position() + count);
        } else {
            dest.put(data);
        }
    }

    @Override
    public void write(long devOffset, ByteBuffer src) throws IOException {
        if (readOnly) {
            throw new ReadOnlyException();
        }
        int count = src.remaining();
        checkRange(devOffset, count);
        if (src.hasArray()) {
            image.write(offset + devOffset, src.array(), src.arrayOffset() + src.position(), count);
            src.position(src.position() + count);
        } else {
            byte[] data = new byte[count];
            src.get(data);
            image.write(offset + devOffset, data, 0, count);
        }
    }

    private void checkRange(long devOffset, int count) throws IOException {
        if (closed) {
            throw new ImageException("Das Image ist geschlossen.");
        }
        if (devOffset < 0 || devOffset + count > length) {
            throw new ImageException("Das Dateisystem reicht über das Ende des Images oder der "
                    + "Partition hinaus (Image unvollständig?).");
        }
    }

    @Override
    public void flush() throws IOException {
        image.flush();
    }

    @Override
    public int getSectorSize() {
        // Always 512, whatever bytes-per-sector the boot sector states.
        return 512;
    }

    @Override
    public void close() {
        // Only marks the device closed; the DiskImage stays open and must be closed by whoever
        // opened it.
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }
}
