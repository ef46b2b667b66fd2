/*
 * Appends integers in little- or big-endian order, raw bytes, zero padding and fixed-size UTF-16LE
 * text to a growing buffer; each method returns the writer so fields chain.
 */
package de.dn.synapse.remote.rdp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Baut Pakete Feld für Feld auf. */
final class ByteWriter {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);

    ByteWriter u8(int value) {
        bytes.write(value);
        return this;
    }

    ByteWriter u16(int value) {
        // ByteArrayOutputStream.write keeps only the low eight bits, so each shift emits the next
        // byte, low byte first.
        bytes.write(value);
        bytes.write(value >>> 8);
        return this;
    }

    ByteWriter u16be(int value) {
        bytes.write(value >>> 8);
        bytes.write(value);
        return this;
    }

    ByteWriter u32(int value) {
        bytes.write(value);
        bytes.write(value >>> 8);
        bytes.write(value >>> 16);
        bytes.write(value >>> 24);
        return this;
    }

    ByteWriter bytes(byte[] value) {
        bytes.write(value, 0, value.length);
        return this;
    }

    ByteWriter zeros(int count) {
        for (int i = 0; i < count; i++) {
            bytes.write(0);
        }
        return this;
    }

    /**
     * Fester UTF-16LE-Block der Größe {@code size}, mit Nullen aufgefüllt.
     */
    ByteWriter fixedString(String text, int size) {
        byte[] encoded = text.getBytes(StandardCharsets.UTF_16LE);
        // Auf ganze Codeeinheiten kürzen und Platz für die abschließende Null lassen.
        int length = Math.min(encoded.length, size - 2) & ~1;
        // For size 8 and "ab" (4 bytes), four text bytes and four zeros follow; for size 5 and
        // "abc" (6 bytes), min gives 3, which rounds down to 2, then 3 zeros follow, so the block
        // fills exactly size bytes.
        bytes.write(encoded, 0, length);
        return zeros(size - length);
    }

    int size() {
        return bytes.size();
    }

    byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
