/*
 * Builds the network administration window: a header, a tab bar with five tabs and a shared
 * read-only log console. open() gets each tab from its own builder as a Tab record, whose refresh
 * redraws that tab from NetworkApi, Firewall or the optional DNS extension; the show callback
 * swaps the visible tab and runs its refresh. Network change events redraw the header, and a
 * two-second scheduler tick redraws the header and the active tab until the session closes.
 * Changing actions are enabled only for users granted network/manage (node blocking needs
 * firewall/manage), and actions report through the shared print callback, either synchronously via
 * run() or on a worker via background().
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.shell.ContextMenu;
import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.MenuItem;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.module.ModuleManager;
import de.dn.synapse.net.DnsEntry;
import de.dn.synapse.net.HostInterface;
import de.dn.synapse.net.NetAdapter;
import de.dn.synapse.net.NetworkApi;
import de.dn.synapse.net.Peer;
import de.dn.synapse.net.SynStatus;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.net.firewall.FirewallRule;
import de.dn.synapse.server.Admins;
import de.dn.synapse.ui.Console;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Format;
import de.dn.synapse.ui.Forms;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Netzwerk: Netzwerkkarten, Synapse-Net, Firewall, DNS und bekannte Knoten in einer App.
 *
 * <p>Fünf Reiter:</p>
 * <ul>
 *   <li><b>Karten</b> – Ethernet-Karten für die Schnittstellen des Hostsystems und
 *       Synapse-Net-Karten; ein-/ausschalten, bearbeiten, neue anlegen, entfernen.</li>
 *   <li><b>Synapse-Net</b> – Status einer Karte: Adresse und Schlüssel, Verkehr, Verbindungen
 *       zu Nachbarn, Knotenverzeichnis, Routen und Zähler.</li>
 *   <li><b>Firewall</b> – Richtlinie pro Richtung und geordnete Regeln zum Anlegen, Ändern,
 *       Sortieren, Ein-/Ausschalten und Löschen; mitschreibendes Protokoll.</li>
 *   <li><b>DNS</b> – Autorität einstellen, Namen eintragen, reservieren, freigeben und
 *       auflösen.</li>
 *   <li><b>Knoten</b> – bekannte Knoten mit Name, Adresse und Route, direktes Verbinden,
 *       Pingen, Prozesse anzeigen, Netzwerkstack neu starten und gesperrte Knoten.</li>
 * </ul>
 */
public final class NetworkApp implements OsApp {

    /**
     * Formats every timestamp in the window as day.month. hour:minute:second in the host's default
     * time zone; the year is left out.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd.MM. HH:mm:ss").withZone(ZoneId.systemDefault());

    @Override
    public String id() {
        return "network";
    }

    @Override
    public String title() {
        return "Netzwerk";
    }

    @Override
    public String icon() {
        return "lan";
    }

    @Override
    public Window open(AppContext context) {
        // Builds the whole window on each opening; all tab state lives in local variables captured
        // by lambdas, so two open windows share only the kernel services.
        Kernel kernel = context.kernel();
        // Network and firewall services are fetched with require, unlike the DNS service, which
        // dnsTab fetches as an optional extension and replaces by a notice when it is absent.
        NetworkApi network = kernel.require(NetworkApi.class);
        Firewall firewall = kernel.require(Firewall.class);
        // Änderungen (Karten, Firewall, Knotensperren) dürfen nur Administratoren;
        // alle anderen sehen den Stand in Ruhe an.
        boolean admin = Admins.may(kernel.registry(), context.user(), "network/manage");
        Label self = new Label().variant("strong").testId("net-self");
        Label state = new Label().variant("muted").testId("net-state");
        // Shared log console under the tabs; it is read-only, so only the app's print calls write
        // into it.
        Console log = new Console(context.session()).readOnly(true).height(90).testId("net-log");
        // Every tab writes its messages through print; because the write is wrapped in
        // context.access, worker threads (connect, ping, process list, background) call it just as
        // UI handlers do.
        java.util.function.Consumer<String> print = line -> context.access(() -> log.print(line));

        List<Tab> tabs = new ArrayList<>();
        Box tabBar = Box.horizontal().gap(4).testId("net-tabs");
        Box content = Box.vertical().gap(8).testId("net-content");
        // One-element array so the show lambda can record the active tab key; the timer refresh
        // reads it to redraw only that tab. It starts as cards, matching the show call at the end
        // of open().
        final String[] current = {"cards"};
        // Switches tabs: marks the button with the matching key as selected with the tonal
        // variant, puts its content into the content box and runs its refresh, so a tab is redrawn
        // every time it is shown. An unknown key deselects every button and leaves the content
        // unchanged, yet is still stored as current.
        java.util.function.Consumer<String> show = key -> {
            for (Tab tab : tabs) {
                boolean active = tab.key.equals(key);
                tab.button.variant(active ? "tonal" : "text").selected(active);
                if (active) {
                    content.setContent(tab.content);
                    tab.refresh.run();
                }
            }
            current[0] = key;
        };
        // der Synapse-Net-Reiter kennt die Karte, die im Kartenreiter angeklickt wurde
        final String[] wantedCard = {""};
        // Tabs are added in the order their buttons appear in the tab bar; the loop below wires
        // each button to show its own key.
        tabs.add(cardsTab(context, network, admin, print,
                card -> {
                    // Order matters: the card is stored before show runs the Synapse-Net tab's
                    // refresh, which reads and then clears wantedCard; reversed, the tab would
                    // open on whatever card it showed before.
                    wantedCard[0] = card;
                    show.accept("syn");
                }));
        tabs.add(synTab(context, network, wantedCard));
        tabs.add(firewallTab(context, firewall, admin, print));
        tabs.add(dnsTab(context, network, admin, print));
        tabs.add(nodesTab(context, network, admin, print));
        // Every button click goes through show, so clicking the tab that is already active redraws
        // it.
        for (Tab tab : tabs) {
            tab.button.onClick(event -> show.accept(tab.key));
            tabBar.add(tab.button);
        }

        Runnable header = () -> {
            // Header: counts the cards that are up and picks the first Synapse card that is up for
            // the node line. With three cards of which two are up, the status line starts with 2
            // von 3 Netzwerkkarten aktiv; with no active Synapse card the node line shows only the
            // node name.
            List<NetAdapter> cards = network.adapters();
            long up = cards.stream().filter(NetAdapter::up).count();
            NetAdapter syn = cards.stream().filter(NetAdapter::synapse).filter(NetAdapter::up)
                    .findFirst().orElse(null);
            self.text("Knoten " + kernel.nodeName()
                    + (syn == null ? "" : " · " + syn.name() + " " + syn.address()));
            // While the network service is stopped the status line shows only the stop notice;
            // otherwise it adds the peer count, the count of direct peers and, for
            // non-administrators, a view-only hint.
            state.text(!network.isRunning()
                    ? "Netzwerkdienst gestoppt – im Prozess-Manager starten."
                    : up + " von " + cards.size() + " Netzwerkkarten aktiv · "
                            + network.peers().size() + " Knoten bekannt, "
                            + network.peers().stream().filter(Peer::direct).count() + " direkt verbunden"
                            + (admin ? "" : " · nur Ansicht (Änderungen nur für Administratoren)"));
        };

        Window window = new Window(title()).icon(icon()).position(140, 40).size(1060, 760)
                .testId("net-window");
        // Timer refresh: skipped while the window is not attached, then redraws the header and
        // only the active tab, so hidden tabs are redrawn only when show makes them active.
        Runnable refresh = () -> {
            if (!window.isAttached()) {
                return;
            }
            header.run();
            tabs.stream().filter(tab -> tab.key.equals(current[0])).findFirst()
                    .ifPresent(tab -> tab.refresh.run());
        };
        // Network change events redraw only the header; the returned Runnable ends the
        // subscription and is called by the dispose hook below.
        Runnable unsubscribe = network.onChange(() -> context.access(header));
        // Array holder so the scheduled task can reach its own future and cancel itself.
        final java.util.concurrent.ScheduledFuture<?>[] tick = new java.util.concurrent.ScheduledFuture<?>[1];
        // The first run comes two seconds after scheduling, then one every two seconds, each
        // pushed into context.access; the task also cancels itself once the session is closed,
        // independently of the dispose hook.
        tick[0] = kernel.scheduler().scheduleAtFixedRate(() -> {
            if (context.session().isClosed()) {
                tick[0].cancel(false);
                return;
            }
            context.access(refresh);
        }, 2, 2, java.util.concurrent.TimeUnit.SECONDS);
        // On dispose both update sources stop: the change subscription and the repeating tick;
        // cancel(false) lets a run already in progress finish.
        context.onDispose(() -> {
            unsubscribe.run();
            tick[0].cancel(false);
        });

        // Initial draw: header first, then show for cards, which runs the cards tab's refresh
        // before the window is returned.
        header.run();
        show.accept("cards");
        return window.content(Box.vertical(self, state, tabBar, content, log).gap(8));
    }

    /**
     * Tab buttons start with the text variant, and show switches the active one to tonal; the test
     * id carries the tab key.
     */
    private static Button tabButton(String icon, String text, String key) {
        return Button.of(icon, text).variant("text").testId("net-tab-" + key);
    }

