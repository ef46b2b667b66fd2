/*
 * Presents a QCOW2 file as a flat disk. The constructor checks the header, reads the L1 table and,
 * when nothing blocks writing, the refcount table, and sets the first free cluster boundary past
 * the end of the file. Reads split a request at cluster boundaries and resolve each cluster
 * through L1 and an L2 entry, then inflate a compressed cluster, return zeros, or read the host
 * bytes. Writes use the same split: clusters that are unallocated, zero or compressed are rebuilt
 * in full, appended through allocate, which sets a 16-bit refcount, and only then linked in their
 * L2 entry. L2 tables and refcount blocks share one cache keyed by file offset, and each change to
 * them goes to both the cache and the file.
 */
package de.dn.synapse.vfs.image;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * QCOW2 mit L1/L2-Tabellen und Referenzzählern, Schreiben mit Copy-on-Write,
 * komprimierte Cluster (zlib/deflate). Backing-Files, Verschlüsselung, externe
 * Datendateien und erweiterte L2-Einträge (Subcluster) werden beim Öffnen
 * abgelehnt. Images mit Snapshots, gesetzten Dirty-/Corrupt-Bits, anderer
 * Refcount-Breite oder ungültiger Refcount-Tabelle bleiben schreibgeschützt.
 * zstd-komprimierte Cluster lassen sich nicht lesen.
 */
public final class Qcow2Image implements DiskImage {
    /**
     * COPIED marks an entry whose cluster may be changed in place; writeCluster refuses an L1 or
     * L2 entry that has an offset but lacks this bit.
     */
    private static final long COPIED = 1L << 63;
    /**
     * For entries with this bit, the low bits hold a host offset and a sector count instead of the
     * OFFSET_MASK layout, so every path tests it first.
     */
    private static final long COMPRESSED = 1L << 62;
    /**
     * Bit 0 of a standard L2 entry; readsAsZero honours it only for version 3.
     */
    private static final long ZERO = 1L;
    /**
     * Masking drops the flag bits and the low nine bits, so host offsets of tables and clusters
     * are always 512-byte aligned.
     */
    private static final long OFFSET_MASK = 0x00FFFFFFFFFFFE00L; // Bits 9–55
    /**
     * Incompatible feature bits from header offset 72: dirty and corrupt only block writing,
     * external data and extended L2 are rejected at open, and the compression type bit is allowed
     * and selects compressionType.
     */
    private static final long INCOMPATIBLE_DIRTY = 1L;
    private static final long INCOMPATIBLE_CORRUPT = 2L;
    private static final long INCOMPATIBLE_EXTERNAL_DATA = 1L << 2;
    private static final long INCOMPATIBLE_COMPRESSION_TYPE = 1L << 3;
    private static final long INCOMPATIBLE_EXTENDED_L2 = 1L << 4;

    // Höchstens so viele Tabellen werden im Speicher gehalten.
    private static final int CACHED_TABLES = 64;

