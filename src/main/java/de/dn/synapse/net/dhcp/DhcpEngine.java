package de.dn.synapse.net.dhcp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Der DHCP-Server: die Vermittlung zwischen DISCOVER/OFFER/REQUEST/ACK.
 * Er führt weder Netzwerk- noch Festplatten-I/O durch – gespeichert wird über
 * {@link Store}, die Zeit kommt von außen. Damit ist die gesamte Vergabelogik
 * deterministisch prüfbar.
 */
public final class DhcpEngine {

	/** Präfix der Lease-MACs, unter denen gemeldete Kollisionen abgelegt werden. */
	private static final String DECLINED = "declined-";

	/** Wie lange ein OFFER auf sein REQUEST warten darf. */
	private static final int OFFER_SECONDS = 2 * 60;

	/** Das Broadcast-Bit in den flags. */
	private static final int BROADCAST_FLAG = 0x8000;

	/** Die Vergabe-Konfiguration (ein Subnetz, ein Bereich). */
	public record Config(
			int server, int mask, int poolStart, int poolEnd,
			int router, List<Integer> dns, String domain, int leaseSeconds) {

		/** Prüft die Konfiguration; {@code null} wenn gültig, sonst der Grund. */
		public String problem() {
			// Each check returns only the first problem found, so a config with several faults
			// reports one at a time.
			if (server == 0) {
				return "address fehlt (die eigene IP-Adresse im Netz, das bedient werden soll)";
			}
			if (mask == 0 || poolStart == 0 || poolEnd == 0) {
				return "subnetMask, poolStart und poolEnd müssen gesetzt sein";
			}
			if ((~mask & ~mask + 1) != 0) {
				return "subnetMask ist keine gültige Netzmaske";
			}
			// A /32 mask also fails here, because the server then equals its own network address.
			if (server == (server & mask) || server == (server | ~mask)) {
				return "address ist die Netz- oder Broadcast-Adresse des Netzes, keine Adresse eines Rechners";
			}
			if (leaseSeconds <= 0) {
				return "leaseSeconds muss größer als 0 sein";
			}
			if (Integer.compareUnsigned(poolStart, poolEnd) > 0) {
				return "poolStart liegt hinter poolEnd";
			}
			if ((poolStart & mask) != (server & mask) || (poolEnd & mask) != (server & mask)) {
				return "der Adressbereich liegt nicht im Netz von address/subnetMask";
			}
			// Bounds the linear scan in choose(); a full /16 pool, x.y.0.0 to x.y.255.255, is the
			// largest that passes.
			if (poolEnd - poolStart > 65535) {
				return "der Adressbereich ist zu groß (höchstens 65536 Adressen)";
			}
			return null;
		}

		/**
		 * True for host addresses of the server's net; the network and broadcast addresses are
		 * excluded.
		 */
		boolean inSubnet(int address) {
			return (address & mask) == (server & mask)
					&& address != (server & mask)
					&& address != (server | ~mask);
		}

		boolean inPool(int address) {
			return Integer.compareUnsigned(address, poolStart) >= 0
					&& Integer.compareUnsigned(address, poolEnd) <= 0;
		}
	}

	/** Ein ausgestellter Leasevertrag. */
	public record Lease(String mac, int address, long expires, String hostname) { }

	/** Die Ablage der Verträge und der festen Zuweisungen. */
	public interface Store {
		List<Lease> leases();

		/** Legt den Lease ab. */
		void save(Lease lease);

		void remove(String mac);

		/** Die festen MAC→Adresse-Zuweisungen. */
		Map<String, Integer> reservations();
	}

	private final Config config;
	private final Store store;
	private final LongSupplier clock;
	private final Consumer<String> log;

	/** Angebotene, aber noch nicht bestätigte Adressen: MAC → Adresse, bis wann. */
	private record Offer(int address, long until) { }

	/**
	 * Held only in memory and guarded by the synchronized methods; offers are lost on restart,
	 * while leases live in the Store.
	 */
	private final Map<String, Offer> offers = new HashMap<>();

	public DhcpEngine(Config config, Store store, LongSupplier epochSeconds, Consumer<String> log) {
		this.config = config;
		this.store = store;
		this.clock = epochSeconds;
		this.log = log;
	}