    /**
     * Builds the card list and its toolbar; details receives a card name and opens the Synapse-Net
     * tab on it. Changing buttons run their work synchronously through run(), which reloads the
     * table afterwards.
     */
    private Tab cardsTab(AppContext context, NetworkApi network, boolean admin,
                         java.util.function.Consumer<String> print,
                         java.util.function.Consumer<String> details) {
        DataTable table = new DataTable("Karte", "Treiber", "Status", "Adresse / Schnittstelle",
                "IP-Adressen", "Empfangen", "Gesendet")
                .height(260).testId("net-cards");
        Label hint = new Label("Ethernet-Karten stehen für die Schnittstellen des Hostsystems; "
                + "Synapse-Net-Karten sind Knoten des verschlüsselten Netzes und nutzen die "
                + "Ethernet-Karten in ihren „Uplinks“.").variant("muted");

        Runnable refresh = () -> {
            List<DataTable.Row> rows = new ArrayList<>();
            // One row per adapter; the first row value is the card name, which table.selected()
            // and event.value() hand back to withCard and onActivate.
            for (NetAdapter card : network.adapters()) {
                // The address column depends on the kind: Synapse cards show address, port and
                // uplinks, Ethernet cards their description with the host interface, all others
                // only the description.
                String where = card.synapse()
                        ? card.address() + " · Port " + card.port()
                                + " · über " + String.join(",", card.uplinks())
                        : card.ethernet()
                                ? card.description() + " (" + card.hostInterface() + ")"
                                : card.description();
                // Karten ohne eigene Byte-Zähler fallen auf die Synapse-Zähler zurück
                long in = card.synapse() ? card.counter("bytes.in")
                        : card.counters().getOrDefault("bytes.in", card.counter("synapse.bytes.in"));
                // Synapse cards read their own bytes counters; other cards take bytes.in and
                // bytes.out from their counters map when present and otherwise fall back to the
                // synapse.bytes counters.
                long out = card.synapse() ? card.counter("bytes.out")
                        : card.counters().getOrDefault("bytes.out", card.counter("synapse.bytes.out"));
                // Cards that are not up are drawn muted.
                rows.add(DataTable.Row.of(card.name(), card.name(), card.driverLabel(),
                        stateText(card), where, String.join("  ", card.ips()),
                        Format.size(in), Format.size(out))
                        .style(card.up() ? "" : "muted"));
            }
            table.rows(rows);
        };

        Button on = Button.of("power", "Ein").variant("text").testId("net-card-up");
        Button off = Button.of("power", "Aus").variant("text").testId("net-card-down");
        Button settings = Button.of("tune", "Einstellungen").variant("text").testId("net-card-settings");
        Button detail = Button.of("info", "Details").variant("text").testId("net-card-details");
        Button addEth = Button.of("add", "Ethernet-Karte").variant("text").testId("net-card-add-eth");
        Button addSyn = Button.of("add", "Synapse-Net-Karte").variant("tonal").testId("net-card-add-syn");
        Button remove = Button.of("delete", "Entfernen").variant("text").testId("net-card-remove");
        // Karten anfassen darf nur ein Administrator
        for (Button button : List.of(on, off, settings, addEth, addSyn, remove)) {
            // Details stays enabled for everyone since it only shows data; every other button
            // follows the admin flag.
            button.enabled(admin);
        }
        // Switching a card on or off runs in the click handler itself; an exception becomes a
        // warning from run() and then the table is not reloaded.
        on.onClick(event -> withCard(context, table, card ->
                run(context, print, () -> { network.enableAdapter(card, true); return card + " eingeschaltet"; }, refresh)));
        off.onClick(event -> withCard(context, table, card ->
                run(context, print, () -> { network.enableAdapter(card, false); return card + " ausgeschaltet"; }, refresh)));
        detail.onClick(event -> withCard(context, table, card -> {
            // Synapse-Net-Karten ⇒ eigener Reiter; bei Ethernet-Karten zeigt die Tabelle schon alles
            if (!card.startsWith("syn")) {
                // The syn name prefix, not the adapter's synapse flag, decides here whether the
                // tab switch happens; other cards get an info message instead.
                context.shell().info("Details gibt es für Synapse-Net-Karten; "
                        + card + " zeigt alles in der Liste.");
                return;
            }
            details.accept(card);
        }));
        // Activating a row whose name starts with syn jumps straight to its details; other rows do
        // nothing.
        table.onActivate(event -> {
            if (event.value().startsWith("syn")) {
                details.accept(event.value());
            }
        });

        addSyn.onClick(event -> run(context, print, () -> {
            // A new Synapse card is created with an empty settings map; its address is read back
            // afterwards, and ? appears when the returned name does not resolve to an adapter.
            String name = network.addAdapter("synapse", java.util.Map.of());
            return "Synapse-Net-Karte " + name + " angelegt – Adresse "
                    + network.adapter(name).map(NetAdapter::address).orElse("?");
        }, refresh));
        addEth.onClick(event -> {
            List<Select.Entry> entries = new ArrayList<>();
            // Offers only host interfaces that no existing card uses and that are not loopback, so
            // this dialog never binds an interface to a second card.
            for (HostInterface iface : network.hostInterfaces()) {
                boolean taken = network.adapters().stream()
                        .anyMatch(c -> iface.name().equals(c.hostInterface()));
                if (!taken && !iface.loopback()) {
                    entries.add(new Select.Entry(iface.name(),
                            iface.name() + " – " + iface.displayName()
                                    + (iface.ips().isEmpty() ? "" : " (" + String.join(", ", iface.ips()) + ")")));
                }
            }
            // With nothing left to offer, an info message replaces the dialog.
            if (entries.isEmpty()) {
                context.shell().info("Alle Schnittstellen des Hostsystems haben schon eine Karte.");
                return;
            }
            // The first remaining interface is preselected.
            Select choice = Forms.select("Schnittstelle des Hostsystems", entries.get(0).value(),
                    "net-eth-interface", entries.toArray(Select.Entry[]::new));
            Dialog dialog = new Dialog("Ethernet-Karte hinzufügen").size(560, 0).testId("net-eth-dialog");
            Button create = Button.of("add", "Hinzufügen").variant("primary").testId("net-eth-create");
            create.onClickOnce(click -> {
                // The dialog closes before the adapter is added, so a failure is reported by run()
                // as a warning rather than inside the dialog.
                dialog.close();
                run(context, print, () -> "Ethernet-Karte "
                        + network.addAdapter("ethernet", java.util.Map.of("interface", choice.value()))
                        + " angelegt", refresh);
            });
            context.shell().open(dialog.content(choice).actions(
                    Button.of("close", "Abbrechen").variant("text").testId("net-eth-cancel"), create));
        });

        // Settings open only while the selected name still resolves to an adapter; otherwise the
        // click does nothing.
        settings.onClick(event -> withCard(context, table, card ->
                network.adapter(card).ifPresent(adapter ->
                        cardSettings(context, network, adapter, print, refresh))));

        remove.onClick(event -> withCard(context, table, card -> {
            // Removal is confirmed first; for cards named syn… the text warns that their address
            // and key are lost.
            Dialog dialog = new Dialog("Netzwerkkarte entfernen?").size(480, 0).testId("net-remove-dialog");
            Button confirm = Button.of("delete", "Entfernen").variant("danger").testId("net-remove-confirm");
            confirm.onClickOnce(click -> {
                dialog.close();
                run(context, print, () -> {
                    network.removeAdapter(card);
                    return card + " entfernt";
                }, refresh);
            });
            context.shell().open(dialog.content(new Label(card + " wird entfernt"
                            + (card.startsWith("syn")
                                    ? " – ihre Adresse und ihr Schlüssel gehen dabei verloren." : ".")))
                    .actions(Button.of("close", "Abbrechen").variant("text"), confirm));
        }));

        Toolbar toolbar = Toolbar.of(on, off).separator()
                .with(settings, detail).separator()
                .with(addEth, addSyn).separator()
                .with(remove);
        return new Tab("cards", tabButton("lan", "Karten", "cards"),
                Box.vertical(toolbar, table, hint).gap(8), refresh);
    }

    private static String stateText(NetAdapter card) {
        // Maps the known adapter states to German labels; any other state string is shown as it
        // is.
        return switch (card.state()) {
            case "up" -> "aktiv";
            case "down" -> "aus";
            case "missing" -> "Schnittstelle fehlt";
            case "no-link" -> "kein Link";
            case "starting" -> "startet";
            default -> card.state();
        };
    }

