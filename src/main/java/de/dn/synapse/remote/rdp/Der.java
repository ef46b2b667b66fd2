/*
 * Encodes and parses ASN.1 DER tag-length-value elements. The writers return finished elements, so
 * nested structures are built from the inside out by passing inner results as content. Reader
 * walks a byte range one element at a time and returns Element views that share its array. An
 * Element's reader() descends into that element's content. Malformed input raises IOException.
 */
package de.dn.synapse.remote.rdp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Hilfsmethoden für die wenigen ASN.1-DER-Strukturen, die RDP verwendet. */
final class Der {

  static final int INTEGER = 0x02;
  static final int BIT_STRING = 0x03;
  static final int OCTET_STRING = 0x04;
  static final int SEQUENCE = 0x30;

  private Der() {}

  /* ---------- Schreiben ---------- */

  static byte[] element(int tag, byte[]... content) {
    int size = 0;
    for (byte[] part : content) {
      size += part.length;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream(6 + size);
    // Tags above 0xff take two bytes, high byte first, so 0x7f65 becomes 0x7f 0x65. Each write
    // keeps only the low eight bits of its argument.
    if (tag > 0xff) {
      out.write(tag >>> 8);
    }
    out.write(tag);
    // Lengths below 0x80 take one byte. Longer ones use 0x81 to 0x83 followed by one to three
    // big-endian length bytes, so 300 becomes 0x82 0x01 0x2c.
    if (size < 0x80) {
      out.write(size);
    } else if (size < 0x100) {
      out.write(0x81);
      out.write(size);
    } else if (size < 0x10000) {
      out.write(0x82);
      out.write(size >>> 8);
      out.write(size);
    } else {
      out.write(0x83);
      out.write(size >>> 16);
      out.write(size >>> 8);
      out.write(size);
    }
    for (byte[] part : content) {
      out.write(part, 0, part.length);
    }
    return out.toByteArray();
  }

  static byte[] sequence(byte[]... content) {
    return element(SEQUENCE, content);
  }

  static byte[] octets(byte[] value) {
    return element(OCTET_STRING, value);
  }

  static byte[] integer(int value) {
    int length = 1;
    // The loop widens until the top bit of the used bytes is clear, so the value reads as
    // positive: 0x7f takes one byte, and 0x80 takes two (0x00 0x80).
    while (length < 4 && value >>> (8 * length - 1) != 0) {
      length++;
    }
    // Ist bei vier Byte das oberste Bit gesetzt, wird ein 0x00-Byte vorangestellt.
    boolean padded = length == 4 && value < 0;
    // Negative ints therefore encode as unsigned: -1 becomes 0x00 0xff 0xff 0xff 0xff, with the
    // zero first byte left untouched because the loop fills from the end.
    byte[] encoded = new byte[length + (padded ? 1 : 0)];
    for (int i = 0; i < length; i++) {
      encoded[encoded.length - 1 - i] = (byte) (value >>> (8 * i));
    }
    return element(INTEGER, encoded);
  }

  static byte[] tagged(int number, byte[] content) {
    return element(0xa0 | number, content);
  }

  /* ---------- Lesen ---------- */

  /** Ein gelesenes, in Bereiche zerlegtes TLV-Element. */
  record Element(int tag, byte[] data, int start, int end) {

    byte[] content() {
      return Arrays.copyOfRange(data, start, end);
    }

    Reader reader() {
      return new Reader(data, start, end);
    }

    /** Ganzzahliger Wert des Elements (1 bis 5 Byte, auf int gekürzt). */
    int intValue() throws IOException {
      int length = end - start;
      if (length > 5 || length == 0) {
        throw new IOException("Fehlerhafte ASN.1-Daten vom Rechner.");
      }
      // Bytes are combined big-endian and unsigned, so a single 0xff yields 255. A fifth byte is
      // allowed so that a 0x00 can precede a full 32-bit value.
      long value = 0;
      for (int i = start; i < end; i++) {
        value = (value << 8) | (data[i] & 0xff);
      }
      return (int) value;
    }
  }

  /** Liest hintereinander TLV-Elemente aus einem Byte-Bereich. */
  static final class Reader {
    private final byte[] data;
    private final int end;
    private int position;

    Reader(byte[] data) {
      this(data, 0, data.length);
    }

    Reader(byte[] data, int start, int end) {
      this.data = data;
      this.position = start;
      this.end = end;
    }

    boolean hasNext() {
      return position < end;
    }

    Element next() throws IOException {
      if (end - position < 2) {
        throw malformed();
      }
      int tag = data[position++] & 0xff;
      // A tag whose low five bits are all set is a two-byte tag, and a length byte must still
      // follow it.
      if ((tag & 0x1f) == 0x1f) { // Zweibyte-Tag
        tag = (tag << 8) | (data[position++] & 0xff);
        if (position >= end) {
          throw malformed();
        }
      }
      int length = data[position++] & 0xff;
      // In the long form, the low seven bits count one to three big-endian length bytes; a count
      // of zero or above three is rejected.
      if (length >= 0x80) {
        int lengthBytes = length & 0x7f;
        if (lengthBytes == 0 || lengthBytes > 3 || lengthBytes > end - position) {
          throw malformed();
        }
        length = 0;
        for (int i = 0; i < lengthBytes; i++) {
          length = (length << 8) | (data[position++] & 0xff);
        }
      }
      // The content must fit inside the range; skipping past it leaves the position on the next
      // element.
      if (length > end - position) {
        throw malformed();
      }
      Element element = new Element(tag, data, position, position + length);
      position += length;
      return element;
    }

    Element next(int expectedTag) throws IOException {
      Element element = next();
      if (element.tag() != expectedTag) {
        throw malformed();
      }
      return element;
    }

    private static IOException malformed() {
      return new IOException("Fehlerhafte ASN.1-Daten vom Rechner.");
    }
  }
}
