/*
 * Decodes a planar bitmap into one int per pixel in 0xRRGGBB form. decode() checks the format
 * header and then calls plane() once per plane in the order alpha (only when present, and then
 * discarded), red, green, blue. Each call returns the source position where the next plane starts.
 * Each plane ORs its bytes into the shared output array at its shift, so the array must start out
 * zeroed.
 */
package de.dn.synapse.remote.rdp;

import java.io.IOException;

/**
 * Dekomprimierung planar kodierter Bilder (wahlweise RLE) vom RDP-Server; Farbreduktion und
 * Chroma-Unterabtastung werden abgelehnt.
 */
final class PlanarCodec {

    private static final int COLOUR_LOSS_MASK = 0x07;
    private static final int CHROMA_SUBSAMPLING = 0x08;
    private static final int RLE = 0x10;
    private static final int NO_ALPHA = 0x20;

    private PlanarCodec() {
    }

    /**
     * Dekomprimierung einer planaren Quelle in RGB-Pixel des Darstellungsrechtecks; die Alpha-Ebene wird
     * übersprungen.
     */
    static int[] decode(byte[] data, int offset, int length, int width, int height) throws IOException {
        if (length < 1 || width <= 0 || height <= 0) throw malformed();
        int sourceEnd = offset + length;
        int formatHeader = data[offset] & 0xFF;
        if ((formatHeader & (COLOUR_LOSS_MASK | CHROMA_SUBSAMPLING)) != 0) {
            throw new IOException("Der RDP-Server schickt Bilder mit reduzierter Farbe, die nicht angefordert wurden.");
        }

        int position = offset + 1;
        int size = width * height;
        int[] out = new int[size];
        boolean runLength = (formatHeader & RLE) != 0;
        if ((formatHeader & NO_ALPHA) == 0) {
            // Shift -1 decodes the alpha plane only to move past it.
            position = plane(data, position, sourceEnd, width, height, runLength, out, -1);
        }
        position = plane(data, position, sourceEnd, width, height, runLength, out, 16);
        position = plane(data, position, sourceEnd, width, height, runLength, out, 8);
        plane(data, position, sourceEnd, width, height, runLength, out, 0);
        return out;
    }

    private static int plane(byte[] data, int position, int end, int width, int height, boolean runLength,
            int[] out, int shift) throws IOException {
        if (!runLength) {
            if (width * height > end - position) throw malformed();
            if (shift >= 0) {
                for (int i = 0; i < width * height; i++) {
                    out[i] |= (data[position + i] & 0xFF) << shift;
                }
            }
            return position + width * height;
        }

        // RLE rows are delta coded against the previous row, which starts as zeros; the two
        // buffers swap after each row.
        byte[] previous = new byte[width];
        byte[] current = new byte[width];
        for (int row = 0; row < height; row++) {
            int x = 0;
            // last restarts at 0 in each row, so a run before any raw byte repeats 0 in the first
            // row and copies the previous row later.
            int last = 0;
            while (x < width) {
                if (position >= end) throw malformed();
                int code = data[position++] & 0xFF;
                // Low nibble is the run length and high nibble the raw-byte count; run length 1 or
                // 2 marks a long run of 16 or 32 plus the high nibble with no raw bytes. E.g. 0x31
                // gives 19 repeats, while 0x23 gives 2 raw bytes then 3 repeats.
                int runLen = code & 0x0F;
                int raw = code >> 4;
                if (runLen == 1) {
                    runLen = 16 + raw;
                    raw = 0;
                } else if (runLen == 2) {
                    runLen = 32 + raw;
                    raw = 0;
                }
                // A segment may not cross the row end or read past the source end.
                if (raw + runLen > width - x || raw > end - position) throw malformed();
                while (raw > 0) {
                    int value = data[position++] & 0xFF;
                    if (row == 0) {
                        last = value;
                        current[x] = (byte) value;
                    } else {
                        // Later rows store deltas with the sign in bit 0: 4 becomes +2 and 5
                        // becomes -3; the byte casts wrap the sums modulo 256.
                        last = (value & 1) != 0 ? -(value >> 1) - 1 : (value >> 1);
                        current[x] = (byte) (previous[x] + last);
                    }
                    raw--;
                    x++;
                }
                while (runLen > 0) {
                    current[x] = (byte) (row == 0 ? last : previous[x] + last);
                    runLen--;
                    x++;
                }
            }
            if (shift >= 0) {
                int target = row * width;
                for (int i = 0; i < width; i++) {
                    out[target + i] |= (current[i] & 0xFF) << shift;
                }
            }
            byte[] swap = previous;
            previous = current;
            current = swap;
        }
        return position;
    }

    private static IOException malformed() {
        return new IOException("Fehlerhafte Bilddaten vom RDP-Server (Planar).");
    }
}