    /** Bearbeitet die Einstellungen einer Karte im Formulardialog. */
    private static void cardSettings(AppContext context, NetworkApi network, NetAdapter card,
                                     java.util.function.Consumer<String> print, Runnable refresh) {
        // Current settings are read once; every field is prefilled from them with a fallback
        // default, and the same map is the reference for change detection on save.
        java.util.Map<String, Object> s = card.settings();
        Dialog dialog = new Dialog("Einstellungen " + card.name()).size(620, 0).testId("net-settings-dialog");
        // Maps setting keys to their form fields in insertion order, so save calls configure for
        // the type-specific keys first and for description last.
        java.util.Map<String, Object> fields = new java.util.LinkedHashMap<>();
        List<Component> rows = new ArrayList<>();
        // Description is shown first in the form but registered in fields only after the
        // type-specific fields.
        TextField description = Forms.field("Beschreibung",
                String.valueOf(s.getOrDefault("description", "")), "net-set-description");
        rows.add(description);
        if (card.synapse()) {
            // The Ethernet card names are listed in the uplinks label so the user sees the valid
            // values; * stands for all of them.
            List<String> eth = network.adapters().stream().filter(NetAdapter::ethernet)
                    .map(NetAdapter::name).toList();
            TextField uplinks = Forms.field("Uplinks: Ethernet-Karten, über die die Karte "
                            + "Knoten sucht und erreicht (* = alle; " + String.join(", ", eth) + ")",
                    String.valueOf(s.getOrDefault("uplinks", "*")), "net-set-uplinks");
            // The port falls back to the adapter's current port when no port setting is stored.
            TextField port = Forms.field("TCP-Port",
                    String.valueOf(s.getOrDefault("port", card.port())), "net-set-port");
            TextField bootstrap = Forms.field("Startknoten (host:port, …) – z. B. der Hauptserver",
                    String.valueOf(s.getOrDefault("bootstrap", "")), "net-set-bootstrap");
            TextField advertise = Forms.field("Erreichbar unter (host:port, …; leer = Adressen "
                            + "der Uplinks)",
                    String.valueOf(s.getOrDefault("advertise", "")), "net-set-advertise");
            // Hops are preselected by their string form, defaulting to 2; the entries offer 0 to
            // 5.
            Select hops = Forms.select("Relais je Nachricht (Onion-Schichten)",
                    String.valueOf(s.getOrDefault("hops", 2)), "net-set-hops",
                    new Select.Entry("0", "0 – direkt"), new Select.Entry("1", "1"),
                    new Select.Entry("2", "2 (Standard)"), new Select.Entry("3", "3 – wie Tor"),
                    new Select.Entry("4", "4"), new Select.Entry("5", "5"));
            TextField rekey = Forms.field("Schlüsselwechsel der Verbindungen alle … Sekunden",
                    String.valueOf(s.getOrDefault("rekeySeconds", 600)), "net-set-rekey");
            TextField onion = Forms.field("Onion-Schlüssel wechseln alle … Minuten",
                    String.valueOf(s.getOrDefault("onionMinutes", 30)), "net-set-onion");
            // Relay and LAN discovery are checked unless the stored value prints exactly as false;
            // a missing key gives the string null and therefore a checked box.
            Checkbox relay = Forms.checkbox("Für andere weiterleiten (Relais)",
                    !"false".equals(String.valueOf(s.get("relay"))), "net-set-relay");
            Checkbox lan = Forms.checkbox("Knoten im LAN suchen (Broadcast)",
                    !"false".equals(String.valueOf(s.get("lanDiscovery"))), "net-set-lan");
            fields.put("uplinks", uplinks);
            fields.put("port", port);
            fields.put("bootstrap", bootstrap);
            fields.put("advertise", advertise);
            fields.put("hops", hops);
            fields.put("rekeySeconds", rekey);
            fields.put("onionMinutes", onion);
            fields.put("relay", relay);
            fields.put("lanDiscovery", lan);
            rows.add(uplinks);
            rows.add(Box.horizontal(port, hops).gap(8));
            rows.add(bootstrap);
            rows.add(advertise);
            rows.add(Box.horizontal(rekey, onion).gap(8));
            rows.add(Box.horizontal(relay, lan).gap(16));
        } else if (card.ethernet()) {
            List<Select.Entry> entries = new ArrayList<>();
            for (HostInterface iface : network.hostInterfaces()) {
                if (!iface.loopback()) {
                    entries.add(new Select.Entry(iface.name(),
                            iface.name() + " – " + iface.displayName()));
                }
            }
            Select iface = Forms.select("Schnittstelle des Hostsystems", card.hostInterface(),
                    "net-set-interface", entries.toArray(Select.Entry[]::new));
            fields.put("interface", iface);
            rows.add(iface);
        }
        fields.put("description", description);
        Button save = Button.of("save", "Speichern").variant("primary").testId("net-settings-save");
        // Save walks all fields in order and calls configure only for keys whose value changed,
        // then closes the dialog, logs and reloads the table.
        save.onClick(event -> {
            try {
                fields.forEach((key, field) -> {
                    // Reads each field by its type: trimmed text, selected value or checkbox
                    // state; any field that is neither TextField nor Select is cast to Checkbox.
                    Object value = field instanceof TextField text ? text.value().trim()
                            : field instanceof Select select ? select.value()
                                    : ((Checkbox) field).isChecked();
                    Object old = s.get(key);
                    // Strings pass through Registry.parseValue before comparison and storage;
                    // checkbox booleans are used as they are.
                    Object parsed = value instanceof String raw ? Registry.parseValue(raw) : value;
                    // A key without a stored value counts as changed when the field's text is
                    // non-empty, which a checkbox's true or false always is; otherwise old and new
                    // compare by their string forms. Example: a stored hops of 2 and a selected 2
                    // count as unchanged when parseValue's result prints as 2, so configure is not
                    // called.
                    if (old == null ? !String.valueOf(value).isEmpty()
                            : !String.valueOf(old).equals(String.valueOf(parsed))) {
                        network.configure(card.name(), key, parsed);
                    }
                });
                dialog.close();
                print.accept(card.name() + ": Einstellungen gespeichert");
                refresh.run();
            } catch (RuntimeException e) {
                context.shell().warn(e.getMessage());
            }
        });
        context.shell().open(dialog.content(Box.vertical(rows.toArray(Component[]::new)).gap(8))
                .actions(Button.of("close", "Abbrechen").variant("text")
                        .testId("net-settings-cancel"), save));
    }

