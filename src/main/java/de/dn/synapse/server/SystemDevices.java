/*
 * Registers the system devices in the device table: two write-only sinks that turn written text
 * into a notification or a journal entry, a clipboard device bound to the calling user, and the
 * folders "net" and "proc". Each time a folder's supplier is called, it builds a fresh entry map
 * from the current network adapters or kernel processes. Each read or write receives the caller's
 * user name. An empty name or "system" counts as no user: notifications then go to "@admins" and
 * clipboard writes fail. Long texts are cut by abbreviate.
 */
package de.dn.synapse.server;

import de.dn.synapse.clipboard.Clipboard;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.SynProcess;
import de.dn.synapse.net.NetAdapter;
import de.dn.synapse.net.NetworkApi;
import de.dn.synapse.notify.Notifications;
import de.dn.synapse.security.Journal;
import de.dn.synapse.vfs.Devices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Systemgeräte unter /dev: {@code clipboard}, {@code notify}, {@code log}
 * sowie die Ordner {@code net/{karte}} und {@code proc/{pid}}.
 */
public final class SystemDevices {

    private SystemDevices() {
    }

    public static void install(Kernel kernel, Devices devices) {
        devices.register("clipboard", clipboard(kernel));
        devices.register("notify", Devices.sink(
                "Schreiben = Benachrichtigung (1. Zeile Titel, Rest Text)", (user, text) -> {
                    // The first line becomes the title and the rest the body, each stripped, so
                    // "Backup\nfertig" gives title "Backup" and body "fertig". Without a line
                    // break the whole text is the title, and the body stays empty, so no text is
                    // set on the draft.
                    int brk = text.indexOf('\n');
                    String title = brk < 0 ? text : text.substring(0, brk).strip();
                    String body = brk < 0 ? "" : text.substring(brk + 1).strip();
                    Notifications.Draft draft = Notifications.notice(abbreviate(title, 120)).icon("info");
                    if (!body.isEmpty()) {
                        draft = draft.text(abbreviate(body, 2000));
                    }
                    // Writes with no real user are addressed to "@admins".
                    Notifications.of(kernel).post(user.isEmpty() || user.equals("system") ? "@admins" : user, draft);
                }));
        devices.register("log", Devices.sink(
                "Schreiben = Eintrag im Ereignisprotokoll", (user, text) ->
                        kernel.extension(Journal.class).ifPresent(j ->
                                j.info("system", user.isEmpty() ? "dev/log" : user, abbreviate(text, 2000)))));
        // A new map is built on every call, in the order the adapters are returned. Without a
        // NetworkApi extension the folder stays empty.
        devices.folder("net", () -> {
            Map<String, Devices.Device> cards = new LinkedHashMap<>();
            kernel.extension(NetworkApi.class).ifPresent(api -> api.adapters().forEach(a ->
                    cards.put(a.name(),
                            Devices.text("Netzwerkkarte " + a.name(), () -> describe(a)))));
            return cards;
        });
        devices.folder("proc", () -> {
            Map<String, Devices.Device> entries = new LinkedHashMap<>();
            for (SynProcess p : kernel.processes().list()) {
                String pid = Integer.toString(p.pid());
                // The keys contain a slash, so process 7 appears as "7/info" and "7/log" beneath
                // its pid.
                entries.put(pid + "/info", Devices.text("Prozess " + pid, () -> describe(p)));
                entries.put(pid + "/log", Devices.text("Protokoll von Prozess " + pid,
                        () -> String.join("\n", p.log().lines()) + "\n"));
            }
            return entries;
        });
    }

    private static Devices.Device clipboard(Kernel kernel) {
        return new Devices.Device() {
            @Override
            public String description() {
                return "Lesen = deine Zwischenablage, Schreiben = Text hineinlegen";
            }

            @Override
            public boolean writable() {
                return true;
            }

            @Override
            public InputStream read(String user) {
                // A read with no user yields an empty stream. Otherwise the stream holds the
                // user's latest clipboard text as UTF-8, or is empty if there is none.
                String text = user.isEmpty() ? ""
                        : Clipboard.of(kernel).latestText(user).orElse("");
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public OutputStream write(String user) throws IOException {
                if (user.isEmpty() || user.equals("system")) {
                    throw new IOException("Die Zwischenablage gehört einem Benutzer – das System hat keine.");
                }
                // The written bytes are only collected here and are handed to the clipboard on
                // close. A stream that is never closed stores nothing, and the closed flag keeps a
                // second close from storing the text twice.
                return new ByteArrayOutputStream() {
                    private boolean closed;

                    @Override
                    public void close() {
                        if (!closed) {
                            closed = true;
                            // The whole buffer is decoded as UTF-8 and stored with
                            // "/dev/clipboard" as its source.
                            Clipboard.of(kernel).text(user, toString(StandardCharsets.UTF_8), "/dev/clipboard");
                        }
                    }
                };
            }
        };
    }

    /** Datenblatt eines Netzwerkadapters als Text. */
    static String describe(NetAdapter a) {
        StringBuilder s = new StringBuilder();
        s.append("name: ").append(a.name()).append('\n')
         .append("treiber: ").append(a.driver()).append('\n')
         .append("aktiv: ").append(a.enabled() ? "ja" : "nein").append('\n')
         .append("zustand: ").append(a.state()).append('\n');
        // Name, driver, active flag, state and mtu are always listed. Description, mac, ip and
        // address appear only when they are not blank or empty.
        if (!a.description().isBlank()) {
            s.append("beschreibung: ").append(a.description()).append('\n');
        }
        if (!a.mac().isBlank()) {
            s.append("mac: ").append(a.mac()).append('\n');
        }
        if (!a.ips().isEmpty()) {
            s.append("ip: ").append(String.join(", ", a.ips())).append('\n');
        }
        if (!a.address().isBlank()) {
            s.append("adresse: ").append(a.address()).append('\n');
        }
        s.append("mtu: ").append(a.mtu()).append('\n');
        return s.toString();
    }

    /** Datenblatt eines Prozesses als Text. */
    static String describe(SynProcess p) {
        return "pid: " + p.pid() + "\n"
                + "name: " + p.name() + "\n"
                + "art: " + p.kind() + "\n"
                + "besitzer: " + p.owner() + "\n"
                + "zustand: " + p.state() + "\n"
                + "gestartet: " + p.started() + "\n"
                + "laufzeit: " + p.uptime().toSeconds() + " s\n"
                + (p.exitInfo() == null || p.exitInfo().isBlank() ? "" : "ende: " + p.exitInfo() + "\n");
    }

    private static String abbreviate(String text, int max) {
        // Keeps max − 1 characters and appends "…", so the result is exactly max long. A
        // 121-character title with max 120 becomes 119 characters plus "…".
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }
}
