/*
 * Registry of devices, keyed by cleaned path, plus folders whose supplier is queried again on
 * every lookup. device resolves a direct registration first and then searches the folders, while
 * all merges both sources for listings. The constructor registers "null", "zero" and "random", and
 * the static factories build text-only and write-only devices. Concurrent maps allow registration
 * while lookups run.
 */
package de.dn.synapse.vfs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Geräte unter /dev: kleine Anschlüsse, die man als Datei lesen oder beschreiben kann. Der Name
 * des Geräts ist der Pfad.
 *
 * <p>Hinter einem Pfad kann auch ein lebender Satz von Geräten hängen - ein Ordner, dessen Inhalt
 * bei jedem Zugriff neu abgefragt wird. Geräte tragen ihre eigene Beschreibung.
 */
public final class Devices {
    /** Ein Anschluss; standardmäßig nur lesbar. */
    public static interface Device {
        /** Wofür das Gerät da ist. */
        default String description() {
            return "";
        }

        /** Lesbare Geräte liefern Daten. */
        default boolean readable() {
            return true;
        }

        /** Beschreibbare Geräte nehmen Daten an. */
        default boolean writable() {
            return false;
        }

        default InputStream read(String user) throws IOException {
            throw new IOException("Von diesem Gerät kann man nicht lesen.");
        }

        default OutputStream write(String user) throws IOException {
            throw new IOException("Auf dieses Gerät kann man nicht schreiben.");
        }
    }

    /** Nur lesen: liefert, was content gerade sagt - in jedem Aufruf neu. */
    public static Device text(String description, Supplier<String> content) {
        return new Device() {
            public String description() {
                return description;
            }

            public InputStream read(String user) {
                // content is evaluated on each open, so every reader gets the current text.
                return new ByteArrayInputStream(content.get().getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    /** Nur schreiben: jede abgeschlossene Nachricht geht als (Benutzer, Text) an receiver. */
    public static Device sink(String description, BiConsumer<String, String> receiver) {
        return new Device() {
            public String description() {
                return description;
            }

            public boolean readable() {
                return false;
            }

            public boolean writable() {
                return true;
            }

            public OutputStream write(String user) {
                return new ByteArrayOutputStream() {
                    private boolean closed;

                    @Override
                    public synchronized void write(byte[] b, int off, int len) {
                        // count is what this stream has buffered so far, so the limit of 65536
                        // bytes applies to the whole message. Example: with 60000 bytes buffered,
                        // writing 8000 more fails.
                        if (count + len > 64 * 1024) throw new IllegalStateException("Höchstens 64 KB auf einmal.");
                        super.write(b, off, len);
                    }

                    @Override
                    public void close() throws IOException {
                        if (closed) return;
                        closed = true;
                        // The message is delivered only on the first close, after stripping;
                        // whitespace-only text is dropped.
                        String text = toString(StandardCharsets.UTF_8).strip();
                        if (text.isEmpty()) return;
                        try {
                            receiver.accept(user == null ? "" : user, text);
                        } catch (RuntimeException problem) {
                            // Failures of the receiver reach the writer as an IOException carrying
                            // the message.
                            throw new IOException(problem.getMessage() == null ? problem.toString() : problem.getMessage(), problem);
                        }
                    }
                };
            }
        };
    }

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Supplier<Map<String, Device>>> folders = new ConcurrentHashMap<>();

    public Devices() {
        register("null", new Device() {
            public String description() {
                return "Verschluckt alles, liefert nichts";
            }

            public boolean writable() {
                return true;
            }

            public InputStream read(String user) {
                return InputStream.nullInputStream();
            }

            public OutputStream write(String user) {
                return OutputStream.nullOutputStream();
            }
        });
        register("zero", endless("Liefert Nullbytes ohne Ende", buffer -> Arrays.fill(buffer, (byte) 0)));
        SecureRandom random = new SecureRandom();
        register("random", endless("Liefert Zufallsbytes ohne Ende", random::nextBytes));
    }

    private static Device endless(String description, Consumer<byte[]> fill) {
        return new Device() {
            public String description() {
                return description;
            }

            public InputStream read(String user) {
                return new InputStream() {
                    private final byte[] one = new byte[1];

                    @Override
                    public int read() {
                        fill.accept(one);
                        return one[0] & 0xFF;
                    }

                    @Override
                    public int read(byte[] buffer, int offset, int length) {
                        // Always fills exactly length bytes and never reports end of stream; a
                        // length of 0 returns 0.
                        byte[] chunk = new byte[length];
                        fill.accept(chunk);
                        System.arraycopy(chunk, 0, buffer, offset, length);
                        return length;
                    }
                };
            }
        };
    }

    /** Hängt ein Gerät unter einem Pfad ein - ersetzt, was dort schon war. */
    public void register(String path, Device device) {
        // Because of clean, "/zero/", "\zero" and "zero" all name the same key.
        devices.put(clean(path), device);
    }

    /** Entfernt ein Gerät wieder. */
    public void unregister(String path) {
        devices.remove(clean(path));
    }

    /** Hängt einen Ordnerinhalt ein: Was content liefert, liegt bei jedem Zugriff neu dort. */
    public void folder(String path, Supplier<Map<String, Device>> content) {
        folders.put(clean(path), content);
    }

    Device device(String path) {
        String p = clean(path);
        Device direct = devices.get(p);
        if (direct != null) return direct;
        for (Map.Entry<String, Supplier<Map<String, Device>>> folder : folders.entrySet()) {
            // Example: "usb/a" under folder "usb" looks up "a" in the supplier's current map. A
            // direct registration of the same path takes precedence.
            if (p.startsWith(folder.getKey() + "/")) {
                Map<String, Device> content = safe(folder.getValue());
                Device found = content.get(p.substring(folder.getKey().length() + 1));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Alles, was gerade unter /dev liegt: Geräte-Pfade, dann je Ordner ein null-Eintrag und sein Inhalt. */
    Map<String, Device> all() {
        Map<String, Device> result = new LinkedHashMap<>(devices);
        folders.forEach((base, content) -> {
            // The null marker lets DeviceDriver find the folder even when its content is empty.
            result.put(base + "/", null);
            safe(content).forEach((path, device) -> result.put(base + "/" + clean(path), device));
        });
        return result;
    }

    private static Map<String, Device> safe(Supplier<Map<String, Device>> content) {
        try {
            Map<String, Device> map = content.get();
            // A supplier that returns null or throws is treated as an empty folder.
            return map == null ? Map.of() : map;
        } catch (RuntimeException ignored) {
            return Map.of();
        }
    }

    private static String clean(String path) {
        // Example: "\a\b/" becomes "/a/b/" and then "a/b".
        String p = path == null ? "" : path.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }
}