    /**
     * Builds the status view of one Synapse card; the card select, the wantedCard hand-off and
     * synStatus drive it, and every label and table is rebuilt on each refresh.
     */
    private Tab synTab(AppContext context, NetworkApi network, String[] wantedCard) {
        Select card = new Select().label("Karte").testId("net-syn-card");
        card.onChange(event -> card.value(event.value()));
        Label identity = new Label().variant("strong").testId("net-syn-address");
        Label keys = new Label().variant("muted").testId("net-syn-keys");
        Label traffic = new Label().testId("net-syn-traffic");
        DataTable counters = new DataTable("Zähler", "Wert", "Zähler", "Wert").height(220)
                .testId("net-syn-counters");
        DataTable links = new DataTable("Nachbar", "Name", "Endpunkt", "Richtung", "Über",
                "RTT", "Empfangen", "Gesendet", "Frames ein/aus", "Schlüssel", "Seit")
                .height(150).testId("net-syn-links");
        DataTable directory = new DataTable("Adresse", "Name", "Abstand", "Endpunkte",
                "Nachbarn", "Rolle", "Onion-Schlüssel bis", "Alter")
                .height(150).testId("net-syn-directory");
        DataTable routes = new DataTable("Ziel", "Nächster Schritt", "Schritte")
                .height(110).testId("net-syn-routes");

        // Each refresh reloads the Synapse cards into the select and then redraws everything for
        // the chosen card.
        Runnable refresh = () -> {
            List<NetAdapter> cards = network.adapters().stream()
                    .filter(NetAdapter::synapse).toList();
            List<Select.Entry> entries = new ArrayList<>();
            for (NetAdapter adapter : cards) {
                entries.add(new Select.Entry(adapter.name(),
                        adapter.name() + " – " + adapter.address()));
            }
            // angeklickte Karte aus dem Kartenreiter gewinnt einmalig
            String chosen = !wantedCard[0].isEmpty() ? wantedCard[0]
                    : (card.value() != null && !card.value().isEmpty()) ? card.value()
                    : (cards.isEmpty() ? "" : cards.get(0).name());
            // Cleared right after use so later timer refreshes keep the user's own choice. The
            // priority is: card handed over by the cards tab, current select value, first Synapse
            // card, else empty.
            wantedCard[0] = "";
            card.options(entries.toArray(Select.Entry[]::new)).value(chosen);
            // Without a status (empty choice, unknown card or card not running) every label and
            // table is blanked before returning, so no values of a previously shown card remain.
            SynStatus s = network.synStatus(chosen).orElse(null);
            if (s == null) {
                identity.text(chosen.isEmpty() ? "Keine Synapse-Net-Karte" : chosen + " läuft nicht");
                keys.text("");
                traffic.text("");
                counters.rows(List.of());
                links.rows(List.of());
                directory.rows(List.of());
                routes.rows(List.of());
                return;
            }
            // Identity line: the state up is translated, other states are shown raw; the start
            // time goes through TIME.
            identity.text(s.adapter() + " · " + s.address() + " · "
                    + ("up".equals(s.state()) ? "aktiv" : s.state())
                    + " seit " + TIME.format(Instant.ofEpochMilli(s.startedAt()))
                    + " · lauscht auf " + String.join(", ", s.listening())
                    + " · Uplinks " + String.join(",", s.uplinks()));
            // Key line: identity fingerprint, onion key id with its creation and rotation time,
            // rekey interval, relays per message, relay flag, then the DNS summary from dnsLine.
            keys.text("Identität (Ed25519) " + s.fingerprint() + " · Onion-Schlüssel (X25519) "
                    + s.onionKeyId() + " seit " + TIME.format(Instant.ofEpochMilli(s.onionCreated()))
                    + ", Wechsel " + TIME.format(Instant.ofEpochMilli(s.onionRotates()))
                    + " · Verbindungsschlüssel wechseln alle " + s.rekeySeconds() + " s · "
                    + s.hops() + " Relais je Nachricht · "
                    + (s.relay() ? "leitet weiter" : "leitet nicht weiter")
                    + dnsLine(context));
            traffic.text("↓ " + Format.size(s.counter("rate.in")) + "/s   ↑ "
                    + Format.size(s.counter("rate.out")) + "/s   · gesamt ↓ "
                    + Format.size(s.counter("bytes.in")) + " ↑ "
                    + Format.size(s.counter("bytes.out")) + " · "
                    + s.links().size() + " Verbindungen · "
                    + s.directory().size() + " Knoten im Verzeichnis");

            // Zähler in zwei Spalten
            List<java.util.Map.Entry<String, Long>> all = new ArrayList<>(s.counters().entrySet());
            List<DataTable.Row> counterRows = new ArrayList<>();
            // Counters are split into two columns, the first half on the left and the rest on the
            // right. With 7 counters half is 4, rows pair entries 0–4, 1–5 and 2–6, and the fourth
            // row's right side stays empty.
            int half = (all.size() + 1) / 2;
            for (int i = 0; i < half; i++) {
                java.util.Map.Entry<String, Long> left = all.get(i);
                java.util.Map.Entry<String, Long> right = i + half < all.size() ? all.get(i + half) : null;
                counterRows.add(DataTable.Row.of(left.getKey(), counterName(left.getKey()),
                        counterValue(left),
                        right == null ? "" : counterName(right.getKey()),
                        right == null ? "" : counterValue(right)));
            }
            counters.rows(counterRows);

            // Verbindungen zu Nachbarn
            List<DataTable.Row> linkRows = new ArrayList<>();
            // One clock reading serves all rows of this refresh. Key age is whole seconds by
            // integer division: 4500 ms since the last rekey shows as vor 4 s.
            long now = System.currentTimeMillis();
            for (SynStatus.Link link : s.links()) {
                // The neighbour address is the row key that the node menu reads back; a negative
                // RTT is shown as a dash.
                linkRows.add(DataTable.Row.of(link.address(), link.address(),
                        link.name(), link.endpoint(),
                        link.outgoing() ? "ausgehend" : "eingehend", link.uplink(),
                        link.rttMillis() < 0 ? "–" : link.rttMillis() + " ms",
                        Format.size(link.bytesIn()), Format.size(link.bytesOut()),
                        link.framesIn() + " / " + link.framesOut(),
                        "Epoche " + link.keyEpoch() + ", vor "
                                + (now - link.lastRekey()) / 1000 + " s",
                        TIME.format(Instant.ofEpochMilli(link.since()))));
            }
            links.rows(linkRows);

            // Knotenverzeichnis und Routen
            List<DataTable.Row> nodeRows = new ArrayList<>();
            for (SynStatus.Node node : s.directory()) {
                List<String> roles = new ArrayList<>();
                if (node.relay()) {
                    roles.add("Relais");
                }
                // Relay is the only role added; a negative distance reads unerreichbar and mutes
                // the row, and an onion validity of 0 shows as a dash.
                nodeRows.add(DataTable.Row.of(node.address(), node.address(), node.name(),
                        node.distance() < 0 ? "unerreichbar" : Integer.toString(node.distance()),
                        String.join(", ", node.endpoints()),
                        Integer.toString(node.links().size()),
                        String.join(", ", roles),
                        node.onionValidUntil() == 0 ? "–"
                                : TIME.format(Instant.ofEpochMilli(node.onionValidUntil())),
                        node.ageMillis() / 1000 + " s")
                        .style(node.distance() < 0 ? "muted" : ""));
            }
            directory.rows(nodeRows);
            List<DataTable.Row> routeRows = new ArrayList<>();
            for (SynStatus.Route route : s.routes()) {
                routeRows.add(DataTable.Row.of(route.target(), route.target(),
                        route.nextHop(), Integer.toString(route.distance())));
            }
            routes.rows(routeRows);
        };
        // Choosing another card redraws at once instead of waiting for the next tick; the refresh
        // keeps the new value because the select comes second in its priority.
        card.onChange(event -> {
            card.value(event.value());
            refresh.run();
        });
        // Neighbour and directory tables are wrapped by nodeMenu, which adds copy, ping and block
        // actions for the address of the selected row.
        Box body = Box.vertical(card, identity, keys, traffic,
                new Label("Verbindungen zu Nachbarn (verschlüsselt, Schlüssel wechseln "
                        + "laufend) – Rechtsklick: Menü").variant("strong"),
                nodeMenu(context, network, links, "net-syn-links", refresh),
                new Label("Verzeichnis: Knoten, die sich im Netz beschrieben haben "
                        + "(signiert)").variant("strong"),
                nodeMenu(context, network, directory, "net-syn-directory", refresh),
                Box.horizontal(Box.vertical(new Label("Routen").variant("strong"),
                                routes).gap(4),
                        Box.vertical(new Label("Statistik").variant("strong"), counters).gap(4)).gap(12)).gap(6);
        return new Tab("syn", tabButton("hub", "Synapse-Net", "syn"), body, refresh);
    }

    /**
     * Translates known counter keys to German labels; any other key is shown as the raw key, so
     * counters without a label still appear.
     */
    private static String counterName(String key) {
        return switch (key) {
            case "bytes.in" -> "Bytes empfangen";
            case "bytes.out" -> "Bytes gesendet";
            case "frames.in" -> "Frames empfangen";
            case "frames.out" -> "Frames gesendet";
            case "rate.in" -> "Empfang je Sekunde";
            case "rate.out" -> "Senden je Sekunde";
            case "links.open" -> "Offene Verbindungen";
            case "links.rekeys" -> "Schlüsselwechsel (Verbindungen)";
            case "directory.nodes" -> "Knoten im Verzeichnis";
            case "messages.sent" -> "Nachrichten gesendet";
            case "messages.received" -> "Nachrichten erhalten";
            case "messages.answered" -> "Nachrichten beantwortet";
            case "messages.pending" -> "Warten auf Antwort";
            case "messages.refused" -> "Nachrichten abgewiesen (Zeit/Wiederholung)";
            case "messages.forged" -> "Gefälschte Absender";
            case "answers.received" -> "Antworten erhalten";
            case "answers.late" -> "Antworten zu spät";
            case "answers.failed" -> "Antworten nicht zustellbar";
            case "timeouts" -> "Zeitüberschreitungen";
            case "relayed.forward" -> "Weitergeleitet (hin)";
            case "relayed.reply" -> "Weitergeleitet (zurück)";
            case "relay.refused" -> "Weiterleitung verweigert";
            case "route.forwarded" -> "Durchgereicht (Routing)";
            case "route.none" -> "Keine Route";
            case "route.ttl" -> "TTL abgelaufen";
            case "onion.opened" -> "Onion-Schichten geöffnet";
            case "onion.failed" -> "Onion-Schichten fehlerhaft";
            case "onion.rotations" -> "Onion-Schlüssel gewechselt";
            case "handshakes.ok" -> "Handshakes erfolgreich";
            case "handshakes.failed" -> "Handshakes fehlgeschlagen";
            case "beacons.sent" -> "LAN-Signale gesendet";
            case "beacons.received" -> "LAN-Signale empfangen";
            case "descriptors.received" -> "Knotenbeschreibungen erhalten";
            case "descriptors.invalid" -> "Knotenbeschreibungen ungültig";
            case "dropped.firewall" -> "Von der Firewall verworfen";
            case "rejected.firewall" -> "Von der Firewall abgelehnt";
            case "dropped.firewall.out" -> "Ausgehend blockiert";
            case "dropped.firewall.eth" -> "Verbindungen blockiert (Ethernet)";
            case "refused.uplink" -> "Verbindungen über fremde Karte";
            default -> key;
        };
    }

    private static String counterValue(java.util.Map.Entry<String, Long> entry) {
        String key = entry.getKey();
        long value = entry.getValue();
        // Formats by key prefix: bytes… as a size, rate… as a size per second, everything else as
        // a plain number; rate.in of 2048 becomes Format.size(2048) followed by /s.
        return key.startsWith("bytes") ? Format.size(value)
                : key.startsWith("rate") ? Format.size(value) + "/s"
                        : Long.toString(value);
    }