	/** Die Antwort auf ein Paket, oder leer, wenn niemand antworten sollte. */
	public synchronized Optional<DhcpPacket> handle(DhcpPacket request) {
		if (request.op != 1 || request.htype != 1 || request.hlen != 6) {
			return Optional.empty(); // nur BOOTREQUEST für Ethernet
		}
		String mac = request.mac();
		int serverId = request.addressOption(DhcpPacket.OPT_SERVER_ID);
		// A missing or malformed server-id option reads as 0, which counts as "for us".
		boolean forOther = serverId != 0 && serverId != config.server();
		long now = clock.getAsLong();
		// Expired offers are purged before any handling, so offers.get() further down only sees
		// live ones.
		offers.values().removeIf(offer -> offer.until() <= now);

		switch (request.type()) {

			case DhcpPacket.DISCOVER -> {
				int address = choose(mac, request.addressOption(DhcpPacket.OPT_REQUESTED_ADDRESS));
				if (address == 0) {
					// Drops any earlier offer so the client does not keep blocking an address it
					// was not given.
					offers.remove(mac);
					log.accept("Kein freier Platz mehr für " + mac + " – Adressbereich erschöpft");
					return Optional.empty();
				}
				// For OFFER_SECONDS the address is withheld from every other MAC through
				// offeredToOther().
				offers.put(mac, new Offer(address, now + OFFER_SECONDS));
				log.accept("DISCOVER von " + describe(request)
						+ " → biete " + DhcpPacket.ip(address) + " an");
				return Optional.of(lease(reply(request, DhcpPacket.OFFER), address));
			}

			case DhcpPacket.REQUEST -> {
				if (forOther) {
					// The client picked another server, so the address offered here is released at
					// once.
					offers.remove(mac); // die Wahl ist gefallen – ein anderer bedient
					return Optional.empty();
				}
				int wanted = request.addressOption(DhcpPacket.OPT_REQUESTED_ADDRESS);
				if (wanted == 0) {
					wanted = request.ciaddr; // Verlängerung: der Client nennt seine Adresse in ciaddr
				}
				if (wanted == 0 || !usableBy(mac, wanted)) {
					offers.remove(mac);
					log.accept("REQUEST von " + describe(request)
							+ " für " + DhcpPacket.ip(wanted) + " abgelehnt");
					DhcpPacket nak = reply(request, DhcpPacket.NAK);
					nak.option(DhcpPacket.OPT_MESSAGE, "Adresse nicht verfügbar".getBytes(StandardCharsets.US_ASCII));
					return Optional.of(nak);
				}
				// Ältere Verträge anderer Clients auf dieser Adresse weichen.
				for (Lease lease : store.leases()) {
					if (lease.address() == wanted && !lease.mac().equals(mac)) {
						store.remove(lease.mac());
					}
				}
				offers.remove(mac);
				store.save(new Lease(mac, wanted, now + config.leaseSeconds(), request.textOption(DhcpPacket.OPT_HOSTNAME)));
				log.accept("ACK " + DhcpPacket.ip(wanted) + " für " + describe(request));
				return Optional.of(lease(reply(request, DhcpPacket.ACK), wanted));
			}

			case DhcpPacket.RELEASE -> {
				Lease own = leaseOf(mac);
				// A RELEASE only frees the sender's own lease; a ciaddr that names a different
				// address is ignored.
				if (!forOther && own != null && (request.ciaddr == 0 || request.ciaddr == own.address())) {
					store.remove(mac);
					offers.remove(mac);
					log.accept("RELEASE von " + mac + ": " + DhcpPacket.ip(own.address()) + " ist wieder frei");
				}
				return Optional.empty();
			}

			case DhcpPacket.DECLINE -> {
				// Der Client hat die Adresse im Netz doppelt gefunden – sie kommt in Quarantäne.
				int address = request.addressOption(DhcpPacket.OPT_REQUESTED_ADDRESS);
				Lease own = leaseOf(mac);
				Offer offer = offers.get(mac);
				// A client can quarantine only the address it holds or was offered, never an
				// arbitrary one.
				boolean ours = (own != null && own.address() == address)
						|| (offer != null && offer.address() == address);
				if (!forOther && address != 0 && ours && config.inSubnet(address) && address != config.server()) {
					store.remove(mac);
					offers.remove(mac);
					// The quarantine record is keyed by address, not MAC, and counts as an active
					// holder for leaseSeconds. Until then usableBy() refuses the address to
					// everyone.
					store.save(new Lease(DECLINED + DhcpPacket.ip(address), address,
							now + config.leaseSeconds(), "belegt gemeldet von " + mac));
					log.accept(DhcpPacket.ip(address) + " ist laut " + mac
							+ " schon vergeben – wird vorerst nicht mehr verteilt");
				}
				return Optional.empty();
			}

			case DhcpPacket.INFORM -> {
				if (forOther) {
					return Optional.empty();
				}
				// Nur Parameter, keine Adresse – der Client hat seine schon.
				DhcpPacket ack = reply(request, DhcpPacket.ACK);
				parameters(ack);
				return Optional.of(ack);
			}

			default -> {
				return Optional.empty(); // unbekannte oder fehlende Nachrichtentypen
			}
		}
	}

