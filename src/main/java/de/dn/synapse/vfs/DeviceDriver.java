/*
 * Exposes a Devices registry as a directory tree below /dev, with paths relative to /dev. Listings
 * are derived from the registry's flat keys by splitting them at slashes, and read and write check
 * the device's direction before delegating with the caller's user name. Creating, deleting and
 * moving always fail.
 */
package de.dn.synapse.vfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Lesen und Schreiben unter /dev/ - je nach Gerät in eine oder aus einer Richtung. */
final class DeviceDriver implements VfsDriver {
    private final Devices devices;
    private final Supplier<String> caller;

    DeviceDriver(Devices devices, Supplier<String> caller) {
        this.devices = devices;
        this.caller = caller;
    }

    @Override
    public List<VfsEntry> list(String path) throws IOException {
        // Example: with the keys "zero", "net/a" and "net/b", listing "" yields file "zero" and
        // directory "net", and listing "net" yields files "a" and "b". A folder marker "net/"
        // makes "net" exist even when it is empty.
        String prefix = path.isEmpty() ? "" : path + "/";
        Map<String, VfsEntry> entries = new LinkedHashMap<>();
        boolean exists = path.isEmpty();
        for (Map.Entry<String, Devices.Device> device : devices.all().entrySet()) {
            String key = device.getKey();
            if (!key.startsWith(prefix)) continue;
            exists = true;
            String rest = key.substring(prefix.length());
            if (rest.isEmpty()) continue;
            int slash = rest.indexOf('/');
            if (slash >= 0) entries.putIfAbsent(rest.substring(0, slash), VfsEntry.directory(rest.substring(0, slash), 0));
            else if (device.getValue() != null) entries.put(rest, VfsEntry.file(rest, 0, 0));
        }
        if (!exists) {
            // Distinguishes an existing device, which is not a folder, from a path that does not
            // exist at all.
            if (devices.device(path) != null) throw new IOException("Kein Ordner: " + path);
            throw new IOException("Ordner nicht gefunden: " + path);
        }
        return new ArrayList<>(entries.values());
    }

    @Override
    public VfsEntry stat(String path) {
        if (path.isEmpty()) return VfsEntry.directory("", 0);
        String name = VfsDriver.name(path);
        if (devices.device(path) != null) return VfsEntry.file(name, 0, 0);
        // A path counts as a directory if any key lies below it; otherwise the result is null.
        for (String key : devices.all().keySet()) if (key.startsWith(path + "/")) return VfsEntry.directory(name, 0);
        return null;
    }

    private Devices.Device device(String path) throws IOException {
        Devices.Device device = devices.device(path);
        if (device == null) throw new IOException("Gerät nicht gefunden: /dev/" + path);
        return device;
    }

    @Override
    public InputStream read(String path) throws IOException {
        Devices.Device device = device(path);
        if (!device.readable()) throw new IOException("Von /dev/" + path + " kann man nicht lesen – nur darauf schreiben.");
        return device.read(user());
    }

    @Override
    public OutputStream write(String path) throws IOException {
        Devices.Device device = device(path);
        if (!device.writable()) throw new IOException("Auf /dev/" + path + " kann man nicht schreiben – nur davon lesen.");
        return device.write(user());
    }

    private String user() {
        String user = caller.get();
        // A missing caller is passed to the device as an empty user name.
        return user == null ? "" : user;
    }

    @Override
    public void mkdir(String path) throws IOException {
        throw new IOException("In /dev legt das System die Geräte an – dort kann nichts angelegt werden.");
    }

    @Override
    public void delete(String path) throws IOException {
        throw new IOException("Geräte in /dev können nicht gelöscht werden.");
    }

    @Override
    public void move(String from, String to) throws IOException {
        throw new IOException("Geräte in /dev können nicht verschoben werden.");
    }
}
