/*
 * Reaches an NFS version 3 export over the network through an NFS client library, without the
 * operating system mounting it. All public methods are synchronized because they share the nfs
 * handle. file opens that handle on first use and clears it when opening fails, so the next call
 * tries to connect again; close clears it as well. Each virtual path becomes a slash-prefixed path
 * for the client.
 */
package de.dn.synapse.vfs.drivers;

import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.io.NfsFileInputStream;
import com.emc.ecs.nfsclient.nfs.io.NfsFileOutputStream;
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;

import de.dn.synapse.vfs.VfsDriver;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.vfs.VfsType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * NFS-Freigabe (v3) direkt, ohne Systemmount.
 *
 * <p>Als {@code uid}/{@code gid} verwendet der Treiber die angegebenen
 * Zahlen, ohne Angabe jeweils 0.
 */
public final class NfsDriver implements VfsDriver {

    public static final VfsType TYPE = new VfsType("nfs", "NFS-Freigabe (v3)", List.of(
            VfsType.Option.of("host", "Rechner"),
            VfsType.Option.of("export", "Exportierter Pfad, z. B. /volume1/daten"),
            VfsType.Option.of("uid", "Benutzer-ID", "0"),
            VfsType.Option.of("gid", "Gruppen-ID", "0")), NfsDriver::new);

    private final String host;
    private final String export;
    private final int uid;
    private final int gid;
    /**
     * Not final: file creates it lazily, and file and close reset it to null; it is only used from
     * within synchronized methods.
     */
    private Nfs3 nfs;

    private NfsDriver(Map<String, String> options, VfsType.Context context) throws IOException {
        this.host = VfsType.required(options, "host", "Rechner");
        String path = VfsType.required(options, "export", "Exportierter Pfad");
        // An export without a leading slash gets one, so "volume1/daten" becomes "/volume1/daten".
        this.export = path.startsWith("/") ? path : "/" + path;
        // uid and gid default to 0 and are passed as the Unix credentials when the handle is
        // created.
        this.uid = VfsType.intOption(options, "uid", 0);
        this.gid = VfsType.intOption(options, "gid", 0);
    }

    @Override
    public synchronized List<VfsEntry> list(String path) throws IOException {
        Nfs3File directory = file(path);
        if (!directory.exists()) {
            throw new IOException("Ordner nicht gefunden: " + path);
        }
        List<VfsEntry> result = new ArrayList<>();
        for (Nfs3File child : directory.listFiles()) {
            String name = child.getName();
            // The server listing may contain "." and "..", which are dropped so that only real
            // children are returned.
            if (!name.equals(".") && !name.equals("..")) {
                result.add(entry(name, child));
            }
        }
        return result;
    }

    @Override
    public synchronized VfsEntry stat(String path) throws IOException {
        Nfs3File file = file(path);
        // The name is taken from the virtual path, not asked from the server.
        return file.exists() ? entry(VfsDriver.name(path), file) : null;
    }

    @Override
    public synchronized InputStream read(String path) throws IOException {
        Nfs3File file = file(path);
        if (!file.isFile()) {
            throw new IOException("Datei nicht gefunden: " + path);
        }
        return new NfsFileInputStream(file);
    }

    @Override
    public synchronized OutputStream write(String path) throws IOException {
        Nfs3File file = file(path);
        return new NfsFileOutputStream(file);
    }

    @Override
    public synchronized void mkdir(String path) throws IOException {
        Nfs3File directory = file(path);
        if (!directory.exists()) {
            // mkdirs also creates missing parents, and an existing folder makes the call a no-op.
            directory.mkdirs();
        }
    }

    @Override
    public synchronized void delete(String path) throws IOException {
        delete(file(path));
    }

    private void delete(Nfs3File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        // Children are deleted depth first, before their folder, so the folder is empty when it is
        // removed; skipping the dot entries keeps the recursion from reaching the folder itself or
        // its parent.
        if (file.isDirectory()) {
            for (Nfs3File child : file.listFiles()) {
                if (!child.getName().equals(".") && !child.getName().equals("..")) {
                    delete(child);
                }
            }
        }
        file.delete();
    }

    @Override
    public synchronized void move(String from, String to) throws IOException {
        // renameTo reports failure by returning false, which is turned into an exception that
        // names the source path.
        if (!file(from).renameTo(file(to))) {
            throw new IOException("Nicht umbenennbar: " + from);
        }
    }

    @Override
    public synchronized void close() {
        nfs = null;
    }

    private Nfs3File file(String path) throws IOException {
        try {
            if (nfs == null) {
                nfs = new Nfs3(host, export, new CredentialUnix(uid, gid, null), 3);
            }
            // The virtual path is appended to a slash, so "a/b.txt" becomes "/a/b.txt".
            return new Nfs3File(nfs, "/" + path);
        } catch (IOException e) {
            // Dropping the handle on failure makes the next call build a fresh connection instead
            // of reusing the failed one.
            nfs = null;
            throw new IOException("NFS " + host + ":" + export + " nicht erreichbar: " + e.getMessage(), e);
        }
    }

    private static VfsEntry entry(String name, Nfs3File file) throws IOException {
        return file.isDirectory()
                ? VfsEntry.directory(name, file.lastModified())
                : VfsEntry.file(name, file.lengthEx(), file.lastModified());
    }
}
