/*
 * Opens VHD files by their footer. For fixed disks open returns a RawImage; dynamic disks get this
 * class, which maps each block through the block allocation table to a start sector and skips the
 * sector bitmap stored before the data. Reads and writes split requests at block boundaries, and
 * unallocated blocks read as zeros. Writing non-zero data to an unallocated block appends bitmap
 * and data where the footer was and moves the footer behind it, so footerOffset keeps tracking the
 * file end. Writing is refused unless the footer sits in the last 512 bytes on a sector boundary.
 */
package de.dn.synapse.vfs.image;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * VHD: dynamisch (Blocktabelle, Sektor-Bitmaps) und fest (Rohdaten, hinten der
 * Footer). Im dynamischen Fall werden neue Blöcke vor dem Footer angehängt und ihre
 * Bitmaps voll gesetzt; beim Lesen werden die Bitmaps nicht ausgewertet.
 * Differenzierende VHDs werden nicht unterstützt.
 */
public final class VhdImage implements DiskImage {
    /**
     * Marks the start of a footer; used both to find the footer at the end and to check the copy
     * at offset 0.
     */
    static final String COOKIE = "conectix";
    private static final int SECTOR = 512;
    /**
     * All bits set; table entries are stored as signed int, so this equals -1.
     */
    private static final int UNALLOCATED = 0xFFFFFFFF;

    private final ImageFile file;
    private final long size;
    private final int blockSize;
    /**
     * Bytes of sector bitmap in front of each block's data, rounded up to whole sectors.
     */
    private final int bitmapSize;
    private final long tableOffset;
    /** Startsektor jedes Blocks (UNALLOCATED = unbelegt). */
    private final int[] table;
    /**
     * Footer bytes as read; allocate rewrites them unchanged behind each new block.
     */
    private final byte[] footer;
    private final String writeBlocker;
    /** Byte-Position des Footers am Dateiende (Anhängeanker). */
    private long footerOffset;

    /**
     * footerPosition is -1 when the footer came from the copy at offset 0.
     */
    private VhdImage(ImageFile file, byte[] footer, long footerPosition) throws IOException {
        this.file = file;
        this.footer = footer;
        size = ImageFile.be64(footer, 48);
        // Liegt der Header-Offset außerhalb der Datei, scheitert die Prüfung unten am leeren Header.
        long headerOffset = ImageFile.be64(footer, 16);
        byte[] header = headerOffset <= 0 || headerOffset >= file.size() ? new byte[1024]
                : file.read(headerOffset, 1024);
        if (!"cxsparse".equals(new String(header, 0, 8, StandardCharsets.US_ASCII))) {
            throw new ImageException("Die VHD-Datei ist beschädigt (kein Dynamic-Disk-Header).");
        }
        tableOffset = ImageFile.be64(header, 16);
        int entries = ImageFile.be32(header, 28);
        long block = ImageFile.be32(header, 32) & 0xffffffffL;
        // Block size must be a power of two between 512 bytes and 1 GiB, and the whole table must
        // fit in the file.
        if (block < SECTOR || Long.bitCount(block) != 1 || block > 1 << 30
                || entries < 0 || tableOffset <= 0 || tableOffset + 4L * entries > file.size()) {
            throw new ImageException("Die VHD-Datei ist beschädigt (ungültige Blocktabelle).");
        }
        blockSize = (int) block;
        // One bit per sector, rounded up to bytes and then to sectors: 2 MiB blocks have 4096
        // sectors, so 512 bitmap bytes and a bitmapSize of 512.
        int bitmapBytes = (blockSize / SECTOR + 7) / 8;
        bitmapSize = (bitmapBytes + SECTOR - 1) / SECTOR * SECTOR;
        byte[] bat = file.read(tableOffset, 4 * entries);
        table = new int[entries];
        for (int i = 0; i < entries; i++) {
            table[i] = ImageFile.be32(bat, 4 * i);
        }
        footerOffset = footerPosition;
        // allocate needs the footer to be the final aligned sector; any other layout, including
        // the fallback with -1, leaves the image read-only.
        writeBlocker = footerPosition == file.size() - SECTOR && footerPosition % SECTOR == 0 ? null
                : "VHD ohne regulären Footer am Dateiende";
    }

