/*
 * Builds an authenticated, encrypted link to one peer over a socket and then carries JSON messages
 * in both directions. handshake swaps length-prefixed JSON hellos, checks the signatures and peer
 * address, and finish derives one key per direction; start then runs readLoop on a daemon thread,
 * which opens each frame in decrypt, lets internal handle ping, pong and rekey messages and hands
 * the rest to the Owner. send seals each message under the current epoch's key and counter, and on
 * the initiating side may call startRekey; the rekey-ok reply reaches internal, and switchTo swaps
 * the key families under sendLock. close sets the flag and closes the socket, after which the
 * reader reports the end to the owner.
 */
package de.dn.synapse.net.syn;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.net.SynAddress;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Eine gesicherte, adressgebundene Verbindung zu einem Peer.
 *
 * <h3>Handshake</h3>
 * Der Initiator sendet seine Identitaet und einen fluechtigen
 * Schluesselaustausch-Schluessel. Der Responder antwortet mit seinen eigenen
 * und signiert die Antwort mit dem Identitaetsschluessel; der Initiator
 * bestaetigt mit einer Signatur ueber beide Nachrichten. Aus dem gemeinsamen
 * Geheimnis werden ueber HKDF getrennte Schluessel je Richtung abgeleitet.
 *
 * <h3>Wechselnde Sitzungsschluessel</h3>
 * Nach {@link #REKEY_FRAMES} gesendeten Rahmen oder nach der eingestellten
 * Zahl an Sekunden baut der Initiator die Schluessel im Betrieb neu auf. Der
 * Schluesselstoff wird dabei per Hash weitergefuehrt.
 *
 * <h3>Rahmen</h3>
 * {@code [4 Byte Laenge][1 Byte Epoche][8 Byte Rahmenzaehler][Inhalt]}. Die
 * Authentifizierungsdaten sind die ersten neun Byte; der Inhalt ist
 * verschluesselt. Die Epoche legt den Schluessel fest, mit dem der Rahmen
 * zu oeffnen ist.
 */
final class SynLink implements Closeable {

	/** Versionsmerkmal im Handshake. */
	static final int VERSION = 2;

	/**
	 * Upper bound for an incoming encrypted frame: 16 * 1024 * 1024 = 16,777,216 bytes. read
	 * rejects a larger length prefix before allocating the buffer.
	 */
	private static final int MAX_FRAME = 16 * 1024 * 1024;

	/** Rekey nach so vielen gesendeten Rahmen. */
	private static final long REKEY_FRAMES = 1L << 20;
	private static final Base64.Encoder B64 = Base64.getEncoder();
	private static final Base64.Decoder B64D = Base64.getDecoder();

	/**
	 * The buffered streams made in handshake are kept, so bytes already read ahead during the
	 * handshake remain available to readLoop.
	 */
	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;

	/** {@code true}, wenn diese Seite die Verbindung aufgebaut hat. */
	final boolean outgoing;

	/** Adresse des Peers (vom Handshake-Schluessel abgeleitet). */
	final String remoteAddress;

	/** Identitaetsschluessel des Peers. */
	final byte[] remoteIdentity;

	/** Entfernter Socket-Endpunkt (IP:Port) fuer Statusanzeigen. */
	final String endpoint;

	volatile String uplink = "";

	/** Zeitpunkt des Verbindungsaufbaus. */
	final long since = System.currentTimeMillis();

	/**
	 * Guards sendCounter, the pairing of sendEpoch with sendKey and the writes to out, so frames
	 * reach the wire in counter order and each under the key its epoch byte names.
	 */
	private final Object sendLock = new Object();
	private volatile int sendEpoch;
	private volatile byte[] sendKey;
	private long sendCounter;

	/** Epoche -> Empfangsschluessel. */
	private final Map<Integer, byte[]> receiveKeys = new ConcurrentHashMap<>();
	/**
	 * Highest counter accepted so far for each epoch. No entry means no frame of that epoch has
	 * been opened yet, so its first frame passes with any counter.
	 */
	private final Map<Integer, Long> receiveCounters = new ConcurrentHashMap<>();

	/**
	 * Starts as the handshake salt (hash of h1 and h2) and is replaced on every rekey by
	 * deriveNext, so each new salt depends on all earlier exchanges.
	 */
	private volatile byte[] keyMaterial;
	/**
	 * Set on the initiator between startRekey and the matching rekey-ok; while it is set, send
	 * starts no further rekey.
	 */
	private volatile KeyPair pendingRekey;
	private volatile long lastRekey = System.currentTimeMillis();
	private final int rekeySeconds;

	/** Diagnosezaehler. */
	final AtomicLong bytesIn = new AtomicLong();
	final AtomicLong bytesOut = new AtomicLong();
	final AtomicLong framesIn = new AtomicLong();
	final AtomicLong framesOut = new AtomicLong();
	final AtomicLong rekeys = new AtomicLong();
	volatile long lastReceived = System.currentTimeMillis();
	/**
	 * Stays -1 until a pong echoes the latest ping timestamp.
	 */
	volatile long rttMillis = -1;
	private volatile long pingSent;

	private volatile boolean closed;
	/**
	 * Set by start and used only by the reader thread, so start must be called before any message
	 * can be delivered.
	 */
	private Owner owner;

	/** Empfaengt die Nachrichten und das Ende der Verbindung. */
	interface Owner {
		/**
		 * Called on the reader thread for every decrypted message that internal did not consume.
		 */
		void received(SynLink link, Map<String, Object> message);

		/**
		 * Called from readLoop's finally block after the socket is closed, with the reason text.
		 */
		void closed(SynLink link, String reason);
	}

	private SynLink(Socket socket, DataInputStream in, DataOutputStream out, boolean outgoing,
					String remoteAddress, byte[] remoteIdentity, byte[] i2r, byte[] r2i,
					byte[] keyMaterial, int rekeySeconds) {
		this.socket = socket;
		this.in = in;
		this.out = out;
		this.outgoing = outgoing;
		this.remoteAddress = remoteAddress;
		this.remoteIdentity = remoteIdentity;
		this.endpoint = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		// Epoche 0: Initiator sendet mit i2r, Responder mit r2i.
		this.sendKey = outgoing ? i2r : r2i;
		// Epoch 0 receive key is the other direction's key, so the initiator's i2r opens on the
		// responder and r2i opens on the initiator.
		this.receiveKeys.put(0, outgoing ? r2i : i2r);
		this.keyMaterial = keyMaterial;
		this.rekeySeconds = rekeySeconds;
	}

	/** Eigene Identitaet fuer den Handshake. */
	record Identity(PrivateKey key, byte[] publicRaw, String address) {}

	/**
	 * Fuehrt den Handshake als Initiator oder Responder durch.
	 *
	 * @param outgoing    {@code true} wenn diese Seite die Verbindung aufbaut
	 * @param expected    erwartete Peer-Adresse (nur Initiator), {@code null} fuer beliebig
	 */
	static SynLink handshake(Socket socket, boolean outgoing, Identity self, String expected,
							 int rekeySeconds) throws IOException {
		// The default predicate refuses no address.
		return handshake(socket, outgoing, self, expected, rekeySeconds, a -> false);
	}

	/**
	 * Wie {@link #handshake(Socket, boolean, Identity, String, int)}, weist aber
	 * die gesperrten Adressen bereits im Handshake ab.
	 */
	static SynLink handshake(Socket socket, boolean outgoing, Identity self, String expected,
							 int rekeySeconds, Predicate<String> refused) throws IOException {
		// Each handshake read is limited to 8 seconds; finish lifts the limit again once keys are
		// derived.
		socket.setSoTimeout(8000);
		socket.setTcpNoDelay(true);
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		try {
			// A fresh agreement key pair per connection; its public half travels as "eph" in
			// either hello.
			KeyPair eph = SynCrypto.newAgreementKey();
			byte[] ephRaw = SynCrypto.raw(eph.getPublic());
			byte[] h1; // Initiator-Hello
			byte[] h2; // Antwort
			if (outgoing) {
				// The 16 random bytes in "n" become part of h1 and so of the signatures and the
				// key salt.
				h1 = json(Map.of("v", VERSION, "net", "synapse-net",
						"id", B64.encodeToString(self.publicRaw()), "eph", B64.encodeToString(ephRaw),
						"n", B64.encodeToString(SynCrypto.random(16))));
				write(out, h1);
				h2 = read(in, 64 * 1024);
				Map<String, Object> peer = Json.parseObject(new String(h2, StandardCharsets.UTF_8));
				// A refusing responder sends a JSON object with an "error" field instead of its
				// hello.
				if (peer.get("error") != null) {
					throw new IOException("Abgelehnt: " + peer.get("error"));
				}
				byte[] peerId = bytes(peer, "id");
				byte[] peerEph = bytes(peer, "eph");
				// Rebuilds exactly what the responder signed: its prefix, our raw h1, its eph and
				// its identity, in the same order as the responder's sign call.
				byte[] signedPart = SynCrypto.concat("SYN2-R".getBytes(StandardCharsets.UTF_8), h1, peerEph, peerId);
				if (!SynCrypto.verify(peerId, bytes(peer, "sig"), signedPart)) {
					throw new IOException("Unterschrift der Gegenseite ung\u00fcltig");
				}
				// The address comes from the verified identity key, so the expected and refused
				// checks apply to that key.
				String peerAddress = SynAddress.of(peerId);
				if (expected != null && !expected.equalsIgnoreCase(peerAddress)) {
					throw new IOException("Erwartet " + expected + ", geantwortet hat " + peerAddress);
				}
				if (peerAddress.equals(self.address())) {
					throw new IOException("Verbindung zu sich selbst");
				}
				if (refused.test(peerAddress)) {
					throw new IOException(peerAddress + " ist gesperrt");
				}
				// The initiator signs both raw messages under a different prefix from the
				// responder, so neither side's signature can pass for the other's.
				byte[] sig = SynCrypto.sign(self.key(),
						"SYN2-I".getBytes(StandardCharsets.UTF_8), h1, h2);
				write(out, json(Map.of("sig", B64.encodeToString(sig))));
				return finish(socket, in, out, true, peerAddress, peerId, eph, peerEph, h1, h2, rekeySeconds);
			}
			// Responder
			h1 = read(in, 64 * 1024);
			// Responder path. The hello must name "synapse-net" and carry a numeric v equal to
			// VERSION; for example v = 1 gets an error reply and the handshake aborts.
			Map<String, Object> peer = Json.parseObject(new String(h1, StandardCharsets.UTF_8));
			if (!"synapse-net".equals(peer.get("net")) || !(peer.get("v") instanceof Number v)
					|| v.intValue() != VERSION) {
				write(out, json(Map.of("error", "Version " + VERSION + " von Synapse-Net erwartet")));
				throw new IOException("Kein Synapse-Net " + VERSION + " (Version " + peer.get("v") + ")");
			}
			byte[] peerId = bytes(peer, "id");
			byte[] peerEph = bytes(peer, "eph");
			String peerAddress = SynAddress.of(peerId);
			// Self-connections and refused addresses are rejected before anything is signed, each
			// with an error reply for the initiator.
			if (peerAddress.equals(self.address())) {
				write(out, json(Map.of("error", "Verbindung zu sich selbst")));
				throw new IOException("Verbindung zu sich selbst");
			}
			if (refused.test(peerAddress)) {
				write(out, json(Map.of("error", "gesperrt")));
				throw new IOException(peerAddress + " ist gesperrt");
			}
			byte[] sigPart = SynCrypto.sign(self.key(),
					"SYN2-R".getBytes(StandardCharsets.UTF_8), h1, ephRaw, self.publicRaw());
			h2 = json(Map.of("v", VERSION,
					"id", B64.encodeToString(self.publicRaw()), "eph", B64.encodeToString(ephRaw),
					"sig", B64.encodeToString(sigPart)));
			write(out, h2);
			// The confirmation only holds a signature, so 4096 bytes is enough as a cap.
			Map<String, Object> confirm = Json.parseObject(new String(
					read(in, 4096), StandardCharsets.UTF_8));
			if (!SynCrypto.verify(peerId, bytes(confirm, "sig"),
					"SYN2-I".getBytes(StandardCharsets.UTF_8), h1, h2)) {
				throw new IOException("Unterschrift der Gegenseite ung\u00fcltig");
			}
			return finish(socket, in, out, false, peerAddress, peerId, eph, peerEph, h1, h2, rekeySeconds);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new IOException("Handshake fehlgeschlagen: " + e.getMessage(), e);
		}
	}

	private static SynLink finish(Socket socket, DataInputStream in, DataOutputStream out,
								  boolean outgoing, String peerAddress, byte[] peerId, KeyPair eph,
								  byte[] peerEph, byte[] h1, byte[] h2, int rekeySeconds)
			throws GeneralSecurityException, IOException {
		byte[] shared = SynCrypto.agree(eph.getPrivate(), peerEph);
		// Hashing both raw hellos binds the keys to this transcript; the same hash is the starting
		// keyMaterial for later rekeys.
		byte[] salt = SynCrypto.sha256(h1, h2);
		// The labels end in the epoch number, 0 here; deriveNext uses the same pattern with the
		// new epoch.
		byte[] i2r = SynCrypto.hkdf(shared, salt, "synapse-net link i2r 0", 32);
		byte[] r2i = SynCrypto.hkdf(shared, salt, "synapse-net link r2i 0", 32);
		// Timeout 0 lets readLoop block indefinitely between frames.
		socket.setSoTimeout(0);
		return new SynLink(socket, in, out, outgoing, peerAddress, peerId, i2r, r2i, salt, rekeySeconds);
	}

	/** Startet den Lesefaden und uebernimmt ab jetzt den Empfang. */
	void start(Owner owner, String threadName) {
		this.owner = owner;
		Thread reader = new Thread(this::readLoop, threadName);
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Runs until close sets the flag or a read or decrypt fails; the finally block always closes
	 * the socket and reports the reason once.
	 */
	private void readLoop() {
		String reason = "geschlossen";
		try {
			while (!closed) {
				byte[] frame = read(in, MAX_FRAME);
				// Adds 4 for the length prefix that read consumed.
				bytesIn.addAndGet(frame.length + 4L);
				Map<String, Object> message = decrypt(frame);
				framesIn.incrementAndGet();
				lastReceived = System.currentTimeMillis();
				if (!internal(message)) {
					owner.received(this, message);
				}
			}
		} catch (EOFException e) {
			// readInt or readFully hit the end of the stream, meaning the peer closed the
			// connection.
			reason = "von der Gegenseite geschlossen";
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			// After a local close the socket exception is reported as a plain close rather than by
			// its own message.
			reason = closed ? "geschlossen" : String.valueOf(e.getMessage());
		} finally {
			close();
			owner.closed(this, reason);
		}
	}

	private Map<String, Object> decrypt(byte[] frame) throws GeneralSecurityException {
		// Needs the 9-byte header plus at least 16 more bytes, so at least 25 bytes.
		if (frame.length < 9 + 16) {
			throw new GeneralSecurityException("Rahmen zu kurz");
		}
		// Masking gives 0..255, the same range nextEpoch produces.
		int epoch = frame[0] & 0xff;
		long counter = ByteBuffer.wrap(frame, 1, 8).getLong();
		byte[] key = receiveKeys.get(epoch);
		if (key == null) {
			throw new GeneralSecurityException("Unbekannte Schl\u00fcssel-Epoche " + epoch);
		}
		// Example: with 7 stored, counters 7 or 5 are rejected and 8 is accepted.
		Long last = receiveCounters.get(epoch);
		// Wiederholte oder veraltete Rahmen verwirft die Zaehlerpruefung.
		if (last != null && counter <= last) {
			throw new GeneralSecurityException("Wiederholter Rahmen");
		}
		// The header bytes are authenticated data, so a changed epoch or counter makes open fail.
		byte[] aad = Arrays.copyOf(frame, 9);
		byte[] plain = SynCrypto.open(key, SynCrypto.nonce(counter), aad,
				Arrays.copyOfRange(frame, 9, frame.length));
		// The counter is stored only after open succeeds, so a frame that fails to open does not
		// advance it.
		receiveCounters.put(epoch, counter);
		return Json.parseObject(new String(plain, StandardCharsets.UTF_8));
	}

	void send(Map<String, Object> message) throws IOException {
		byte[] plain = json(message);
		synchronized (sendLock) {
			if (closed) {
				throw new IOException("Verbindung zu " + remoteAddress + " ist geschlossen");
			}
			// Pre-increment makes the first frame of each epoch carry 1; the nonce comes from the
			// counter, and sendCounter is reset only together with a new key in switchTo.
			long counter = ++sendCounter;
			// The cast keeps the low byte; epochs stay within 0..255 through nextEpoch.
			byte[] aad = ByteBuffer.allocate(9).put((byte) sendEpoch).putLong(counter).array();
			byte[] sealed;
			try {
				sealed = SynCrypto.seal(sendKey, SynCrypto.nonce(counter), aad, plain);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
			out.writeInt(aad.length + sealed.length);
			out.write(aad);
			out.write(sealed);
			out.flush();
			bytesOut.addAndGet(4L + aad.length + sealed.length);
			framesOut.incrementAndGet();
		}
		// startRekey calls send again while holding sendLock, which Java monitors allow;
		// pendingRekey is already set then, so that nested send skips this check and does not
		// recurse.
		synchronized (sendLock) {
			if (outgoing && pendingRekey == null) {
				// Example: with REKEY_FRAMES = 1,048,576 a rekey starts after frame 1,048,577, or
				// with rekeySeconds = 600 once 600,000 ms have passed since lastRekey.
				if (sendCounter > REKEY_FRAMES
						|| System.currentTimeMillis() - lastRekey > rekeySeconds * 1000L) {
					startRekey();
				}
			}
		}
	}

	/** Sendet ein Lebenszeichen zur Laufzeitmessung. */
	void maintain() {
		try {
			// The timestamp is stored before sending, so the pong handler can match the echoed
			// value.
			pingSent = System.currentTimeMillis();
			send(Map.of("t", "ping", "at", pingSent));
		} catch (IOException e) {
			close(); // der Lesefaden meldet den Abbruch und bereinigt
		}
	}

	private void startRekey() throws IOException {
		KeyPair eph = SynCrypto.newAgreementKey();
		// Set before sending so the enclosing send does not start a second rekey.
		pendingRekey = eph;
		send(Map.of("t", "rekey", "eph", B64.encodeToString(SynCrypto.raw(eph.getPublic())),
				"epoch", nextEpoch()));
	}

	private int nextEpoch() {
		// Wraps around: epoch 255 is followed by 0.
		return (sendEpoch + 1) & 0xff;
	}

	/** Verbindungsinterne Zuschriften (Lebenszeichen, Schluesselwechsel); {@code true} erledigt. */
	private boolean internal(Map<String, Object> message) throws IOException, GeneralSecurityException {
		// Runs on the reader thread; replies go out through send, which takes sendLock.
		Object type = message.get("t");
		if ("ping".equals(type)) {
			// Echoes the sender's timestamp, or 0 if it is missing.
			send(Map.of("t", "pong", "at", message.getOrDefault("at", 0)));
			return true;
		}
		if ("pong".equals(type)) {
			// Only a pong echoing the most recent ping updates the round-trip time; older pongs
			// are ignored.
			if (message.get("at") instanceof Number at && at.longValue() == pingSent) {
				rttMillis = System.currentTimeMillis() - pingSent;
			}
			return true;
		}
		// Schluesselwechsel, von der Gegenseite angestossen: neuen Tausch
		// durchfuehren und mit derselben Epoche bestaetigen.
		if ("rekey".equals(type) && !outgoing) {
			int epoch = ((Number) message.get("epoch")).intValue();
			KeyPair eph = SynCrypto.newAgreementKey();
			byte[][] keys = deriveNext(eph, B64D.decode(String.valueOf(message.get("eph"))), epoch);
			// rekey-ok still goes out under the old epoch and key, which the initiator can still
			// open.
			send(Map.of("t", "rekey-ok", "eph", B64.encodeToString(SynCrypto.raw(eph.getPublic())),
					"epoch", epoch));
			// The responder sends with r2i (keys[1]) and receives with i2r (keys[0]), mirroring
			// epoch 0.
			switchTo(epoch, keys[1], keys[0]);
			return true;
		}
		if ("rekey-ok".equals(type) && outgoing && pendingRekey != null) {
			int epoch = ((Number) message.get("epoch")).intValue();
			byte[][] keys = deriveNext(pendingRekey, B64D.decode(String.valueOf(message.get("eph"))), epoch);
			// Clearing the pending pair lets send start the next rekey.
			pendingRekey = null;
			switchTo(epoch, keys[0], keys[1]);
			return true;
		}
		return false;
	}

	/** Leitet die naechste Schluessel-Familie aus beiden Halben ab. */
	private byte[][] deriveNext(KeyPair eph, byte[] peerEph, int epoch) throws GeneralSecurityException {
		byte[] shared = SynCrypto.agree(eph.getPrivate(), peerEph);
		// Both sides call deriveNext once per rekey, so their keyMaterial stays equal after each
		// step.
		byte[] salt = keyMaterial;
		byte[] i2r = SynCrypto.hkdf(shared, salt, "synapse-net link i2r " + epoch, 32);
		byte[] r2i = SynCrypto.hkdf(shared, salt, "synapse-net link r2i " + epoch, 32);
		// Schluesselstoff per Hash weiterfuehren.
		keyMaterial = SynCrypto.sha256(salt, shared);
		return new byte[][]{i2r, r2i};
	}

	private void switchTo(int epoch, byte[] newSendKey, byte[] newReceiveKey) {
		synchronized (sendLock) {
			// Alte Familien so weit entsorgen, dass nur noch der unmittelbare
			// Uebergang gleichzeitig offen ist.
			int old = sendEpoch;
			// Keeps only the outgoing epoch's receive state. Example: switching from 1 to 2 drops
			// 0, keeps 1 for frames still in flight, and adds 2.
			receiveKeys.keySet().removeIf(e -> e != old);
			receiveCounters.keySet().removeIf(e -> e != old);
			receiveKeys.put(epoch, newReceiveKey);
			sendEpoch = epoch;
			sendKey = newSendKey;
			// With a new key the counter starts over, so the next frame carries 1.
			sendCounter = 0;
		}
		// Restarts the time-based rekey trigger in send.
		lastRekey = System.currentTimeMillis();
		rekeys.incrementAndGet();
	}

	/** Nummer des aktuellen Schluesselsatzes. */
	int epoch() {
		// Returns the send epoch; the receive side may still accept the previous one.
		return sendEpoch;
	}

	long lastRekey() {
		return lastRekey;
	}

	boolean isClosed() {
		return closed;
	}

	String localIp() {
		return socket.getLocalAddress().getHostAddress();
	}

	@Override
	public void close() {
		// Closing the socket makes a blocked read in readLoop throw, which ends the loop and
		// triggers the owner callback.
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// egal
		}
	}

	/**
	 * Signatures and the salt cover these exact bytes, and the other side works on the bytes it
	 * received, so no canonical JSON form is needed.
	 */
	private static byte[] json(Map<String, Object> map) {
		return Json.write(new LinkedHashMap<>(map)).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A missing field raises IOException; invalid Base64 raises IllegalArgumentException, which
	 * handshake wraps.
	 */
	private static byte[] bytes(Map<String, Object> map, String field) throws IOException {
		Object value = map.get(field);
		if (value == null) {
			throw new IOException("Feld fehlt: " + field);
		}
		return B64D.decode(String.valueOf(value));
	}

	/**
	 * Writes a 4-byte length prefix followed by the data, the format read expects.
	 */
	private static void write(DataOutputStream out, byte[] data) throws IOException {
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	/**
	 * A negative or oversized prefix is rejected before allocating; for example, with max 4096 a
	 * prefix of 5000 throws.
	 */
	private static byte[] read(DataInputStream in, int max) throws IOException {
		int length = in.readInt();
		if (length < 0 || length > max) {
			throw new IOException("Rahmen ung\u00fcltig (" + length + " Byte)");
		}
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}
}
