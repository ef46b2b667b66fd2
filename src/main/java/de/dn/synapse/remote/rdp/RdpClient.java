package de.dn.synapse.remote.rdp;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A Remote Desktop client: TPKT and X.224 for the transport, TLS with optional
 * NLA (CredSSP) for the security, MCS for the channels and then the share
 * control/data PDUs carrying the bitmap updates.
 *
 * <p>The handshake runs X.224 negotiation → TLS (→ CredSSP when NLA was agreed)
 * → MCS connect → attach user and channel joins → Client Info → licensing →
 * Demand/Confirm Active → finalisation. A licence request is answered with a
 * "no licence" error alert; if the server insists on a CAL exchange, the
 * connection fails with {@link #NO_LICENSING}. Everything sent over TLS is
 * framed as an MCS Send Data Request.
 */
public final class RdpClient implements AutoCloseable {

    // --- Protocol values (MS-RDPBCGR) ---

    /** TLS security. */
    private static final int PROTOCOL_SSL = 0x1;
    /** CredSSP/NLA. */
    private static final int PROTOCOL_HYBRID = 0x2;

    private static final int NEGOTIATION_RESPONSE = 0x02;
    private static final int NEGOTIATION_FAILURE = 0x03;

    /* MCS domain PDUs */
    private static final int MCS_ERECT_DOMAIN_REQUEST = 1;
    private static final int MCS_DISCONNECT_PROVIDER_ULTIMATUM = 8;
    private static final int MCS_ATTACH_USER_REQUEST = 10;
    private static final int MCS_ATTACH_USER_CONFIRM = 11;
    private static final int MCS_CHANNEL_JOIN_REQUEST = 14;
    private static final int MCS_CHANNEL_JOIN_CONFIRM = 15;
    private static final int MCS_SEND_DATA_REQUEST = 25;
    private static final int MCS_SEND_DATA_INDICATION = 26;

    private static final int MCS_USER_BASE = 1001;
    /** Server channel id, used as originator in Confirm Active and Synchronize. */
    private static final int SERVER_CHANNEL = 1002;

    /* Flags of the security header */
    /** Security header flag of the Client Info PDU. */
    private static final int SEC_INFO_PKT = 0x0040;
    /** Security header flag of licensing PDUs. */
    private static final int SEC_LICENSE_PKT = 0x0080;

    /* Share control PDU types */
    private static final int PDU_DEMAND_ACTIVE = 0x1;
    private static final int PDU_CONFIRM_ACTIVE = 0x3;
    private static final int PDU_DEACTIVATE_ALL = 0x6;
    private static final int PDU_DATA = 0x7;
    private static final int PDU_SERVER_REDIRECT = 0xA;

    /* Share data PDU types */
    private static final int DATA_UPDATE = 0x02;
    private static final int DATA_CONTROL = 0x14;
    private static final int DATA_INPUT = 0x1C;
    private static final int DATA_SYNCHRONIZE = 0x1F;
    private static final int DATA_FONT_LIST = 0x27;
    private static final int DATA_FONT_MAP = 0x28;
    private static final int DATA_SET_ERROR_INFO = 0x2F;

    /* Update types */
    private static final int UPDATE_BITMAP = 0x1;
    private static final int UPDATE_PALETTE = 0x2;

    /* Bitmap data flags */
    private static final int BITMAP_COMPRESSION = 0x0001;
    private static final int NO_BITMAP_COMPRESSION_HDR = 0x0400;

    /* Bitmap capability set type. */
    private static final int CAPABILITY_BITMAP = 0x0002;

    /* Fast-path update fragmentation */
    private static final int FASTPATH_FRAGMENT_SINGLE = 0x0;
    private static final int FASTPATH_FRAGMENT_LAST = 0x1;
    private static final int FASTPATH_FRAGMENT_FIRST = 0x2;
    /** Compressed flag of the fast-path update header (we have agreed none). */
    private static final int PACKET_COMPRESSED = 0x20;

    /* Input event types */
    private static final int INPUT_SYNC = 0x0000;
    private static final int INPUT_SCANCODE = 0x0004;
    private static final int INPUT_UNICODE = 0x0005;
    private static final int INPUT_MOUSE = 0x8001;

    /* Keyboard event flags */
    private static final int KBDFLAGS_EXTENDED = 0x0100;
    private static final int KBDFLAGS_EXTENDED1 = 0x0200;
    private static final int KBDFLAGS_RELEASE = 0x8000;

    /* Mouse event flags */
    private static final int PTRFLAGS_WHEEL = 0x0200;
    /** Negative wheel rotation. */
    private static final int PTRFLAGS_WHEEL_NEGATIVE = 0x0100;
    private static final int PTRFLAGS_MOVE = 0x0800;
    private static final int PTRFLAGS_DOWN = 0x8000;
    private static final int PTRFLAGS_LEFT = 0x1000;
    private static final int PTRFLAGS_RIGHT = 0x2000;
    private static final int PTRFLAGS_MIDDLE = 0x4000;

    /* Licensing PDU types (MS-RDPELE) and codes. */
    private static final int LICENSE_REQUEST = 0x01;
    private static final int LICENSE_PLATFORM_CHALLENGE = 0x02;
    private static final int LICENSE_NEW = 0x03;
    private static final int LICENSE_UPGRADE = 0x04;
    private static final int LICENSE_ERROR_ALERT = 0xFF;
    /** Error alert code: the client's licence is valid. */
    private static final int LICENSE_STATUS_VALID_CLIENT = 7;

    /* Error code and state transition sent in reply to a licence request. */
    private static final int LICENSE_ERR_NO_LICENSE = 0x02;
    private static final int LICENSE_TOTAL_ABORT = 0x01;

    /** Largest accepted desktop dimension. */
    private static final int MAX_DIMENSION = 8192;
    /** Cap of decoded pixels per update: a defective RLE stream must not reserve memory. */
    private static final int MAX_BITMAP_PIXELS = 4_194_304;

    private static final int CONNECT_TIMEOUT_MILLIS = 8_000;
    /** Timeout for the whole handshake; afterwards reads have no timeout. */
    private static final int HANDSHAKE_TIMEOUT_MILLIS = 20_000;

    private static final String NO_LICENSING =
            "Der Rechner verlangt eine Terminaldienste-Lizenz (CAL) für diesen Client; " +
            "die Lizenzaushandlung wird nicht unterstützt.";

    /**
     * Connection parameters. The colour depth is one of 8, 15, 16, 24 or 32; the
     * keyboard layout is a KLID. A {@code null} {@code certificates} accepts every
     * certificate.
     */
    public record Options(String host, int port, String user, String domain,
                          String password, int width, int height, int colourDepth,
                          int keyboardLayout, CertificateCheck certificates) {

        public Options {
            if (user == null) {
                user = "";
            }
            user = user.trim();
            if (domain == null) {
                domain = "";
            }
            domain = domain.trim();
            if (password == null) {
                password = "";
            }
            /* A user given as `domain\name` fills the domain when no domain is set. */
            int backslash = user.indexOf('\\');
            if (domain.isEmpty() && backslash > 0) {
                domain = user.substring(0, backslash);
                user = user.substring(backslash + 1);
            }
            /* Clamp the desktop size; the width is rounded down to a multiple of four. */
            width = Math.max(640, Math.min(MAX_DIMENSION, width)) & ~3;
            height = Math.max(480, Math.min(MAX_DIMENSION, height));
            if (colourDepth != 8 && colourDepth != 15
                    && colourDepth != 16 && colourDepth != 32) {
                colourDepth = 24;
            }
        }
    }

    /**
     * Test hook receiving each raw bitmap update before decoding. Never set during
     * normal operation.
     */
    @FunctionalInterface
    interface BitmapTap {
        void bitmap(boolean fastPath, int bitsPerPixel, int width, int height,
                    int flags, byte[] data);
    }

    static volatile BitmapTap bitmapTap;

    /** Receives framebuffer size changes and updates. */
    public interface Listener {
        void resized(int newWidth, int newHeight);

        void updated(int x, int y, int updateWidth, int updateHeight);
    }

    /**
     * Acknowledges a server certificate. {@code identifier} is the location as
     * `host:port`, {@code fingerprint} the SHA-256 in the readable form
     * `SHA256:a1:b2:...`. Returns {@code true} for a certificate that is still
     * known or gets accepted.
     */
    public interface CertificateCheck {
        boolean accept(String identifier, String fingerprint);
    }

    private final Object frameLock = new Object();
    private final Object pointerLock = new Object();
    private final Object writeLock = new Object();
    private final SecureRandom random = new SecureRandom();
    /** The 256-entry colour table — loaded via palette updates. */
    private final int[] palette = new int[256];

    private final Options options;
    private final Socket socket;

    private DataInputStream in;
    private OutputStream out;
    /** `TLS` or `TLS + NLA` — to display afterwards. */
    private String security = "";
    /** {@code SHA256:...} of the server certificate of the session. */
    private String fingerprint = "";

    private int userChannel;
    private int ioChannel;
    /** Share id from Demand Active, required in every share data PDU. */
    private int shareId;
    private boolean licensed;
    private boolean licenseRequested;
    private volatile boolean active;
    private boolean finalised;
    private boolean everActive;
    /** Last code from a Set Error Info PDU. */
    private int errorInfo;
    private volatile boolean closed;

    private Listener listener;
    private volatile BufferedImage image;
    private int[] pixels;
    private volatile int width;
    private volatile int height;

    /** Last sent mouse button mask (to detect changes). */
    private int pointerMask;
    /** Last sent mouse position, to skip repeated moves. */
    private int pointerX = -1;
    private int pointerY = -1;

    private RdpClient(Options options, Socket socket) {
        this.options = options;
        this.socket = socket;
        for (int i = 0; i < 256; i++) {
            palette[i] = ((i >> 5) * 255 / 7 << 16) | ((i >> 2 & 7) * 255 / 7 << 8)
                    | (i & 3) * 255 / 3;
        }
    }

    /**
     * Establish, verify and start a RDP session with the default handshake timeout.
     *
     * @throws IOException If no connection can be established, the handshake fails
     *                     or the server is not suitable.
     */
    public static RdpClient connect(Options options) throws IOException {
        return connect(options, HANDSHAKE_TIMEOUT_MILLIS);
    }

    /** Variant with a custom handshake timeout. */
    static RdpClient connect(Options options, int handshakeTimeoutMillis) throws IOException {
        String where = options.host() + ":" + options.port();
        Socket socket = new Socket();
        RdpClient client = new RdpClient(options, socket);
        try {
            socket.connect(new InetSocketAddress(options.host(), options.port()),
                    CONNECT_TIMEOUT_MILLIS);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            /* Timeout only during the handshake: a silent server must not block it
               forever. */
            socket.setSoTimeout(handshakeTimeoutMillis);
            client.handshake();
            /* Within a session, the limit lapses — a terminal server may remain silent. */
            socket.setSoTimeout(0);
            return client;
        } catch (IOException | RuntimeException e) {
            client.closed = true;
            client.closeSocket();
            if (e instanceof SocketTimeoutException) {
                throw new IOException("Keine Antwort von " + where, e);
            }
            if (e instanceof ConnectException || e instanceof UnknownHostException
                    || e instanceof NoRouteToHostException) {
                throw new IOException("Keine Verbindung zu " + where + ": " + e.getMessage(), e);
            }
            if (e instanceof SSLException) {
                throw new IOException("Die TLS-Verbindung zu " + where
                        + " kam nicht zustande: " + e.getMessage(), e);
            }
            if (e instanceof EOFException || e instanceof SocketException) {
                throw new IOException(client.endMessage(
                        "Der Rechner hat die Verbindung beim Aufbau beendet."), e);
            }
            throw e instanceof IOException io ? io : new IOException(e.toString(), e);
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Current framebuffer. Read access by the display only in {@link #frameLock}. */
    public BufferedImage image() {
        return image;
    }

    /** The mutex under which the image needs to be painted. */
    public Object frameLock() {
        return frameLock;
    }

    /** Security protocol achieved, so `TLS` or `TLS + NLA`. */
    public String security() {
        return security;
    }

    /** {@code SHA256:a1:b2:...} of the server certificate. */
    public String fingerprint() {
        return fingerprint;
    }

    // --- Handshake ---

    private void handshake() throws IOException {
        /* NLA is offered only when a user name is present. */
        int protocol = negotiate();
        startTls();
        if (protocol == PROTOCOL_HYBRID) {
            Certificate certificate = ((SSLSocket) currentSocket).getSession()
                    .getPeerCertificates()[0];
            CredSsp.authenticate(in, out,
                    CredSsp.subjectPublicKey(certificate.getPublicKey().getEncoded()),
                    options.user(), options.domain(), options.password(),
                    options.host(), random);
            security = "TLS + NLA";
        } else {
            security = "TLS";
        }
        sendX224(McsConnect.connectInitial(new McsConnect.Client(options.width(),
                options.height(), options.colourDepth(), options.keyboardLayout(),
                "Synapse", protocol)));
        McsConnect.Server server = McsConnect.parseConnectResponse(readX224());
        if (server.encryptionMethod() != 0 || server.encryptionLevel() != 0) {
            throw new IOException("Der Rechner verlangt zusätzlich die alte RDP-Verschlüsselung; "
                    + "das wird nicht unterstützt.");
        }
        ioChannel = server.ioChannel();

        /* MCS Erect Domain Request and Attach User Request, then wait for the user
           channel assignment. */
        sendX224(new byte[]{MCS_ERECT_DOMAIN_REQUEST << 2, 1, 0, 1, 0});
        sendX224(new byte[]{MCS_ATTACH_USER_REQUEST << 2});

        ByteReader attached = readX224();
        if ((attached.u8() >> 2) != MCS_ATTACH_USER_CONFIRM || attached.u8() != 0) {
            throw new IOException("Der Rechner lehnt die Sitzung ab (MCS Attach User).");
        }
        userChannel = attached.u16be() + MCS_USER_BASE;
        joinChannel(userChannel);
        joinChannel(ioChannel);

        sendClientInfo();

        /* Process licensing, Demand Active and finalisation until the session is
           active and the font map has arrived. */
        while (!active || !finalised) {
            receive();
        }
    }

    /**
     * X.224 Connection Request/Confirm: client and server agree on a security protocol.
     * Offers TLS always and NLA only if a user name is present.
     */
    private int negotiate() throws IOException {
        boolean credentials = !options.user().isEmpty();
        int requested = PROTOCOL_SSL | (credentials ? PROTOCOL_HYBRID : 0);
        byte[] cookie = cookie();
        ByteWriter w = new ByteWriter();
        int length = 6 /* X.224 head without length indicator */ + cookie.length + 8;
        w.u8(0x03).u8(0).u16be(5 + length);
        w.u8(length).u8(0xE0).u16(0).u16(0).u8(0);
        w.bytes(cookie);
        w.u8(1).u8(0).u16(8).u32(requested); // RDP Negotiation Request (TYPE_RDP = 1).

        OutputStream plainOut = socket.getOutputStream();
        plainOut.write(w.toByteArray());
        plainOut.flush();

        InputStream plainIn = socket.getInputStream();
        byte[] header = plainIn.readNBytes(4);
        if (header.length < 4) {
            throw new EOFException();
        }
        int total = (header[2] & 0xFF) << 8 | header[3] & 0xFF;
        if (header[0] != 0x03 || total < 11 || total > 1024) {
            throw new IOException("Dort antwortet kein RDP-Server.");
        }
        byte[] body = plainIn.readNBytes(total - 4);
        if (body.length < total - 4) {
            throw new EOFException();
        }
        ByteReader r = new ByteReader(body);
        r.u8();                    // LI.
        if (r.u8() != 0xD0) {      // Connection Confirm.
            throw new IOException("Dort antwortet kein RDP-Server.");
        }
        r.skip(5);
        if (r.remaining() < 8) {   // No negotiation response.
            throw new IOException(RdpMessages.negotiationFailure(2, credentials));
        }
        int type = r.u8();
        r.u8();
        r.u16();
        int value = r.u32();
        if (type == NEGOTIATION_FAILURE) {
            throw new IOException(RdpMessages.negotiationFailure(value, credentials));
        }
        if (type != NEGOTIATION_RESPONSE || (value != PROTOCOL_SSL && value != PROTOCOL_HYBRID)
                || (value & requested) == 0) {
            throw new IOException(value == 0
                    ? RdpMessages.negotiationFailure(2, credentials)
                    : "Der Rechner wählt ein Sicherheitsverfahren, das nicht angeboten wurde ("
                    + value + ").");
        }
        return value;
    }

    /**
     * An "mstshash" cookie with the logon name, reduced to safe characters and
     * truncated to nine characters.
     */
    private byte[] cookie() {
        String name = options.user().replaceAll("[^A-Za-z0-9._-]", "");
        if (name.isEmpty()) {
            return new byte[0];
        }
        return ("Cookie: mstshash=" + name.substring(0, Math.min(9, name.length())) + "\r\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    /** Upgrade to TLS; first the server certificate is checked, then read/write set up. */
    private void startTls() throws IOException {
        SSLSocket tls;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            /* Servers often have no recognised certificate chain — the fingerprint is
               the test. */
            context.init(null, new TrustManager[]{new AcceptAll()}, random);
            tls = (SSLSocket) context.getSocketFactory()
                    .createSocket(socket, options.host(), options.port(), true);
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS ist in dieser Java-Laufzeit nicht verfügbar: "
                    + e.getMessage(), e);
        }
        tls.setUseClientMode(true);
        tls.startHandshake();
        currentSocket = tls;

        Certificate[] chain = tls.getSession().getPeerCertificates();
        if (chain.length == 0) {
            throw new IOException("Der Rechner hat kein Zertifikat gezeigt.");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
            StringBuilder text = new StringBuilder("SHA256");
            for (byte b : digest) {
                text.append(':').append(String.format("%02x", b));
            }
            fingerprint = text.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException("Das Zertifikat des Rechners ist nicht lesbar: "
                    + e.getMessage(), e);
        }

        String hostAndPort = options.host() + ":" + options.port();
        if (options.certificates() != null
                && !options.certificates().accept(hostAndPort, fingerprint)) {
            throw new IOException("Der Rechner " + hostAndPort + " zeigt ein anderes Zertifikat "
                    + "als beim ersten Mal. Ist das beabsichtigt (Windows erneuert sein "
                    + "Zertifikat etwa halbjährlich), den Eintrag unter rdp/knownHosts in "
                    + "der Registry löschen.");
        }
        in = new DataInputStream(new BufferedInputStream(tls.getInputStream(), 65536));
        out = new BufferedOutputStream(tls.getOutputStream(), 8192);
    }

    /** Trust manager accepting every certificate; the fingerprint check replaces chain validation. */
    private static final class AcceptAll extends X509ExtendedTrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private interface Write {
        void run() throws IOException;
    }

    private void joinChannel(int channel) throws IOException {
        ByteWriter w = new ByteWriter();
        w.u8(MCS_CHANNEL_JOIN_REQUEST << 2).u16be(userChannel - MCS_USER_BASE).u16be(channel);
        sendX224(w.toByteArray());
        ByteReader confirm = readX224();
        if ((confirm.u8() >> 2) != MCS_CHANNEL_JOIN_CONFIRM || confirm.u8() != 0) {
            throw new IOException("Der Rechner lehnt die Sitzung ab (MCS Channel Join).");
        }
    }

    // --- Client Info ---

    private void sendClientInfo() throws IOException {
        final int MOUSE = 0x1, DISABLE_CTRL_ALT_DEL = 0x2, AUTO_LOGON = 0x8, UNICODE = 0x10,
                MAXIMIZE_SHELL = 0x20, LOGON_NOTIFY = 0x40, ENABLE_WINDOWS_KEY = 0x0100,
                LOGON_ERRORS = 0x10000, MOUSE_HAS_WHEEL = 0x00020000,
                NO_AUDIO_PLAYBACK = 0x00080000;
        int flags = MOUSE | DISABLE_CTRL_ALT_DEL | LOGON_NOTIFY | LOGON_ERRORS
                | MOUSE_HAS_WHEEL | NO_AUDIO_PLAYBACK | UNICODE
                | MAXIMIZE_SHELL | ENABLE_WINDOWS_KEY;
        if (!options.user().isEmpty() && !options.password().isEmpty()) {
            flags |= AUTO_LOGON;
        }
        byte[] domain = options.domain().getBytes(StandardCharsets.UTF_16LE);
        byte[] user = options.user().getBytes(StandardCharsets.UTF_16LE);
        byte[] password = options.password().getBytes(StandardCharsets.UTF_16LE);
        byte[] address = (socket.getLocalAddress().getHostAddress() + "\u0000")
                .getBytes(StandardCharsets.UTF_16LE);
        byte[] directory = "C:\\Windows\\System32\\mstscax.dll\u0000"
                .getBytes(StandardCharsets.UTF_16LE);
        if (domain.length > 510 || user.length > 510 || password.length > 510) {
            throw new IOException("Benutzer, Domäne oder Kennwort sind zu lang.");
        }
        ByteWriter w = new ByteWriter();
        w.u16(SEC_INFO_PKT).u16(0);          // Security header (without SEC_EXCHANGE).
        w.u32(0);                            // codePage.
        w.u32(flags);
        w.u16(domain.length).u16(user.length).u16(password.length).u16(0).u16(0);
        w.bytes(domain).u16(0);
        w.bytes(user).u16(0);
        w.bytes(password).u16(0);
        w.u16(0);                            // alternateShell.
        w.u16(0);                            // workingDir.
        w.u16(socket.getLocalAddress() instanceof Inet6Address ? 0x17 : 0x2);
        w.u16(address.length).bytes(address);
        w.u16(directory.length).bytes(directory);
        int bias = -TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        w.u32(bias).zeros(64).zeros(16).u32(0).zeros(64).zeros(16).u32(0);
        w.u32(0);                            // clientSessionId.
        w.u32(0x7);                          // Performance flags: no wallpaper, full-window drag or menu animations.
        w.u16(0);                            // No auto-reconnect cookie.
        sendData(w.toByteArray());
    }

    // --- Receiver loop ---

    /**
     * Receives updates until the session ends. Returns after {@link #close()};
     * throws on an unexpected end.
     */
    public void run(Listener listener) throws IOException {
        this.listener = listener;
        try {
            listener.resized(width, height);
            while (!closed) {
                receive();
            }
        } catch (EOFException e) {
            if (!closed) {
                throw new IOException(endMessage("Der Rechner hat die Verbindung beendet."));
            }
        } catch (SocketException | SSLException e) {
            if (!closed) {
                throw new IOException(endMessage("Die Verbindung zum Rechner ist abgebrochen: "
                        + e.getMessage()), e);
            }
        } catch (IOException e) {
            if (!closed) {
                throw e;
            }
        } finally {
            close();
        }
    }

    /** More expressive end message. */
    private String endMessage(String fallback) {
        if (errorInfo != 0) {
            return RdpMessages.errorInfo(errorInfo);
        }
        if (licenseRequested && !everActive) {
            return NO_LICENSING;
        }
        return fallback;
    }

    private void receive() throws IOException {
        int first = in.readUnsignedByte();
        if (first == 0x03) {
            /* Slow-path PDUs (e.g. Disconnect-Provider-Ultimatum) come as X.224. */
            slowPath(readX224Body());
            return;
        }
        if ((first & 0x03) != 0) { // Fast-path output action must be 0.
            throw malformed();
        }
        if ((first & 0xC0) != 0) {
            throw new IOException("Der Rechner schickt verschlüsselte Bilddaten, obwohl "
                    + "TLS vereinbart ist.");
        }
        int length = in.readUnsignedByte();
        int headerLength = 2;
        if ((length & 0x80) != 0) {
            length = (length & 0x7F) << 8 | in.readUnsignedByte();
            headerLength = 3;
        }
        if (length < headerLength) {
            throw malformed();
        }
        byte[] body = new byte[length - headerLength];
        in.readFully(body);
        fastPath(new ByteReader(body));
    }

    /** X.224 Data TPDU: reader positioned after the X.224 header. */
    private ByteReader readX224() throws IOException {
        if (in.readUnsignedByte() != 0x03) {
            throw malformed();
        }
        return readX224Body();
    }

    private ByteReader readX224Body() throws IOException {
        in.readUnsignedByte(); // Reserved.
        int length = in.readUnsignedShort();
        if (length < 7) {
            throw malformed();
        }
        byte[] body = new byte[length - 4];
        in.readFully(body);
        ByteReader r = new ByteReader(body);
        int headerLength = r.u8();
        r.skip(headerLength);
        return r;
    }

    private void slowPath(ByteReader r) throws IOException {
        if (r.remaining() == 0) {
            return;
        }
        int choice = r.u8() >> 2;
        if (choice == MCS_DISCONNECT_PROVIDER_ULTIMATUM) {
            throw new IOException(endMessage("Der Rechner hat die Sitzung beendet."));
        }
        if (choice != MCS_SEND_DATA_INDICATION) {
            return;
        }
        r.skip(2);                           // Initiator.
        int channel = r.u16be();
        r.u8();                              // Segmentation.
        int length = r.perLength();
        ByteReader data = r.slice(Math.min(length, r.remaining()));
        if (channel == ioChannel) {
            sharePdus(data);
        }
    }

    private void sharePdus(ByteReader r) throws IOException {
        /* Licensing PDUs come with a security header (flags followed by a zero word),
           share control PDUs do not. The distinguishing feature is the security flag
           SEC_LICENSE_PKT; a second word of 0x0011 (Demand Active pduType) marks a
           share control header instead. */
        if (!licensed && r.remaining() >= 8) {
            byte[] bytes = r.array();
            int position = r.position();
            int flags = (bytes[position] & 0xFF) | (bytes[position + 1] & 0xFF) << 8;
            int second = (bytes[position + 2] & 0xFF) | (bytes[position + 3] & 0xFF) << 8;
            if ((flags & SEC_LICENSE_PKT) != 0 && second != 0x0011) {
                r.skip(4);
                license(r);
                return;
            }
        }
        while (r.remaining() >= 4) {
            int totalLength = r.u16();
            if (totalLength == 0x8000) {
                /* Flow control PDU: skip the rest of it. */
                r.skip(Math.min(6, r.remaining()));
                continue;
            }
            int type = r.u16() & 0xF;
            if (totalLength < 4) {
                throw malformed();
            }
            ByteReader body = r.slice(Math.min(totalLength - 4, r.remaining()));
            switch (type) {
                case PDU_DEMAND_ACTIVE -> {
                    body.skip(2); // pduSource.
                    demandActive(body);
                }
                case PDU_DEACTIVATE_ALL -> active = false;
                case PDU_DATA -> {
                    body.skip(2); // pduSource.
                    dataPdu(body);
                }
                case PDU_SERVER_REDIRECT -> throw new IOException("Der Rechner leitet auf einen "
                        + "anderen Rechner um (Sitzungsbroker); das wird nicht unterstützt.");
                default -> {
                }
            }
        }
    }

    /**
     * Licensing PDUs (MS-RDPELE). A licence request is answered with an error alert
     * stating that no licence is present; a valid-client alert or a new/upgraded
     * licence ends licensing.
     */
    private void license(ByteReader r) throws IOException {
        int type = r.u8();
        r.u8();              // Flags.
        r.u16();             // wMsgSize.
        switch (type) {
            case LICENSE_REQUEST -> {
                licenseRequested = true;
                ByteWriter w = new ByteWriter();
                w.u16(SEC_LICENSE_PKT).u16(0);
                w.u8(0xFF).u8(3).u16(16);                    // Error alert, preamble version 3, size.
                w.u32(2).u32(1);                             // ERR_NO_LICENSE, TOTAL_ABORT.
                w.u16(4).u16(0);                             // Empty error blob.
                sendData(w.toByteArray());
            }
            /* A platform challenge means the server insists on a CAL exchange. */
            case LICENSE_PLATFORM_CHALLENGE -> throw new IOException(NO_LICENSING);
            case LICENSE_NEW, LICENSE_UPGRADE -> licensed = true;
            case LICENSE_ERROR_ALERT -> {
                int code = r.u32();
                if (code != LICENSE_STATUS_VALID_CLIENT) {
                    throw new IOException("Der Rechner meldet einen Lizenzfehler (Code "
                            + code + ").");
                }
                licensed = true;
            }
            default -> throw new IOException(
                    "Unbekannte Lizenznachricht vom Rechner (" + type + ").");
        }
    }

    /** Reads the share id and desktop size, then answers with Confirm Active and the finalisation PDUs. */
    private void demandActive(ByteReader r) throws IOException {
        licensed = true; // Licensing is over once Demand Active arrives.
        shareId = r.u32();
        int sourceLength = r.u16();
        r.u16();              // combinedCapabilitiesLength.
        r.skip(sourceLength);
        int count = r.u16();
        r.u16();              // Pad.

        int newWidth = options.width();
        int newHeight = options.height();
        for (int i = 0; i < count && r.remaining() >= 4; i++) {
            int type = r.u16();
            int length = r.u16();
            if (length < 4) {
                throw malformed();
            }
            ByteReader capability = r.slice(Math.min(length - 4, r.remaining()));
            if (type == CAPABILITY_BITMAP && capability.remaining() >= 12) {
                capability.skip(8); // preferredBitsPerPixel, receive1/4/8BitPerPixel.
                newWidth = capability.u16();
                newHeight = capability.u16();
            }
        }
        /* The server may set the session size itself via the bitmap capability. */
        if (newWidth != width || newHeight != height) {
            resize(newWidth, newHeight);
            if (listener != null) {
                listener.resized(newWidth, newHeight);
            }
        }

        Capabilities capabilities = Capabilities.client(width, height,
                options.colourDepth(), options.keyboardLayout());
        byte[] source = {'M', 'S', 'T', 'S', 'C', 0};
        byte[] sets = capabilities.bytes();
        ByteWriter w = new ByteWriter();
        w.u32(shareId).u16(SERVER_CHANNEL).u16(source.length).u16(sets.length + 4);
        w.bytes(source).u16(capabilities.count()).u16(0).bytes(sets);
        sendShareControl(PDU_CONFIRM_ACTIVE, w.toByteArray());

        /* Session finalisation in the common order: Synchronise, Cooperate, then
           Request Control, then the font list. */
        sendShareData(DATA_SYNCHRONIZE, new ByteWriter().u16(1).u16(SERVER_CHANNEL).toByteArray());
        sendShareData(DATA_CONTROL, new ByteWriter().u16(0x4).u16(0).u32(0).toByteArray());
        sendShareData(DATA_CONTROL, new ByteWriter().u16(0x1).u16(0).u32(0).toByteArray());
        sendShareData(DATA_FONT_LIST, new ByteWriter().u16(0).u16(0).u16(0x3).u16(0x32).toByteArray());
        active = true;
        finalised = false;
        everActive = true;
    }

    private void dataPdu(ByteReader r) throws IOException {
        r.skip(8); // shareId, pad, streamId, uncompressedLength.
        int type = r.u8();
        int compression = r.u8();
        r.u16();             // compressedLength.
        if ((compression & 0x20) != 0) {
            /* No compression was agreed; compressed data would be misread. */
            throw new IOException("Der Rechner komprimiert Daten, obwohl das nicht vereinbart ist.");
        }
        switch (type) {
            case DATA_UPDATE -> update(r, false);
            case DATA_FONT_MAP -> finalised = true;
            case DATA_SET_ERROR_INFO -> errorInfo = r.u32();
            default -> {
            }
        }
    }

    private void fastPath(ByteReader r) throws IOException {
        while (r.remaining() >= 3) {
            int header = r.u8();
            int code = header & 0xF;
            int fragmentation = header >> 4 & 0x3;
            if (((header >> 6) & 0x3) == 0x2) {
                if ((r.u8() & PACKET_COMPRESSED) != 0) {
                    throw new IOException("Der Rechner komprimiert Daten, obwohl das nicht vereinbart ist.");
                }
            }
            ByteReader data = r.slice(r.u16());
            if (fragmentation == FASTPATH_FRAGMENT_SINGLE) {
                fastPathUpdate(code, data);
                continue;
            }
            if (fragmentation == FASTPATH_FRAGMENT_FIRST) {
                fragments = new ByteArrayOutputStream(65536);
                fragmentCode = code;
            } else if (fragments == null || fragmentCode != code) {
                throw malformed();
            }
            /* Cap: a defective fragment stream must not let the buffer grow without
               limit. */
            if (fragments.size() + data.remaining() > 1 << 20) {
                throw new IOException("Der Rechner schickt eine größere Bildaktualisierung als vereinbart.");
            }
            fragments.writeBytes(data.bytes(data.remaining()));
            if (fragmentation == FASTPATH_FRAGMENT_LAST) {
                byte[] whole = fragments.toByteArray();
                fragments = null;
                fastPathUpdate(code, new ByteReader(whole));
            }
        }
    }

    /** Buffer for fragmented fast-path updates. */
    private ByteArrayOutputStream fragments;
    private int fragmentCode;

    private void fastPathUpdate(int code, ByteReader data) throws IOException {
        if (code == UPDATE_BITMAP || code == UPDATE_PALETTE) {
            update(data, true);
        }
    }

    /** Decode bitmap and palette updates; other update types are ignored. */
    private void update(ByteReader r, boolean fastPath) throws IOException {
        int type = r.u16();
        if (type == UPDATE_BITMAP) {
            bitmaps(r, fastPath);
        } else if (type == UPDATE_PALETTE) {
            r.u16(); // Pad.
            int colours = r.u32();
            if (colours < 0 || colours > 256) {
                throw malformed();
            }
            for (int i = 0; i < colours; i++) {
                palette[i] = r.u8() << 16 | r.u8() << 8 | r.u8();
            }
        }
    }

    private void bitmaps(ByteReader r, boolean fastPath) throws IOException {
        int count = r.u16();
        for (int i = 0; i < count; i++) {
            int left = r.u16();
            int top = r.u16();
            int right = r.u16();
            int bottom = r.u16();
            int bitmapWidth = r.u16();
            int bitmapHeight = r.u16();
            int bitsPerPixel = r.u16();
            int flags = r.u16();
            int length = r.u16();
            ByteReader data = r.slice(length);
            if (bitmapWidth == 0 || bitmapHeight == 0
                    || (long) bitmapWidth * bitmapHeight > MAX_BITMAP_PIXELS
                    || (bitsPerPixel != 8 && bitsPerPixel != 15 && bitsPerPixel != 16
                    && bitsPerPixel != 24 && bitsPerPixel != 32)) {
                throw new IOException("Der Rechner schickt ein Bild in einem unbekannten Format ("
                        + bitmapWidth + "×" + bitmapHeight + ", " + bitsPerPixel + " Bit).");
            }

            BitmapTap tap = bitmapTap;
            if (tap != null) {
                tap.bitmap(fastPath, bitsPerPixel, bitmapWidth, bitmapHeight, flags, data.peekAll());
            }

            int[] decoded;
            if ((flags & BITMAP_COMPRESSION) != 0) {
                if ((flags & NO_BITMAP_COMPRESSION_HDR) == 0) {
                    data.skip(8); // cbCompFirstRowSize, cbCompMainBodySize, cbScanWidth, cbUncompressedSize.
                }
                decoded = bitsPerPixel == 32
                        ? PlanarCodec.decode(data.array(), data.position(), data.remaining(),
                        bitmapWidth, bitmapHeight)
                        : InterleavedRle.decode(data.array(), data.position(), data.remaining(),
                        bitmapWidth, bitmapHeight, bitsPerPixel);
            } else {
                decoded = uncompressed(data, bitmapWidth, bitmapHeight, bitsPerPixel);
            }

            /* Clip to the destination rectangle and the current desktop size. */
            int drawWidth = Math.min(right - left + 1, bitmapWidth);
            int drawHeight = Math.min(bottom - top + 1, bitmapHeight);
            drawWidth = Math.min(drawWidth, width - left);
            drawHeight = Math.min(drawHeight, height - top);
            if (drawWidth <= 0 || drawHeight <= 0 || pixels == null) {
                continue;
            }
            synchronized (frameLock) {
                for (int y = 0; y < drawHeight; y++) {
                    /* RDP bitmaps come upside down. */
                    int source = (bitmapHeight - 1 - y) * bitmapWidth;
                    int target = (top + y) * width + left;
                    for (int x = 0; x < drawWidth; x++) {
                        pixels[target + x] = rgb(decoded[source + x], bitsPerPixel);
                    }
                }
            }
            if (listener != null) {
                listener.updated(left, top, drawWidth, drawHeight);
            }
        }
    }

    /** Uncompressed raw bitmap (BITMAP_DATA without BITMAP_COMPRESSION): raw, rows padded to four bytes. */
    private static int[] uncompressed(ByteReader data, int bitmapWidth, int bitmapHeight,
                                      int bitsPerPixel) throws IOException {
        int bytesPerPixel = (bitsPerPixel + 7) / 8;
        int rowBytes = bitmapWidth * bytesPerPixel;
        int padded = (rowBytes + 3) & ~3;
        /* Without observed padding, the data is dense coded. */
        int stride = data.remaining() >= (long) padded * bitmapHeight ? padded : rowBytes;
        if (data.remaining() < (long) stride * bitmapHeight) {
            throw malformed();
        }
        byte[] bytes = data.array();
        int start = data.position();
        int[] result = new int[bitmapWidth * bitmapHeight];
        for (int y = 0; y < bitmapHeight; y++) {
            int p = start + y * stride;
            for (int x = 0; x < bitmapWidth; x++, p += bytesPerPixel) {
                int value = 0;
                for (int b = 0; b < bytesPerPixel; b++) {
                    value |= (bytes[p + b] & 0xFF) << (8 * b);
                }
                result[y * bitmapWidth + x] = value;
            }
        }
        return result;
    }

    /** Colour value in the server depth → RGB24. */
    private int rgb(int value, int bitsPerPixel) {
        return switch (bitsPerPixel) {
            case 8 -> palette[value & 0xFF];
            case 15 -> expand5(value >> 10) << 16 | expand5(value >> 5) << 8 | expand5(value);
            case 16 -> expand5(value >> 11) << 16 | expand6(value >> 5) << 8 | expand5(value);
            default -> value & 0xFFFFFF; // 24/32 bits: already RGB.
        };
    }

    private static int expand5(int value) {
        value &= 0x1F;
        return value << 3 | value >> 2;
    }

    private static int expand6(int value) {
        value &= 0x3F;
        return value << 2 | value >> 4;
    }

    /** @throws IOException If the server suggests an impossible size. */
    private void resize(int newWidth, int newHeight) throws IOException {
        if (newWidth <= 0 || newHeight <= 0 || newWidth > MAX_DIMENSION || newHeight > MAX_DIMENSION) {
            throw new IOException("Ungültige Bildschirmgröße vom RDP-Server: "
                    + newWidth + "×" + newHeight);
        }
        synchronized (frameLock) {
            BufferedImage created = new BufferedImage(newWidth, newHeight,
                    BufferedImage.TYPE_INT_RGB);
            pixels = ((DataBufferInt) created.getRaster().getDataBuffer()).getData();
            image = created;
            width = newWidth;
            height = newHeight;
        }
    }

    private static IOException malformed() {
        return new IOException("Fehlerhafte Daten vom RDP-Server.");
    }

    // --- Send support ---

    /** The TLS socket once established; closing it sends the TLS close notification. */
    private volatile Socket currentSocket;

    private void sendX224(byte[] payload) throws IOException {
        ByteWriter w = new ByteWriter();
        w.u8(0x03).u8(0).u16be(payload.length + 7); // TPKT.
        w.u8(2).u8(0xF0).u8(0x80);                  // X.224 Data TPDU.
        w.bytes(payload);
        synchronized (writeLock) {
            out.write(w.toByteArray());
            out.flush();
        }
    }

    /** Dispatch an outgoing MCS Send Data Request at the I/O channel. */
    private void sendData(byte[] data) throws IOException {
        ByteWriter w = new ByteWriter();
        w.u8(MCS_SEND_DATA_REQUEST << 2).u16be(userChannel - MCS_USER_BASE).u16be(ioChannel)
                .u8(0x70); // Dataprio high, single, unstructured.
        if (data.length < 0x80) {
            w.u8(data.length);
        } else {
            w.u16be(0x8000 | data.length);
        }
        w.bytes(data);
        sendX224(w.toByteArray());
    }

    /** Wrap the payload in a share control PDU (pduSource = own user). */
    private void sendShareControl(int type, byte[] body) throws IOException {
        ByteWriter w = new ByteWriter();
        w.u16(body.length + 6).u16(0x10 | type).u16(userChannel).bytes(body);
        sendData(w.toByteArray());
    }

    /** Wrap share data (low priority stream, no compression). */
    private void sendShareData(int type, byte[] body) throws IOException {
        ByteWriter w = new ByteWriter();
        w.u32(shareId).u8(0).u8(1); // pad, streamId = STREAM_LOW.
        w.u16(body.length + 4);     // uncompressedLength including own header.
        w.u8(type).u8(0).u16(0);
        w.bytes(body);
        sendShareControl(PDU_DATA, w.toByteArray());
    }

    private void send(Write write) {
        if (closed || !active) {
            return;
        }
        try {
            write.run();
        } catch (IOException e) {
            close();
        }
    }

    // --- Input ---

    private record InputEvent(int type, int first, int second, int third) {
    }

    /** Sends a batch of input events in one data PDU. */
    private void sendInput(List<InputEvent> events) {
        if (events.isEmpty()) {
            return;
        }
        send(() -> {
            ByteWriter w = new ByteWriter();
            w.u16(events.size()).u16(0); // pad2Octets.
            for (InputEvent event : events) {
                w.u32(0).u16(event.type()).u16(event.first()).u16(event.second()).u16(event.third());
            }
            sendShareData(DATA_INPUT, w.toByteArray());
        });
    }

    /** Set mouse pointer and buttons. */
    public void pointer(int x, int y, int buttonMask) {
        int px = Math.max(0, Math.min(width - 1, x));
        int py = Math.max(0, Math.min(height - 1, y));
        List<InputEvent> events = new ArrayList<>(4);
        synchronized (pointerLock) {
            if (px != pointerX || py != pointerY) {
                events.add(new InputEvent(INPUT_MOUSE, PTRFLAGS_MOVE, px, py));
                pointerX = px;
                pointerY = py;
            }
            int changed = buttonMask ^ pointerMask;
            int[][] buttons = {
                    {1, PTRFLAGS_LEFT},
                    {2, PTRFLAGS_MIDDLE},
                    {4, PTRFLAGS_RIGHT}
            };
            for (int[] button : buttons) {
                if ((changed & button[0]) != 0) {
                    boolean down = (buttonMask & button[0]) != 0;
                    events.add(new InputEvent(INPUT_MOUSE, button[1] | (down ? PTRFLAGS_DOWN : 0), px, py));
                }
            }
            /* Wheel: one notch of 120 per press of mask bit 8 (up) or 16 (down). */
            if ((changed & buttonMask & 8) != 0) {
                events.add(new InputEvent(INPUT_MOUSE, PTRFLAGS_WHEEL | 0x0078, px, py));
            }
            if ((changed & buttonMask & 0x10) != 0) {
                events.add(new InputEvent(INPUT_MOUSE,
                        PTRFLAGS_WHEEL | PTRFLAGS_WHEEL_NEGATIVE | 0x0088, px, py));
            }
            pointerMask = buttonMask;
            sendInput(events);
        }
    }

    /**
     * Key event by key code name and keysym. A physical key goes as a scancode and
     * works regardless of the keyboard layout on the remote side; a pure character
     * goes as a Unicode event.
     */
    public void key(String code, int keysym, boolean down) {
        /* Pause has no break code of its own; the whole make/break sequence is sent
           on press. */
        if ("Pause".equals(code)) {
            if (down) {
                sendInput(List.of(new InputEvent(INPUT_SCANCODE, KBDFLAGS_EXTENDED1, 0x1D, 0),
                        new InputEvent(INPUT_SCANCODE, 0, 0x45, 0),
                        new InputEvent(INPUT_SCANCODE, KBDFLAGS_EXTENDED1 | KBDFLAGS_RELEASE, 0x1D, 0),
                        new InputEvent(INPUT_SCANCODE, KBDFLAGS_RELEASE, 0x45, 0)));
            }
            return;
        }
        Scancodes.Key key = Scancodes.of(code);
        if (key == null) {
            key = Scancodes.ofKeysym(keysym);
        }
        if (key != null) {
            sendInput(List.of(scancode(key, down)));
            return;
        }
        /* Unicode keysyms (0x01000000 + code point) and printable Latin-1 keysyms
           map directly to characters. */
        int character = keysym >= 0x01000000 && keysym <= 0x0110FFFF ? keysym - 0x01000000
                : keysym >= 0x20 && keysym <= 0xFF && (keysym < 0x7F || keysym >= 0xA0) ? keysym
                : -1;
        if (character < 0) {
            return;
        }
        List<InputEvent> events = new ArrayList<>(2);
        for (char unit : Character.toChars(character)) {
            events.add(new InputEvent(INPUT_UNICODE, down ? 0 : KBDFLAGS_RELEASE, unit, 0));
        }
        sendInput(events);
    }

    private static InputEvent scancode(Scancodes.Key key, boolean down) {
        return new InputEvent(INPUT_SCANCODE,
                (key.extended() ? KBDFLAGS_EXTENDED : 0) | (down ? 0 : KBDFLAGS_RELEASE),
                key.code(), 0);
    }

    /** Send Ctrl+Alt+Del. */
    public void ctrlAltDel() {
        sendInput(List.of(scancode(Scancodes.CONTROL_LEFT, true),
                scancode(Scancodes.ALT_LEFT, true),
                scancode(Scancodes.DELETE, true),
                scancode(Scancodes.DELETE, false),
                scancode(Scancodes.ALT_LEFT, false),
                scancode(Scancodes.CONTROL_LEFT, false)));
    }

    /** Set the lock key states (bit 0 = Scroll, bit 1 = Num, bit 2 = Caps). */
    public void locks(int toggles) {
        sendInput(List.of(new InputEvent(INPUT_SYNC, 0, toggles & 0x7, 0)));
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (out != null && userChannel != 0) {
            try {
                /* MCS Disconnect Provider Ultimatum (reason: user requested) as
                   clean goodbye. */
                sendX224(new byte[]{MCS_DISCONNECT_PROVIDER_ULTIMATUM << 2 | 1, (byte) 0x80});
            } catch (IOException | RuntimeException ignored) {
                // The connection goes away anyway.
            }
        }
        closeSocket();
    }

    /**
     * Close the connection with a short timeout: the TLS close message is only
     * a courtesy and must not block the shutdown of the program.
     */
    private void closeSocket() {
        Socket tls = currentSocket;
        if (tls != null) {
            try {
                socket.setSoTimeout(500);
                tls.close();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