    /**
     * Builds the firewall tab: policies and policy logging apply as soon as they change, rules are
     * listed in firewall order with their hit counts, and each refresh appends new log entries to
     * the journal console.
     */
    private Tab firewallTab(AppContext context, Firewall firewall, boolean admin,
                            java.util.function.Consumer<String> print) {
        // Richtlinie pro Richtung + Protokollierung
        Select policyIn = Forms.select("Eingehend (wenn keine Regel passt)",
                firewall.policy(FirewallRule.Direction.IN).name(), "net-fw-policy-in", actions());
        Select policyOut = Forms.select("Ausgehend (wenn keine Regel passt)",
                firewall.policy(FirewallRule.Direction.OUT).name(), "net-fw-policy-out", actions());
        Checkbox logPolicy = Forms.checkbox("Auch protokollieren, was die Richtlinie entscheidet",
                firewall.logPolicy(), "net-fw-log-policy");
        // Regeln, Richtlinie und Protokollierung sind an Administratoren gebunden
        policyIn.enabled(admin);
        policyOut.enabled(admin);
        logPolicy.enabled(admin);
        // Select values are the strings from actions(), converted by Action.valueOf on change; the
        // change applies immediately, with no save button.
        policyIn.onChange(event ->
                firewall.policy(FirewallRule.Direction.IN, FirewallRule.Action.valueOf(event.value())));
        policyOut.onChange(event ->
                firewall.policy(FirewallRule.Direction.OUT, FirewallRule.Action.valueOf(event.value())));
        // Policy logging likewise switches immediately.
        logPolicy.onChange(event -> firewall.logPolicy(event.checked()));

        Label totals = new Label().variant("muted").testId("net-fw-totals");
        DataTable rules = new DataTable("Nr", "An", "Name", "Richtung", "Aktion", "Karte",
                "Protokoll", "Gegenstelle", "Port / Dienst", "Log", "Treffer")
                .height(240).testId("net-fw-rules");
        Console journal = new Console(context.session()).readOnly(true).height(130)
                .testId("net-fw-journal");
        // Time of the newest journal entry already printed; the console is only appended to, so
        // each refresh adds entries newer than this.
        final long[] shownUntil = {0L};

        Runnable refresh = () -> {
            List<DataTable.Row> rows = new ArrayList<>();
            // Nr is the display position counted from 1, not the rule id; the rule id is the row
            // key used by withRule and onActivate.
            int number = 1;
            for (FirewallRule rule : firewall.rules()) {
                // Disabled rules are muted, enabled ALLOW rules plain, and any other enabled
                // action is drawn as danger.
                rows.add(DataTable.Row.of(rule.id(), Integer.toString(number++),
                        rule.enabled() ? "✓" : "–", rule.name(),
                        rule.direction().label(), rule.action().label(), rule.adapter(),
                        rule.protocol(), rule.remote(), rule.port(), rule.log() ? "✓" : "",
                        Long.toString(firewall.hits(rule.id())))
                        .style(!rule.enabled() ? "muted"
                                : rule.action() == FirewallRule.Action.ALLOW ? "" : "danger"));
            }
            rules.rows(rows);
            // totals() is read as allowed, dropped and rejected counts at index 0, 1 and 2.
            long[] t = firewall.totals();
            totals.text("Seit dem Start: " + t[0] + " erlaubt · " + t[1] + " verworfen · "
                    + t[2] + " abgelehnt. Ethernet: was Synapse selbst empfängt (Desktop, "
                    + "Web-Proxy, DHCP, Synapse-Net); Synapse-Net: jede Nachricht an oder "
                    + "von diesem Knoten.");
            // Reads the last 200 log entries and prints those newer than shownUntil, moving it
            // forward; with entries in ascending time each one is appended once.
            for (Firewall.LogEntry entry : firewall.log(200)) {
                if (entry.time() > shownUntil[0]) {
                    journal.print(entry.text());
                    shownUntil[0] = entry.time();
                }
            }
        };

        Button add = Button.of("add", "Neue Regel").variant("tonal").testId("net-fw-add");
        Button edit = Button.of("edit", "Bearbeiten").variant("text").testId("net-fw-edit");
        Button toggle = Button.of("power", "Ein/Aus").variant("text").testId("net-fw-toggle");
        Button up = Button.icon("arrow-up", "Nach oben").testId("net-fw-up");
        Button down = Button.icon("chevron-down", "Nach unten").testId("net-fw-down");
        Button remove = Button.of("delete", "Löschen").variant("text").testId("net-fw-delete");
        Button clear = Button.of("delete", "Protokoll leeren").variant("text").testId("net-fw-clear");
        // Regeln anlegen, ändern, löschen – nur für Administratoren
        for (Button button : List.of(add, edit, toggle, up, down, remove, clear)) {
            // All seven buttons, clearing the log included, need the admin flag.
            button.enabled(admin);
        }

        // A null rule makes ruleDialog create a new rule.
        add.onClick(event -> ruleDialog(context, firewall, null, print, refresh));
        edit.onClick(event -> withRule(context, rules, firewall,
                rule -> ruleDialog(context, firewall, rule, print, refresh)));
        // Activating a row opens the editor only for administrators; others get no reaction.
        rules.onActivate(event -> firewall.rule(event.value())
                .ifPresent(rule -> {
                    if (admin) {
                        ruleDialog(context, firewall, rule, print, refresh);
                    }
                }));
        toggle.onClick(event -> withRule(context, rules, firewall, rule -> {
            // Saves a copy with the flag flipped; the message is chosen from the old state, so an
            // enabled rule reports ausgeschaltet.
            firewall.save(rule.withEnabled(!rule.enabled()));
            print.accept("Regel „" + rule.name() + "“ "
                    + (rule.enabled() ? "ausgeschaltet" : "eingeschaltet"));
            refresh.run();
        }));
        up.onClick(event -> withRule(context, rules, firewall, rule -> {
            // Moves the rule one place earlier (-1) or later (+1) in the order, and refresh
            // renumbers the rows.
            firewall.move(rule.id(), -1);
            refresh.run();
        }));
        down.onClick(event -> withRule(context, rules, firewall, rule -> {
            firewall.move(rule.id(), 1);
            refresh.run();
        }));
        remove.onClick(event -> withRule(context, rules, firewall, rule -> {
            Dialog dialog = new Dialog("Regel löschen?").size(460, 0).testId("net-fw-delete-dialog");
            Button confirm = Button.of("delete", "Löschen").variant("danger").testId("net-fw-delete-confirm");
            confirm.onClickOnce(click -> {
                dialog.close();
                // Deletion happens only after confirmation; the dialog label shows name and
                // describe() so the user sees which rule goes.
                firewall.delete(rule.id());
                print.accept("Regel „" + rule.name() + "“ gelöscht");
                refresh.run();
            });
            context.shell().open(dialog.content(new Label("„" + rule.name() + "“ ("
                    + rule.describe() + ")")).actions(
                    Button.of("close", "Abbrechen").variant("text"), confirm));
        }));
        clear.onClick(event -> {
            // Clears both the firewall's stored log and the console; shownUntil keeps its value,
            // so only entries newer than the last shown one can reappear.
            firewall.clearLog();
            journal.clear();
        });

        Box body = Box.vertical(
                Box.horizontal(policyIn, policyOut, logPolicy).gap(12).align("end"),
                totals,
                Toolbar.of(add, edit, toggle).separator()
                        .with(up, down).separator().with(remove),
                rules,
                Box.horizontal(new Label("Protokoll (Regeln mit „Log“)").variant("strong"),
                        clear).gap(8).align("center"),
                journal).gap(8);
        return new Tab("fw", tabButton("lock", "Firewall", "fw"), body, refresh);
    }

    /**
     * Shared entries for both policy selects and the rule action select; their values are the
     * names passed to Action.valueOf.
     */
    private static Select.Entry[] actions() {
        return new Select.Entry[] {
                new Select.Entry("ALLOW", "erlauben"),
                new Select.Entry("DROP", "verwerfen"),
                new Select.Entry("REJECT", "ablehnen")};
    }

    /** Vorlagen für die Firewall-Regeln (Kennung, Name, Richtung, Aktion, Karte, Protokoll, Gegenstelle, Port). */
    private static final String[][] TEMPLATES = {
            {"", "Leere Regel", "IN", "ALLOW", "*", "any", "*", "*"},
            {"ping", "Ping (Echo) aus Synapse-Net erlauben", "IN", "ALLOW", "syn*", "echo", "*", "*"},
            {"stations", "Stationen und Knoteninfo für andere Knoten",
                    "IN", "ALLOW", "syn*", "bus", "*", "stations,node"},
            {"shell", "Entfernte Shell (exec) erlauben",
                    "IN", "ALLOW", "syn*", "bus", "FE00:*", "shell"},
            {"bus", "Alle Dienste (Message-Bus) für einen Knoten",
                    "IN", "ALLOW", "syn*", "bus", "FE00:0000:0000:0000", "*"},
            {"anonym", "Anonyme Nachrichten verwerfen",
                    "IN", "DROP", "syn*", "any", "anonym", "*"},
            {"lan", "Desktop nur aus dem LAN", "IN", "ALLOW", "eth*", "tcp", "lan", "desktop"},
            {"block-ip", "Eine IP sperren", "IN", "DROP", "eth*", "any", "192.168.0.99", "*"},
            {"out-block", "Ausgehend zu einem Knoten sperren",
                    "OUT", "DROP", "syn*", "any", "FE00:0000:0000:0000", "*"}};

