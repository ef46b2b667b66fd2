/*
 * Implements the shell commands net, fw and dns. Each entry method takes the first argument as a
 * subcommand, lowercased and defaulting to "list", and dispatches on it with a switch. Each call
 * fetches the needed service from the kernel, checks the permission predicate before any changing
 * subcommand, and checks argument counts with need. Usage and lookup errors are thrown as
 * IllegalArgumentException and missing rights as IllegalStateException, for the caller to report.
 * Most subcommands return 0; nodes returns 1 when the service is down and dns resolve returns 1
 * for an unknown name. The private helpers printCard, printSyn, number and abbreviate handle the
 * column layout shared by the listings.
 */
package de.dn.synapse.shell;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.net.DnsApi;
import de.dn.synapse.net.DnsEntry;
import de.dn.synapse.net.HostInterface;
import de.dn.synapse.net.NetAdapter;
import de.dn.synapse.net.NetworkApi;
import de.dn.synapse.net.Peer;
import de.dn.synapse.net.SynStatus;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.net.firewall.FirewallRule;
import de.dn.synapse.ui.Format;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Terminalbefehle der Netzwerkschicht:
 * net (Netzwerkkarten: Liste, Anlegen, Schalten, Synapse,
 * Gegenstellen), fw (Paketfilter: Regeln, Richtlinie, Protokoll) sowie
 * dns (Namen: Auskunft, Eintragen, Freigeben, Autorität).
 */
final class NetCommands {

    /**
     * Appended to the error thrown by the default branch of net, so it must list every subcommand
     * that the switch accepts.
     */
    static final String NET_USAGE = "net [show <karte>|hw|nodes|add ethernet <schnittstelle>|"
            + "add synapse [schlüssel=wert…]|del <karte>|up <karte>|down <karte>|set <karte> "
            + "<schlüssel> <wert>|block <adresse>|unblock <adresse>|blocked]";

    static final String FW_USAGE = "fw [add <name> in|out allow|drop|reject [karte=…] [proto=…] "
            + "[gegenstelle=…] [port=…] [log]|del <id>|enable <id>|disable <id>|"
            + "log <id> on|off|move <id> up|down|policy in|out <aktion>|policylog on|off|"
            + "journal [n]|clear]";

    static final String DNS_USAGE = "dns [resolve <name>|register <name> <adresse> [karte]|"
            + "reserve <name> [karte]|delete <name> [karte]|authority [adresse|-]]";

    /**
     * Grants a right when test returns true for its name; requireAdmin is the only caller and
     * passes one of three right names.
     */
    private final Kernel kernel;
    /**
     * Holds the permission predicate supplied by the caller; it is the only source of rights for
     * this class.
     */
    private final Predicate<String> may;

    NetCommands(Kernel kernel, Predicate<String> may) {
        this.kernel = kernel;
        this.may = may;
    }

    /**
     * Resolved on every call rather than kept in a field, so each command works against whatever
     * NetworkApi the kernel currently provides.
     */
    private NetworkApi network() {
        return kernel.require(NetworkApi.class);
    }

    private Firewall firewall() {
        return kernel.require(Firewall.class);
    }

    /**
     * Picks the right by the prefix of the action text, not by the command being run. For example,
     * "fw block" maps to firewall/manage, "dns reserve" to dns/manage and "net up" to
     * network/manage, so net block and net unblock require the firewall right.
     */
    private void requireAdmin(String what) {
        String right = what.startsWith("fw") ? "firewall/manage"
                : what.startsWith("dns") ? "dns/manage" : "network/manage";
        if (!may.test(right)) {
            throw new IllegalStateException("Keine Berechtigung: " + what
                    + " (Recht " + right + ")");
        }
    }

    /**
     * The count includes the subcommand token itself. "net show eth0" arrives as ["show", "eth0"],
     * which meets count 2.
     */
    private static void need(List<String> args, int count, String usage) {
        if (args.size() < count) {
            throw new IllegalArgumentException("Aufruf: " + usage);
        }
    }

    // ---- net ------------------------------------------------------------

