/*
 * Decompresses an interleaved run-length coded bitmap into one int per pixel, row after row,
 * reading 1 to 3 little-endian bytes per stored colour. decode handles one order at a time: a
 * header byte selects the order and its pixel count, and the matching branch then writes that many
 * pixels. Those pixels come from the stream, from the current foreground colour or from the pixel
 * one row above. Three pieces of state carry across orders: the foreground colour, the first-row
 * flag, and a flag that makes a background run following another begin with a foreground pixel.
 * Every write range is checked before writing, and any inconsistency raises IOException.
 */
package de.dn.synapse.remote.rdp;

import java.io.IOException;
import java.util.Arrays;

/**
 * Dekompressor für Interleaved-RLE-Bitmaps mit 8, 15, 16 oder 24 Bit/Pixel.
 * Die Pixel werden zeilenweise als Ganzzahlen geliefert.
 */
final class InterleavedRle {

  private InterleavedRle() {}

  // Order-Codes aus den oberen Bits des Order-Headers
  private static final int REGULAR_BG_RUN = 0x0;
  private static final int REGULAR_FG_RUN = 0x1;
  private static final int REGULAR_FGBG_IMAGE = 0x2;
  private static final int REGULAR_COLOR_RUN = 0x3;
  private static final int REGULAR_COLOR_IMAGE = 0x4;
  private static final int LITE_SET_FG_FG_RUN = 0xc;
  private static final int LITE_SET_FG_FGBG_IMAGE = 0xd;
  private static final int LITE_DITHERED_RUN = 0xe;

  // MEGA_MEGA-Order-Codes (eigenes Byte)
  private static final int MEGA_MEGA_BG_RUN = 0xf0;
  private static final int MEGA_MEGA_FG_RUN = 0xf1;
  private static final int MEGA_MEGA_FGBG_IMAGE = 0xf2;
  private static final int MEGA_MEGA_COLOR_RUN = 0xf3;
  private static final int MEGA_MEGA_COLOR_IMAGE = 0xf4;
  private static final int MEGA_MEGA_SET_FG_RUN = 0xf6;
  private static final int MEGA_MEGA_SET_FGBG_IMAGE = 0xf7;
  private static final int MEGA_MEGA_DITHERED_RUN = 0xf8;

  private static final int SPECIAL_FGBG_1 = 0xf9;
  private static final int SPECIAL_FGBG_2 = 0xfa;
  private static final int SPECIAL_WHITE = 0xfd;
  private static final int SPECIAL_BLACK = 0xfe;

