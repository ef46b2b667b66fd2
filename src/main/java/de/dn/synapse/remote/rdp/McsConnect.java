package de.dn.synapse.remote.rdp;

import java.io.IOException;

/** MCS-Verbindungsaufbau: Connect-Initial-PDU bauen, Connect-Response zerlegen. */
final class McsConnect {

  private McsConnect() {}

  /** Vom Client ausgehandelte Eckdaten der Sitzung. */
  record Client(
      int width,
      int height,
      /** Bittiefe in Bit: 8, 15, 16, 24 oder 32. */
      int colourDepth,
      /** Keyboard-Layout (Windows-Kennziffer). */
      int keyboardLayout,
      String clientName,
      /** Vom Server gewähltes Sicherheitsprotokoll (0, TLS = 1, CredSSP = 2). */
      int selectedProtocol) {}

  /** Vom Server gelieferte Eckdaten der Sitzung. */
  record Server(
      /** Kanalnummer, über die alle nachfolgenden Datenpakete laufen (MCS-I/O-Kanal). */
      int ioChannel,
      /** Verschlüsselungs-Methode (nur RDP-Standardsicherheit relevant). */
      int encryptionMethod,
      /** Verschlüsselungs-Stufe (nur RDP-Standardsicherheit relevant). */
      int encryptionLevel) {}

  // ASN.1-Tags der MCS-Connect-PDUs (0x7F Application <n> constructed)
  private static final int CONNECT_INITIAL = 0x7f65;
  private static final int CONNECT_RESPONSE = 0x7f66;
  private static final int BOOLEAN = 0x01;
  private static final int ENUMERATED = 0x0a;

  /* ---------- Encoder ---------- */

  /** Baut die MCS-Connect-Initial-PDU (T.125 Connect-Initial). */
  static byte[] connectInitial(Client client) {
    byte[] clientData = conferenceCreateRequest(clientData(client));
    // targetParameters / minimumParameters / maximumParameters (T.125 Domain Parameters)
    byte[] targetParameters = domainParameters(34, 2, 0, 1, 0, 1, 65535, 2);
    byte[] minimumParameters = domainParameters(1, 1, 1, 1, 0, 1, 1056, 2);
    byte[] maximumParameters = domainParameters(65535, 64535, 65535, 1, 0, 1, 65535, 2);

    return Der.element(
        CONNECT_INITIAL,
        Der.octets(new byte[] {1}), // callingDomainSelector
        Der.octets(new byte[] {1}), // calledDomainSelector
        Der.element(BOOLEAN, new byte[] {(byte) 0xff}), // upwardFlag = TRUE
        targetParameters,
        minimumParameters,
        maximumParameters,
        Der.octets(clientData));
  }

  private static byte[] domainParameters(int... values) {
    byte[][] parts = new byte[values.length][];
    for (int i = 0; i < values.length; i++) {
      parts[i] = Der.integer(values[i]);
    }
    return Der.sequence(parts);
  }

  /** Verpackt die Client-Daten in T.124 (GCC Conference Create Request, PER-lesbar). */
  private static byte[] conferenceCreateRequest(byte[] userData) {
    ByteWriter w = new ByteWriter();
    w.bytes(new byte[] {
        0x00, 0x05, // T.124-OID: 0.0.20.124.0.1
        0x00, 0x14, 0x7c, 0x00, 0x01});
    // userData (SET OF SEQUENCE { key h221NonStandard "Duca", value octets })
    w.u16be(0x8000 | (userData.length + 14));
    w.bytes(new byte[] {0x00, 0x08, 0x00, 0x10, 0x00, 0x01, (byte) 0xc0, 0x00,
        0x44, 0x75, 0x63, 0x61}); // "Duca"
    w.u16be(0x8000 | userData.length);
    w.bytes(userData);
    return w.toByteArray();
  }

