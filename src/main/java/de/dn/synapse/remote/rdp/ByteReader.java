/*
 * Reads little- and big-endian integers, raw bytes and sub-readers from a window of a shared byte
 * array while moving a cursor forward. Every read first checks that enough bytes remain and throws
 * IOException rather than running past the window.
 */
package de.dn.synapse.remote.rdp;

import java.io.IOException;
import java.util.Arrays;

/** Liest nacheinander die kleinen Datentypen des RDP-Basisprotokolls. */
final class ByteReader {

    private final byte[] data;
    /**
     * Exclusive upper bound of the window; reads never pass it, even when the array is longer.
     */
    private final int end;
    private int position;

    ByteReader(byte[] data) {
        this(data, 0, data.length);
    }

    ByteReader(byte[] data, int start, int end) {
        this.data = data;
        this.position = start;
        this.end = end;
    }

    int remaining() { return end - position; }

    int position() { return position; }

    byte[] array() { return data; }

    private void need(int count) throws IOException {
        // Compares against the remaining count rather than position + count, so a huge count
        // cannot overflow; negative counts are rejected too.
        if (count < 0 || count > end - position) {
            throw new IOException("Fehlerhafte Daten vom RDP-Server (Paket zu kurz).");
        }
    }

    int u8() throws IOException {
        need(1);
        return data[position++] & 0xFF;
    }

    int u16() throws IOException {
        need(2);
        // Little-endian: bytes 0x34 0x12 give 0x1234.
        int value = (data[position] & 0xFF) | ((data[position + 1] & 0xFF) << 8);
        position += 2;
        return value;
    }

    int u16be() throws IOException {
        need(2);
        int value = ((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF);
        position += 2;
        return value;
    }

    int u32() throws IOException {
        need(4);
        // Four bytes packed into an int; values from 0x80000000 upward come back negative.
        int value = (data[position] & 0xFF)
                | ((data[position + 1] & 0xFF) << 8)
                | ((data[position + 2] & 0xFF) << 16)
                | ((data[position + 3] & 0xFF) << 24);
        position += 4;
        return value;
    }

    void skip(int count) throws IOException {
        need(count);
        position += count;
    }

    byte[] bytes(int count) throws IOException {
        need(count);
        byte[] result = new byte[count];
        System.arraycopy(data, position, result, 0, count);
        position += count;
        return result;
    }

    byte[] peekAll() {
        // Copies the rest of the window without moving the cursor.
        return Arrays.copyOfRange(data, position, end);
    }

    /** Liest {@code count} Bytes als abgegrenzten Leser weiter, ohne zu kopieren. */
    ByteReader slice(int count) throws IOException {
        need(count);
        // The slice shares the array and covers only the next count bytes; this reader then moves
        // past them.
        ByteReader result = new ByteReader(data, position, position + count);
        position += count;
        return result;
    }

    /** PER-Länge: ein oder zwei Bytes. */
    int perLength() throws IOException {
        int first = u8();
        // If the high bit is clear, the byte is the length; if it is set, its low seven bits are
        // the high byte of a two-byte length, so 0x81 0x20 gives 0x120 = 288.
        return (first & 0x80) == 0 ? first : ((first & 0x7F) << 8) | u8();
    }
}
