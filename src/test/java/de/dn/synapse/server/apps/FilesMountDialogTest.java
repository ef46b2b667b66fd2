/*
 * Runs an in-process SFTP server from Apache MINA SSHD on the loopback address. It serves one
 * temporary folder and accepts a single user and password. The test drives the Files app's connect
 * dialog against it. A wrong password must show the refusal and leave no mount. The correct one
 * then mounts, opens the mount folder and stores the cache, seconds and user options, as well as
 * the host key. World and server are stopped in finally even when an assertion fails.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.Wait;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.drivers.SftpDriver;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Der Dialog „Speicher einhängen“ mit einem SFTP-Server auf 127.0.0.1:38150. */
class FilesMountDialogTest {

    @TempDir
    Path home;

    @Test
    void sftpFromTheDialogShowsTheRefusalThenMountsWithTheCacheFromTheFields() throws Exception {
        Path served = Files.createDirectories(home.resolve("server"));
        Files.writeString(served.resolve("fern.txt"), "vom Server");
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(38150);
        // The host key is generated and kept in a file inside the temporary directory.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("hostkey.ser")));
        // Only this one user and password pair is accepted; every other login is refused.
        server.setPasswordAuthenticator((user, password, session) -> "anna".equals(user) && "geheim".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // The served folder is the SFTP root, so fern.txt appears at the top of the mount.
        server.setFileSystemFactory(new VirtualFileSystemFactory(served));
        server.start();
        World world = new World(home);
        Registry registry = world.registry;
        Vfs vfs = world.drives();
        // The SFTP driver is registered before the app is opened, so the dialog can offer the
        // type.
        vfs.register(SftpDriver.TYPE);
        // Creates the folder named by the dialog's mount point "netz" under /home/test.
        vfs.mkdirs("/home/test/netz");
        Admins.mark(registry, "test", true);
        world.kernel.installApp(new FilesApp());
        try {
            AppTester tester = world.tester();
            tester.open(new FilesApp("/home/test"));
            tester.click("files-connect").type("files-mount-at", "netz").type("files-mount-name", "netz")
                    .choose("files-mount-type", "sftp").type("files-mount-host", "127.0.0.1").type("files-mount-port", "38150")
                    .type("files-mount-user", "anna").type("files-mount-password", "falsch")
                    .choose("files-mount-cache", "ttl").type("files-mount-cache-seconds", "90").click("files-mount-ok");
            // The refusal names the host and port that were tried.
            tester.waitText("files-mount-problem", "Anmeldung an 127.0.0.1:38150 abgelehnt.");
            assertTrue(vfs.mount("netz").isEmpty(), "Eine gescheiterte Probe lässt keinen Speicher zurück");

            // The dialog stays open with its other fields kept, so only the password is typed
            // again.
            tester.type("files-mount-password", "geheim").click("files-mount-ok");
            Wait.until(() -> tester.attribute("files-table", "rows").contains("fern.txt"), tester::tree);
            // After success, the app moves into the mount point and closes the dialog.
            assertEquals("/home/test/netz", tester.value("files-location"));
            assertFalse(tester.exists("files-connect-dialog"));
            Map<String, String> options = vfs.mount("netz").orElseThrow().options();
            assertEquals(List.of("ttl", "90", "anna"), List.of(options.get("cache"), options.get("cacheSeconds"), options.get("user")));
            assertFalse(registry.getString("ssh/knownHosts/127_0_0_1_38150", "").isEmpty(), "Der Host-Schlüssel ist gemerkt");
        } finally {
            // The world is closed before the server stops.
            world.close();
            server.stop();
        }
    }
}