    /** Dialog zum Anlegen oder Bearbeiten einer Regel – beim Anlegen mit Vorlagen zum Ausfüllen. */
    private static void ruleDialog(AppContext context, Firewall firewall, FirewallRule rule,
                                   java.util.function.Consumer<String> print, Runnable refresh) {
        // A null rule means creating: fields get blank or wildcard defaults, the template select
        // appears, and the saved rule gets a null id and nextOrder(); editing keeps the rule's id
        // and order.
        boolean create = rule == null;
        TextField name = Forms.field("Name", create ? "" : rule.name(), "net-fw-name");
        Select direction = Forms.select("Richtung", create ? "IN" : rule.direction().name(),
                "net-fw-direction", new Select.Entry("IN", "eingehend"),
                new Select.Entry("OUT", "ausgehend (nur Synapse-Net)"));
        Select action = Forms.select("Aktion", create ? "ALLOW" : rule.action().name(),
                "net-fw-action", actions());
        TextField adapter = Forms.field("Karte (*, eth0, eth*, syn0, syn*)",
                create ? "*" : rule.adapter(), "net-fw-adapter");
        Select protocol = Forms.select("Protokoll", create ? "any" : rule.protocol(),
                "net-fw-protocol", new Select.Entry("any", "alle"),
                new Select.Entry("tcp", "TCP (Ethernet)"),
                new Select.Entry("udp", "UDP (Ethernet)"),
                new Select.Entry("bus", "Message-Bus (Synapse-Net)"),
                new Select.Entry("echo", "Echo/Ping (Synapse-Net)"));
        TextField remote = Forms.field("Gegenstelle: *, IP, IP/Präfix, lan · "
                        + "FE00:ABCD:AAAA:BBBB, FE00:ABCD:*, FE00:ABCD::/32, anonym "
                        + "(mehrere mit Komma)",
                create ? "*" : rule.remote(), "net-fw-remote");
        TextField port = Forms.field("Port / Dienst: *, 80, 8000-8100, desktop, synapse-net, "
                        + "dhcp, web-proxy · bei Message-Bus: Endpunkte wie shell, stations, node",
                create ? "*" : rule.port(), "net-fw-port");
        Checkbox enabled = Forms.checkbox("Eingeschaltet", create || rule.enabled(), "net-fw-enabled");
        Checkbox log = Forms.checkbox("Protokollieren (Log)", !create && rule.log(), "net-fw-logged");

        // Vorlage wählen und Formularfelder damit füllen
        List<Select.Entry> templates = new ArrayList<>();
        // Each TEMPLATES row holds key, label, direction, action, card, protocol, remote and port;
        // key and label feed the template select.
        for (String[] template : TEMPLATES) {
            templates.add(new Select.Entry(template[0], template[1]));
        }
        Select template = Forms.select("Vorlage", "", "net-fw-template",
                templates.toArray(Select.Entry[]::new));
        // Copies the chosen template row into the fields, which stay editable until save; the
        // template with the empty key clears the name instead of using its label.
        template.onChange(event -> {
            for (String[] t : TEMPLATES) {
                if (t[0].equals(event.value())) {
                    name.value(t[0].isEmpty() ? "" : t[1]);
                    direction.value(t[2]);
                    action.value(t[3]);
                    adapter.value(t[4]);
                    protocol.value(t[5]);
                    remote.value(t[6]);
                    port.value(t[7]);
                }
            }
        });

        Dialog dialog = new Dialog(create ? "Neue Firewall-Regel" : "Regel bearbeiten")
                .size(680, 0).testId("net-fw-dialog");
        Button save = Button.of("save", create ? "Anlegen" : "Speichern").variant("primary")
                .testId("net-fw-save");
        // Save builds a complete rule from the fields and hands it to firewall.save; the rule
        // returned by save supplies the logged name and description.
        save.onClick(event -> {
            try {
                FirewallRule saved = firewall.save(new FirewallRule(create ? null : rule.id(),
                        name.value(), enabled.isChecked(),
                        FirewallRule.Direction.valueOf(direction.value()),
                        FirewallRule.Action.valueOf(action.value()),
                        adapter.value(), protocol.value(), remote.value(), port.value(),
                        log.isChecked(), create ? firewall.nextOrder() : rule.order()));
                dialog.close();
                print.accept("Regel „" + saved.name() + "“ gespeichert: " + saved.describe());
                refresh.run();
            } catch (IllegalArgumentException e) {
                context.shell().warn(e.getMessage());
            }
        });
        List<Component> rows = new ArrayList<>();
        // Templates are offered only when creating a rule.
        if (create) {
            rows.add(template);
        }
        rows.add(name);
        rows.add(Box.horizontal(direction, action, protocol).gap(8));
        rows.add(adapter);
        rows.add(remote);
        rows.add(port);
        rows.add(Box.horizontal(enabled, log).gap(16));
        context.shell().open(dialog.content(Box.vertical(rows.toArray(Component[]::new)).gap(8))
                .actions(Button.of("close", "Abbrechen").variant("text").testId("net-fw-cancel"), save));
    }

    private static void withRule(AppContext context, DataTable rules, Firewall firewall,
                                 java.util.function.Consumer<FirewallRule> action) {
        // The selected value is the rule id; an empty selection and an id that no longer exists
        // both end in the same hint.
        String selected = rules.selected();
        FirewallRule rule = selected.isEmpty() ? null : firewall.rule(selected).orElse(null);
        if (rule == null) {
            context.shell().info("Erst eine Regel auswählen.");
            return;
        }
        action.accept(rule);
    }

    /** Das DNS-Dienst-Modul in einer knappen Zeile (für den Reiter „Synapse-Net“). */
    private static String dnsLine(AppContext context) {
        // Builds the DNS part of the key line: stopped service, no authority, or authority with
        // serial and name count; without the DNS extension it says the module is not loaded.
        return context.kernel().extension(de.dn.synapse.net.DnsApi.class).map(dns -> {
            de.dn.synapse.net.DnsApi.Status status = dns.status();
            return " · DNS " + (!status.running() ? "Dienst gestoppt"
                    : status.authority().isEmpty() ? "ohne Autorität"
                            : status.authority() + " Stand " + status.serial()
                                    + ", " + status.records() + " Namen");
        }).orElse(" · DNS-Modul nicht geladen");
    }

