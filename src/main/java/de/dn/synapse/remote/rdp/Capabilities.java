/*
 * Collects capability blocks into one buffer and counts them. client builds the fixed set in a set
 * order, and bytes and count supply the finished list and the number of blocks, fourteen for
 * client.
 */
package de.dn.synapse.remote.rdp;

/**
 * Fähigkeitenliste, die der Client in der Confirm-Active-PDU anbietet. Jede Fähigkeit ist ein
 * eigener Block aus Typ, Länge und Inhalt.
 */
final class Capabilities {

    // Fähigkeitstypen.
    private static final int GENERAL = 0x0001;
    private static final int BITMAP = 0x0002;
    private static final int ORDER = 0x0003;
    private static final int BITMAP_CACHE = 0x0004;
    private static final int POINTER = 0x0008;
    private static final int SHARE = 0x0009;
    private static final int SOUND = 0x000C;
    private static final int INPUT = 0x000D;
    private static final int FONT = 0x000E;
    private static final int BRUSH = 0x000F;
    private static final int GLYPH_CACHE = 0x0010;
    private static final int OFFSCREEN_CACHE = 0x0011;
    private static final int VIRTUAL_CHANNEL = 0x0014;
    private static final int MULTI_FRAGMENT_UPDATE = 0x001A;

    private static final int FASTPATH_OUTPUT_SUPPORTED = 0x0001;
    private static final int LONG_CREDENTIALS_SUPPORTED = 0x0004;
    private static final int NO_BITMAP_COMPRESSION_HDR = 0x0400;
    private static final int DRAW_ALLOW_SKIP_ALPHA = 0x0008;
    private static final int NEGOTIATE_ORDER_SUPPORT = 0x0002;
    private static final int ZERO_BOUNDS_DELTAS_SUPPORT = 0x0008;
    private static final int INPUT_FLAG_SCANCODES = 0x0001;
    private static final int INPUT_FLAG_MOUSEX = 0x0004;
    private static final int INPUT_FLAG_UNICODE = 0x0010;

    /** So viel Speicher darf eine fragmentierte Bildschirmänderung verlangen. */
    static final int MAX_FRAGMENTED_UPDATE = 1024 * 1024;

    /**
     * Every block in the order it was added, each headed by its type and length.
     */
    private final ByteWriter all = new ByteWriter();
    private int count;

    /**
     * Instances come only from client.
     */
    private Capabilities() {
    }

    byte[] bytes() {
        // ByteArrayOutputStream.toByteArray returns a new copy, so callers cannot change the
        // collected blocks.
        return all.toByteArray();
    }

    int count() {
        return count;
    }

    /**
     * The length also counts the 4-byte header, so a 4-byte body, as for BRUSH, gives 8; each call
     * adds one to count, so blocks and count stay in step.
     */
    private void add(int type, ByteWriter body) {
        all.u16(type).u16(body.size() + 4).bytes(body.toByteArray());
        count++;
    }

    /**
     * Der volle Fähigkeitenblock, den dieser Client jedem Server anbietet: keine Bitmap-Caches,
     * keine Glyphencaches, keine Offscreen-Caches.
     */
    static Capabilities client(int width, int height, int colourDepth, int keyboardLayout) {
        Capabilities c = new Capabilities();
        // The flag word combines 0x0001, 0x0004 and 0x0400 into 0x0405.
        c.add(GENERAL, new ByteWriter()
                .u16(1)
                .u16(3)
                .u16(0x0200)
                .u16(0)
                .u16(0)
                .u16(FASTPATH_OUTPUT_SUPPORTED | LONG_CREDENTIALS_SUPPORTED | NO_BITMAP_COMPRESSION_HDR)
                .u16(0)
                .u16(0)
                .u16(0)
                .u8(0)
                .u8(0));

        // Width, height and colourDepth are written into this block unchanged, each as 16 bits, so
        // values above 0xFFFF lose their high bits.
        c.add(BITMAP, new ByteWriter()
                .u16(colourDepth) // bevorzugte bpp
                .u16(1)
                .u16(1)
                .u16(1)
                .u16(width)
                .u16(height)
                .u16(0)
                .u16(1)
                .u16(1)
                .u8(0)
                .u8(DRAW_ALLOW_SKIP_ALPHA)
                .u16(1)
                .u16(0));

        // Body of 16 + 4 + 10 + 2 + 32 + 12 + 8 = 84 bytes, so the header length is 88; the flag
        // word is 0x0002 | 0x0008 = 0x000A.
        c.add(ORDER, new ByteWriter()
                .zeros(16) // terminalDescriptor
                .u32(0)
                .u16(1)
                .u16(20)
                .u16(0)
                .u16(1)
                .u16(0)
                .u16(NEGOTIATE_ORDER_SUPPORT | ZERO_BOUNDS_DELTAS_SUPPORT)
                .zeros(32) // keine Zeichenaufträge
                .u16(0)
                .u16(0)
                .u32(0)
                .u32(0)
                .u16(0)
                .u16(0)
                .u16(0)
                .u16(0));

        // 36 zero bytes in all, header length 40.
        c.add(BITMAP_CACHE, new ByteWriter().zeros(24) // keine Caches
                .zeros(12)); // ungenutzte Felder

        c.add(POINTER, new ByteWriter()
                .u16(1)
                .u16(20)
                .u16(20));

        // The input flags combine to 0x0015, and keyboardLayout goes in as a 32-bit value.
        c.add(INPUT, new ByteWriter()
                .u16(INPUT_FLAG_SCANCODES | INPUT_FLAG_MOUSEX | INPUT_FLAG_UNICODE)
                .u16(0)
                .u32(keyboardLayout)
                .u32(4) // keyboardType
                .u32(0) // keyboardSubType
                .u32(12) // keyboardFunctionKey
                .zeros(64)); // imeFileName

        c.add(BRUSH, new ByteWriter().u32(0)); // keine Musterpinsel
        // 40 + 4 + 2 + 2 = 48 body bytes, header length 52.
        c.add(GLYPH_CACHE, new ByteWriter().zeros(40).u32(0).u16(0).u16(0)); // keine Glyphencaches
        c.add(OFFSCREEN_CACHE, new ByteWriter().u32(0).u16(0).u16(0));
        c.add(VIRTUAL_CHANNEL, new ByteWriter().u32(0).u32(1600)); // Chunk-Größe virtueller Kanäle
        c.add(SOUND, new ByteWriter().u16(0).u16(0)); // kein Ton

        c.add(SHARE, new ByteWriter().u16(0).u16(0));

        c.add(FONT, new ByteWriter().u16(1).u16(0));
        // Offers MAX_FRAGMENTED_UPDATE, 1,048,576 bytes, as the upper size for a reassembled
        // update.
        c.add(MULTI_FRAGMENT_UPDATE, new ByteWriter().u32(MAX_FRAGMENTED_UPDATE));
        return c;
    }
}
