/*
 * Starts Xtigervnc on display :43 with a password file, then drives RfbClient through a refused
 * password, the framebuffer, the pointer and the clipboard in both directions. A reader thread
 * runs the client's message loop and collects the texts the server sends; the test thread changes
 * the X display with xsetroot, xdotool and xclip and polls until the client or the display shows
 * the change. Closing the client must end the loop without adding an error entry to the collected
 * texts.
 */
package de.dn.synapse.remote;

import de.dn.synapse.Wait;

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

/** The VNC client as the VNC app uses it, against Debian's TigerVNC server on display :43 (port 5943). */
class RfbClientTest {

    /**
     * Environment that points the helper commands at the VNC server's X display.
     */
    static final Map<String, String> DISPLAY = Map.of("DISPLAY", ":43");

    @TempDir
    Path dir;
    @RegisterExtension
    final LocalPeers peers = new LocalPeers();

    @Test
    void refusesAWrongPasswordShowsTheScreenTakesThePointerAndSharesTheClipboard() throws Exception {
        assumeTrue(LocalPeers.installed("Xtigervnc", "tigervncpasswd", "xsetroot", "xdotool", "xclip"),
                "tigervnc-standalone-server, tigervnc-tools, x11-xserver-utils, xdotool or xclip missing: VNC test skipped");
        // Run through sh so the output redirection into the password file works.
        LocalPeers.run(Map.of(), "", "sh", "-c", "echo geheim1 | tigervncpasswd -f > " + dir.resolve("passwd"));
        peers.start(Map.of(), dir.resolve("vnc.log"), "Xtigervnc", ":43", "-localhost", "-geometry", "640x480",
                "-depth", "24", "-SecurityTypes", "VncAuth", "-PasswordFile", dir.resolve("passwd").toString());
        // Display :43 listens on 5900 + 43 = 5943.
        Wait.forPort(5943);

        // A wrong password must fail at connect, before any session exists.
        IOException refused = assertThrows(IOException.class, () -> RfbClient.connect("127.0.0.1", 5943, "falsch"));
        assertTrue(refused.getMessage().startsWith("VNC-Passwort falsch"), refused.getMessage());

        RfbClient client = RfbClient.connect("127.0.0.1", 5943, "geheim1");
        // The width comes from the server's 640x480 geometry.
        assertEquals(640, client.width());
        List<String> fromServer = new CopyOnWriteArrayList<>();
        // run blocks reading server messages, so it gets its own thread; an IOException is
        // recorded as an entry so the final assertion catches it.
        Thread reader = new Thread(() -> {
            try {
                client.run(new RfbClient.Listener() {
                    @Override
                    public void resized(int width, int height) {
                    }

                    @Override
                    public void updated(int x, int y, int width, int height) {
                    }

                    @Override
                    public void cutText(String text) {
                        fromServer.add(text);
                    }
                });
            } catch (IOException e) {
                fromServer.add("ended: " + e);
            }
        });
        reader.start();
        LocalPeers.run(DISPLAY, "", "xsetroot", "-solid", "#3366cc");
        Wait.until(() -> {
            // Reads under the client's frame lock so a half-applied update is not seen; pixel
            // 600,400 lies inside the 640x480 screen.
            synchronized (client.frameLock()) {
                return (client.image().getRGB(600, 400) & 0xffffff) == 0x3366cc;
            }
        }, () -> "the new background did not arrive");

        client.pointer(123, 45, 0);
        // xdotool prints the location as "x:123 y:45 " followed by more fields, hence the prefix
        // check.
        Wait.until(() -> LocalPeers.pointer(DISPLAY).startsWith("x:123 y:45 "), () -> "the pointer did not move");
        client.cutText("vom Viewer");
        // xclip reads the server's clipboard back; the empty result of a failed read just makes
        // the wait poll again.
        Wait.until(() -> clipboard().equals("vom Viewer"), () -> "the server did not take the text");
        Files.writeString(dir.resolve("copied.txt"), "vom Rechner");
        // xclip with -quiet stays running to own the selection, so it is started as a tracked
        // background process and stopped after the test.
        peers.start(DISPLAY, dir.resolve("xclip.log"), "xclip", "-quiet", "-i", "-selection", "clipboard",
                dir.resolve("copied.txt").toString());
        Wait.until(() -> fromServer.contains("vom Rechner"), () -> "no text from the server: " + fromServer);

        client.close();
        reader.join(5000);
        // Only the one server text is there, so closing added no "ended:" entry.
        assertEquals(List.of("vom Rechner"), fromServer, "closing ends the session without an error");
    }

    /**
     * Gives "" on any failure, so a wait on the clipboard keeps polling.
     */
    static String clipboard() {
        try {
            return LocalPeers.run(DISPLAY, "", "xclip", "-o", "-selection", "clipboard");
        } catch (IOException | InterruptedException e) {
            return "";
        }
    }
}
