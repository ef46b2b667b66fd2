/*
 * Posts 80 notices for one user from a pool of eight threads at once, waits for every post, then
 * parses the user's saved JSON file and expects exactly 80 entries, so a notice lost between
 * overlapping writers shows up as a smaller count.
 */
package de.dn.synapse.notify;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.server.World;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/** Notices posted for one user from several threads at once all reach the user's file. */
class NotificationsTest {

    @TempDir
    Path home;

    @Test
    void noticesPostedAtOnceAreAllSaved() throws Exception {
        try (World world = new World(home)) {
            Notifications notifications = Notifications.of(world.kernel);
            ExecutorService pool = Executors.newFixedThreadPool(8);
            List<Future<?>> posts = IntStream.range(0, 80).<Future<?>>mapToObj(i -> pool.submit(
                    () -> notifications.post("anna", Notifications.notice("Hinweis " + i)))).toList();
            for (Future<?> post : posts) {
                // get() rethrows a failure raised inside post, so an exception fails the test here
                // rather than only lowering the count checked below.
                post.get();
            }
            pool.shutdown();
            Object saved = Json.parse(Files.readString(home.resolve("notifications/anna.json")));
            assertEquals(80, ((List<?>) saved).size());
        }
    }
}
