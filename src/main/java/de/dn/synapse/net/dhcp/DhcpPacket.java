package de.dn.synapse.net.dhcp;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ein DHCP-Paket mit seinen Optionen, einschließlich seiner Codierung.
 *
 * <p>Die Adressen laufen intern als {@code int} (so wie sie im Header stehen,
 * big-endian). Nach außen wird der Text gereicht.
 */
public final class DhcpPacket {

	// Die Nachrichtentypen (Option 53).
	public static final int DISCOVER = 1, OFFER = 2, REQUEST = 3, DECLINE = 4,
			ACK = 5, NAK = 6, RELEASE = 7, INFORM = 8;

	// Die Optionen, mit denen der Server tatsächlich spricht.
	public static final int OPT_SUBNET_MASK = 1;
	public static final int OPT_ROUTER = 3;
	public static final int OPT_DNS = 6;
	public static final int OPT_HOSTNAME = 12;
	public static final int OPT_DOMAIN = 15;
	public static final int OPT_BROADCAST = 28;
	public static final int OPT_REQUESTED_ADDRESS = 50;
	public static final int OPT_LEASE_TIME = 51;
	public static final int OPT_MESSAGE_TYPE = 53;
	public static final int OPT_SERVER_ID = 54;
	public static final int OPT_MESSAGE = 56;
	public static final int OPT_RENEWAL = 58;
	public static final int OPT_REBINDING = 59;

	/**
	 * Consumed during parsing and removed, so callers never see it among options.
	 */
	private static final int OPT_OVERLOAD = 52;

	/** {@code 99.130.83.99}, im Netzwerk-Byteorder. */
	private static final int MAGIC = 0x63825363;
	/** Der feste Header vor dem Magic Cookie: op … file. */
	private static final int HEADER = 236;
	/** Beginn des sname-Felds, das Option 52 als Optionsfeld mitbenutzen darf. */
	private static final int SNAME = 44;
	/** Beginn des file-Felds. */
	private static final int FILE = 108;

	public int op;
	public int htype = 1;
	public int hlen = 6;
	public int hops;
	public int xid;
	public int secs;
	public int flags;
	public int ciaddr, yiaddr, siaddr, giaddr;
	public final byte[] chaddr = new byte[16];

	/** Die Optionen nach Code; mehrfach gegebene sind verkettet, in der Reihenfolge des Pakets. */
	public final Map<Integer, byte[]> options = new LinkedHashMap<>();

	/**
	 * Liest das Paket, oder {@code null} wenn es kein DHCP-Paket ist oder
	 * abgeschnitten.
	 */
	public static DhcpPacket parse(byte[] data, int length) {
		// 240 bytes is the least accepted: the 236-byte header plus the 4-byte magic cookie.
		if (data == null || length < HEADER + 4 || length > data.length) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(data, 0, length);
		DhcpPacket packet = new DhcpPacket();
		packet.op = buffer.get() & 0xFF;
		packet.htype = buffer.get() & 0xFF;
		packet.hlen = buffer.get() & 0xFF;
		packet.hops = buffer.get() & 0xFF;
		packet.xid = buffer.getInt();
		packet.secs = buffer.getShort() & 0xFFFF;
		packet.flags = buffer.getShort() & 0xFFFF;
		packet.ciaddr = buffer.getInt();
		packet.yiaddr = buffer.getInt();
		packet.siaddr = buffer.getInt();
		packet.giaddr = buffer.getInt();
		buffer.get(packet.chaddr);
		buffer.position(HEADER); // sname und file werden übersprungen
		// An hlen above 16 cannot fit in chaddr, so the packet is rejected.
		if (buffer.getInt() != MAGIC || packet.hlen > packet.chaddr.length) {
			return null;
		}
		if (!packet.readOptions(data, HEADER + 4, length)) {
			return null;
		}
		// Option 52: die Felder file und sname können weitere Optionen tragen.
		byte[] overload = packet.options.remove(OPT_OVERLOAD);
		if (overload != null && overload.length == 1) {
			// Per the DHCP overload rule, file is read before sname, so options split across both
			// concatenate in that order.
			if ((overload[0] & 1) != 0 && !packet.readOptions(data, FILE, HEADER)) {
				return null;
			}
			if ((overload[0] & 2) != 0 && !packet.readOptions(data, SNAME, FILE)) {
				return null;
			}
		}
		return packet;
	}

