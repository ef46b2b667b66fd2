/*
 * Lists the partitions of a DiskImage from an MBR and, when the MBR carries a GPT protective
 * entry, from the GPT it guards. An empty list means no recognisable table, including when sector
 * 0 is itself a file-system boot sector. Sector numbers are converted to bytes, and lengths are
 * clipped to the image end.
 */
package de.dn.synapse.vfs.image;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PartitionTable {

    private static final int SECTOR = 512;
    private static final int MBR_ENTRIES = 446;
    private static final int MBR_GPT_PROTECTIVE = 0xEE;

    private PartitionTable() {
    }

    public static List<Partition> read(DiskImage image) throws IOException {
        if (image.size() < SECTOR) {
            return List.of();
        }
        byte[] sector = new byte[SECTOR];
        image.read(0, sector, 0, SECTOR);
        // A file system written straight to the image also ends sector 0 in 55 AA, so it must not
        // be read as an MBR.
        if (FileSystemProbe.isBootSector(sector)) {
            return List.of();
        }
        if ((sector[510] & 0xFF) != 0x55 || (sector[511] & 0xFF) != 0xAA) {
            return List.of();
        }
        var mbr = ByteBuffer.wrap(sector).order(ByteOrder.LITTLE_ENDIAN);
        List<Partition> result = new ArrayList<>();
        boolean protective = false;
        for (int slot = 0; slot < 4; slot++) {
            int at = MBR_ENTRIES + 16 * slot;
            int status = sector[at] & 0xFF;
            int type = sector[at + 4] & 0xFF;
            // LBA fields are unsigned 32-bit little-endian values times 512, so start sector 2048
            // becomes offset 1048576.
            long start = (mbr.getInt(at + 8) & 0xFFFFFFFFL) * SECTOR;
            long length = (mbr.getInt(at + 12) & 0xFFFFFFFFL) * SECTOR;
            // A boot flag other than 00 or 80 means sector 0 is not an MBR, so the whole table is
            // discarded.
            if (status != 0x00 && status != 0x80) {
                return List.of();
            }
            protective |= type == MBR_GPT_PROTECTIVE;
            // Empty slots and entries starting at sector 0 or beyond the image are skipped, and
            // numbering keeps the slot position.
            if (type == 0 || length <= 0 || start <= 0 || start >= image.size()) {
                continue;
            }
            result.add(new Partition(slot + 1, start, Math.min(length, image.size() - start), "MBR",
                    String.format("0x%02X", type)));
        }
        // A GPT with a valid signature replaces the MBR list even when it is empty, while null
        // falls back to the MBR entries.
        if (protective) {
            List<Partition> gpt = readGpt(image);
            if (gpt != null) {
                return gpt;
            }
        }
        return result;
    }

    private static List<Partition> readGpt(DiskImage image) throws IOException {
        // The header sits at LBA 1, so it is tried at byte 512 and then at 4096 for 4K-sector
        // images.
        for (int sectorSize : new int[]{512, 4096}) {
            if (image.size() < 2L * sectorSize + 92) {
                continue;
            }
            byte[] raw = new byte[92];
            image.read(sectorSize, raw, 0, raw.length);
            if (!"EFI PART".equals(new String(raw, 0, 8, StandardCharsets.US_ASCII))) {
                continue;
            }
            var header = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            long entriesAt = header.getLong(72) * sectorSize;
            int count = header.getInt(80);
            int entrySize = header.getInt(84);
            // Count, entry size and the entry array's extent are bounded before allocating, which
            // also keeps count times entrySize within an int.
            if (count < 0 || count > 4096 || entrySize < 128 || entrySize > 4096 || entriesAt <= 0
                    || entriesAt + (long) count * entrySize > image.size()) {
                throw new ImageException("Die GPT-Partitionstabelle des Images ist beschädigt.");
            }
            byte[] entries = new byte[count * entrySize];
            image.read(entriesAt, entries, 0, entries.length);
            var table = ByteBuffer.wrap(entries).order(ByteOrder.LITTLE_ENDIAN);
            List<Partition> result = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int at = i * entrySize;
                // An all-zero type GUID marks an unused entry, and numbering keeps the entry
                // index.
                if (ImageFile.allZero(entries, at, 16)) {
                    continue;
                }
                long start = table.getLong(at + 32) * sectorSize;
                // The last LBA is inclusive, hence the plus one to get an exclusive end.
                long end = (table.getLong(at + 40) + 1) * sectorSize;
                if (start <= 0 || end <= start || start >= image.size()) {
                    continue;
                }
                // The name field is 72 bytes of UTF-16LE, up to 36 characters, cut at the first
                // NUL.
                String name = new String(entries, at + 56, 72, StandardCharsets.UTF_16LE);
                int terminator = name.indexOf(0);
                name = terminator < 0 ? name : name.substring(0, terminator);
                result.add(new Partition(i + 1, start, Math.min(end, image.size()) - start, "GPT",
                        name));
            }
            return result;
        }
        // Neither sector size showed the EFI PART signature.
        return null;
    }
}