    /** Öffnet eine VHD-Datei anhand ihres Footers (am Dateiende, ersatzweise die Kopie am Anfang). */
    static DiskImage open(ImageFile file) throws IOException {
        long position = footerPosition(file);
        byte[] footer;
        // Without a trailing footer, the copy at offset 0 is used only if it starts with the
        // cookie.
        if (position >= 0) {
            footer = file.read(position, SECTOR);
        } else {
            footer = file.read(0, SECTOR);
            if (!COOKIE.equals(new String(footer, 0, 8, StandardCharsets.US_ASCII))) {
                throw new ImageException("Die Datei ist kein VHD-Image (Kennung „conectix“ fehlt): "
                        + file.path());
            }
        }
        int type = ImageFile.be32(footer, 60);
        long partitionSize = ImageFile.be64(footer, 48);
        if (partitionSize <= 0) {
            throw new ImageException("Die VHD-Datei ist beschädigt (ungültige Größe).");
        }
        switch (type) {
        case 2: { // fixed
            // A fixed disk needs a trailing footer because the data length is capped at its
            // position: partitionSize 10 MiB with the footer at 8 MiB yields an 8 MiB image.
            if (position < 0) {
                throw new ImageException("Die VHD-Datei ist beschädigt (Footer fehlt).");
            }
            // Der Footer steht am Ende der Datei, die Daten enden davor.
            return new RawImage(file, 0, Math.min(partitionSize, position), "VHD (feste Größe)");
        }
        case 3:
            return new VhdImage(file, footer, position);
        case 4:
            throw new ImageException("Differenzierende VHDs (mit Eltern-Image) werden nicht unterstützt: "
                    + file.path());
        default:
            throw new ImageException("Dieser VHD-Typ (" + type
                    + ") wird nicht unterstützt: " + file.path());
        }
    }

    /**
     * Sucht den Footer (512 oder 511 Bytes) am Dateiende anhand des Cookies und liefert
     * seine Byte-Position, sonst -1.
     */
    static long footerPosition(ImageFile file) throws IOException {
        long length = file.size();
        byte[] cookie = COOKIE.getBytes(StandardCharsets.US_ASCII);
        // Tries 512 bytes first, then 511, and compares only the eight cookie bytes.
        for (int footerSize = SECTOR; footerSize >= SECTOR - 1; footerSize--) {
            if (length >= footerSize && Arrays.equals(file.read(length - footerSize, 8), cookie)) {
                return length - footerSize;
            }
        }
        return -1;
    }

    @Override
    public String format() {
        return "VHD (dynamisch)";
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public boolean readOnly() {
        return !file.writable() || writeBlocker != null;
    }

    @Override
    public String writeBlocker() {
        return writeBlocker;
    }

    @Override
    public void read(long position, byte[] buffer, int offset, int length) throws IOException {
        ImageFile.checkRange(this, position, length);
        while (length > 0) {
            // The block index is taken as int; sector bitmaps are not consulted, so an allocated
            // block always reads from the file.
            int block = (int) (position / blockSize);
            int withinBlock = (int) (position % blockSize);
            int n = Math.min(length, blockSize - withinBlock);
            // Blocks beyond the table or marked UNALLOCATED read as zeros.
            if (block < table.length && table[block] != UNALLOCATED) {
                file.read(dataOffset(block) + withinBlock, buffer, offset, n);
            } else {
                Arrays.fill(buffer, offset, offset + n, (byte) 0);
            }
            position += n;
            offset += n;
            length -= n;
        }
    }

    @Override
    public void write(long position, byte[] buffer, int offset, int length) throws IOException {
        if (readOnly()) {
            throw new ImageException("Das Image ist schreibgeschützt.");
        }
        ImageFile.checkRange(this, position, length);
        while (length > 0) {
            int block = (int) (position / blockSize);
            int withinBlock = (int) (position % blockSize);
            int n = Math.min(length, blockSize - withinBlock);
            // Unlike read, a write past the table fails, since the block cannot be recorded.
            if (block >= table.length) {
                throw new ImageException("Die VHD-Datei ist beschädigt (Blocktabelle kleiner als die Platte).");
            }
            // Unbelegt bleibt unbelegt: ein Nullen-Schreiben fällt raus.
            if (table[block] != UNALLOCATED || !ImageFile.allZero(buffer, offset, n)) {
                if (table[block] == UNALLOCATED) {
                    allocate(block);
                }
                file.write(dataOffset(block) + withinBlock, buffer, offset, n);
            }
            position += n;
            offset += n;
            length -= n;
        }
    }

    private long dataOffset(int block) {
        // Startsektor aus der Blocktabelle, dahinter die Bitmap, dann die Daten.
        return (table[block] & 0xffffffffL) * SECTOR + bitmapSize;
    }

    /**
     * Appends at the current footer position; the table stores a 32-bit start sector, so the
     * footer must begin below sector 0xFFFFFFFF.
     */
    private void allocate(int block) throws IOException {
        long start = footerOffset;
        long sector = start / SECTOR;
        if (sector >= 0xFFFFFFFFL) {
            throw new ImageException("Die VHD-Datei kann nicht weiter wachsen (Grenze des Formats erreicht).");
        }
        byte[] fresh = new byte[bitmapSize + blockSize];
        Arrays.fill(fresh, 0, bitmapSize, (byte) 0xFF); // alle Sektoren als belegt markieren
        // Neuer Block an der Stelle des alten Footers, der Footer dahinter.
        file.write(start, fresh);
        // Rewriting the footer behind the new block keeps it at the file end for the next
        // allocation.
        file.write(start + fresh.length, footer);
        footerOffset = start + fresh.length;
        // The table entry is set in memory and on disk as a big-endian sector number only after
        // the block and footer are written.
        table[block] = (int) sector;
        byte[] entry = {(byte) (sector >>> 24), (byte) (sector >>> 16), (byte) (sector >>> 8),
                (byte) sector};
        file.write(tableOffset + 4L * block, entry);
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