	private boolean readOptions(byte[] data, int from, int to) {
		// A 255 ends only the current region. A 0 is a one-byte pad without length. A missing
		// length or a value overrunning the region rejects the whole packet.
		for (int i = from; i < to;) {
			int code = data[i++] & 0xFF;
			if (code == 255) {
				break;
			}
			if (code == 0) {
				continue;
			}
			if (i >= to) {
				return false;
			}
			int size = data[i++] & 0xFF;
			if (to - i < size) {
				return false;
			}
			byte[] value = Arrays.copyOfRange(data, i, i + size);
			i += size;
			// Mehrfach gegebene Optionen verketten sich.
			byte[] before = options.get(code);
			if (before != null) {
				byte[] joined = Arrays.copyOf(before, before.length + value.length);
				System.arraycopy(value, 0, joined, before.length, value.length);
				value = joined;
			}
			options.put(code, value);
		}
		return true;
	}

	/** Codiert das Paket; jede Option mit mehr als 255 Bytes wird aufgeteilt. */
	public byte[] toBytes() {
		ByteBuffer header = ByteBuffer.allocate(HEADER + 4);
		header.put((byte) op).put((byte) htype).put((byte) hlen).put((byte) hops);
		header.putInt(xid).putShort((short) secs).putShort((short) flags);
		header.putInt(ciaddr).putInt(yiaddr).putInt(siaddr).putInt(giaddr);
		header.put(chaddr);
		header.position(HEADER);
		header.putInt(MAGIC);

		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(320);
		out.writeBytes(header.array());
		for (Map.Entry<Integer, byte[]> option : options.entrySet()) {
			byte[] value = option.getValue();
			// Splits long values into 255-byte pieces, so 600 bytes become 255, 255 and 90. An
			// empty value is still written once, with length 0.
			for (int i = 0; ; i += 255) {
				int size = Math.min(255, value.length - i);
				out.write(option.getKey());
				out.write(size);
				out.write(value, i, size);
				if (i + size >= value.length) {
					break;
				}
			}
		}
		out.write(255);
		// Mit Nullen auf mindestens 300 Bytes auffüllen.
		while (out.size() < 300) {
			out.write(0);
		}
		return out.toByteArray();
	}

	/** Der Nachrichtentyp (Option 53), sonst {@code 0}. */
	public int type() {
		byte[] value = options.get(OPT_MESSAGE_TYPE);
		// Anything but exactly one byte reads as 0, which handle() treats as unknown.
		return value != null && value.length == 1 ? value[0] & 0xFF : 0;
	}

	/** Die MAC des Clients als {@code aa:bb:cc:dd:ee:ff}. */
	public String mac() {
		StringBuilder mac = new StringBuilder();
		for (int i = 0; i < Math.min(hlen, chaddr.length); i++) {
			if (i > 0) {
				mac.append(':');
			}
			mac.append(String.format("%02x", chaddr[i] & 0xFF));
		}
		return mac.toString();
	}

	/** Eine IPv4-Option als Adresse, sonst {@code 0}. */
	public int addressOption(int code) {
		byte[] value = options.get(code);
		// Any length other than 4 reads as 0, which callers treat the same as an absent option.
		return value != null && value.length == 4 ? ByteBuffer.wrap(value).getInt() : 0;
	}

	/** Eine Textoption, auf druckbares ASCII beschränkt, sonst leer. */
	public String textOption(int code) {
		byte[] value = options.get(code);
		// ISO-8859-1 maps each byte to one char, so the filter removes control bytes and
		// everything from 0x7F up byte by byte.
		return value == null ? "" : new String(value, StandardCharsets.ISO_8859_1)
				.replaceAll("[^\\x20-\\x7e]", "");
	}

	/** Setzt eine IPv4-Adressliste als Option. */
	public DhcpPacket option(int code, int... addresses) {
		ByteBuffer buffer = ByteBuffer.allocate(addresses.length * 4);
		for (int address : addresses) {
			buffer.putInt(address);
		}
		// Replaces any earlier value for the code rather than appending.
		options.put(code, buffer.array());
		return this;
	}

	/** Setzt rohe Options-Bytes. */
	public DhcpPacket option(int code, byte[] value) {
		options.put(code, value);
		return this;
	}

	/** Die Adresse als {@code int}, sonst {@code 0}. */
	public static int ip(String text) {
		if (text == null || !text.trim().matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return 0;
		}
		int address = 0;
		for (String part : text.trim().split("\\.")) {
			int octet = Integer.parseInt(part);
			if (octet > 255) {
				return 0;
			}
			address = address << 8 | octet;
		}
		return address;
	}

	/** Die Adresse als Text. */
	public static String ip(int address) {
		// The unsigned shift keeps the first octet in 0–255 without a mask.
		return (address >>> 24) + "." + (address >>> 16 & 255) + "."
				+ (address >>> 8 & 255) + "." + (address & 255);
	}

	/** Die Adresse als JDK-Objekt. */
	public static InetAddress inet(int address) {
		try {
			return Inet4Address.getByAddress(ByteBuffer.allocate(4).putInt(address).array());
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e); // byte[4] ist immer gültig
		}
	}
}