    /**
     * DNS-Reiter: Autorität einstellen, Namen eintragen, reservieren, freigeben und auflösen.
     * Ohne geladenes DNS-Modul nur ein Hinweis.
     */
    private Tab dnsTab(AppContext context, NetworkApi network, boolean admin,
                       java.util.function.Consumer<String> print) {
        // Looked up as an optional extension; without it the tab is only a notice with a refresh
        // that does nothing.
        de.dn.synapse.net.DnsApi dns = context.kernel().extension(de.dn.synapse.net.DnsApi.class)
                .orElse(null);
        if (dns == null) {
            Label missing = new Label("Das DNS-Modul ist nicht geladen.")
                    .variant("muted").testId("net-dns-missing");
            return new Tab("dns", tabButton("dns", "DNS", "dns"), missing, () -> {});
        }
        // Prefilled once with the current authority; refresh never writes this field, so typed
        // text survives the timer.
        TextField authority = Forms.field("DNS-Autorität (Synapse-Adresse, der dieser Knoten "
                + "vertraut)", dns.authority(), "net-dns-authority");
        Select candidates = Forms.select("Im Netz angeboten", "", "net-dns-candidates");
        Button useAuthority = Button.of("check", "Übernehmen").variant("tonal")
                .testId("net-dns-authority-set");
        Label authorityState = new Label().variant("muted").testId("net-dns-authority-state");
        DataTable entries = new DataTable("Name", "Ziel", "Inhaber", "Stand", "Geändert")
                .height(230).testId("net-dns-entries");
        TextField name = Forms.field("Name (z. B. haus.syn oder licht.haus.syn)", "",
                "net-dns-name");
        TextField target = Forms.field("Ziel (Synapse-Adresse; leer = nur reservieren)", "",
                "net-dns-target");
        // The owner select starts on syn0; refresh replaces its options with the current Synapse
        // cards.
        Select card = Forms.select("Inhaber (eigene Karte)", "syn0", "net-dns-card");
        Label result = new Label().testId("net-dns-result");
        Button register = Button.of("save", "Eintragen").variant("primary")
                .testId("net-dns-register");
        Button reserve = Button.of("lock", "Reservieren").variant("text")
                .testId("net-dns-reserve");
        Button release = Button.of("delete", "Freigeben").variant("text")
                .testId("net-dns-delete");
        Button resolve = Button.of("search", "Auflösen").variant("text")
                .testId("net-dns-resolve");
        // Autorität, Namen und Reservierungen ändern – nur der Administrator
        for (Component c : List.of(useAuthority, register, reserve, release)) {
            ((Button) c).enabled(admin);
        }
        // Resolving stays available to everyone; the authority field and the changing buttons
        // follow the admin flag.
        authority.enabled(admin);

        // Refresh rebuilds the offered authorities with a leading empty choice, the owner cards,
        // the status text and the entry table.
        Runnable refresh = () -> {
            List<Select.Entry> offered = new ArrayList<>();
            offered.add(new Select.Entry("", "–"));
            for (String candidate : dns.authorityCandidates()) {
                offered.add(new Select.Entry(candidate, candidate));
            }
            candidates.options(offered.toArray(Select.Entry[]::new));
            List<Select.Entry> cards = new ArrayList<>();
            for (NetAdapter adapter : network.adapters()) {
                if (adapter.synapse()) {
                    cards.add(new Select.Entry(adapter.name(),
                            adapter.name() + " – " + adapter.address()));
                }
            }
            card.options(cards.toArray(Select.Entry[]::new));
            // The target is prefilled with the owner card's address only while it is empty, so a
            // typed target is not overwritten by the timer.
            if (target.value().isEmpty()) {
                network.adapter(card.value()).ifPresent(a -> target.value(a.address()));
            }
            String current = dns.authority();
            // Status text: a hint when no authority is set, otherwise the trusted authority and
            // the number of known names.
            authorityState.text(current.isEmpty()
                    ? "Keine Autorität eingestellt. Der Hauptserver startet den Dienst "
                            + "„dns-autoritaet“; seine Adresse hier eintragen (oder aus der "
                            + "Liste übernehmen)."
                    : "Vertraut: " + current + " · " + dns.entries().size() + " Namen "
                            + "bekannt. Einträge sind von der Autorität signiert und werden "
                            + "von jedem Knoten weitergegeben.");
            List<DataTable.Row> rows = new ArrayList<>();
            for (DnsEntry entry : dns.entries()) {
                // Reserved entries show (reserviert) instead of a target and are muted.
                rows.add(DataTable.Row.of(entry.name(), entry.name(),
                        entry.reserved() ? "(reserviert)" : entry.target(),
                        entry.owner(), Long.toString(entry.serial()),
                        TIME.format(Instant.ofEpochMilli(entry.updated())))
                        .style(entry.reserved() ? "muted" : ""));
            }
            entries.rows(rows);
        };

        // Picking an offered authority only fills the text field, and useAuthority applies it; the
        // empty choice leaves the field as it is.
        candidates.onChange(event -> {
            candidates.value(event.value());
            if (!event.value().isEmpty()) {
                authority.value(event.value());
            }
        });
        // Applied synchronously through run(); the message reads the authority back and shows
        // keine when it is empty after trimming.
        useAuthority.onClick(event -> run(context, print, () -> {
            dns.authority(authority.value().trim());
            return "DNS-Autorität: " + (dns.authority().isEmpty() ? "keine"
                    : dns.authority());
        }, refresh));
        // Selecting a row copies its name and target into the form for re-registering, releasing
        // or resolving.
        entries.onSelect(event -> dns.entries().stream()
                .filter(e -> e.name().equals(event.value())).findFirst().ifPresent(e -> {
                    name.value(e.name());
                    target.value(e.target());
                }));
        // Registering runs on a worker through background(); the target is passed trimmed, and the
        // message tells whether the entry came back reserved.
        register.onClick(event -> background(context, print, () -> {
            de.dn.synapse.net.DnsEntry entry = dns.register(name.value().trim(),
                    target.value().trim(), card.value());
            return entry.name() + (entry.reserved() ? " reserviert"
                    : " → " + entry.target()) + " eingetragen (Stand " + entry.serial() + ")";
        }, refresh));
        // Reserving is a register call with an empty target.
        reserve.onClick(event -> background(context, print, () -> {
            de.dn.synapse.net.DnsEntry entry = dns.register(name.value().trim(), "",
                    card.value());
            return entry.name() + " reserviert (Stand " + entry.serial() + ")";
        }, refresh));
        // Releasing needs a name; after confirmation it deletes with the current owner card on a
        // worker.
        release.onClick(event -> {
            String chosen = name.value().trim();
            if (chosen.isEmpty()) {
                context.shell().info("Erst einen Namen eingeben oder auswählen.");
                return;
            }
            Dialog dialog = new Dialog("Namen freigeben?").size(460, 0).testId("net-dns-delete-dialog");
            Button confirm = Button.of("delete", "Freigeben").variant("danger").testId("net-dns-delete-confirm");
            confirm.onClickOnce(click -> {
                dialog.close();
                background(context, print, () -> {
                    dns.delete(chosen, card.value());
                    return chosen + " freigegeben";
                }, refresh);
            });
            context.shell().open(dialog.content(new Label(chosen + " wird freigegeben; danach "
                            + "kann ihn jeder eintragen."))
                    .actions(Button.of("close", "Abbrechen").variant("text"), confirm));
        });
        // Resolving runs on a worker and writes only the result label via context.access, not the
        // log.
        resolve.onClick(event -> {
            String chosen = name.value().trim();
            context.kernel().workers().execute(() -> {
                String text = dns.resolve(chosen)
                        .map(address -> chosen + " → " + address)
                        .orElse(chosen + " ist unbekannt");
                context.access(() -> result.text(text));
            });
        });

        Box body = Box.vertical(
                Box.horizontal(authority, candidates, useAuthority).gap(8).align("end"),
                authorityState,
                entries,
                Box.horizontal(name, target, card).gap(8),
                Box.horizontal(register, reserve, resolve, release, result).gap(8)
                        .align("center")).gap(8);
        return new Tab("dns", tabButton("dns", "DNS", "dns"), body, refresh);
    }

    /**
     * Builds the node tab: peer list with route and roles, direct connect, ping, remote process
     * list, stack restart and the list of blocked nodes.
     */
    private Tab nodesTab(AppContext context, NetworkApi network, boolean admin,
                         java.util.function.Consumer<String> print) {
        DataTable peers = new DataTable("Name", "Adresse", "Weg", "Schritte", "Alter",
                "Karte · Quelle", "Rollen")
                .height(300).testId("net-peers");
        TextField address = Forms.field("Knoten direkt verbinden (host:port)", "", "net-address");
        Button connect = Button.of("link", "Verbinden").variant("tonal").testId("net-connect");
        connect.enabled(admin); // ausgehende Verbindungen nur für Administratoren

        // Gesperrte ⇒ Knotensperre der [Firewall]
        DataTable blocked = new DataTable("Gesperrter Knoten", "Regel")
                .height(90).testId("net-blocked");

        // Blocked nodes come from firewall rules whose id starts with sperre- and ends with -ein,
        // one row per such rule with its remote as key; without a Firewall extension the table
        // stays empty.
        Runnable refresh = () -> {
            List<DataTable.Row> blockedRows = new ArrayList<>();
            context.kernel().extension(Firewall.class).ifPresent(firewall -> {
                for (FirewallRule rule : firewall.rules()) {
                    if (rule.id().startsWith("sperre-") && rule.id().endsWith("-ein")) {
                        blockedRows.add(DataTable.Row.of(rule.remote(), rule.remote(), rule.name()));
                    }
                }
            });
            blocked.rows(blockedRows);
            List<DataTable.Row> rows = new ArrayList<>();
            for (Peer peer : network.peers()) {
                // Route column: direct peers show their direct address; others name the via peer,
                // or its short id when that peer is not known.
                String route = peer.direct() ? "direkt " + peer.directAddress()
                        : "über " + network.peer(peer.via()).map(Peer::name)
                                .orElse(NetworkApi.shortId(peer.via()));
                // The peer id is the row key used by withPeer and the node menu; indirect peers
                // are muted.
                rows.add(DataTable.Row.of(peer.id(), peer.name(), peer.id(), route,
                        Integer.toString(peer.hops()), (peer.ageMillis() / 1000) + " s",
                        String.valueOf(peer.source()), String.join(", ", peer.info().services()))
                        .style(peer.direct() ? "" : "muted"));
            }
            peers.rows(rows);
        };
        // Connecting runs on a worker with the trimmed text and reports success or no answer
        // through print.
        connect.onClick(event -> {
            String target = address.value().trim();
            context.kernel().workers().execute(() ->
                    print.accept(network.connect(target)
                            .map(id -> "Verbunden mit "
                                    + network.peer(id).map(Peer::name).orElse(id) + " (" + id + ")")
                            .orElse("Keine Antwort von " + target
                                    + " (läuft dort Synapse-Net, lässt die Firewall es zu?)")));
        });

        Button ping = Button.of("sync", "Ping").variant("text").testId("net-ping");
        // Ping waits up to 5 seconds on a worker; any exception becomes a failure line in the log.
        ping.onClick(event -> withPeer(context, peers, peer ->
                context.kernel().workers().execute(() -> {
                    try {
                        long millis = network.ping(peer, java.time.Duration.ofSeconds(5));
                        print.accept("Ping " + network.peer(peer).map(Peer::name).orElse(peer)
                                + ": " + millis + " ms");
                    } catch (Exception e) {
                        print.accept("Ping fehlgeschlagen: " + e.getMessage());
                    }
                })));
        Button processes = Button.of("memory", "Prozesse").variant("text")
                .tooltip("Prozesse des Knotens anzeigen").testId("net-ps");
        processes.onClick(event -> withPeer(context, peers, peer ->
                context.kernel().workers().execute(() -> {
                    try {
                        // Asks the node endpoint of the selected peer on the bus for ps and waits
                        // up to 8 seconds.
                        java.util.Map<String, Object> reply = context.kernel().bus().request(
                                peer + "/node", "ps", java.util.Map.of(), java.time.Duration.ofSeconds(8));
                        print.accept("Prozesse auf " + network.peer(peer).map(Peer::name).orElse(peer) + ":");
                        Object value = reply.get("processes");
                        // A processes list prints only RUNNING rows as pid right-aligned in 5
                        // columns, kind left-aligned in 8, then name; any other reply is printed
                        // as JSON.
                        if (value instanceof List<?> list) {
                            for (Object item : list) {
                                if (item instanceof java.util.Map<?, ?> row
                                        && "RUNNING".equals(row.get("state"))) {
                                    print.accept(String.format("  %5s  %-8s %s",
                                            row.get("pid"), row.get("kind"), row.get("name")));
                                }
                            }
                        } else {
                            print.accept(Json.write(reply));
                        }
                    } catch (Exception e) {
                        print.accept("Fehlgeschlagen: " + e.getMessage()
                                + " (Firewall des Knotens: Endpunkt „node“ erlauben)");
                    }
                })));
        Button restartStack = Button.of("restart", "Stack neu starten").variant("text")
                .tooltip("Netzwerkstack neu starten").testId("net-restart-stack");
        restartStack.enabled(admin); // Dienste neu zu starten ist eine Administratorsache
        restartStack.onClick(event -> {
            // Knopf bleibt aus, bis der Neustart im Hintergrund fertig ist
            restartStack.enabled(false);
            // The restart runs on a worker; afterwards the button is re-enabled and the outcome
            // shown inside context.access. An exception without a message is shown through its
            // string form.
            context.kernel().workers().submit(() -> {
                String text;
                try {
                    context.kernel().require(ModuleManager.class).restart("network");
                    text = "Netzwerkstack neu gestartet.";
                } catch (Exception e) {
                    text = "Neustart fehlgeschlagen: " + (e.getMessage() != null ? e.getMessage() : e);
                }
                String shown = text;
                context.access(() -> {
                    restartStack.enabled(true);
                    context.shell().info(shown);
                });
            });
        });
        Box body = Box.vertical(
                Toolbar.of(ping, processes).separator().with(restartStack),
                nodeMenu(context, network, peers, "net-peers", refresh),
                Box.horizontal(address, connect).gap(8).align("end"),
                new Label("Gesperrte Knoten – Rechtsklick: Sperre aufheben").variant("strong"),
                nodeMenu(context, network, blocked, "net-blocked", refresh)).gap(8);
        return new Tab("nodes", tabButton("account-tree", "Knoten", "nodes"), body, refresh);
    }