  /** Baut TS_UD_CS_* – Client-Core/-Cluster/-Security/-Net-Daten. */
  private static byte[] clientData(Client client) {
    int depth = client.colourDepth();

    ByteWriter w = new ByteWriter();
    // --- CS_CORE ---
    w.u16(0xc001).u16(216);
    w.u32(0x00080004); // rdpVersion
    w.u16(client.width()).u16(client.height());
    w.u16(0xca01); // colorDepth RNS_UD_COLOR_8BPP
    w.u16(0xaa03); // SASSequence
    w.u32(client.keyboardLayout());
    w.u32(2600); // clientBuild
    w.fixedString(client.clientName(), 32); // clientName
    w.u32(4); // keyboardType
    w.u32(0); // keyboardSubType
    w.u32(12); // keyboardFunctionKey
    w.zeros(64); // imeFileName (nicht verwendet)
    // 24 and 32 bpp both map to 0xca04. 32 bpp is requested only through highColorDepth 24
    // together with early capability flag 0x0002.
    w.u16(depth <= 8 ? 0xca01 : depth == 15 ? 0xca02
        : depth == 16 ? 0xca03 : 0xca04); // postBeta2ColorDepth
    w.u16(1); // clientProductId
    w.u32(0); // serialNumber
    w.u16(Math.min(depth, 24)); // highColorDepth
    w.u16(0x000f); // supportedColorDepths: 24 | 16 | 15 | 32
    w.u16(0x0001 | (depth == 32 ? 0x0002 : 0x0000)); // earlyCapabilityFlags: ERRINFO_PDU, ggf. 32 Bit
    w.zeros(64); // clientDigProductId (nicht verwendet)
    w.u8(0); // connectionType = NONE
    w.u8(0); // pad
    w.u32(client.selectedProtocol());
    // --- CS_CLUSTER ---
    w.u16(0xc004).u16(12);
    w.u32(0x0d); // REDIRECTION_SUPPORTED | version 3
    w.u32(0); // redirectedSessionID
    // --- CS_SECURITY ---
    w.u16(0xc002).u16(12);
    w.u32(0); // encryptionMethods: keine
    w.u32(0); // extEncryptionMethods
    // --- CS_NET ---
    w.u16(0xc003).u16(8);
    w.u32(0); // channelCount
    return w.toByteArray();
  }

  /* ---------- Decoder ---------- */

  /**
   * Zerlegt die MCS-Connect-Response: DER-Kopf (Application 102) mit Ergebnis, DER-Parameter-Block
   * und darin eingebettet GCC Conference Create Response mit den Server-Daten.
   */
  static Server parseConnectResponse(ByteReader packet) throws IOException {
    // Takes everything left in the packet.
    byte[] pdu = packet.bytes(packet.remaining());
    Der.Element top = new Der.Reader(pdu).next(CONNECT_RESPONSE);
    Der.Reader body = top.reader();
    int result = body.next(ENUMERATED).intValue();
    if (result != 0) {
      throw new IOException("Der Rechner lehnt die Sitzung ab (MCS-Ergebnis " + result + ").");
    }
    body.next(Der.INTEGER); // calledConnectId
    body.next(Der.SEQUENCE); // domainParameters (Ausgehandeltes – nicht benötigt)
    Der.Element userDataElem = body.next(Der.OCTET_STRING);

    // In den ersten 64 Byte der T.124-/GCC-Daten steckt der Schlüssel "McDn"; dahinter beginnen
    // die Server-Daten in Blöcken (type u16, length u16, value ...).
    byte[] userData = userDataElem.content();
    int mcdn = -1;
    // Only the first 64 bytes are searched, so a marker further in counts as missing.
    for (int i = 0; i <= userData.length - 4 && i < 64; i++) {
      if (userData[i] == 0x4d && userData[i + 1] == 0x63 && userData[i + 2] == 0x44
          && userData[i + 3] == 0x6e) { // "McDn"
        mcdn = i;
        break;
      }
    }
    if (mcdn < 0) {
      throw new IOException("Fehlerhafte Antwort des RDP-Servers (GCC).");
    }

    ByteReader blocks = new ByteReader(userData, mcdn + 4, userData.length);
    blocks.perLength(); // Länge der Server-Daten (nicht benötigt)

    int ioChannel = 0;
    int encryptionMethod = 0;
    int encryptionLevel = 0;
    while (blocks.remaining() >= 4) {
      int type = blocks.u16();
      int length = blocks.u16();
      // The block length includes the 4-byte type/length header, so smaller values cannot be
      // valid.
      if (length < 4) {
        throw new IOException("Fehlerhafte Antwort des RDP-Servers (GCC).");
      }
      // A shortened final block is read as far as it goes instead of failing.
      ByteReader value = blocks.slice(Math.min(length - 4, blocks.remaining()));
      if (type == 0x0c02 && value.remaining() >= 8) { // SC_SECURITY
        encryptionMethod = value.u32();
        encryptionLevel = value.u32();
        // (Rest des Blocks wird nicht ausgewertet)
      } else if (type == 0x0c03 && value.remaining() >= 2) { // SC_NET
        // Blocks of other types are skipped. Without SC_NET, ioChannel stays 0 and the response is
        // rejected.
        ioChannel = value.u16();
      }
    }
    if (ioChannel == 0) {
      throw new IOException("Fehlerhafte Antwort des RDP-Servers (kein Datenkanal).");
    }
    return new Server(ioChannel, encryptionMethod, encryptionLevel);
  }
}
