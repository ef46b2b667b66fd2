package de.dn.synapse.remote;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Ein Viewer-Client für das RFB-Protokoll (VNC). Verhandelt mit dem Server nur das, was hier gebraucht wird:
 * wahre Farbe mit 32 Bit pro Pixel, die Kodierungen Raw, CopyRect, RRE, Hextile und ZRLE, keine Verschlüsselung.
 *
 * <p>Der Client hält das Bild selbst: ein {@link BufferedImage} im Format {@code TYPE_INT_RGB}, dessen Pixelpuffer direkt
 * beschrieben wird. Jede {@code FramebufferUpdate}-Nachricht wird hineingemalt und das veränderte Rechteck dem Anzeigenden gemeldet.</p>
 *
 * <p>Blockiert, solange die Verbindung steht, und gehört darum auf einen Hintergrundstrang — {@link #run(Listener)} endet, sobald
 * der Server die Verbindung beendet oder {@link #close} aufgerufen wurde.</p>
 */
public final class RfbClient implements AutoCloseable {

    // Kodierungen, die der Decoder kann. Eine andere Kodierung vom Server ist ein Protokollfehler.
    private static final int ENCODING_RAW = 0,
            ENCODING_COPY_RECT = 1,
            ENCODING_RRE = 2,
            ENCODING_HEXTILE = 5,
            ENCODING_ZRLE = 16,
            ENCODING_DESKTOP_SIZE = -223;
    /**
     * This is the limit per side. At the largest size the buffer holds 16384 × 16384 ints, that is
     * 1 GiB.
     */
    private static final int MAX_DIMENSION = 16384;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    /**
     * Rückmeldungen aus der Leseschleife.
     */
    public interface Listener {

        /**
         * Das Bild hat eine andere Größe (beim Start und bei jeder {@code DesktopSize} des Servers).
         */
        void resized(int width, int height);

        /**
         * Ein Rechteck ist gemalt und will sichtbar werden.
         */
        void updated(int x, int y, int width, int height);

        /**
         * Die Glocke des Servers; standardmäßig ignoriert.
         */
        default void bell() {
        }

        /**
         * Die Zwischenablage des Servers (Latin-1, die RFB-Festlegung).
         */
        default void cutText(String text) {
        }
    }

    /**
     * Guards painting into pixels and swapping image/pixels in resize(). Anyone drawing image()
     * must hold it.
     */
    private final Object frameLock = new Object();
    private final java.util.zip.Inflater inflater = new java.util.zip.Inflater();

    // Das Bild selbst: pixels ist der direkte Puffer seines Rasters.
    private volatile BufferedImage image;
    /**
     * Always the backing array of image. It is only replaced together with image, under frameLock.
     */
    private int[] pixels;
    private volatile int width, height;
    private volatile String name = "";
    /**
     * Set before the socket is closed, so the reader thread treats the resulting read error as a
     * normal end.
     */
    private volatile boolean closed;

    private RfbClient(Socket socket, DataInputStream in, DataOutputStream out) {
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    /**
     * Baut die Verbindung auf und führt den Handschlag durch.
     *
     * @param password das VNC-Kennwort; {@code null} oder leer für Server ohne Anmeldung
     * @throws java.io.IOException auch wenn der Server sich gar nicht meldet oder das Passwort abgelehnt wurde
     */
    public static RfbClient connect(String host, int port, String password) throws java.io.IOException {
        // Listed in order of preference; the server picks among them. DESKTOP_SIZE is not a pixel
        // encoding. It only announces that resize rectangles are understood.
        return connect(host, port, password,
                ENCODING_ZRLE, ENCODING_HEXTILE, ENCODING_COPY_RECT, ENCODING_RRE, ENCODING_RAW, ENCODING_DESKTOP_SIZE);
    }

    static RfbClient connect(String host, int port, String password, int... encodings) throws java.io.IOException {
        Socket socket = new Socket();
        try {
            // Gives up connecting after 8 seconds.
            socket.connect(new InetSocketAddress(host, port), 8000);
            socket.setTcpNoDelay(true); // kleine Tastendrücke sollen nicht warten
            socket.setSoTimeout(15000); // der Handschlag soll nicht ewig hängen; die Sitzung selbst darf still sein
            RfbClient client = new RfbClient(socket,
                    new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536)),
                    new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 4096)));
            client.handshake(password == null ? "" : password, encodings);
            // Zero means no read timeout: a session with no screen changes may stay silent
            // indefinitely.
            socket.setSoTimeout(0);
            return client;
        } catch (IOException | RuntimeException e) {
            // Der Handschlag ist gescheitert — die offene Verbindung wieder schließen.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            // Die Rohmeldungen des Systems werden übersetzt: gebraucht wird der Rechner, der nicht erreichbar war.
            if (e instanceof java.net.SocketTimeoutException) {
                throw new IOException("Keine Antwort von " + host + ":" + port, e);
            }
            if (e instanceof java.net.ConnectException || e instanceof java.net.UnknownHostException) {
                throw new IOException("Keine Verbindung zu " + host + ":" + port + ": " + e.getMessage(), e);
            }
            throw e instanceof IOException io ? io : new IOException(e.toString(), e);
        }
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    public String name() {
        return this.name;
    }

    /**
     * Der gemalte Bildpuffer.
     *
     * <p>Bei einer {@code DesktopSize} des Servers wird das Bild ersetzt; die Pixel liest, wer zeichnen will, nur unter
     * {@link #frameLock()}, denn die Leseschleife malt weiter.</p>
     */
    public BufferedImage image() {
        return this.image;
    }

    /**
     * Das Sperrobjekt, unter dem gemalt wird und unter dem das Bild gelesen werden muss.
     */
    public Object frameLock() {
        return this.frameLock;
    }

    // ------------------------------------------------------------------
    // Handschlag
    // ------------------------------------------------------------------
    private void handshake(String password, int[] encodings) throws java.io.IOException {
        // Versionsverhandlung: der Server nennt seine Version, geantwortet wird mit 3.8, 3.7 oder 3.3.
        byte[] versionBytes = new byte[12];
        in.readFully(versionBytes);
        String version = new String(versionBytes, StandardCharsets.US_ASCII);
        if (!version.startsWith("RFB ")) {
            throw new IOException("Dort antwortet kein VNC-Server.");
        }
        // Ab 3.8 (auch bei höherer Hauptversion) antworten wir mit 3.8, auf 3.7 mit 3.7, auf alles Ältere mit 3.3.
        int use;
        int major;
        int minor;
        try {
            // The greeting has the form "RFB 003.008\n", giving major 3 and minor 8. "RFB 004.001"
            // still gets 3.8, and "RFB 003.005" gets 3.3.
            major = Integer.parseInt(version.substring(4, 7));
            minor = Integer.parseInt(version.substring(8, 11));
            use = major > 3 || minor >= 8 ? 8 : minor == 7 ? 7 : 3;
        } catch (NumberFormatException e) {
            throw new IOException("Unbekannte VNC-Version: " + version.trim());
        }
        // For use = 8 this writes "RFB 003.008\n".
        out.write(("RFB 003.00" + use + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();

        int security;
        // In 3.3 the server alone decides the security type as a 32-bit value, and the client
        // sends no choice.
        if (use == 3) {
            security = in.readInt();
            if (security == 0) {
                throw new IOException("VNC-Server lehnt ab: " + readReason());
            }
        } else {
            // From 3.7 on the server offers a list and the client answers with one chosen byte.
            int count = in.readUnsignedByte();
            if (count == 0) {
                throw new IOException("VNC-Server lehnt ab: " + readReason());
            }
            byte[] types = new byte[count];
            in.readFully(types);
            security = 0;
            // Type 1 wins even if type 2 appears earlier in the list. Type 2 only serves as the
            // fallback.
            for (byte type : types) {
                // Ohne Anmeldung (1) wird bevorzugt, sonst das VNC-Passwort (2).
                if (type == 1) {
                    security = 1;
                    break;
                }
                if (type == 2) {
                    security = 2;
                }
            }
            if (security == 0) {
                throw new IOException("Der VNC-Server verlangt eine Anmeldung, die nicht unterstützt wird "
                        + "(nur ohne Passwort oder mit VNC-Passwort).");
            }
            out.writeByte(security);
            out.flush();
        }
        if (security == 2) {
            // Checked before reading the challenge, so no login attempt is made without a
            // password.
            if (password.isEmpty()) {
                throw new IOException("Der VNC-Server verlangt ein Passwort.");
            }
            byte[] challenge = new byte[16];
            in.readFully(challenge);
            out.write(vncAuthResponse(challenge, password));
            out.flush();
        } else if (security != 1) {
            throw new IOException("Unbekannte VNC-Anmeldung: " + security);
        }
        // Ab 3.8 wird jede Anmeldung quittiert, eine Ablehnung mit Begründung; 3.3 und 3.7 quittieren nur die Passwortanmeldung.
        if (security == 2 || use == 8) {
            // SecurityResult: 0 means accepted. Only 3.8 sends a reason string after a failure.
            int result = in.readInt();
            if (result != 0) {
                String reason = use == 8 ? readReason() : "";
                String detail = reason.isEmpty() ? "" : " (" + reason + ")";
                if (result == 2) {
                    throw new IOException("Zu viele Anmeldeversuche am VNC-Server." + detail);
                }
                throw new IOException(security == 2 ? "VNC-Passwort falsch." + detail
                        : ("VNC-Server lehnt ab" + (reason.isEmpty() ? "." : ": " + reason)));
            }
        }

        // ClientInit: geteilte Sitzung erlaubt.
        out.writeByte(1);
        out.flush();

        // ServerInit: Größe, Pixelformat des Servers (übergangen) und Name.
        int fbWidth = in.readUnsignedShort(), fbHeight = in.readUnsignedShort();
        // The server's own pixel format is irrelevant, because SetPixelFormat below replaces it.
        in.readFully(new byte[16]);
        this.name = readReason();
        // Also rejects a zero or oversized initial screen before anything is allocated.
        resize(fbWidth, fbHeight);

        // Eigenes Pixelformat: 32 Bit, 24 Bit Farbtiefe, Rot bei Bit 16, Grün bei 8, Blau bei 0 — wie TYPE_INT_RGB.
        out.writeByte(0); // SetPixelFormat
        out.write(new byte[3]);
        out.writeByte(32); // Bits pro Pixel
        out.writeByte(24); // Bits in Farbe
        out.writeByte(0); // klein-endian: Blau kommt zuerst
        out.writeByte(1); // wahre Farbe
        out.writeShort(255);
        out.writeShort(255);
        out.writeShort(255); // maximaler Rot- / Grün- / Blauwert — die vollen acht Bit je Kanal
        out.writeByte(16); // Rotverschiebung
        out.writeByte(8); // Grünverschiebung
        out.writeByte(0); // Blauverschiebung
        out.write(new byte[3]);

        out.writeByte(2); // SetEncodings
        out.writeByte(0);
        // The count is sent as a 16-bit value.
        out.writeShort(encodings.length);
        for (int encoding : encodings) {
            out.writeInt(encoding);
        }
        out.flush();
    }

    private String readReason() throws java.io.IOException {
        int length = this.in.readInt();
        // Caps the allocation at 1 MiB (1 << 20 bytes). A length of 2^31 or more arrives negative
        // from readInt and is rejected too.
        if (length < 0 || length > 1 << 20) {
            throw new java.io.IOException("Ungültige Antwort des VNC-Servers.");
        }
        byte[] bytes = new byte[length];
        this.in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Die VNC-Anmeldung: DES über die Challenge, der Schlüssel aus den ersten acht Kennwortzeichen mit umgekehrter Bitreihenfolge
     * je Byte, wie es das Protokoll verlangt.
     */
    static byte[] vncAuthResponse(byte[] challenge, String password) throws java.io.IOException {
        byte[] key = new byte[8];
        byte[] chars = password.getBytes(StandardCharsets.ISO_8859_1);
        // Only the first 8 bytes count; shorter passwords are zero-padded. For example, 'a' = 0x61
        // = 01100001 becomes 10000110 = 0x86.
        for (int i = 0; i < 8 && i < chars.length; i++) {
            key[i] = (byte)(Integer.reverse(chars[i] & 0xff) >>> 24);
        }
        try {
            javax.crypto.Cipher des = javax.crypto.Cipher.getInstance("DES/ECB/NoPadding");
            des.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "DES"));
            // The 16-byte challenge is exactly two DES blocks, so NoPadding works and the answer
            // is also 16 bytes.
            return des.doFinal(challenge);
        } catch (java.security.GeneralSecurityException e) {
            throw new java.io.IOException("VNC-Anmeldung nicht möglich: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------
    // Die Sitzung
    // ------------------------------------------------------------------

    /**
     * Die Leseschleife: nimmt Nachrichten des Servers entgegen, malt und fordert nach jedem {@code FramebufferUpdate} genau ein
     * weiteres an.
     */
    public void run(Listener listener) throws java.io.IOException {
        try {
            listener.resized(this.width, this.height);
            // Exactly one request is outstanding at a time; the next one is only sent after an
            // update has been painted.
            requestUpdate(false); // das erste Bild vollständig, nicht inkrementell
            while (!this.closed) {
                int type = in.readUnsignedByte();
                boolean updated = false;
                switch (type) {
                    case 0 -> { // FramebufferUpdate
                        framebufferUpdate(listener);
                        updated = true;
                    }
                    case 1 -> skipColourMap(); // SetColourMapEntries — unser Format ist wahre Farbe, die Karte wird übersprungen
                    case 2 -> listener.bell();
                    case 3 -> listener.cutText(readCutText());
                    default -> throw new IOException("Unbekannte VNC-Nachricht " + type);
                }
                if (updated) {
                    // Erst nach dem Malen das nächste inkrementelle Update anfordern.
                    requestUpdate(true);
                }
            }
        } catch (java.io.EOFException e) {
            if (!this.closed) {
                throw new java.io.IOException("Der VNC-Server hat die Verbindung beendet.");
            }
        } catch (java.net.SocketException e) {
            if (!this.closed) {
                throw new java.io.IOException("Die Verbindung zum VNC-Server ist abgebrochen: " + e.getMessage(), e);
            }
        } catch (java.io.IOException e) {
            if (!this.closed) {
                throw e;
            }
        } finally {
            // Whatever ends the loop also closes the socket, so pointer(), key() and cutText()
            // turn into no-ops afterwards.
            close();
        }
    }

    private void framebufferUpdate(Listener listener) throws java.io.IOException {
        in.readUnsignedByte(); // Füllbyte
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            int x = in.readUnsignedShort(), y = in.readUnsignedShort(), w = in.readUnsignedShort(), h = in.readUnsignedShort();
            int encoding = in.readInt();
            // In this pseudo-rectangle x and y carry no meaning; w and h are the new size. Later
            // rectangles of the same message paint into the new buffer.
            if (encoding == ENCODING_DESKTOP_SIZE) {
                // Kein Rechteck zu malen, sondern eine neue Bildgröße: der Puffer wird neu angelegt und das ganze Bild
                // noch einmal angefordert.
                resize(w, h);
                listener.resized(w, h);
                requestUpdate(false);
                continue;
            }
            // Ein Rechteck außerhalb des Bildschirms würde über den Puffer hinaus schreiben.
            if (x + w > this.width || y + h > this.height) {
                throw new IOException("VNC-Server schickt ein Rechteck außerhalb des Bildschirms.");
            }
            // Gemalt wird unter frameLock, damit die Anzeige kein halbes Rechteck abholt.
            synchronized (this.frameLock) {
                switch (encoding) {
                    case ENCODING_RAW -> raw(x, y, w, h);
                    case ENCODING_COPY_RECT -> copyRect(x, y, w, h);
                    case ENCODING_RRE -> rre(x, y, w, h);
                    case ENCODING_HEXTILE -> hextile(x, y, w, h);
                    case ENCODING_ZRLE -> zrle(x, y, w, h);
                    default -> throw new IOException("VNC-Server benutzt eine nicht angeforderte Kodierung " + encoding);
                }
            }
            // Empty rectangles are painted as nothing and are not reported.
            if (w > 0 && h > 0) {
                listener.updated(x, y, w, h);
            }
        }
    }

    private void resize(int newWidth, int newHeight) throws java.io.IOException {
        if (newWidth <= 0 || newHeight <= 0 || newWidth > MAX_DIMENSION || newHeight > MAX_DIMENSION) {
            throw new IOException("Ungültige Bildschirmgröße vom VNC-Server: " + newWidth + "×" + newHeight);
        }
        // image, pixels and the size are swapped together, so a drawer holding the lock never sees
        // a new image with the old size.
        synchronized (this.frameLock) {
            BufferedImage created = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
            // Writing to this array changes the image directly, without any copy step.
            this.pixels = ((DataBufferInt)created.getRaster().getDataBuffer()).getData();
            this.image = created;
            this.width = newWidth;
            this.height = newHeight;
        }
    }

    private void raw(int x, int y, int w, int h) throws java.io.IOException {
        byte[] row = new byte[w * 4];
        for (int line = 0; line < h; line++) {
            this.in.readFully(row);
            // Row-major index: row y + line, column x.
            int target = (y + line) * this.width + x;
            // Je Pixel vier Bytes: Blau, Grün, Rot, Füllbyte.
            for (int i = 0, p = 0; i < w; i++, p += 4) {
                // The top byte stays zero; TYPE_INT_RGB ignores it anyway.
                this.pixels[target + i] = (row[p] & 0xff) | ((row[p + 1] & 0xff) << 8) | ((row[p + 2] & 0xff) << 16);
            }
        }
    }

    private void copyRect(int x, int y, int w, int h) throws java.io.IOException {
        int sourceX = this.in.readUnsignedShort(), sourceY = this.in.readUnsignedShort();
        if (sourceX + w > this.width || sourceY + h > this.height) {
            throw new IOException("VNC-Server kopiert von außerhalb des Bildschirms.");
        }
        // Das Ziel darf die Quelle überschneiden (Fensterziehen!), die Zeilen werden darum je nach Richtung von unten oder oben gemalt.
        if (sourceY < y) {
            for (int line = h - 1; line >= 0; line--) {
                System.arraycopy(this.pixels, (sourceY + line) * this.width + sourceX, this.pixels, (y + line) * this.width + x, w);
            }
        } else {
            for (int line = 0; line < h; line++) {
                System.arraycopy(this.pixels, (sourceY + line) * this.width + sourceX, this.pixels, (y + line) * this.width + x, w);
            }
        }
    }

    private void rre(int x, int y, int w, int h) throws java.io.IOException {
        int subRects = this.in.readInt();
        fill(x, y, w, h, readPixel());
        for (int i = 0; i < subRects; i++) {
            int colour = readPixel();
            int sx = this.in.readUnsignedShort(), sy = this.in.readUnsignedShort(), sw = this.in.readUnsignedShort(), sh = this.in.readUnsignedShort();
            // Subrectangle coordinates are relative to the enclosing rectangle.
            if (sx + sw > w || sy + sh > h) {
                throw new IOException("Fehlerhafte RRE-Daten vom VNC-Server.");
            }
            fill(x + sx, y + sy, sw, sh, colour);
        }
    }

    private void hextile(int x, int y, int w, int h) throws java.io.IOException {
        // Background and foreground carry over from one tile to the next within a rectangle, and
        // start at 0 for each rectangle.
        int background = 0, foreground = 0;
        for (int ty = y; ty < y + h; ty += 16) {
            // Edge tiles are smaller: a width of 40 gives tiles 16, 16 and 8 wide.
            int th = Math.min(16, y + h - ty);
            for (int tx = x; tx < x + w; tx += 16) {
                int tw = Math.min(16, x + w - tx);
                int flags = this.in.readUnsignedByte();
                // A raw tile leaves the remembered background and foreground unchanged.
                if ((flags & 1) != 0) { // Raw-Kachel
                    raw(tx, ty, tw, th);
                    continue;
                }
                if ((flags & 2) != 0) {
                    background = readPixel();
                }
                if ((flags & 4) != 0) {
                    foreground = readPixel();
                }
                fill(tx, ty, tw, th, background);
                if ((flags & 8) != 0) {
                    int subRects = this.in.readUnsignedByte();
                    boolean coloured = (flags & 16) != 0;
                    for (int i = 0; i < subRects; i++) {
                        int colour = coloured ? readPixel() : foreground;
                        int xy = this.in.readUnsignedByte(), wh = this.in.readUnsignedByte();
                        // The first byte packs x and y as nibbles, the second packs width−1 and
                        // height−1. For example, wh = 0x3F gives 4 × 16.
                        int sx = xy >> 4, sy = xy & 0xf, sw = (wh >> 4) + 1, sh = (wh & 0xf) + 1;
                        if (sx + sw > tw || sy + sh > th) {
                            throw new IOException("Fehlerhafte Hextile-Daten vom VNC-Server.");
                        }
                        fill(tx + sx, ty + sy, sw, sh, colour);
                    }
                }
            }
        }
    }

    private void zrle(int x, int y, int w, int h) throws java.io.IOException {
        int length = this.in.readInt();
        // The compressed length is capped at 64 MiB (64 << 20 bytes).
        if (length < 0 || length > 64 << 20) {
            throw new IOException("Fehlerhafte ZRLE-Daten vom VNC-Server.");
        }
        byte[] compressed = new byte[length];
        this.in.readFully(compressed);
        // Ein Inflater für die ganze Verbindung: der zlib-Strom läuft über alle ZRLE-Rechtecke weiter.
        ByteArrayOutputStream inflated = new ByteArrayOutputStream(Math.max(1024, length * 4));
        byte[] chunk = new byte[65536];
        this.inflater.setInput(compressed);
        try {
            int n;
            do {
                n = this.inflater.inflate(chunk);
                // Zero means this rectangle's input is used up. The inflater keeps its state for
                // the next rectangle.
                if (n == 0) {
                    break; // nichts mehr zu entpacken
                }
                inflated.write(chunk, 0, n);
            } while (inflated.size() <= 1 << 28);
            if (inflated.size() > 1 << 28) {
                throw new IOException("Fehlerhafte ZRLE-Daten vom VNC-Server.");
            }
        } catch (java.util.zip.DataFormatException e) {
            throw new IOException("Fehlerhafte ZRLE-Daten vom VNC-Server.", e);
        }
        DataInputStream z = new DataInputStream(new java.io.ByteArrayInputStream(inflated.toByteArray()));
        try {
            zrleTiles(x, y, w, h, z);
        } catch (java.io.EOFException e) {
            // Die entpackten Daten reichen nicht für alle Kacheln.
            throw new IOException("Fehlerhafte ZRLE-Daten vom VNC-Server.", e);
        }
    }

    private void zrleTiles(int x, int y, int w, int h, DataInputStream z) throws java.io.IOException {
        // Seven bits of palette size allow at most 127 entries.
        int[] palette = new int[127];
        for (int ty = y; ty < y + h; ty += 64) {
            int th = Math.min(64, y + h - ty);
            for (int tx = x; tx < x + w; tx += 64) {
                int tw = Math.min(64, x + w - tx);
                int type = z.readUnsignedByte();
                // Type byte: bit 7 selects run-length mode, and the low seven bits give the
                // palette size.
                boolean runLength = (type & 0x80) != 0;
                int paletteSize = type & 0x7f;
                for (int i = 0; i < paletteSize; i++) {
                    palette[i] = readCompactPixel(z);
                }

                if (!runLength && paletteSize == 0) {
                    // Rohe Pixel im kompakten 3-Byte-Format.
                    for (int py = ty; py < ty + th; py++) {
                        int target = py * this.width + tx;
                        for (int i = 0; i < tw; i++) {
                            pixels[target + i] = readCompactPixel(z);
                        }
                    }
                } else if (!runLength && paletteSize == 1) {
                    // Die Einfarbkachel: übertragen wurde nur diese eine Farbe.
                    fill(tx, ty, tw, th, palette[0]);
                } else if (!runLength) {
                    // Gepackte Palettenindizes: 1, 2 oder 4 Bit je Pixel, höchstwertiges Bit zuerst, jede Zeile beginnt an
                    // einer Bytegrenze; mehr als 16 Farben sind hier nicht erlaubt.
                    int bits = paletteSize == 2 ? 1 : paletteSize <= 4 ? 2 : 4;
                    if (paletteSize <= 16) {
                        for (int py = ty; py < ty + th; py++) {
                            int target = py * this.width + tx;
                            int current = 0, available = 0;
                            for (int i = 0; i < tw; i++) {
                                // available resets per row, so leftover bits at the end of a row
                                // are skipped.
                                if (available == 0) {
                                    current = z.readUnsignedByte();
                                    available = 8;
                                }
                                available -= bits;
                                int index = (current >> available) & ((1 << bits) - 1);
                                pixels[target + i] = palette[index];
                            }
                        }
                    } else {
                        throw new IOException("Fehlerhafte ZRLE-Daten vom VNC-Server.");
                    }
                } else {
                    // Lauflängendaten.
                    int total = tw * th, filled = 0;
                    while (filled < total) {
                        int colour, run = 1;
                        if (paletteSize == 0) {
                            colour = readCompactPixel(z);
                            run = readRunLength(z);
                        } else {
                            int index = z.readUnsignedByte();
                            // A set high bit means a run length follows; otherwise the index
                            // stands for a single pixel.
                            if ((index & 0x80) != 0) {
                                run = readRunLength(z);
                            }
                            index &= 0x7f;
                            if (index >= paletteSize) {
                                throw new IOException("Fehlerhafte ZRLE-Daten vom VNC-Server.");
                            }
                            colour = palette[index];
                        }
                        if (filled + run > total) {
                            throw new IOException("Fehlerhafte ZRLE-Daten vom VNC-Server.");
                        }
                        for (int i = 0; i < run; i++, filled++) {
                            pixels[(ty + filled / tw) * this.width + tx + filled % tw] = colour;
                        }
                    }
                }
            }
        }
    }

    private static int readRunLength(DataInputStream z) throws java.io.IOException {
        // Run = 1 + the sum of the bytes read: the bytes 255, 4 give 260.
        int run = 1, value;
        do {
            value = z.readUnsignedByte();
            run += value;
        } while (value == 255); // 255 heißt: es folgt ein weiteres Byte
        return run;
    }

    /**
     * Ein Pixel im kompakten Format von drei Bytes: Blau, Grün, Rot.
     */
    private static int readCompactPixel(DataInputStream z) throws java.io.IOException {
        int b = z.readUnsignedByte(), g = z.readUnsignedByte(), r = z.readUnsignedByte();
        // Three bytes suffice because the depth is 24 bits.
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Ein Pixel im 32-Bit-Format: Blau, Grün, Rot, Füllbyte.
     */
    private int readPixel() throws java.io.IOException {
        int b = this.in.readUnsignedByte(), g = this.in.readUnsignedByte(), r = this.in.readUnsignedByte();
        this.in.readUnsignedByte(); // Füllbyte
        return (r << 16) | (g << 8) | b;
    }

    private void fill(int x, int y, int w, int h, int colour) {
        for (int line = y; line < y + h; line++) {
            int start = line * this.width + x;
            java.util.Arrays.fill(this.pixels, start, start + w, colour);
        }
    }

    private void skipColourMap() throws java.io.IOException {
        this.in.readUnsignedByte();
        this.in.readUnsignedShort(); // erste Farbe
        int colours = this.in.readUnsignedShort();
        // Each entry is three 16-bit values (6 bytes). The long multiplication avoids int
        // overflow.
        this.in.skipNBytes(colours * 6L);
    }

    private String readCutText() throws java.io.IOException {
        this.in.readFully(new byte[3]);
        // The mask reads the length as unsigned 32-bit. Anything above 1 MiB is skipped and
        // reported as "".
        long length = in.readInt() & 0xffffffffL;
        if (length > 1 << 20) {
            this.in.skipNBytes(length); // eine zu lange Zwischenablage wird verworfen
            return "";
        }
        byte[] text = new byte[(int)length];
        this.in.readFully(text);
        // Latin-1 ist die RFB-Festlegung.
        return new String(text, StandardCharsets.ISO_8859_1);
    }

    // ------------------------------------------------------------------
    // Was hinausgeht
    // ------------------------------------------------------------------

    private void requestUpdate(boolean incremental) throws java.io.IOException {
        // The same monitor as send(), so key and mouse messages from other threads never
        // interleave with an update request.
        synchronized (this.out) {
            this.out.writeByte(3);
            this.out.writeByte(incremental ? 1 : 0);
            this.out.writeShort(0);
            this.out.writeShort(0);
            // Always requests the whole screen; 16384 fits into an unsigned short.
            this.out.writeShort(this.width);
            this.out.writeShort(this.height);
            this.out.flush();
        }
    }

    /**
     * Sendet Mausposition und -tasten; die Position wird auf den Bildschirm begrenzt.
     *
     * @param buttonMask die gedrückten Maustasten, je Taste ein Bit
     */
    public void pointer(int x, int y, int buttonMask) {
        send(() -> {
            this.out.writeByte(5);
            this.out.writeByte(buttonMask & 0xff);
            // Clamped to 0..width−1 and 0..height−1, so the position never lies outside the
            // screen.
            this.out.writeShort(Math.max(0, Math.min(this.width - 1, x)));
            this.out.writeShort(Math.max(0, Math.min(this.height - 1, y)));
        });
    }

    /**
     * Setzt die Zwischenablage des Servers (Latin-1).
     */
    public void cutText(String text) {
        // CRLF becomes LF. Characters outside Latin-1 are replaced by the charset's replacement
        // byte.
        byte[] bytes = text.replace("\r\n", "\n").getBytes(StandardCharsets.ISO_8859_1);
        send(() -> {
            this.out.writeByte(6);
            this.out.write(new byte[3]);
            this.out.writeInt(bytes.length);
            this.out.write(bytes);
        });
    }

    /**
     * Eine Taste drücken oder loslassen — {@code keysym} nach der X11-Festlegung.
     */
    public void key(int keysym, boolean down) {
        send(() -> {
            this.out.writeByte(4);
            this.out.writeByte(down ? 1 : 0);
            this.out.writeShort(0);
            this.out.writeInt(keysym);
        });
    }

    private void send(Write write) {
        // After close the input is silently dropped.
        if (this.closed) {
            return;
        }
        try {
            synchronized (this.out) {
                write.run();
                this.out.flush();
            }
        } catch (java.io.IOException e) {
            // Ein Schreibfehler beendet die Verbindung.
            close();
        }
    }

    // Ein Schreibvorgang, der IOException werfen darf.
    private interface Write {
        void run() throws java.io.IOException;
    }

    // ------------------------------------------------------------------

    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        this.closed = true;
        try {
            this.socket.close();
        } catch (IOException ignored) {
        }
    }
}