    /**
     * Kontextmenü für die Knotentabellen: Adresse kopieren, Ping, Knoten sperren und
     * Sperre aufheben. Sperren heißt: keine Nachricht mehr von dem Knoten oder an ihn
     * (Firewall, eingehend und ausgehend), keine Verbindung, seine Beschreibung wird nicht
     * mehr angenommen.
     */
    private static Component nodeMenu(AppContext context, NetworkApi network, DataTable table,
                                      String testId, Runnable refresh) {
        // Shared guard: every menu action needs a selected row, whose key is the node address in
        // each table this menu wraps.
        java.util.function.Consumer<java.util.function.Consumer<String>> withNode = action -> {
            String address = table.selected();
            if (address.isEmpty()) {
                context.shell().info("Erst einen Knoten wählen.");
                return;
            }
            action.accept(address);
        };
        // Copies the address into the user's clipboard with Netzwerk as source and confirms it.
        MenuItem copy = MenuItem.of("Adresse kopieren", event -> withNode.accept(address -> {
            de.dn.synapse.clipboard.Clipboard.of(context.kernel())
                    .text(context.user(), address, "Netzwerk");
            context.shell().info("Adresse " + address + " kopiert.");
        })).icon("copy").testId(testId + "-copy");
        // The menu ping reports in an info message via context.access, not in the log.
        MenuItem ping = MenuItem.of("Ping", event -> withNode.accept(address ->
                context.kernel().workers().execute(() -> {
                    String text;
                    try {
                        text = "Ping " + address + ": "
                                + network.ping(address, java.time.Duration.ofSeconds(5)) + " ms";
                    } catch (Exception e) {
                        text = "Ping fehlgeschlagen: " + e.getMessage();
                    }
                    String shown = text;
                    context.access(() -> context.shell().info(shown));
                }))).icon("sync").testId(testId + "-ping");
        // sperren und entsperren darf nur, wer die Firewall verwaltet
        boolean mayBlock = Admins.may(context.kernel().registry(), context.user(), "firewall/manage");
        // Blocking and unblocking require firewall/manage, a permission separate from the
        // network/manage that gates the rest of the window; an already blocked node gets a hint
        // instead of the dialog.
        MenuItem block = MenuItem.of("Knoten sperren …", event -> withNode.accept(address -> {
            if (network.blocked(address)) {
                context.shell().info(address + " ist schon gesperrt.");
                return;
            }
            // The name is looked up before the dialog so the text and the audit entry can carry
            // it; an unknown node gets an empty name and is shown by its address.
            String name = network.peer(address).map(Peer::name).orElse("");
            Dialog dialog = new Dialog("Knoten sperren?").size(500, 0).testId(testId + "-block-dialog");
            Button confirm = Button.of("lock", "Sperren").variant("danger").testId(testId + "-block-confirm");
            confirm.onClickOnce(click -> {
                dialog.close();
                try {
                    // After block returns, an audit entry is written when the Journal extension is
                    // present; an exception shows as a warning and skips the refresh.
                    network.block(address, name);
                    context.kernel().extension(de.dn.synapse.security.Journal.class).ifPresent(journal ->
                            journal.audit("netzwerk", context.user(), "Knoten gesperrt: " + address, "name", name));
                    context.shell().success("Knoten " + (name.isEmpty() ? address : name) + " gesperrt.");
                    refresh.run();
                } catch (RuntimeException e) {
                    context.shell().warn(e.getMessage());
                }
            });
            context.shell().open(dialog.content(new Label((name.isEmpty() ? "" : name + " – ") + address
                            + " wird gesperrt: keine Nachrichten mehr von ihm oder an ihn "
                            + "(Firewall, eingehend und ausgehend), keine Verbindung, seine "
                            + "Beschreibung wird nicht mehr angenommen. Aufheben: unten bei "
                            + "„Gesperrte Knoten“ oder in der Firewall."))
                    .actions(Button.of("close", "Abbrechen").variant("text").testId(testId + "-block-cancel"), confirm));
        })).icon("lock").enabled(mayBlock).testId(testId + "-block");
        MenuItem unblock = MenuItem.of("Sperre aufheben", event -> withNode.accept(address -> {
            if (!network.blocked(address)) {
                context.shell().info(address + " ist nicht gesperrt.");
                return;
            }
            // Unblocking has no confirmation; it audits and refreshes like blocking.
            network.unblock(address);
            context.kernel().extension(de.dn.synapse.security.Journal.class).ifPresent(journal ->
                    journal.audit("netzwerk", context.user(), "Sperre aufgehoben: " + address));
            context.shell().success("Sperre von " + address + " aufgehoben.");
            refresh.run();
        })).icon("check").enabled(mayBlock).testId(testId + "-unblock");
        ContextMenu menu = new ContextMenu()
                .with(copy, ping).separator()
                .with(block, unblock)
                .testId(testId + "-menu");
        // Table and menu are returned together in one box, so callers place this box instead of
        // the bare table.
        return Box.vertical(table, menu);
    }

    /**
     * Runs work on the calling thread: its text goes to print, then refresh runs. On any exception
     * the message, or the exception's string form when the message is null, becomes a warning and
     * refresh is skipped.
     */
    private static void run(AppContext context, java.util.function.Consumer<String> print,
                            Work work, Runnable refresh) {
        try {
            print.accept(work.run());
            refresh.run();
        } catch (Exception e) {
            context.shell().warn(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** Ausführen im Hintergrund ⇒ das Netz darf dauern, die Oberfläche bleibt bedienbar. */
    private static void background(AppContext context, java.util.function.Consumer<String> print,
                                   Work work, Runnable refresh) {
        // On success the text is logged from the worker, then the success message and refresh run
        // inside context.access; on failure the log gets Fehlgeschlagen plus the message and a
        // warning is shown.
        context.kernel().workers().execute(() -> {
            try {
                String text = work.run();
                print.accept(text);
                context.access(() -> {
                    context.shell().success(text);
                    refresh.run();
                });
            } catch (Exception e) {
                String text = e.getMessage() == null ? e.toString() : e.getMessage();
                print.accept("Fehlgeschlagen: " + text);
                context.access(() -> context.shell().warn(text));
            }
        });
    }

    private static void withCard(AppContext context, DataTable table,
                                 java.util.function.Consumer<String> action) {
        // The selected value is the card name; with no selection a hint replaces the action.
        String selected = table.selected();
        if (selected.isEmpty()) {
            context.shell().info("Erst eine Netzwerkkarte auswählen.");
            return;
        }
        action.accept(selected);
    }

    private static void withPeer(AppContext context, DataTable peers,
                                 java.util.function.Consumer<String> action) {
        // The selected value is the peer id; with no selection a hint replaces the action.
        String selected = peers.selected();
        if (selected.isEmpty()) {
            context.shell().info("Erst einen Knoten auswählen.");
            return;
        }
        action.accept(selected);
    }

    /** Eine Aktion, die einen Text für das Protokoll liefert (darf werfen). */
    private interface Work {
        /**
         * Unlike a Supplier, run may throw checked exceptions, which run() and background() catch
         * and turn into warnings.
         */
        String run() throws Exception;
    }

    /**
     * key identifies the tab for show and current; refresh redraws its content and is called by
     * show and, while the tab is active, by the timer.
     */
    private record Tab(String key, Button button, Component content, Runnable refresh) {
    }
}