    int net(List<String> args, CommandShell.Output out) {
        NetworkApi network = network();
        // An empty argument list shows the listing. Locale.ROOT keeps lowercasing independent of
        // the host locale, so "LS" and "ls" match the same case label.
        String sub = args.isEmpty() ? "list" : args.get(0).toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list", "ls" -> {
                // Only prints a hint; the adapters are still listed even when the service is not
                // running.
                if (!network.isRunning()) {
                    out.line("Netzwerkdienst läuft nicht (service start network)");
                }
                for (NetAdapter card : network.adapters()) {
                    printCard(card, out);
                }
                return 0;
            }
            case "show" -> {
                need(args, 2, "net show <karte>");
                NetAdapter card = network.adapter(args.get(1)).orElseThrow(
                        () -> new IllegalArgumentException("Keine Netzwerkkarte " + args.get(1)));
                printCard(card, out);
                // driver and address already appear in the header that printCard writes, and
                // publicKey is left out; every other setting is printed as key = value.
                card.settings().forEach((key, value) -> {
                    if (!key.equals("publicKey") && !key.equals("driver") && !key.equals("address")) {
                        out.line("    " + key + " = " + value);
                    }
                });
                // Synapse cards show their detailed status if one is available; other cards print
                // a counter block only when they have counters.
                if (card.synapse()) {
                    network.synStatus(card.name()).ifPresent(status -> printSyn(status, out));
                } else if (!card.counters().isEmpty()) {
                    out.line("  Zähler:");
                    card.counters().forEach((key, value)
                            -> out.line(String.format("    %-22s %s", key, number(key, value))));
                }
                return 0;
            }
            case "hw" -> {
                // die Schnittstellen des Hosts für net add ethernet
                out.line(String.format("%-12s %-18s %-5s %s", "SCHNITTST.", "MAC", "STAT", "BEZEICHNUNG / ADRESSEN"));
                for (HostInterface iface : network.hostInterfaces()) {
                    // Virtual interfaces are shown only if they carry at least one address;
                    // loopback and virtual ones that are shown get a suffix after their display
                    // name.
                    if (iface.virtual() && iface.ips().isEmpty()) {
                        continue; // virtuelle Geräte ohne Adresse
                    }
                    out.line(String.format("%-12s %-18s %-5s %s%s", iface.name(),
                            iface.mac().isEmpty() ? "-" : iface.mac(), iface.up() ? "up" : "down",
                            iface.displayName(), iface.loopback() ? " (Loopback)" : iface.virtual() ? " (virtuell)" : ""));
                    if (!iface.ips().isEmpty()) {
                        out.line("    " + String.join("  ", iface.ips()));
                    }
                }
                return 0;
            }
            case "nodes" -> { return nodes(out); }
            case "add" -> {
                requireAdmin("net add");
                need(args, 2, "net add ethernet <schnittstelle> | net add synapse [schlüssel=wert …]");
                String driver = args.get(1).toLowerCase(Locale.ROOT);
                Map<String, Object> settings = new LinkedHashMap<>();
                // Matches the driver by prefix, so "eth", "ethernet" or "Ethernet0" all work, and
                // then normalizes it to the full driver name passed to addAdapter.
                if (driver.startsWith("eth")) {
                    // net add ethernet eth0  (Schnittstellen: net hw)
                    need(args, 3, "net add ethernet <schnittstelle>   (Schnittstellen: net hw)");
                    settings.put("interface", args.get(2));
                    driver = "ethernet";
                } else if (driver.startsWith("syn")) {
                    // net add synapse [schlüssel=wert …]
                    driver = "synapse";
                    // With no further tokens the list is empty and the card is created with empty
                    // settings. Each token is split at its first '=', so "a=b=c" stores key a with
                    // value "b=c".
                    for (String pair : args.subList(2, args.size())) {
                        int eq = pair.indexOf('=');
                        // eq <= 0 rejects both a token without '=' and one with an empty key such
                        // as "=5".
                        if (eq <= 0) {
                            throw new IllegalArgumentException("Einstellung als schlüssel=wert: " + pair);
                        }
                        settings.put(pair.substring(0, eq), Registry.parseValue(pair.substring(eq + 1)));
                    }
                } else {
                    throw new IllegalArgumentException("Treiber ethernet oder synapse");
                }
                // addAdapter returns the name assigned to the new card; that name is used to look
                // the card up again and print it.
                String name = network.addAdapter(driver, settings);
                out.line("Netzwerkkarte " + name + " angelegt.");
                network.adapter(name).ifPresent(card -> printCard(card, out));
                return 0;
            }
            case "del", "remove", "rm" -> {
                requireAdmin("net del");
                need(args, 2, "net del <karte>");
                // The confirmation line is printed only if removeAdapter returns without throwing.
                network.removeAdapter(args.get(1));
                out.line("Netzwerkkarte " + args.get(1) + " entfernt.");
                return 0;
            }
            case "up", "down" -> {
                requireAdmin("net " + sub);
                need(args, 2, "net " + sub + " <karte>");
                network.enableAdapter(args.get(1), sub.equals("up"));
                out.line(args.get(1) + (sub.equals("up") ? " eingeschaltet." : " ausgeschaltet."));
                return 0;
            }
            case "set" -> {
                // net set <karte> <einstellung> <wert…>
                requireAdmin("net set");
                need(args, 4, "net set <karte> <schlüssel> <wert>");
                // All tokens from the fourth on are joined with single spaces. For example, "net
                // set syn0 description mein Knoten" sets description to the parsed form of "mein
                // Knoten".
                String value = String.join(" ", args.subList(3, args.size()));
                network.configure(args.get(1), args.get(2), Registry.parseValue(value));
                out.line(args.get(1) + ": " + args.get(2) + " = " + value);
                return 0;
            }
            case "block", "sperren" -> {
                // net block Adresse|Name: sperrt den Knoten über Firewall-Regeln
                requireAdmin("fw block");
                need(args, 2, "net block <synapse-adresse>");
                // The argument may name a known peer. In that case the block uses the peer's id
                // and name; otherwise the argument itself is used as the address with an empty
                // name.
                String name = network.peer(args.get(1)).map(Peer::name).orElse("");
                String address = network.peer(args.get(1)).map(Peer::id).orElse(args.get(1));
                network.block(address, name);
                out.line("Knoten " + address + " gesperrt (Firewall-Regeln sperre-…).");
                return 0;
            }
            case "unblock", "entsperren" -> {
                requireAdmin("fw unblock");
                need(args, 2, "net unblock <synapse-adresse>");
                network.unblock(args.get(1));
                out.line("Sperre von " + args.get(1) + " aufgehoben.");
                return 0;
            }
            case "blocked", "gesperrt" -> {
                for (FirewallRule rule : firewall().rules()) {
                    // Lists only rules whose id begins with "sperre-" and ends with "-ein",
                    // printing one line per matching rule with its remote and name.
                    if (rule.id().startsWith("sperre-") && rule.id().endsWith("-ein")) {
                        out.line(rule.remote() + "  " + rule.name());
                    }
                }
                return 0;
            }
            default -> throw new IllegalArgumentException("Aufruf: " + NET_USAGE);
        }
    }

    /**
     * Writes a header of name, driver label, on/off flag, state and optional description, then
     * driver-specific detail lines. It is used by list, show and add.
     */
    private void printCard(NetAdapter card, CommandShell.Output out) {
        out.line(card.name() + ": " + card.driverLabel()
                + "  <" + (card.enabled() ? "AN" : "AUS") + ", " + card.state() + ">"
                + (card.description().isEmpty() ? "" : "  " + card.description()));
        if (card.synapse()) {
            out.line("    Adresse " + card.address() + "  Port " + card.port()
                    + "  über " + String.join(",", card.uplinks()));
            // Reads fixed counter keys from the card; the byte counters are formatted by
            // Format.size.
            out.line("    Verbindungen " + card.counter("links.open")
                    + "  Knoten " + card.counter("directory.nodes")
                    + "  empfangen " + Format.size(card.counter("bytes.in"))
                    + "  gesendet " + Format.size(card.counter("bytes.out")));
        } else if (card.ethernet()) {
            // Host-Schnittstelle, MAC und MTU
            out.line("    Schnittstelle " + card.hostInterface()
                    + (card.mac().isEmpty() ? "" : "  MAC " + card.mac())
                    + (card.mtu() > 0 ? "  MTU " + card.mtu() : ""));
        }
        // Synapse cards print their address in the line above instead, so their IP list is
        // skipped.
        if (!card.ips().isEmpty() && !card.synapse()) {
            out.line("    " + String.join("  ", card.ips()));
        }
    }

    /**
     * Prints the synapse status: identity, listeners, onion keys, link rekeying, open links,
     * directory and counters. A new formatter is created on each call.
     */
    private static void printSyn(SynStatus s, CommandShell.Output out) {
        SimpleDateFormat time = new SimpleDateFormat("dd.MM. HH:mm:ss");
        out.line("  Identität  " + s.fingerprint());
        out.line("  Lauscht    " + String.join("  ", s.listening()));
        // new Date interprets onionCreated and onionRotates as epoch milliseconds.
        out.line("  Onion      Schlüssel " + s.onionKeyId() + " seit "
                + time.format(new Date(s.onionCreated())) + ", nächster Wechsel "
                + time.format(new Date(s.onionRotates())) + ", "
                + s.hops() + " Relais je Nachricht"
                + (s.relay() ? ", leitet für andere weiter" : ", leitet nicht weiter"));
        out.line("  Links      Schlüsselwechsel alle " + s.rekeySeconds()
                + " s (X25519, AES-256-GCM)");
        out.line("  Verbindungen:");
        for (var link : s.links()) {
            // A negative round-trip time is shown as "?" instead of a number.
            out.line(String.format("    %-19s %-16s %-21s %-3s %-5s %5s ms  ↓%-9s ↑%-9s Epoche %d",
                    link.address(), abbreviate(link.name(), 16), link.endpoint(),
                    link.outgoing() ? "aus" : "ein", link.uplink(),
                    link.rttMillis() < 0 ? "?" : Long.toString(link.rttMillis()),
                    Format.size(link.bytesIn()), Format.size(link.bytesOut()), link.keyEpoch()));
        }
        out.line("  Verzeichnis (" + s.directory().size() + " Knoten):");
        for (var node : s.directory()) {
            // A negative distance is printed as a dash.
            out.line(String.format("    %-19s %-16s Abstand %-3s %s%s",
                    node.address(), abbreviate(node.name(), 16),
                    node.distance() < 0 ? "–" : Integer.toString(node.distance()),
                    node.relay() ? "Relais " : "", ""));
        }
        out.line("  Zähler:");
        s.counters().forEach((key, value)
                -> out.line(String.format("    %-24s %s", key, number(key, value))));
    }

    /**
     * Chooses the format from the counter key. "bytes.in" and "links.bytes.out" are sizes,
     * "rate.in" becomes a size followed by "/s", and any other key such as "links.open" is printed
     * as a plain number.
     */
    private static String number(String key, long value) {
        return key.startsWith("bytes") || key.contains(".bytes") ? Format.size(value)
                : key.startsWith("rate") ? Format.size(value) + "/s" : Long.toString(value);
    }

    /**
     * Unlike net list, this returns 1 and prints nothing more when the service is not running.
     */
    int nodes(CommandShell.Output out) {
        NetworkApi network = network();
        if (!network.isRunning()) {
            out.line("Netzwerkdienst läuft nicht (service start network)");
            return 1;
        }
        out.line("Dieser Knoten: " + kernel.nodeName() + " " + network.self().id());
        out.line(String.format("%-19s %-18s %-24s %-5s %s", "ADRESSE", "NAME", "ROUTE", "HOPS", "QUELLE"));
        for (Peer peer : network.peers()) {
            // Direct peers show their direct address. For other peers, the via id is looked up and
            // its name shown, falling back to NetworkApi.shortId when that peer is not known.
            String route = peer.direct() ? peer.directAddress()
                    : "über " + network.peer(peer.via()).map(Peer::name)
                            .orElse(NetworkApi.shortId(peer.via()));
            out.line(String.format("%-19s %-18s %-24s %-5d %s", peer.id(), abbreviate(peer.name(), 18),
                    abbreviate(route, 24), peer.hops(), peer.source()));
        }
        return 0;
    }

    // ---- fw -------------------------------------------------------------

    int fw(List<String> args, CommandShell.Output out) {
        Firewall firewall = firewall();
        String sub = args.isEmpty() ? "list" : args.get(0).toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list", "ls" -> {
                out.line("Richtlinie: eingehend " + firewall.policy(FirewallRule.Direction.IN).label()
                        + ", ausgehend " + firewall.policy(FirewallRule.Direction.OUT).label()
                        + (firewall.logPolicy() ? " (wird protokolliert)" : ""));
                // Index 0 counts allowed packets, 1 dropped and 2 rejected; the line below relies
                // on at least three entries.
                long[] totals = firewall.totals();
                out.line("Seit dem Start: " + totals[0] + " erlaubt, " + totals[1] + " verworfen, "
                        + totals[2] + " abgelehnt");
                out.line(String.format("%-14s %-3s %-4s %-9s %-7s %-6s %-20s %-16s %-4s %s",
                        "ID", "AN", "RICHT", "AKTION", "KARTE", "PROT", "GEGENSTELLE", "PORT/DIENST", "LOG", "NAME (TREFFER)"));
                for (FirewallRule rule : firewall.rules()) {
                    out.line(String.format("%-14s %-3s %-4s %-9s %-7s %-6s %-20s %-16s %-4s %s (%d)",
                            abbreviate(rule.id(), 14), rule.enabled() ? "ja" : "–",
                            rule.direction() == FirewallRule.Direction.IN ? "ein" : "aus",
                            rule.action().label(), abbreviate(rule.adapter(), 7), rule.protocol(),
                            abbreviate(rule.remote(), 20), abbreviate(rule.port(), 16),
                            rule.log() ? "ja" : "–", rule.name(), firewall.hits(rule.id())));
                }
                return 0;
            }
            case "add" -> {
                // fw add sperre-node in allow karte=syn0 gegenstelle=Adresse
                requireAdmin("fw add");
                // Needs name, direction and action after "add", so four tokens in total; the
                // message shows the full fw usage.
                need(args, 4, "fw [add <name> in|out allow|drop|reject "
                        + "[karte=…] [proto=…] [gegenstelle=…] [port=…] [log]|del <id>|"
                        + "enable <id>|disable <id>|log <id> on|off|move <id> up|down|"
                        + "policy in|out <aktion>|policylog on|off|journal [n]|clear]");
                Map<String, String> options = new LinkedHashMap<>();
                boolean log = false;
                // Options start at the fifth token. "log" is a flag matched case-insensitively;
                // every other token must be key=value, and a repeated key overwrites its earlier
                // value.
                for (String option : args.subList(4, args.size())) {
                    if (option.equalsIgnoreCase("log")) {
                        log = true;
                        continue;
                    }
                    int eq = option.indexOf('=');
                    if (eq <= 0) {
                        throw new IllegalArgumentException("Option als name=wert: " + option);
                    }
                    // Folds German and English aliases onto the five option keys. For example,
                    // "karte=syn0 von=x" yields adapter=syn0 and remote=x.
                    String key = switch (option.substring(0, eq).toLowerCase(Locale.ROOT)) {
                        case "karte", "adapter", "if" -> "adapter";
                        case "proto", "protokoll", "protocol" -> "protocol";
                        case "von", "an", "gegenstelle", "remote", "from", "to" -> "remote";
                        case "port", "dienst", "service" -> "port";
                        case "id" -> "id";
                        default -> throw new IllegalArgumentException("Unbekannte Option "
                                + option.substring(0, eq).toLowerCase(Locale.ROOT)
                                + " (karte, proto, gegenstelle, port, id)");
                    };
                    options.put(key, option.substring(eq + 1));
                }
                // Options that were not given are passed as null. The new rule starts enabled,
                // takes its order from firewall.nextOrder, and the id printed is the one on the
                // rule save returns, since options may hold no id.
                FirewallRule rule = firewall.save(new FirewallRule(options.get("id"), args.get(1),
                        true, FirewallRule.Direction.parse(args.get(2)),
                        FirewallRule.Action.parse(args.get(3)), options.get("adapter"),
                        options.get("protocol"), options.get("remote"), options.get("port"),
                        log, firewall.nextOrder()));
                out.line("Regel " + rule.id() + " angelegt: " + rule.describe());
                return 0;
            }
            case "del", "rm" -> {
                requireAdmin("fw del");
                need(args, 2, "fw del <id>");
                // delete returns false for an unknown id, which is reported as a usage error.
                if (!firewall.delete(args.get(1))) {
                    throw new IllegalArgumentException("Keine Regel " + args.get(1));
                }
                out.line("Regel " + args.get(1) + " gelöscht.");
                return 0;
            }
            case "enable", "disable" -> {
                requireAdmin("fw " + sub);
                need(args, 2, "fw " + sub + " <id>");
                // rule throws for an unknown id before anything is saved; the modified copy from
                // withEnabled is what gets stored.
                FirewallRule rule = rule(firewall, args.get(1));
                firewall.save(rule.withEnabled(sub.equals("enable")));
                out.line("Regel " + rule.id() + (sub.equals("enable") ? " eingeschaltet." : " ausgeschaltet."));
                return 0;
            }
            case "log" -> {
                requireAdmin("fw log");
                need(args, 3, "fw log <id> on|off");
                FirewallRule rule = rule(firewall, args.get(1));
                firewall.save(rule.withLog(on(args.get(2))));
                out.line("Protokoll für " + rule.id() + (on(args.get(2)) ? " an." : " aus."));
                return 0;
            }
            case "move" -> {
                requireAdmin("fw move");
                need(args, 3, "fw move <id> up|down");
                // Called only for its exception on an unknown id; the result is discarded.
                rule(firewall, args.get(1));
                // An argument starting with "up" in any case, or with "hoch" in lowercase, moves
                // the rule by -1. Any other word moves it by +1.
                firewall.move(args.get(1), args.get(2).toLowerCase(Locale.ROOT).startsWith("up")
                        || args.get(2).startsWith("hoch") ? -1 : 1);
                // Reruns fw with no arguments, which takes the list branch and shows the new
                // order; its return value of 0 is passed on.
                return fw(List.of(), out); // gleich die neue Reihenfolge
            }
            case "policy" -> {
                requireAdmin("fw policy");
                need(args, 3, "fw policy in|out allow|drop|reject");
                firewall.policy(FirewallRule.Direction.parse(args.get(1)),
                        FirewallRule.Action.parse(args.get(2)));
                // Direction and action are parsed again only to print their labels.
                out.line("Richtlinie " + FirewallRule.Direction.parse(args.get(1)).label()
                        + ": " + FirewallRule.Action.parse(args.get(2)).label());
                return 0;
            }
            case "policylog" -> {
                requireAdmin("fw policylog");
                need(args, 2, "fw policylog on|off");
                firewall.logPolicy(on(args.get(1)));
                out.line("Protokoll der Richtlinie " + (on(args.get(1)) ? "an." : "aus."));
                return 0;
            }
            case "journal", "protokoll" -> {
                // Shows 30 entries by default. A non-numeric count throws NumberFormatException
                // from parseInt.
                int count = args.size() > 1 ? Integer.parseInt(args.get(1)) : 30;
                List<Firewall.LogEntry> entries = firewall.log(count);
                if (entries.isEmpty()) {
                    out.line("Protokoll leer (Regeln mit „log“ oder fw policylog on schreiben hinein)");
                }
                // Entries are printed as returned by firewall.log; an empty list prints only the
                // hint above.
                entries.forEach(entry -> out.line(entry.text()));
                return 0;
            }
            case "clear" -> {
                requireAdmin("fw clear");
                firewall.clearLog();
                out.line("Protokoll geleert.");
                return 0;
            }
            default -> throw new IllegalArgumentException("Aufruf: " + FW_USAGE);
        }
    }

    private static FirewallRule rule(Firewall firewall, String id) {
        return firewall.rule(id).orElseThrow(
                () -> new IllegalArgumentException("Keine Regel " + id + " (fw zeigt alle)"));
    }

    /**
     * Only the listed words count as on, compared after lowercasing; anything else, including
     * "off" or a typo, means off.
     */
    private static boolean on(String text) {
        return List.of("on", "an", "ja", "true", "1", "ein").contains(text.toLowerCase(Locale.ROOT));
    }

    // ---- dns ------------------------------------------------------------

    int dns(List<String> args, CommandShell.Output out) throws Exception {
        // DNS is an optional extension, so an unloaded module becomes an error here rather than a
        // null. Despite its name, the local variable holds the DnsApi.
        DnsApi network = kernel.extension(DnsApi.class).orElseThrow(
                () -> new IllegalStateException("Das DNS-Modul ist nicht geladen"));
        String sub = args.isEmpty() ? "list" : args.get(0).toLowerCase(Locale.ROOT);
        switch (sub) {
            case "list", "ls" -> {
                String authority = network.authority();
                out.line("DNS-Autorität: " + (authority.isEmpty()
                        ? "nicht gesetzt (dns authority <adresse>)" : authority));
                // Copied into a new list so that removing the current authority does not touch the
                // list returned by the API. remove drops only the first equal entry, and does
                // nothing when no authority is set and no candidate equals it.
                List<String> candidates = new ArrayList<>(network.authorityCandidates());
                candidates.remove(authority);
                if (!candidates.isEmpty()) {
                    out.line("Im Netz angeboten: " + String.join(", ", candidates));
                }
                List<DnsEntry> entries = network.entries();
                out.line(String.format("%-32s %-19s %-19s %s", "NAME", "ZIEL", "INHABER", "STAND"));
                for (DnsEntry entry : entries) {
                    out.line(String.format("%-32s %-19s %-19s %d", abbreviate(entry.name(), 32),
                            entry.reserved() ? "(reserviert)" : entry.target(),
                            entry.owner(), entry.serial()));
                }
                return 0;
            }
            case "resolve", "lookup" -> {
                need(args, 2, "dns resolve <name>");
                // An empty result is turned into null so it can be reported as an error with
                // return value 1.
                String result = network.resolve(args.get(1)).orElse(null);
                if (result == null) {
                    out.error(args.get(1) + " ist unbekannt");
                    return 1;
                }
                out.line(args.get(1) + " → " + result);
                return 0;
            }
            case "register", "reserve" -> {
                // dns register <name> <adresse> → Name auf eine Adresse;
                // dns reserve <name>            → Name nur schützen
                requireAdmin("dns " + sub);
                // register needs name and address and reserve only a name. The card is the next
                // token after these, or syn0 by default.
                boolean reserve = sub.equals("reserve");
                need(args, reserve ? 2 : 3,
                        reserve ? "dns reserve <name> [karte]" : "dns register <name> <adresse> [karte]");
                String target = reserve || args.get(2).equals("-") ? "" : args.get(2);
                String card = args.size() > (reserve ? 2 : 3) ? args.get(reserve ? 2 : 3) : "syn0";
                // Output is built from the returned entry, so it shows the owner and serial that
                // register reports.
                DnsEntry entry = network.register(args.get(1), target, card);
                out.line(entry.name() + (entry.reserved() ? " reserviert" : " → " + entry.target())
                        + " (Inhaber " + entry.owner() + ", Stand " + entry.serial() + ")");
                return 0;
            }
            case "delete", "del" -> {
                requireAdmin("dns delete");
                need(args, 2, "dns delete <name> [karte]");
                // As with register, the card defaults to syn0 when no third token is given.
                network.delete(args.get(1), args.size() > 2 ? args.get(2) : "syn0");
                out.line(args.get(1) + " freigegeben.");
                return 0;
            }
            case "authority" -> {
                // Reading the authority needs no right; only setting it calls requireAdmin.
                if (args.size() < 2) {
                    out.line(network.authority().isEmpty() ? "keine" : network.authority());
                    return 0;
                }
                requireAdmin("dns authority");
                // "-" clears the authority by passing an empty string. The value printed is read
                // back from the API after setting it.
                network.authority(args.get(1).equals("-") ? "" : args.get(1));
                out.line("DNS-Autorität: " + (network.authority().isEmpty() ? "keine" : network.authority()));
                return 0;
            }
            default -> throw new IllegalArgumentException("Aufruf: " + DNS_USAGE);
        }
    }

    /**
     * Returns "" for null and leaves text of up to max characters unchanged. Longer text keeps its
     * first max-1 characters plus an ellipsis, so "abcdefghij" with max 5 becomes "abcd…", still
     * five characters for column alignment.
     */
    private static String abbreviate(String text, int max) {
        return text == null ? "" : text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }
}
