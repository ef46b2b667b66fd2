package de.dn.synapse.net.firewall;

/**
 * Ein einzelner Verbindungsversuch, den die Filterschicht erkannt hat.
 *
 * @param direction    Richtung der Verbindung
 * @param adapter      Name des Adapters, ueber den die Verbindung lief
 * @param protocol     Protokoll (z.B. "tcp" oder "udp")
 * @param remote       Gegenstelle
 * @param port         Zielport, -1 wenn stattdessen ein Dienst angegeben ist
 * @param service      Dienstangabe, leer wenn ein Port angegeben ist
 */
public record Packet(
		FirewallRule.Direction direction,
		String adapter,
		String protocol,
		String remote,
		int port,
		String service) {

	/**
	 * Null strings become "", so toString and callers can test isEmpty() or concatenate without
	 * null checks.
	 */
	public Packet {
		adapter = adapter == null ? "" : adapter;
		protocol = protocol == null ? "" : protocol;
		remote = remote == null ? "" : remote;
		service = service == null ? "" : service;
	}

	public static Packet tcpIn(String adapter, String remote, int port) {
		return new Packet(FirewallRule.Direction.IN, adapter, "tcp", remote, port, "");
	}

	public static Packet udpIn(String adapter, String remote, int port) {
		return new Packet(FirewallRule.Direction.IN, adapter, "udp", remote, port, "");
	}

	/**
	 * Port -1 marks that the service field carries the destination.
	 */
	public static Packet synIn(String adapter, String protocol, String remote, String service) {
		return new Packet(FirewallRule.Direction.IN, adapter, protocol, remote, -1, service);
	}

	public static Packet synOut(String adapter, String protocol, String remote, String service) {
		return new Packet(FirewallRule.Direction.OUT, adapter, protocol, remote, -1, service);
	}

	@Override
	public String toString() {
		// A port of 0 or more takes precedence over the service. The -1 set by synIn/synOut
		// selects the service text instead, so tcpIn(a, r, 443) prints " Port 443".
		String svc = port >= 0 ? " Port " + port : (service.isEmpty() ? "" : " " + service);
		return direction.label() + " " + adapter + " " + protocol + " "
				+ (direction == FirewallRule.Direction.IN ? "von " : "an ") + remote + svc;
	}
}
