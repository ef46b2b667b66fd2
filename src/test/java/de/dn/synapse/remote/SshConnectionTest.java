package de.dn.synapse.remote;

import de.dn.synapse.Wait;
import de.dn.synapse.kernel.Registry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The SSH client as the SSH app uses it, against Debian's OpenSSH server on 127.0.0.1:34122. */
class SshConnectionTest {

    static final int PORT = 34122;

    @TempDir
    Path dir;
    @RegisterExtension
    final LocalPeers peers = new LocalPeers();

    @Test
    void logsInWithAKeyDrivesAShellAndRefusesAChangedHostKey() throws Exception {
        assumeTrue(Files.isExecutable(Path.of("/usr/sbin/sshd")) && LocalPeers.installed("ssh-keygen"), "openssh-server is not installed: SSH test skipped");
        for (String key : List.of("host", "user")) {
            // Empty passphrase; each run writes a private key and its .pub file, host and user.
            LocalPeers.run(Map.of(), "", "ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", dir.resolve(key).toString());
        }
        // sshd refuses to start without its privilege separation directory.
        Files.createDirectories(Path.of("/run/sshd"));
        // -D keeps sshd in the foreground and -e sends its log to standard error, and so into the
        // log file; only user.pub is authorized, so only the user key can log in.
        peers.start(Map.of(), dir.resolve("sshd.log"), "/usr/sbin/sshd", "-D", "-e", "-p", Integer.toString(PORT),
                "-o", "ListenAddress=127.0.0.1", "-o", "PidFile=none", "-o", "StrictModes=no",
                "-h", dir.resolve("host").toString(), "-o", "AuthorizedKeysFile=" + dir.resolve("user.pub"));
        Wait.forPort(PORT);

        Registry registry = new Registry(dir.resolve("registry.json"));
        RemoteHosts hosts = new RemoteHosts(registry, "ssh", 22);
        List<String> notices = new CopyOnWriteArrayList<>();
        SshConnection.HostKeyCheck check = (hostAndPort, fingerprint) ->
                hosts.checkHostKey(hostAndPort, fingerprint, notices::add);
        // sshd logs in as the account that runs the test.
        String user = System.getProperty("user.name");
        // A StringBuffer, because output is appended from the connection while the test thread
        // reads it.
        StringBuffer screen = new StringBuffer();
        List<String> ended = new CopyOnWriteArrayList<>();

        // The host key is checked before the password is refused, so this failed log-in already
        // records the "new host" notice.
        IOException refused = assertThrows(IOException.class, () -> SshConnection.open(
                new SshConnection.Target("127.0.0.1", PORT, user, "falsch", "", ""),
                check, 80, 24, screen::append, ended::add));
        assertTrue(refused.getMessage().startsWith("Anmeldung an 127.0.0.1:" + PORT + " abgelehnt"), refused.getMessage());
        assertEquals(1, notices.size(), notices::toString);
        assertTrue(notices.get(0).startsWith("Neuer Rechner 127.0.0.1:" + PORT + ", Schlüssel gemerkt: SHA256:"));

        SshConnection.Target target = new SshConnection.Target("127.0.0.1", PORT, user, "",
                dir.resolve("user").toString(), "");
        // Opens an 80x24 terminal; stty size prints rows then columns, hence "24 80".
        SshConnection shell = SshConnection.open(target, check, 80, 24, screen::append, ended::add);
        // The shell expands $((6*7)) to 42, so the echo of the typed command does not match
        // SMOKE-42.
        shell.send("stty size; echo SMOKE-$((6*7))\n");
        Wait.until(() -> screen.indexOf("SMOKE-42") > 0, () -> "no shell output: " + screen);
        assertTrue(screen.toString().contains("24 80"), screen::toString);
        // After resizing to 100 columns by 30 rows, stty reports "30 100".
        shell.resize(100, 30);
        shell.send("stty size\n");
        Wait.until(() -> screen.indexOf("30 100") > 0, () -> "resize not seen: " + screen);
        shell.send("exit\n");
        // A remote exit is reported once, as "Verbindung beendet".
        Wait.until(() -> !ended.isEmpty(), () -> "the end of the shell was not reported");
        assertEquals(List.of("Verbindung beendet"), ended);
        assertFalse(shell.isOpen());
        assertEquals(1, notices.size(), "a known key is taken without a notice");

        // Closing from this side adds nothing to ended.
        SshConnection.open(target, check, 80, 24, screen::append, ended::add).close();
        assertEquals(1, ended.size(), "a disconnect from this side is no reported end");

        // The stored fingerprint is replaced under the key with dots turned into underscores and
        // the port appended, so the next connection meets a mismatch.
        registry.put("ssh/knownHosts/127_0_0_1_" + PORT, "SHA256:ein-anderer");
        IOException changed = assertThrows(IOException.class,
                () -> SshConnection.open(target, check, 80, 24, screen::append, ended::add));
        assertTrue(changed.getMessage().contains("hat sich geändert"), changed.getMessage());
        // The rejection also adds a warning as the newest notice.
        assertTrue(notices.get(notices.size() - 1).startsWith("WARNUNG: 127.0.0.1:" + PORT), notices::toString);
    }
}