	/** Alle zur Zeit gültigen Verträge. */
	public synchronized List<Lease> activeLeases() {
		long now = clock.getAsLong();
		List<Lease> result = new ArrayList<>();
		for (Lease lease : store.leases()) {
			// A lease whose expiry equals now already counts as expired, the same as in holder().
			if (lease.expires() > now) {
				result.add(lease);
			}
		}
		return result;
	}

	/**
	 * Wählt die Adresse für diesen Client. Feste Zuweisungen gewinnen alles, danach
	 * kommt der bisherige Vertrag, dann die gewünschte Adresse, dann die erste freie
	 * im Bereich.
	 */
	private int choose(String mac, int requested) {
		Integer reserved = reservation(mac);
		if (reserved != null) {
			return reserved;
		}
		List<Lease> leases = store.leases();
		for (Lease lease : leases) {
			if (lease.mac().equals(mac) && usableBy(mac, lease.address())) {
				return lease.address(); // die Verlängerung schlägt jeden frischen Fang
			}
		}
		if (requested != 0 && usableBy(mac, requested)) {
			return requested; // INIT-REBOOT: der Client kennt seine bisherige Adresse
		}
		Map<String, Integer> reservations = store.reservations();
		// Fresh allocation skips any address with a record at all, even an expired one. Such
		// addresses come back only in the recycling step below.
		for (int address = config.poolStart(); config.inPool(address); address++) {
			if (config.inSubnet(address) && address != config.server()
					&& holder(leases, address, false) == null
					&& !reservations.containsValue(address) && !offeredToOther(mac, address)) {
				return address;
			}
			// Ends the scan at poolEnd itself rather than relying on the increment leaving the
			// pool.
			if (address == config.poolEnd()) {
				break;
			}
		}
		// Der Bereich ist voll: die am frühesten abgelaufene, nutzbare Adresse wird recycelt.
		Lease oldest = null;
		// usableBy() lets through only addresses with no active foreign holder, so the
		// earliest-expired record wins. A result of 0 means the pool is exhausted.
		for (Lease lease : leases) {
			if (usableBy(mac, lease.address()) && (oldest == null || lease.expires() < oldest.expires())) {
				oldest = lease;
			}
		}
		return oldest == null ? 0 : oldest.address();
	}

	/** Die feste Zuweisung für die MAC, so es eine gibt. */
	private Integer reservation(String mac) {
		Integer reserved = store.reservations().get(mac);
		// A reservation outside the subnet, or on the server's own address, is ignored as if
		// absent.
		return reserved != null && config.inSubnet(reserved) && reserved != config.server()
				? reserved : null;
	}

	private Lease leaseOf(String mac) {
		for (Lease lease : store.leases()) {
			if (lease.mac().equals(mac)) {
				return lease;
			}
		}
		return null;
	}

	/** Ist die Adresse gerade einem anderen Client angeboten? */
	private boolean offeredToOther(String mac, int address) {
		long now = clock.getAsLong();
		for (Map.Entry<String, Offer> offer : offers.entrySet()) {
			if (offer.getValue().address() == address && offer.getValue().until() > now
					&& !offer.getKey().equals(mac)) {
				return true;
			}
		}
		return false;
	}