  /**
   * @param data das komprimierte Bildsegment
   * @param offset Beginn des Segments im Array
   * @param length Länge des Segments
   * @param width Bildbreite (Pixel)
   * @param height Bildhöhe (Pixel)
   * @param bitsPerPixel Bittiefe des unkomprimierten Bildes (8, 15, 16 oder 24)
   * @return die Pixel, zeilenweise, je {@code bitsPerPixel} breit
   */
  static int[] decode(byte[] data, int offset, int length, int width, int height, int bitsPerPixel)
      throws IOException {
    // 15 bits rounds up to two bytes and 24 bits to three; depths that give zero or more than
    // three bytes fail here.
    int bytesPerPixel = (bitsPerPixel + 7) / 8;
    if (bytesPerPixel < 1 || bytesPerPixel > 3 || width <= 0 || height <= 0) {
      throw malformed();
    }
    // All bits of the depth are set, so 16 bits gives 0xffff and 24 bits gives 0xffffff, while 15
    // bits gives 0x7fff. This value is both the starting foreground and the SPECIAL_WHITE colour.
    int white = bitsPerPixel == 15 ? 0x7fff : (1 << bitsPerPixel) - 1;
    int[] pixels = new int[width * height];
    int position = offset;
    int end = offset + length;
    int outPosition = 0;
    int foreground = white;
    boolean firstLine = true;
    boolean insertForeground = false;

    while (position < end) {
      // The flag is checked only before each order, so an order that starts in the first row
      // applies the first-row rule to all of its pixels, even past the row end.
      if (firstLine && outPosition >= width) {
        // Erste Zeile verlassen: ab hier wird mit der Zeile darüber verknüpft.
        firstLine = false;
        insertForeground = false;
      }
      int header = data[position++] & 0xff;
      int code;
      int count;
      // Codes 0xf0 and above are whole-byte codes. The two FGBG specials cover eight pixels, white
      // and black cover one, and the others read a 16-bit count. 0xf5, 0xfb, 0xfc and 0xff are
      // rejected.
      if (header >= MEGA_MEGA_BG_RUN) {
        code = header;
        switch (code) {
          case SPECIAL_FGBG_1:
            count = 8;
            break;
          case SPECIAL_FGBG_2:
            count = 8;
            break;
          case SPECIAL_WHITE:
          case SPECIAL_BLACK:
            count = 1;
            break;
          default:
            if (header <= MEGA_MEGA_DITHERED_RUN && header != 0xf5) {
              // Lauflänge in zwei Folgebytes (little endian).
              if (end - position < 2) {
                throw malformed();
              }
              // For example, bytes 0x2c 0x01 give 300.
              count = (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8);
              position += 2;
            } else {
              throw malformed();
            }
        }
      } else {
        // Headers 0xc0 to 0xef carry a four-bit code and a four-bit count. Lower headers carry a
        // three-bit code and a five-bit count; 0xa0 to 0xbf give code 5, which the switch below
        // rejects.
        boolean liteSet = (header & 0xc0) == 0xc0;
        code = liteSet ? header >> 4 : header >> 5;
        int ownLength = liteSet ? 0x0f : 0x1f;
        boolean fgBgImage = code == REGULAR_FGBG_IMAGE || code == LITE_SET_FG_FGBG_IMAGE;
        count = header & ownLength;
        // A zero count takes the next byte plus 32 (regular) or 16 (lite), so 0x10 gives 48. For
        // FGBG images it is the next byte plus one, already counted in pixels. A header count for
        // FGBG images counts mask bytes instead, so header 0x43 gives 24 pixels.
        if (count == 0) {
          if (position >= end) {
            throw malformed();
          }
          count = (data[position++] & 0xff) + (fgBgImage ? 1 : ownLength + 1);
        } else if (fgBgImage) {
          count *= 8; // Anzahl Byte (Bitmaske) -> Anzahl Pixel
        }
      }

      // Any order other than a background run cancels the pending foreground pixel.
      if (code != REGULAR_BG_RUN && code != MEGA_MEGA_BG_RUN) {
        insertForeground = false;
      }
      switch (code) {
        case REGULAR_BG_RUN:
        case MEGA_MEGA_BG_RUN: {
          // Hintergrund: schwarz in der ersten Zeile, sonst der Pixel darüber. Folgt ein
          // Hintergrundlauf direkt auf einen anderen, beginnt er mit einem Vordergrundpixel.
          if (count > pixels.length - outPosition) {
            throw malformed();
          }
          // That first pixel is the pixel above, or black in the first row, XORed with the
          // foreground.
          if (insertForeground && count > 0) {
            pixels[outPosition] = (firstLine ? 0 : pixels[outPosition - width]) ^ foreground;
            outPosition++;
            count--;
          }
          while (count > 0) {
            // outPosition - width is valid here because firstLine only becomes false once at least
            // a full row has been written.
            pixels[outPosition] = firstLine ? 0 : pixels[outPosition - width];
            count--;
            outPosition++;
          }
          insertForeground = true;
          continue;
        }
        case REGULAR_FG_RUN:
        case LITE_SET_FG_FG_RUN:
        case MEGA_MEGA_FG_RUN:
        case MEGA_MEGA_SET_FG_RUN:
          // The set variants first read a new foreground colour, which stays in effect for later
          // orders.
          if (code == LITE_SET_FG_FG_RUN || code == MEGA_MEGA_SET_FG_RUN) {
            foreground = pixel(data, position, end, bytesPerPixel);
            position += bytesPerPixel;
          }
          if (count > pixels.length - outPosition) {
            throw malformed();
          }
          while (count > 0) {
            // In the first row the pixel is the foreground itself; otherwise it is the pixel above
            // XORed with the foreground.
            pixels[outPosition] = firstLine ? foreground : (pixels[outPosition - width] ^ foreground);
            count--;
            outPosition++;
          }
          continue;
        case REGULAR_FGBG_IMAGE:
        case LITE_SET_FG_FGBG_IMAGE:
        case MEGA_MEGA_FGBG_IMAGE:
        case MEGA_MEGA_SET_FGBG_IMAGE: {
          if (code == LITE_SET_FG_FGBG_IMAGE || code == MEGA_MEGA_SET_FGBG_IMAGE) {
            foreground = pixel(data, position, end, bytesPerPixel);
            position += bytesPerPixel;
          }
          // The whole count is checked up front, so the mask loop can write without further bounds
          // checks.
          if (count > pixels.length - outPosition) {
            throw malformed();
          }
          while (count > 0) {
            if (position >= end) {
              throw malformed();
            }
            int mask = data[position++] & 0xff;
            // Each mask byte covers up to eight pixels; the last byte covers fewer when count is
            // not a multiple of eight.
            int bits = Math.min(8, count);
            outPosition = foregroundBackground(pixels, outPosition, width, firstLine, mask, bits, foreground);
            count -= bits;
          }
          continue;
        }
        case REGULAR_COLOR_RUN:
        case MEGA_MEGA_COLOR_RUN: {
          // Eine Farbe, count-mal wiederholt.
          int pixel = pixel(data, position, end, bytesPerPixel);
          position += bytesPerPixel;
          if (count > pixels.length - outPosition) {
            throw malformed();
          }
          Arrays.fill(pixels, outPosition, outPosition + count, pixel);
          outPosition += count;
          continue;
        }
        case REGULAR_COLOR_IMAGE:
        case MEGA_MEGA_COLOR_IMAGE:
          // Die Pixel folgen unkomprimiert.
          if (count > pixels.length - outPosition || (long) count * bytesPerPixel > end - position) {
            throw malformed();
          }
          while (count > 0) {
            pixels[outPosition++] = pixel(data, position, end, bytesPerPixel);
            count--;
            position += bytesPerPixel;
          }
          continue;
        case LITE_DITHERED_RUN:
        case MEGA_MEGA_DITHERED_RUN: {
          // Zwei Farben im Wechsel; count zählt die Paare.
          int first = pixel(data, position, end, bytesPerPixel);
          int second = pixel(data, position + bytesPerPixel, end, bytesPerPixel);
          position += 2 * bytesPerPixel;
          // count counts pairs, so the free space is halved: 9 free pixels allow at most 4 pairs.
          if (count > (pixels.length - outPosition) / 2) {
            throw malformed();
          }
          while (count > 0) {
            pixels[outPosition++] = first;
            pixels[outPosition++] = second;
            count--;
          }
          continue;
        }
        case SPECIAL_FGBG_1:
        case SPECIAL_FGBG_2:
          if (8 > pixels.length - outPosition) {
            throw malformed();
          }
          // These are fixed masks over eight pixels: 0x03 turns pixels 0 and 1 into foreground XOR
          // above, and 0x05 does the same for pixels 0 and 2.
          outPosition = foregroundBackground(pixels, outPosition, width, firstLine,
              code == SPECIAL_FGBG_1 ? 0x03 : 0x05, 8, foreground);
          continue;
        case SPECIAL_WHITE:
        case SPECIAL_BLACK:
          if (outPosition >= pixels.length) {
            throw malformed();
          }
          pixels[outPosition++] = code == SPECIAL_WHITE ? white : 0;
          continue;
        default:
          throw malformed();
      }
    }
    // If the data ends early, pixels not yet written stay 0.
    return pixels;
  }

