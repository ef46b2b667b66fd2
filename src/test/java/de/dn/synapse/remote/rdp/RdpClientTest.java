/*
 * Starts Xvfb on :143 and two FreeRDP shadow servers sharing it, one with TLS only and one with
 * NLA, then drives RdpClient against both. The first connection learns the TLS server's
 * certificate through RemoteHosts and a Registry in the temp directory; a reader thread runs the
 * client's loop while xsetroot and xdotool check the screen and the pointer. Afterwards the NLA
 * server must refuse a wrong password and accept the right one, and a replaced fingerprint must
 * make the TLS connection fail.
 */
package de.dn.synapse.remote.rdp;

import de.dn.synapse.Wait;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.remote.LocalPeers;
import de.dn.synapse.remote.RemoteHosts;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The RDP client as the remote-desktop app uses it, against Debian's FreeRDP shadow server sharing an Xvfb
 * display :143: TLS only on 127.0.0.1:34489, TLS with NLA (a SAM file from winpr-hash) on 127.0.0.1:34490.
 */
class RdpClientTest {

    /**
     * Environment that points the helper commands at the Xvfb display.
     */
    static final Map<String, String> DISPLAY = Map.of("DISPLAY", ":143");

    @TempDir
    Path dir;
    @RegisterExtension
    final LocalPeers peers = new LocalPeers();

    @Test
    void showsAndDrivesTheScreenWithAndWithoutNlaAndRefusesAChangedCertificate() throws Exception {
        assumeTrue(LocalPeers.installed("Xvfb", "freerdp-shadow-cli", "winpr-hash", "xsetroot", "xdotool"),
                "xvfb, freerdp2-shadow-x11, winpr-utils, x11-xserver-utils or xdotool missing: RDP test skipped");
        peers.start(Map.of(), dir.resolve("xvfb.log"), "Xvfb", ":143", "-screen", "0", "800x600x24", "-nolisten", "tcp");
        // Xvfb creates its socket file /tmp/.X11-unix/X143 once it accepts clients.
        Wait.until(() -> Files.exists(Path.of("/tmp/.X11-unix/X143")), () -> "Xvfb did not start");
        // Writes a SAM file for user tester; run through sh so the redirection works.
        LocalPeers.run(Map.of(), "", "sh", "-c", "winpr-hash -u tester -p Geheim-42 -f sam > " + dir.resolve("sam"));
        // The shadow server keeps its certificate under HOME.
        Map<String, String> env = Map.of("DISPLAY", ":143", "HOME", dir.toString());
        // Both servers share display :143 and differ in port and security mode.
        peers.start(env, dir.resolve("tls.log"), "freerdp-shadow-cli", "/port:34489", "/bind-address:127.0.0.1",
                "/sec:tls", "-auth");
        peers.start(env, dir.resolve("nla.log"), "freerdp-shadow-cli", "/port:34490", "/bind-address:127.0.0.1",
                "/sec:nla", "/sam-file:" + dir.resolve("sam"), "-auth");
        // Waiting for both ports makes sure both servers accept connections before the first
        // connect.
        Wait.forPort(34489);
        Wait.forPort(34490);

        Registry registry = new Registry(dir.resolve("registry.json"));
        RemoteHosts hosts = new RemoteHosts(registry, "rdp", 3389);
        List<String> notices = new CopyOnWriteArrayList<>();
        RdpClient.CertificateCheck check = (hostAndPort, fingerprint) ->
                hosts.checkHostKey(hostAndPort, fingerprint, notices::add);

        // Connects to the TLS-only server with an empty user name, domain and password.
        RdpClient client = RdpClient.connect(new RdpClient.Options("127.0.0.1", 34489, "", "", "",
                1024, 768, 32, 0x0407, check));
        assertEquals("TLS", client.security());
        // The first connection records exactly one notice, which names the fingerprint the client
        // now reports.
        assertEquals(List.of("Neuer Rechner 127.0.0.1:34489, Schlüssel gemerkt: " + client.fingerprint()), notices);
        Thread reader = new Thread(() -> {
            try {
                client.run(new RdpClient.Listener() {
                    @Override
                    public void resized(int width, int height) {
                    }

                    @Override
                    public void updated(int x, int y, int width, int height) {
                    }
                });
            } catch (IOException e) {
                notices.add("ended: " + e);
            }
        });
        reader.start();
        // The client takes the server's 800-pixel desktop width in place of the requested one.
        Wait.until(() -> client.width() == 800, () -> "the desktop size of the server was not taken");
        LocalPeers.run(DISPLAY, "", "xsetroot", "-solid", "#3366cc");
        Wait.until(() -> {
            synchronized (client.frameLock()) {
                // Reads under the frame lock; pixel 700,500 lies inside the 800x600 screen.
                return (client.image().getRGB(700, 500) & 0xffffff) == 0x3366cc;
            }
        }, () -> "the new background did not arrive");
        client.pointer(123, 45, 0);
        // xdotool prints the location as "x:123 y:45 " followed by more fields.
        Wait.until(() -> LocalPeers.pointer(DISPLAY).startsWith("x:123 y:45 "), () -> "the pointer did not move");
        client.close();
        reader.join(5000);
        // Still one notice, so closing did not add an "ended:" entry.
        assertEquals(1, notices.size(), notices::toString);

        IOException wrong = assertThrows(IOException.class, () -> RdpClient.connect(new RdpClient.Options(
                "127.0.0.1", 34490, "tester", "WERKSTATT", "falsch", 1024, 768, 16, 0x0407, check)));
        // The NLA server refuses the wrong password before any session exists.
        assertTrue(wrong.getMessage().contains("Benutzername oder Kennwort falsch"), wrong.getMessage());
        RdpClient nla = RdpClient.connect(new RdpClient.Options("127.0.0.1", 34490, "tester", "WERKSTATT",
                "Geheim-42", 1024, 768, 16, 0x0407, check));
        assertEquals("TLS + NLA", nla.security());
        nla.close();

        // Replaces the stored fingerprint of the TLS server, so the next connection there meets a
        // different certificate.
        registry.put("rdp/knownHosts/127_0_0_1_34489", "SHA256:00");
        IOException changed = assertThrows(IOException.class, () -> RdpClient.connect(new RdpClient.Options(
                "127.0.0.1", 34489, "", "", "", 1024, 768, 24, 0x0407, check)));
        assertTrue(changed.getMessage().contains("zeigt ein anderes Zertifikat"), changed.getMessage());
    }
}
