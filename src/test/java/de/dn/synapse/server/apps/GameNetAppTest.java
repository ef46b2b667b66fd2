/*
 * Runs Game-Net on one node: the test adds members itself through GameNet.join with listeners, and
 * drives the GameNetApp as the administrator "test". A new World in a temporary home is created
 * for each test and closed after it. The tests cover friend marking and the return notice,
 * removing a member from the lobby, and a solo Blockfall result kept as a record.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.blockfall.Blockfall;
import de.dn.synapse.gamenet.GameNet;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.notify.Notifications;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Game-Net on one node: friends, an administrator's removal, and Blockfall alone from the lobby. */
class GameNetAppTest {

    @TempDir
    Path home;
    World world;
    Registry registry;
    Kernel kernel;
    GameNet net;
    AppTester tester;

    @BeforeEach
    void world() {
        world = new World(home);
        registry = world.registry;
        kernel = world.kernel;
        net = GameNet.of(kernel);
        Admins.mark(registry, "test", true);
        tester = world.tester();
    }

    @AfterEach
    void close() {
        world.close();
    }

    @Test
    void aFriendIsMarkedAndAnnouncedWhenComingBack() {
        // The member joins before the app opens, so its friend button is already there to wait
        // for.
        GameNet.Member bert = net.join("bert", new GameNet.Listener() { });
        tester.open(new GameNetApp()).waitFor("gn-friend-bert").click("gn-friend-bert");
        tester.waitText("gn-status", "bert ist jetzt dein Freund.");
        assertTrue(net.friends("test").contains("bert"));
        // After leaving, only the user's own entry is expected; on rejoining, the friend is shown
        // with a star.
        net.leave(bert);
        tester.waitText("gn-members", "test (du)");
        net.join("bert", new GameNet.Listener() { });
        tester.waitText("gn-members", "★ bert");
        // The return of a friend creates a notification for "test", checked as the first in the
        // list.
        assertEquals("Dein Freund bert ist im Game-Net", Notifications.of(kernel).of("test").get(0).title());
    }

    @Test
    void anAdministratorRemovesAMemberFromTheLobby() throws Exception {
        // Completed from the listener's removed callback; the bounded wait makes a missing
        // callback fail after 5 seconds instead of hanging.
        CompletableFuture<String> removed = new CompletableFuture<>();
        net.join("bert", new GameNet.Listener() {
            @Override
            public void removed(String reason) {
                removed.complete(reason);
            }
        });
        tester.open(new GameNetApp()).waitFor("gn-kick-bert").click("gn-kick-bert");
        assertEquals("Von test aus der Lobby entfernt.", removed.get(5, TimeUnit.SECONDS));
        // The removed member's row is gone from the app.
        assertFalse(tester.exists("gn-member-bert"));
    }

    @Test
    void blockfallIsPlayedAloneFromTheLobbyAndItsRecordKept() {
        tester.open(new GameNetApp()).click("gn-solo-endlos").waitFor("bf-solo-board");
        // The board events are fired by hand, "ready" first and then "finished" with a JSON result
        // of score, lines, time and completion.
        tester.fire("bf-solo-board", "ready", Map.of("value", ""));
        tester.fire("bf-solo-board", "finished", Map.of("value", "{\"score\":1200,\"lines\":8,\"time\":90000,\"completed\":false}"));
        Blockfall hub = Blockfall.of(kernel);
        // The best result is kept per player and mode, here "endlos".
        assertEquals(1200, hub.soloBest(hub.me("test"), "endlos").score());
        // The app shows the score of 1200 with a dot as the thousands separator.
        assertEquals("1.200 Punkte", tester.attribute("bf-solo-board", "best"));
    }
}
