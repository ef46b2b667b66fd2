/*
 * Names the file system in a byte range of a DiskImage by checking magic values and boot-sector
 * fields in a fixed order, returning null when nothing matches. Most checks use one 2048-byte read
 * of the range's start. Signatures further out are read separately. Any read that would pass the
 * range or image end counts as no match rather than an error. PartitionTable reuses the
 * boot-sector test to tell a bare file system from a partition table.
 */
package de.dn.synapse.vfs.image;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class FileSystemProbe {

    public static final String FAT = "FAT";

    private FileSystemProbe() {
    }

    public static String detect(DiskImage image, long offset, long length) throws IOException {
        // A range or image shorter than 2048 bytes is reported as unknown.
        byte[] start = read(image, offset, length, 0, 2048);
        if (start == null) {
            return null;
        }
        // OEM names are tried before the FAT heuristic so these boot sectors are not taken for
        // FAT.
        String named = namedBootSector(start);
        if (named != null) {
            return named;
        }
        if (isFat(start)) {
            return FAT;
        }
        // 0xEF53, stored little-endian at byte 0x38 of the ext superblock that starts at 1024.
        if ((start[0x438] & 0xFF) == 0x53 && (start[0x439] & 0xFF) == 0xEF) {
            return extVersion(start);
        }
        if (has(start, 0x0, "XFSB")) {
            return "XFS";
        }
        if (has(start, 0, "LUKS")) {
            return "LUKS (verschlüsselt)";
        }
        if (has(start, 0, "hsqs")) {
            return "SquashFS";
        }
        if (has(start, 0x20, "NXSB")) {
            return "APFS";
        }
        if (has(start, 0x200, "LABELONE")) {
            return "LVM2";
        }
        if (has(start, 0x400, "H+") || has(start, 0x400, "HX")) {
            return "HFS+";
        }
        // These signatures lie beyond the first 2048 bytes, so each needs its own bounded read.
        if (hasAt(image, offset, length, 0xFF6, "SWAPSPACE2")) {
            return "Linux-Swap";
        }
        if (hasAt(image, offset, length, 0x8001, "CD001")) {
            return "ISO 9660";
        }
        if (hasAt(image, offset, length, 0x10040, "_BHRfS_M")) {
            return "Btrfs";
        }
        return null;
    }

    static boolean isBootSector(byte[] sector) {
        return namedBootSector(sector) != null || isFat(sector);
    }

    private static String namedBootSector(byte[] sector) {
        if (has(sector, 3, "NTFS    ")) {
            return "NTFS";
        }
        if (has(sector, 3, "EXFAT   ")) {
            return "exFAT";
        }
        if (has(sector, 3, "-FVE-FS-")) {
            return "BitLocker (verschlüsselt)";
        }
        if (has(sector, 3, "ReFS\0\0\0\0")) {
            return "ReFS";
        }
        return null;
    }

    /**
     * Accepts a sector only if it has the 55 AA signature and a power-of-two sector size from 512
     * to 4096. It also needs a power-of-two, hence nonzero, cluster size, at least one reserved
     * sector, one or two FATs and a media byte of F0 or F8 to FF.
     */
    private static boolean isFat(byte[] sector) {
        if ((sector[510] & 0xFF) != 0x55 || (sector[511] & 0xFF) != 0xAA) {
            return false;
        }
        int bytesPerSector = (sector[11] & 0xFF) | ((sector[12] & 0xFF) << 8);
        int sectorsPerCluster = sector[13] & 0xFF;
        int reservedSectors = (sector[14] & 0xFF) | ((sector[15] & 0xFF) << 8);
        int fats = sector[16] & 0xFF;
        int medium = sector[21] & 0xFF;
        return bytesPerSector >= 512 && bytesPerSector <= 4096 && Integer.bitCount(bytesPerSector) == 1
                && Integer.bitCount(sectorsPerCluster) == 1 && reservedSectors >= 1 && fats >= 1 && fats <= 2
                && (medium == 0xF0 || medium >= 0xF8);
    }

    private static String extVersion(byte[] start) {
        int compatible = start[0x45C] & 0xFF;
        int incompatible = (start[0x460] & 0xFF) | ((start[0x461] & 0xFF) << 8);
        // Any bit of the incompatible-feature mask 0x2C0 means ext4; otherwise compatible bit 0x4
        // separates ext3 from ext2.
        if ((incompatible & 0x2C0) != 0) {
            return "ext4";
        }
        return (compatible & 0x4) != 0 ? "ext3" : "ext2";
    }

    private static boolean hasAt(DiskImage image, long offset, long length, long at, String magic) throws IOException {
        byte[] data = read(image, offset, length, at, magic.length());
        return data != null && has(data, 0, magic);
    }

    /**
     * Returns null instead of reading when at plus count passes the range length or the image end.
     */
    private static byte[] read(DiskImage image, long offset, long length, long at, int count) throws IOException {
        if (at + count > length || offset + at + count > image.size()) {
            return null;
        }
        byte[] data = new byte[count];
        image.read(offset + at, data, 0, count);
        return data;
    }

    private static boolean has(byte[] data, int at, String magic) {
        // ISO-8859-1 maps each char to one byte, so a NUL char in a magic compares against a zero
        // byte. There is no bounds check, so at plus the magic length must fit in data.
        byte[] expected = magic.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < expected.length; i++) {
            if (data[at + i] != expected[i]) {
                return false;
            }
        }
        return true;
    }
}
