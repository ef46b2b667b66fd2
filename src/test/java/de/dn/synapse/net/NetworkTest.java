/*
 * Starts two nodes in one JVM, each a World with its own home, registry, firewall, network module
 * and DNS module. They are linked over one adapter on loopback, with zwei bootstrapping from
 * eins's port. Start-up waits until eins has zwei as a direct peer and zwei knows eins, so every
 * test begins linked. Tests drive both sides through admin shells, the message bus and AppTester.
 * Because the nodes are shared by all tests, each test undoes its firewall rules, bus bindings or
 * services in a finally block.
 */
package de.dn.synapse.net;

import de.dn.synapse.Wait;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.MessageBus;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.module.ModuleContext;
import de.dn.synapse.net.dns.DnsAuthorityService;
import de.dn.synapse.net.dns.DnsModule;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;
import de.dn.synapse.server.apps.GameNetApp;
import de.dn.synapse.server.apps.StationsApp;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.station.RemoteStations;
import de.dn.synapse.station.StationManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Zwei Knoten im selben Prozess, verbunden über Synapse-Net auf Loopback: Netzwerk- und
 * DNS-Modul wie im System, die Dienste über den Prozess-Manager, bedient über die Shell.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NetworkTest {

    /**
     * Holds both homes for the whole class, since the nodes outlive single tests.
     */
    @TempDir
    static Path temp;

    /** One node: kernel, its modules and an admin shell. */
    record Node(World world, NetworkApi network, List<ModuleContext> modules, CommandShell shell) {
        Kernel kernel() {
            return world.kernel;
        }

        /**
         * Address on adapter syn0. It throws if the adapter is absent.
         */
        String address() {
            return network.adapter("syn0").orElseThrow().address();
        }

        /**
         * Runs one shell line, collects its output and asserts the exit code, showing the line and
         * output on failure.
         */
        List<String> run(String line, int exit) {
            List<String> out = new ArrayList<>();
            assertEquals(exit, shell.execute(line, out::add), () -> line + " → " + out);
            return out;
        }
    }

    Node eins;
    Node zwei;

    @BeforeAll
    void start() throws Exception {
        // Only zwei gets a bootstrap, so zwei dials eins. The wait covers both sides of the link.
        eins = node("eins", 31101, null);
        zwei = node("zwei", 31102, 31101);
        Wait.until(() -> eins.network.peer(zwei.address()).map(Peer::direct).orElse(false)
                && zwei.network.peer(eins.address()).isPresent(), () -> "linked");
    }

    /**
     * Adapter settings go in through World's initializer. The firewall is registered before the
     * modules start, and both services are started through the process manager before NetworkApi
     * is fetched and awaited.
     */
    Node node(String name, int port, Integer bootstrap) {
        Path home = temp.resolve(name);
        World world = new World(home, registry -> {
            registry.put("system/node/name", name);
            // Bind and advertise stay on loopback and LAN discovery is off, so only the bootstrap
            // address links the nodes.
            String card = "system/net/adapters/syn0/";
            registry.put(card + "port", port);
            registry.put(card + "bind", "127.0.0.1");
            registry.put(card + "advertise", "127.0.0.1:" + port);
            registry.put(card + "lanDiscovery", false);
            if (bootstrap != null) {
                registry.put(card + "bootstrap", "127.0.0.1:" + bootstrap);
            }
        });
        Registry registry = world.registry;
        Kernel kernel = world.kernel;
        Admins.mark(registry, "admin", true);
        world.drives("admin");
        kernel.extend(Firewall.class, new Firewall(registry, home));
        ModuleContext network = new ModuleContext("network", kernel, line -> { });
        new NetworkModule().start(network);
        ModuleContext dns = new ModuleContext("dns", kernel, line -> { });
        new DnsModule().start(dns);
        kernel.processes().startService(NetworkService.NAME);
        kernel.processes().startService("dns");
        NetworkApi api = kernel.require(NetworkApi.class);
        Wait.until(api::isRunning, () -> name + " running");
        // Modules are listed dns first, so stop closes DNS before network.
        return new Node(world, api, List.of(dns, network), new CommandShell(kernel, "admin", new CommandShell.Host() {
            @Override public boolean openApp(String appId) { return false; }
            @Override public boolean openLoaded(String project, Object instance) { return false; }
        }));
    }

    @AfterAll
    void stop() {
        // Skips a node that start never built, so a start failure is not hidden behind a
        // NullPointerException.
        for (Node node : new Node[] {eins, zwei}) {
            if (node == null) {
                continue;
            }
            node.modules.forEach(ModuleContext::close);
            node.world.close();
        }
    }

    @Test
    void nodesLinkAndAnswerBusRequestsAcrossTheNet() throws Exception {
        assertTrue(String.join("\n", eins.run("nodes", 0)).contains(zwei.address()));
        assertTrue(String.join("\n", zwei.run("net nodes", 0)).contains("eins"));
        // "node" is closed by the inbound policy until a rule opens it (the app's template "stations").
        zwei.run("fw add knoten in allow karte=syn* proto=bus port=stations,node", 0);
        try {
            // The same request is addressed by network address, by kernel node id and by node
            // name. Each must reach zwei's node endpoint and report its network process running.
            for (String target : List.of(zwei.address(), zwei.kernel().nodeId(), "zwei")) {
                Map<String, Object> reply = eins.kernel().bus().request(target + "/node", "ps", Map.of(),
                        Duration.ofSeconds(5));
                assertTrue(String.valueOf(reply.get("processes")).contains("name=network, state=RUNNING"),
                        reply::toString);
            }
        } finally {
            // Removes the rule by name so that later tests start without it.
            zwei.kernel().require(Firewall.class).rules().stream().filter(r -> r.name().equals("knoten"))
                    .forEach(r -> zwei.kernel().require(Firewall.class).delete(r.id()));
        }
    }

    @Test
    void aBlockedNodeLosesItsLinkAndMessagesUntilUnblocked() throws Exception {
        // Blocking acts on eins: it drops the link to zwei, refuses to send there, and rejects
        // zwei's next dial.
        eins.run("net block " + zwei.address(), 0);
        try {
            assertTrue(String.join("\n", eins.run("net blocked", 0)).contains(zwei.address()));
            Wait.until(() -> eins.network.peer(zwei.address()).isEmpty(), () -> "dropped");
            // The refused request fails with a BusException whose message names the blocked
            // address.
            MessageBus.BusException refused = assertThrows(MessageBus.BusException.class, () ->
                    eins.kernel().bus().request(zwei.address() + "/dns", "info", Map.of(), Duration.ofSeconds(3)));
            assertTrue(refused.getMessage().contains(zwei.address()), refused.getMessage());
            // The handshake turns zwei down when it dials again.
            zwei.run("connect 127.0.0.1:31101", 1);
            assertTrue(eins.network.peer(zwei.address()).isEmpty());
        } finally {
            eins.run("net unblock " + zwei.address(), 0);
        }
        // After unblocking, eins dials zwei itself, and the wait needs a direct peer again.
        assertFalse(eins.network.blocked(zwei.address()));
        eins.run("connect 127.0.0.1:31102", 0);
        Wait.until(() -> eins.network.peer(zwei.address()).map(Peer::direct).orElse(false), () -> "relinked");
    }

    @Test
    void synapseNamesResolveAcrossNodes() throws Exception {
        // The authority runs only on eins, and zwei is pointed at it, so names registered on
        // either node resolve on both. The authority service is stopped again in finally.
        eins.kernel().processes().startService(DnsAuthorityService.NAME);
        try {
            Wait.until(() -> eins.kernel().require(DnsApi.class).status().authorityRunning(), () -> "authority");
            zwei.run("dns authority " + eins.address(), 0);
            // zwei's entry goes to the authority over the net and is signed there.
            zwei.run("dns register spiel.syn " + zwei.address(), 0);
            assertEquals(List.of("spiel.syn → " + zwei.address()), eins.run("dns resolve spiel.syn", 0));
            eins.run("dns register haupt.syn " + eins.address(), 0);
            assertEquals(List.of("haupt.syn → " + eins.address()), zwei.run("dns resolve haupt.syn", 0));
        } finally {
            eins.kernel().processes().stopService(DnsAuthorityService.NAME);
        }
    }

    @Test
    void execRunsOnTheOtherNodeThroughItsFirewall() {
        // A remote shell needs the bus binding, the allowRemoteShell flag and a firewall rule for
        // eins on the shell port. The finally block deletes both rules and unbinds.
        Runnable unbind = CommandShell.bindRemoteShell(zwei.kernel());
        zwei.kernel().registry().put("system/network/allowRemoteShell", true);
        Firewall firewall = zwei.kernel().require(Firewall.class);
        try {
            zwei.run("fw add shell in allow karte=syn* proto=bus gegenstelle=" + eins.address()
                    + " port=shell id=shell", 0);
            assertEquals(List.of("/home/admin"), eins.run("exec zwei pwd", 0));
            // A refusing rule before the allowing one: the sender hears it at once.
            zwei.run("fw add nein in reject karte=syn* proto=bus port=shell id=nein", 0);
            // Moving nein above shell makes the reject rule match first. exec then exits with 1,
            // and its first line names zwei's firewall.
            zwei.run("fw move nein up", 0);
            List<String> out = eins.run("exec zwei pwd", 1);
            assertTrue(out.get(0).contains("Abgelehnt von der Firewall von zwei"), out::toString);
        } finally {
            firewall.delete("shell");
            firewall.delete("nein");
            unbind.run();
        }
    }

    @Test
    void gameNetLobbyChatInvitationAndBlockfallMatchAcrossNodes() {
        // Both testers close even when a wait fails. zwei opens the app with the true flag and
        // joins as gast, and members show as name@node.
        try (AppTester here = eins.world.tester(); AppTester there = zwei.world.tester()) {
            here.open(new GameNetApp());
            there.open(new GameNetApp(true));
            there.type("gn-nick", "gast").click("gn-join");
            here.waitText("gn-members", "gast (Gast)@zwei");
            there.waitText("gn-members", "test@eins");
            there.type("gn-input", "hallo von zwei").click("gn-send");
            here.waitText("gn-chat", "hallo von zwei");

            // The invite button id carries zwei's node id and the nick. Accepting opens the board
            // on both sides.
            here.click("gn-invite-" + zwei.kernel().nodeId() + "-gast");
            there.waitFor("gn-accept").click("gn-accept");
            here.waitFor("bf-board");
            there.waitFor("bf-board");
            // Both ready: the host starts the round; both out: the higher score wins.
            there.fire("bf-board", "ready", Map.of("value", ""));
            here.fire("bf-board", "ready", Map.of("value", ""));
            there.waitText("bf-chat", "Runde 1 beginnt");
            // eins scores 100 and zwei 300, so gast wins. eins shows the winner with the @zwei
            // suffix and zwei shows it without.
            here.fire("bf-board", "gameover", Map.of("value", "{\"score\":100}"));
            there.fire("bf-board", "gameover", Map.of("value", "{\"score\":300}"));
            here.waitText("bf-chat", "gast (Gast)@zwei gewinnt");
            there.waitText("bf-chat", "gast (Gast) gewinnt");
        }
    }

    @Test
    void stationsOfTheOtherNodeAreListedAndViewable() {
        // The station's name, 800 by 600 size and key, together with the desktop port set next,
        // form the URL that eins later builds.
        StationManager there = new StationManager(zwei.kernel().registry());
        there.create("flur", "Flur", 800, 600, "");
        zwei.kernel().registry().put("system/desktop/bindAddress", "0.0.0.0");
        zwei.kernel().registry().put("system/desktop/port", 36410);
        // As SynapseSystem answers other nodes; the firewall opens it with the app's template "stations".
        Runnable unbind = zwei.kernel().bus().bind("stations", msg -> there.describe());
        // eins needs its own StationManager and RemoteStations before StationsApp can list other
        // nodes.
        eins.kernel().extend(StationManager.class, new StationManager(eins.kernel().registry()));
        eins.kernel().extend(RemoteStations.class, new RemoteStations(eins.kernel()));
        try (AppTester here = eins.world.tester()) {
            // Before the firewall rule, no other node answers. Once stations and node are open,
            // refresh lists zwei/flur.
            here.open(new StationsApp()).waitText("st-remote-status", "Kein anderer verbundener Knoten");
            zwei.run("fw add stationen in allow karte=syn* proto=bus port=stations,node id=stationen", 0);
            here.click("st-remote-refresh").waitText("st-remote-status", "Station(en) und Sitzung(en) auf anderen Knoten");
            assertTrue(here.attribute("st-remote-table", "rows").contains("\"zwei/flur\""));
            assertEquals("http://127.0.0.1:36410/?station=flur&view=fit&sw=800&sh=600&key=" + there.key("flur"),
                    eins.kernel().require(RemoteStations.class).find("zwei/flur").orElseThrow().url("fit"));
        } finally {
            zwei.kernel().require(Firewall.class).delete("stationen");
            unbind.run();
        }
    }
}