  /**
   * Zeichnet bis zu acht Pixel eines foreground/background-Bildes (Bit gesetzt = Vordergrundfarbe
   * XOR Pixel eine Zeile darüber, sonst der Pixel darüber).
   */
  private static int foregroundBackground(
      int[] pixels, int position, int width, boolean firstLine, int mask, int count, int foreground) {
    for (int i = 0; i < count; i++) {
      int above = firstLine ? 0 : pixels[position - width];
      // Bit i of the mask controls pixel i, lowest bit first; the pixel above counts as 0 in the
      // first row.
      pixels[position] = (mask & (1 << i)) != 0 ? (above ^ foreground) : above;
      position++;
    }
    return position;
  }

  private static int pixel(byte[] data, int position, int end, int bytesPerPixel) throws IOException {
    if (bytesPerPixel > end - position) {
      throw malformed();
    }
    // Bytes are little-endian, so 0x1f 0x7c at two bytes per pixel give 0x7c1f.
    int value = data[position] & 0xff;
    if (bytesPerPixel > 1) {
      value |= (data[position + 1] & 0xff) << 8;
    }
    if (bytesPerPixel > 2) {
      value |= (data[position + 2] & 0xff) << 16;
    }
    return value;
  }

  private static IOException malformed() {
    return new IOException("Fehlerhafte Bilddaten vom RDP-Server (RLE).");
  }
}