    private final ImageFile file;
    private final int version;
    private final int clusterBits;
    private final int clusterSize;
    private final long size;
    private final long l1Offset;
    /** L1-Tabelle; Änderungen werden zurückgeschrieben. */
    private final long[] l1;
    private final long refcountTableOffset;
    /** Refcount-Tabelle; neu angelegte Refcount-Blöcke werden eingetragen. */
    private final long[] refcountTable;
    /** 0 = zlib/deflate, 1 = zstd (vom Lesen nicht unterstützt). */
    private final int compressionType;
    /**
     * Reason writing is refused, or null; fixed in the constructor and consulted by readOnly().
     */
    private final String writeBlocker;
    /**
     * Access-ordered map (third argument true), so removeEldestEntry drops the least recently used
     * table once a 65th is added. It holds both L2 tables and refcount blocks, each one cluster
     * long. An evicted table is reread by table(), and the file holds its changes because each
     * cached change is also written there.
     */
    private final Map<Long, byte[]> tables = new LinkedHashMap<Long, byte[]>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
            return size() > CACHED_TABLES;
        }
    };
    /**
     * Single-entry cache of the last inflated cluster, keyed by guest cluster index; -1 means
     * empty, and writeCluster resets it after replacing a compressed cluster.
     */
    private long unpackedCluster = -1;
    private byte[] unpacked;
    /** Byte-Offset, an den neue Cluster angehängt werden (Clustergrenze). */
    private long fileEnd;
    /**
     * Autoclear bits from header offset 88, version 3 only; write() zeroes the header field on the
     * first write and then keeps this at 0.
     */
    private long autoclear;

    Qcow2Image(ImageFile file) throws IOException {
        this.file = file;
        // All header fields below are big-endian values at fixed offsets within these first 112
        // bytes.
        byte[] h = file.read(0, 112);
        if (ImageFile.be32(h, 0) != 0x514649FB) {
            throw new ImageException("Die Datei ist kein QCOW2-Image: " + file.path());
        }
        version = ImageFile.be32(h, 4);
        if (version != 2 && version != 3) {
            throw new ImageException("QCOW2-Version " + version + " wird nicht unterstützt: " + file.path());
        }
        long backingOffset = ImageFile.be64(h, 8);
        if (backingOffset != 0) {
            // The name length is clamped to 0..1023, so a broken length field cannot trigger a
            // huge read; the name only feeds the error message.
            int len = Math.max(0, Math.min(ImageFile.be32(h, 16), 1023));
            String backing = new String(file.read(backingOffset, len), StandardCharsets.UTF_8);
            throw new ImageException("Das QCOW2-Image baut auf einem anderen Image auf (Backing File „"
                    + backing + "“); solche Images werden nicht unterstützt.");
        }
        if (ImageFile.be32(h, 32) != 0) {
            throw new ImageException("Verschlüsselte QCOW2-Images werden nicht unterstützt: " + file.path());
        }
        clusterBits = ImageFile.be32(h, 20);
        // Accepts cluster sizes from 512 bytes (2^9) up to 2 MiB (2^21).
        if (clusterBits < 9 || clusterBits > 21) {
            throw new ImageException("Das QCOW2-Image ist beschädigt (ungültige Clustergröße).");
        }
        clusterSize = 1 << clusterBits;
        size = ImageFile.be64(h, 24);
        int l1Size = ImageFile.be32(h, 36);
        l1Offset = ImageFile.be64(h, 40);
        refcountTableOffset = ImageFile.be64(h, 48);
        long refcountTableClusters = ImageFile.be32(h, 56);
        int snapshots = ImageFile.be32(h, 60);
        long features = 0;
        // refcount_order: Standard 4 (16 Bit), erst ab Version 3 im Header.
        int refcountOrder = 4;
        // Standard zlib/deflate; nur ein Version-3-Header, der lang genug ist, nennt den Typ.
        int comp = 0;
        if (version >= 3) {
            features = ImageFile.be64(h, 72);
            autoclear = ImageFile.be64(h, 88);
            refcountOrder = ImageFile.be32(h, 96);
            int headerLength = ImageFile.be32(h, 100);
            // The compression byte at offset 104 exists only if the header extends past it; a
            // 104-byte header keeps the default 0.
            if (headerLength > 104) {
                comp = h[104] & 0xff;
            }
        }
        compressionType = comp;
        if ((features & INCOMPATIBLE_EXTERNAL_DATA) != 0) {
            throw new ImageException("QCOW2-Images mit externer Datendatei werden nicht unterstützt: "
                    + file.path());
        }
        if ((features & INCOMPATIBLE_EXTENDED_L2) != 0) {
            throw new ImageException("QCOW2-Images mit erweiterten L2-Einträgen (Subclustern) werden nicht unterstützt: "
                    + file.path());
        }
        // Bits oberhalb der fünf bekannten Feature-Bits
        long unknown = features & ~0x1fL;
        if (unknown != 0) {
            throw new ImageException("Das QCOW2-Image verwendet Funktionen, die nicht unterstützt werden "
                    + "(Feature-Bits 0x" + Long.toHexString(unknown) + "): " + file.path());
        }
        long fileSize = file.size();
        // The L1 table must lie wholly inside the file with at most 2^25 entries; 8L keeps the end
        // offset computed in long.
        if (size < 0 || l1Size < 0 || l1Size > 1 << 25 || l1Offset <= 0
                || l1Offset + 8L * l1Size > fileSize) {
            throw new ImageException("Das QCOW2-Image ist beschädigt (ungültige L1-Tabelle).");
        }
        l1 = readLongs(l1Offset, l1Size);
        // Neue Cluster beginnen an der nächsten Clustergrenze hinter dem Dateiende.
        fileEnd = (fileSize + clusterSize - 1) & -clusterSize;
        String blocker = null;
        // The header gives the table size in clusters, and each entry takes 8 bytes, so one 64 KiB
        // cluster yields 8192 entries.
        long refcountEntries = refcountTableClusters * clusterSize / 8;
        // The checks run in this order and only the first reason is kept; each of them leaves the
        // image readable but read-only.
        if (snapshots != 0) {
            blocker = "QCOW2-Image mit Snapshots";
        } else if ((features & INCOMPATIBLE_DIRTY) != 0) {
            blocker = "QCOW2-Image wurde nicht sauber geschlossen (mit „qemu-img check -r all“ reparieren)";
        } else if ((features & INCOMPATIBLE_CORRUPT) != 0) {
            blocker = "QCOW2-Image ist als beschädigt markiert";
        } else if (refcountOrder != 4) {
            // Gepflegt werden nur 16-Bit-Zähler.
            blocker = "QCOW2-Image mit ungewöhnlicher Refcount-Breite";
        } else if (refcountTableOffset <= 0 || refcountEntries <= 0 || refcountEntries > 1 << 25
                || refcountTableOffset + 8L * refcountEntries > fileSize) {
            blocker = "QCOW2-Image mit ungültiger Refcount-Tabelle";
        }
        writeBlocker = blocker;
        // A blocked image gets an empty refcount table; allocate and release are never reached
        // then because write() tests readOnly() first.
        refcountTable = blocker == null ? readLongs(refcountTableOffset, (int) refcountEntries) : new long[0];
    }

    /**
     * Decodes count big-endian 64-bit values from one read; callers cap count at 2^25, so 8 *
     * count stays within int range.
     */
    private long[] readLongs(long offset, int count) throws IOException {
        byte[] raw = file.read(offset, 8 * count);
        long[] values = new long[count];
        for (int i = 0; i < count; i++) {
            values[i] = ImageFile.be64(raw, 8 * i);
        }
        return values;
    }

    @Override
    public String format() {
        return "QCOW2";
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
        // Each step covers at most the rest of one cluster: with 64 KiB clusters, position 65000
        // and length 1000 read 536 bytes from cluster 0, then 464 from cluster 1.
        while (length > 0) {
            long clusterIndex = position >>> clusterBits;
            int withinCluster = (int) (position & (clusterSize - 1));
            int n = Math.min(length, clusterSize - withinCluster);
            long entry = l2Entry(clusterIndex);
            // Compression is tested first because compressed entries do not follow the OFFSET_MASK
            // layout that readsAsZero inspects.
            if ((entry & COMPRESSED) != 0) {
                System.arraycopy(unpack(clusterIndex, entry), withinCluster, buffer, offset, n);
            } else if (readsAsZero(entry)) {
                Arrays.fill(buffer, offset, offset + n, (byte) 0);
            } else {
                file.read((entry & OFFSET_MASK) + withinCluster, buffer, offset, n);
            }
            position += n;
            offset += n;
            length -= n;
        }
    }

    /**
     * An entry without a host offset reads as zeros in both versions; the ZERO flag counts only
     * from version 3 on.
     */
    private boolean readsAsZero(long entry) {
        return (entry & OFFSET_MASK) == 0 || version >= 3 && (entry & ZERO) != 0;
    }

    private long l2Entry(long clusterIndex) throws IOException {
        // One L2 table holds clusterSize / 8 entries, so shifting by clusterBits - 3 gives the L1
        // slot; with 64 KiB clusters one slot covers 8192 clusters.
        long l1Index = clusterIndex >>> (clusterBits - 3);
        // Clusters beyond L1, or under an L1 slot without a table, yield entry 0, which
        // readsAsZero maps to zeros.
        if (l1Index >= l1.length) {
            return 0;
        }
        long l2 = l1[(int) l1Index] & OFFSET_MASK;
        if (l2 == 0) {
            return 0;
        }
        return ImageFile.be64(table(l2), l2Index(clusterIndex) * 8);
    }

    private int l2Index(long clusterIndex) {
        return (int) (clusterIndex & ((clusterSize >> 3) - 1));
    }

    /**
     * Returns the cached array itself, so callers that change it change the cache; on a miss one
     * cluster is read and cached.
     */
    private byte[] table(long offset) throws IOException {
        byte[] table = tables.get(offset);
        if (table == null) {
            table = file.read(offset, clusterSize);
            tables.put(offset, table);
        }
        return table;
    }

    /** Host-Offset eines komprimierten Clusters aus den unteren Bits des L2-Eintrags. */
    private long compressedOffset(long entry) {
        // The offset takes the low 62 - (clusterBits - 8) bits: with 64 KiB clusters that is 54
        // bits, leaving bits 54 to 61 for the sector count.
        int bits = 62 - (clusterBits - 8);
        return entry & ((1L << bits) - 1);
    }

    private int compressedSize(long entry) {
        int bits = 62 - (clusterBits - 8);
        // The field counts additional 512-byte sectors, and the size runs from the offset inside
        // its first sector to the end of the last one: 2 extra sectors with an offset ending in
        // 0x100 give 3 * 512 - 256 = 1280 bytes.
        int sectors = (int) ((entry & ~(COPIED | COMPRESSED)) >>> bits) + 1;
        return sectors * 512 - (int) (compressedOffset(entry) & 0x1ff);
    }

    private byte[] unpack(long clusterIndex, long entry) throws IOException {
        // Reading one compressed cluster in several pieces inflates it only once.
        if (clusterIndex == unpackedCluster) {
            return unpacked;
        }
        if (compressionType != 0) {
            throw new ImageException("Das QCOW2-Image ist mit einem Verfahren komprimiert, das nicht "
                    + "unterstützt wird (nur zlib/deflate, nicht zstd).");
        }
        int sourceSize = compressedSize(entry);
        byte[] packedBytes = new byte[sourceSize + 1]; // +1, damit der Inflater das Blockende erkennt
        file.read(compressedOffset(entry), packedBytes, 0, sourceSize);
        byte[] output = new byte[clusterSize];
        // nowrap mode: the cluster holds raw deflate data without a zlib header or checksum.
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(packedBytes);
            int done = 0;
            // Runs until a full cluster is produced; zero output while finished, starved of input
            // or asking for a dictionary means the data ended early, and the loop would otherwise
            // never end.
            while (done < clusterSize) {
                int n = inflater.inflate(output, done, clusterSize - done);
                if (n == 0 && (inflater.finished() || inflater.needsInput() || inflater.needsDictionary())) {
                    throw new ImageException("Das QCOW2-Image ist beschädigt (komprimierter Cluster unvollständig).");
                }
                done += n;
            }
        } catch (DataFormatException e) {
            throw new ImageException("Das QCOW2-Image ist beschädigt (komprimierter Cluster nicht lesbar).", e);
        } finally {
            inflater.end();
        }
        unpackedCluster = clusterIndex;
        unpacked = output;
        return output;
    }

    @Override
    public void write(long position, byte[] buffer, int offset, int length) throws IOException {
        if (readOnly()) {
            throw new ImageException("Das Image ist schreibgeschützt.");
        }
        ImageFile.checkRange(this, position, length);
        // Beim ersten Schreiben die autoclear-Feature-Bits im Header löschen.
        if (autoclear != 0) {
            file.write(88, ImageFile.be64(0));
            autoclear = 0;
        }
        while (length > 0) {
            long clusterIndex = position >>> clusterBits;
            int withinCluster = (int) (position & (clusterSize - 1));
            int n = Math.min(length, clusterSize - withinCluster);
            writeCluster(clusterIndex, withinCluster, buffer, offset, n);
            position += n;
            offset += n;
            length -= n;
        }
    }

    private void writeCluster(long clusterIndex, int withinCluster, byte[] buffer, int offset, int n)
            throws IOException {
        // Same L1 slot computation as l2Entry, but a missing slot is an error here because the
        // cluster cannot be linked anywhere.
        long l1Index = clusterIndex >>> (clusterBits - 3);
        if (l1Index >= l1.length) {
            throw new ImageException("Das QCOW2-Image ist beschädigt (L1-Tabelle kleiner als die Platte).");
        }
        long l1Entry = l1[(int) l1Index];
        long l2 = l1Entry & OFFSET_MASK;
        long entry = l2 == 0 ? 0 : ImageFile.be64(table(l2), l2Index(clusterIndex) * 8);
        boolean compressed = (entry & COMPRESSED) != 0;
        // host stays 0 for compressed entries because their low bits are not an OFFSET_MASK
        // offset, which sends them down the rebuild path.
        long host = compressed ? 0 : entry & OFFSET_MASK;
        // Nullen in einen Cluster, der ohnehin Nullen liefert, brauchen keinen Speicher.
        if (!compressed && readsAsZero(entry) && ImageFile.allZero(buffer, offset, n)) {
            return;
        }
        // Without COPIED the table or cluster may be referenced elsewhere, so changing it in place
        // could alter other data; the write is refused instead.
        if ((l2 != 0 && (l1Entry & COPIED) == 0) || (host != 0 && (entry & COPIED) == 0)) {
            throw inconsistent();
        }
        // A new L2 table is written and cached zero-filled before L1 points at it, in memory and
        // then on disk.
        if (l2 == 0) {
            l2 = allocate();
            byte[] empty = new byte[clusterSize];
            file.write(l2, empty);
            tables.put(l2, empty);
            l1[(int) l1Index] = l2 | COPIED;
            file.write(l1Offset + 8 * l1Index, ImageFile.be64(l1[(int) l1Index]));
        }
        // An allocated, non-zero cluster was shown by the COPIED check to belong to this entry
        // alone. A host offset flagged ZERO falls through and is rebuilt in full at that same
        // offset.
        if (host != 0 && !readsAsZero(entry)) {
            // Der Cluster gehört nur diesem Eintrag: direkt an Ort und Stelle ändern.
            file.write(host + withinCluster, buffer, offset, n);
            return;
        }
        // Neuer oder komprimierter Cluster: vollständig zusammensetzen, schreiben und
        // erst danach im L2-Eintrag eintragen.
        byte[] content = new byte[clusterSize];
        // Inflating first keeps the untouched rest of a compressed cluster; for a new or zero
        // cluster the rest stays zero.
        if (compressed) {
            System.arraycopy(unpack(clusterIndex, entry), 0, content, 0, clusterSize);
        }
        System.arraycopy(buffer, offset, content, withinCluster, n);
        if (host == 0) {
            host = allocate();
        }
        file.write(host, content);
        // The entry is linked only after the content is on disk, and gets COPIED because this
        // cluster has a single reference.
        setL2Entry(l2, l2Index(clusterIndex), host | COPIED);
        // The compressed sectors are released only after relinking, and the inflated copy is
        // dropped because it is keyed by guest cluster and now out of date.
        if (compressed) {
            release(compressedOffset(entry), compressedSize(entry));
            unpackedCluster = -1;
            unpacked = null;
        }
    }

    /**
     * Updates the cached table and the file together, so eviction loses nothing.
     */
    private void setL2Entry(long l2, int index, long value) throws IOException {
        byte[] bytes = ImageFile.be64(value);
        System.arraycopy(bytes, 0, table(l2), index * 8, 8);
        file.write(l2 + index * 8L, bytes);
    }

    /** Legt einen neuen Cluster am Dateiende an und vermerkt ihn in den Referenzzählern. */
    private long allocate() throws IOException {
        // Scans upward from fileEnd for the first cluster whose 16-bit refcount is zero; one
        // refcount block covers clusterSize / 2 clusters, 32768 for 64 KiB clusters.
        while (true) {
            long clusterIndex = fileEnd >>> clusterBits;
            int perBlock = clusterSize / 2; // 16-Bit-Zähler
            long tableIndex = clusterIndex / perBlock;
            int withinBlock = (int) (clusterIndex % perBlock);
            // The refcount table is never enlarged, so running past its entries ends allocation
            // with an error.
            if (tableIndex >= refcountTable.length) {
                throw new ImageException("Das QCOW2-Image kann nicht weiter wachsen (Refcount-Tabelle voll).");
            }
            long position = fileEnd;
            fileEnd += clusterSize;
            long refcountBlock = refcountTable[(int) tableIndex] & OFFSET_MASK;
            // With no refcount block for this range, the candidate cluster itself becomes that
            // block, its own counter is set to 1 in the low byte, and the loop moves on to the
            // next cluster.
            if (refcountBlock == 0) {
                byte[] block = new byte[clusterSize];
                block[withinBlock * 2 + 1] = 1;
                file.write(position, block);
                tables.put(position, block);
                refcountTable[(int) tableIndex] = position;
                file.write(refcountTableOffset + 8 * tableIndex, ImageFile.be64(position));
                continue; // der neue Refcount-Block belegt diesen Cluster selbst
            }
            byte[] block = table(refcountBlock);
            // A nonzero counter marks a cluster that is already referenced, so it is skipped.
            if (block[withinBlock * 2] != 0 || block[withinBlock * 2 + 1] != 0) {
                continue; // bereits belegt: nächsten Cluster versuchen
            }
            setRefcount(refcountBlock, withinBlock, 1);
            return position;
        }
    }

    /**
     * Decrements every cluster touched by byteLength bytes from offset: offset 0x1FF00 and 512
     * bytes with 64 KiB clusters touch clusters 1 and 2.
     */
    private void release(long offset, int byteLength) throws IOException {
        int perBlock = clusterSize / 2;
        for (long clusterIndex = offset >>> clusterBits;
             clusterIndex <= (offset + byteLength - 1) >>> clusterBits; clusterIndex++) {
            long tableIndex = clusterIndex / perBlock;
            int withinBlock = (int) (clusterIndex % perBlock);
            long refcountBlock = tableIndex < refcountTable.length
                    ? refcountTable[(int) tableIndex] & OFFSET_MASK : 0;
            // A missing block or a count already at zero means the refcounts disagree with the L2
            // entry, so the change stops with the inconsistency error.
            if (refcountBlock == 0) {
                throw inconsistent();
            }
            byte[] block = table(refcountBlock);
            int count = ((block[withinBlock * 2] & 0xff) << 8) | (block[withinBlock * 2 + 1] & 0xff);
            if (count == 0) {
                throw inconsistent();
            }
            setRefcount(refcountBlock, withinBlock, count - 1);
        }
    }

    private void setRefcount(long refcountBlock, int withinBlock, int value) throws IOException {
        // Stores the counter big-endian in two bytes, both in the cached block and in the file.
        byte[] bytes = {(byte) (value >>> 8), (byte) value};
        System.arraycopy(bytes, 0, table(refcountBlock), withinBlock * 2, 2);
        file.write(refcountBlock + withinBlock * 2L, bytes);
    }

    private static ImageException inconsistent() {
        return new ImageException("Das QCOW2-Image ist in sich nicht stimmig; es wird nicht weiter "
                + "beschrieben. Bitte mit „qemu-img check“ prüfen.");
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
