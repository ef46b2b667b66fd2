/*
 * Computes the 16-byte MD4 digest of a byte array in a single call. The message is copied into a
 * zero-filled buffer followed by a 0x80 marker and its bit length. Each 64-byte block is then read
 * as sixteen little-endian words and mixed into four running words over three rounds. The result
 * is those four words written out little-endian.
 */
package de.dn.synapse.remote.rdp;

/** MD4 (RFC 1320) in reinem Java. */
final class Md4 {

  private Md4() {}

  static byte[] digest(byte[] message) {
    int length = message.length;
    // This leaves room for the marker byte and the eight length bytes: messages of 0 to 55 bytes
    // fit in one 64-byte block, while 56 bytes need 128.
    int paddedLength = ((length + 8) / 64 + 1) * 64;
    byte[] padded = new byte[paddedLength];
    System.arraycopy(message, 0, padded, 0, length);
    padded[length] = (byte) 0x80;
    long bitLength = (long) length * 8;
    // The bit length goes into the last eight bytes, low byte first.
    for (int i = 0; i < 8; i++) {
      padded[paddedLength - 8 + i] = (byte) (bitLength >>> (8 * i));
    }

    int a = 0x67452301;
    int b = 0xefcdab89;
    int c = 0x98badcfe;
    int d = 0x10325476;

    int[] x = new int[16];
    for (int block = 0; block < paddedLength; block += 64) {
      for (int i = 0; i < 16; i++) {
        int o = block + i * 4;
        x[i] = (padded[o] & 0xff) | ((padded[o + 1] & 0xff) << 8)
            | ((padded[o + 2] & 0xff) << 16) | ((padded[o + 3] & 0xff) << 24);
      }
      int aa = a;
      int bb = b;
      int cc = c;
      int dd = d;

      // Runde 1
      for (int i = 0; i < 16; i += 4) {
        a = Integer.rotateLeft(a + ((b & c) | (~b & d)) + x[i], 3);
        d = Integer.rotateLeft(d + ((a & b) | (~a & c)) + x[i + 1], 7);
        c = Integer.rotateLeft(c + ((d & a) | (~d & b)) + x[i + 2], 11);
        b = Integer.rotateLeft(b + ((c & d) | (~c & a)) + x[i + 3], 19);
      }
      // Runde 2
      for (int i = 0; i < 4; i++) {
        a = Integer.rotateLeft(a + ma(b, c, d) + x[i] + 0x5a827999, 3);
        d = Integer.rotateLeft(d + ma(a, b, c) + x[i + 4] + 0x5a827999, 5);
        c = Integer.rotateLeft(c + ma(d, a, b) + x[i + 8] + 0x5a827999, 9);
        b = Integer.rotateLeft(b + ma(c, d, a) + x[i + 12] + 0x5a827999, 13);
      }
      // Runde 3
      for (int i : ROUND3) {
        // ROUND3 sets the word order, so x is read at 0, 8, 4, 12, then 2, 10, 6, 14, then 1, 9,
        // 5, 13.
        a = Integer.rotateLeft(a + (b ^ c ^ d) + x[i] + 0x6ed9eba1, 3);
        d = Integer.rotateLeft(d + (a ^ b ^ c) + x[i + 8] + 0x6ed9eba1, 9);
        c = Integer.rotateLeft(c + (d ^ a ^ b) + x[i + 4] + 0x6ed9eba1, 11);
        b = Integer.rotateLeft(b + (c ^ d ^ a) + x[i + 12] + 0x6ed9eba1, 15);
      }

      // Adding the saved values chains each block onto the state left by the previous one.
      a += aa;
      b += bb;
      c += cc;
      d += dd;
    }

    byte[] out = new byte[16];
    int[] words = {a, b, c, d};
    for (int i = 0; i < 16; i++) {
      out[i] = (byte) (words[i / 4] >>> (8 * (i % 4)));
    }
    return out;
  }

  private static final int[] ROUND3 = {0, 2, 1, 3};

  /**
   * Bitwise majority: each result bit is set where at least two of the inputs have it set.
   */
  private static int ma(int x, int y, int z) {
    return (x & y) | (x & z) | (y & z);
  }
}