	/** Darf {@code mac} die Adresse jetzt bekommen? */
	private boolean usableBy(String mac, int address) {
		if (!config.inSubnet(address) || address == config.server()) {
			return false;
		}
		Integer reserved = reservation(mac);
		if (reserved != null) {
			// A client with a reservation never gets a pool address, even if its reservation is
			// taken.
			return reserved == address; // nur die feste Adresse kommt in Frage
		}
		// Reserved addresses stay closed to everyone else even when they lie inside the pool.
		if (store.reservations().containsValue(address) || !config.inPool(address)
				|| offeredToOther(mac, address)) {
			return false; // fest vergeben, außerhalb des Bereichs oder einem anderen angeboten
		}
		Lease holder = holder(store.leases(), address, true);
		return holder == null || holder.mac().equals(mac);
	}

	/** Wer hält die Adresse – nur gültige Verträge oder auch abgelaufene? */
	private Lease holder(List<Lease> leases, int address, boolean activeOnly) {
		long now = clock.getAsLong();
		for (Lease lease : leases) {
			if (lease.address() == address && (!activeOnly || lease.expires() > now)) {
				return lease;
			}
		}
		return null;
	}

	/** Das Antwortgerüst, aus Anfrage und Nachrichtentyp. */
	private DhcpPacket reply(DhcpPacket request, int type) {
		DhcpPacket reply = new DhcpPacket();
		reply.op = 2;
		reply.xid = request.xid;
		reply.flags = request.flags;
		reply.giaddr = request.giaddr;
		// ciaddr is echoed only in ACKs; OFFER and NAK leave it 0.
		if (type == DhcpPacket.ACK) {
			reply.ciaddr = request.ciaddr;
		}
		// Ein NAK über einen Relay-Agenten bekommt das Broadcast-Bit; alle anderen
		// Antworten nennen den Server in siaddr.
		if (type == DhcpPacket.NAK) {
			if (request.giaddr != 0) {
				reply.flags |= BROADCAST_FLAG;
			}
		} else {
			reply.siaddr = config.server();
		}
		// Copies all 16 bytes of chaddr, not just hlen.
		System.arraycopy(request.chaddr, 0, reply.chaddr, 0, 16);
		reply.option(DhcpPacket.OPT_MESSAGE_TYPE, new byte[] { (byte) type });
		reply.option(DhcpPacket.OPT_SERVER_ID, new int[] { config.server() });
		return reply;
	}

	/** Adresse, Laufzeit, T1/T2 und die Netz-Parameter. */
	private DhcpPacket lease(DhcpPacket reply, int address) {
		reply.yiaddr = address;
		int seconds = config.leaseSeconds();
		reply.option(DhcpPacket.OPT_LEASE_TIME,
				ByteBuffer.allocate(4).putInt(seconds).array());
		// T1 = 50 %, T2 = 87,5 % – damit verlängert der Client, bevor der Vertrag endet.
		reply.option(DhcpPacket.OPT_RENEWAL,
				ByteBuffer.allocate(4).putInt(seconds / 2).array());
		reply.option(DhcpPacket.OPT_REBINDING,
				ByteBuffer.allocate(4).putInt((int) ((long) seconds * 7 / 8)).array());
		parameters(reply);
		return reply;
	}

	/** Subnetzmaske, Broadcast, Standardroute, DNS, Domäne. */
	private void parameters(DhcpPacket reply) {
		reply.option(DhcpPacket.OPT_SUBNET_MASK, new int[] { config.mask() });
		reply.option(DhcpPacket.OPT_BROADCAST, new int[] { config.server() | ~config.mask() });
		if (config.router() != 0) {
			reply.option(DhcpPacket.OPT_ROUTER, new int[] { config.router() });
		}
		if (!config.dns().isEmpty()) {
			reply.option(DhcpPacket.OPT_DNS, config.dns().stream().mapToInt(Integer::intValue).toArray());
		}
		if (config.domain() != null && !config.domain().isBlank()) {
			reply.option(DhcpPacket.OPT_DOMAIN, config.domain().trim().getBytes(StandardCharsets.US_ASCII));
		}
	}

	private static String describe(DhcpPacket request) {
		String host = request.textOption(DhcpPacket.OPT_HOSTNAME);
		// textOption() yields "" when the option is absent, so there is no null check.
		return request.mac() + (host.isEmpty() ? "" : " (" + host + ")");
	}
}
