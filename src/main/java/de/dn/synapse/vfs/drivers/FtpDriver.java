/*
 * Exposes a folder on an FTP or FTPS server as a VfsDriver, resolving drive paths against a
 * configured base folder on the server. Each operation wraps its server work in an Action and
 * passes it to call. call gets a live session from connect, which reuses the held client if a NOOP
 * succeeds and otherwise opens and logs in a new one, and it retries once if the connection drops.
 * Reads download the whole file into a temp file before returning a stream over it. Writes buffer
 * into a temp file and upload it when the stream is closed. The public methods and upload are
 * synchronized on the driver, so the one shared client serves one operation at a time.
 */
package de.dn.synapse.vfs.drivers;

import de.dn.synapse.vfs.VfsDriver;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.vfs.VfsType;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * FTP-/FTPS-Laufwerk auf Basis von Apache Commons Net.
 *
 * <p>Eine Verbindung wird gehalten und bei Bedarf neu aufgebaut. Schreibvorgänge puffern in einer
 * Temp-Datei und laden beim Schließen hoch.
 */
public final class FtpDriver implements VfsDriver {

    /** Eine Aktion auf einer verbundenen Sitzung. */
    private interface Action<T> {
        /**
         * Receives a connected, logged-in client. If it throws FTPConnectionClosedException or
         * SocketException, call reconnects and runs the same action again, so an action must be
         * able to start over from the beginning.
         */
        T run(FTPClient ftp) throws IOException;
    }

    /**
     * Registers the driver under the id "ftp". The option map goes to the private constructor,
     * which validates it.
     */
    public static final VfsType TYPE =
            new VfsType(
                    "ftp",
                    "FTP / FTPS",
                    List.of(
                            VfsType.Option.of("host", "Rechner"),
                            VfsType.Option.of("port", "Port (leer = 21, bei implizitem TLS 990)"),
                            VfsType.Option.of("user", "Benutzer (leer = anonymous)"),
                            VfsType.Option.secret("password", "Passwort"),
                            VfsType.Option.of("tls", "Verschlüsselung: none, explicit, implicit", "none"),
                            VfsType.Option.of("path", "Ordner auf dem Server (leer = Startordner)")),
                    FtpDriver::new);

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final String tls;
    private final String base;
    /**
     * Holds the current session, or null when there is none. connect sets it only after a full,
     * successful login, and close resets it to null.
     */
    private FTPClient client;

    /**
     * tls is validated before the port is read because the default port depends on it: "implicit"
     * gives 990, "none" or "explicit" gives 21. An unknown mode such as "ssl" fails here, before
     * any connection is made.
     */
    private FtpDriver(Map<String, String> options, VfsType.Context context) throws IOException {
        this.host = VfsType.required(options, "host", "Rechner");
        this.tls = VfsType.option(options, "tls", "none").toLowerCase();
        if (!List.of("none", "explicit", "implicit").contains(tls)) {
            throw new IOException("Verschlüsselung muss none, explicit oder implicit sein.");
        }
        this.port = VfsType.intOption(options, "port", tls.equals("implicit") ? 990 : 21);
        this.user = VfsType.option(options, "user", "anonymous");
        // Read straight from the map, so a missing password becomes the empty string.
        this.password = options.getOrDefault("password", "");
        // Backslashes become slashes before the trailing slash is trimmed. For example, "\pub\in\"
        // becomes "/pub/in/" and then the base "/pub/in".
        String raw = VfsType.option(options, "path", "").replace('\\', '/');
        // ein folgender Schrägstrich fällt weg, außer beim Wurzelordner "/"
        this.base = raw.endsWith("/") && raw.length() > 1 ? raw.substring(0, raw.length() - 1) : raw;
    }

    @Override
    public synchronized List<VfsEntry> list(String path) throws IOException {
        return call(
                ftp -> {
                    FTPFile[] files = ftp.listFiles(remote(path));
                    if (files.length == 0 && !path.isEmpty()) {
                        // leere Liste: prüfen, ob der Ordner existiert, danach den Arbeitsordner zurücksetzen
                        String previous = ftp.printWorkingDirectory();
                        if (!ftp.changeWorkingDirectory(remote(path))) {
                            throw new IOException("Ordner nicht gefunden: " + path);
                        }
                        if (previous != null) {
                            // Restoring the previous directory matters because remote returns
                            // relative paths when the base is empty or relative, and those resolve
                            // against the working directory.
                            ftp.changeWorkingDirectory(previous);
                        }
                    }
                    List<VfsEntry> result = new ArrayList<>();
                    for (FTPFile file : files) {
                        // Skips null elements and the "." and ".." entries that some servers
                        // include in listings.
                        if (file != null && !file.getName().equals(".") && !file.getName().equals("..")) {
                            result.add(entry(file.getName(), file));
                        }
                    }
                    return result;
                });
    }

    @Override
    public synchronized VfsEntry stat(String path) throws IOException {
        if (path.isEmpty()) {
            return VfsEntry.directory("", 0L);
        }
        String name = VfsDriver.name(path);
        return call(
                ftp -> {
                    for (FTPFile file : ftp.listFiles(remote(VfsDriver.parent(path)))) {
                        if (file != null && file.getName().equals(name)) {
                            return entry(name, file);
                        }
                    }
                    return null;
                });
    }

    @Override
    public synchronized InputStream read(String path) throws IOException {
        // The whole file is fetched before the method returns, so transfer errors surface here and
        // not while the caller reads. The temp file is deleted if the fetch fails.
        Path temp = Files.createTempFile("synapse-ftp", ".tmp");
        try {
            call(
                    ftp -> {
                        try (OutputStream out = Files.newOutputStream(temp)) {
                            // retrieveFile returns false on a negative server reply. The reply
                            // text is added to the message so the server's reason is visible.
                            if (!ftp.retrieveFile(remote(path), out)) {
                                throw new IOException(
                                        "Datei nicht lesbar: " + path + " (" + ftp.getReplyString().trim() + ")");
                            }
                        }
                        return null;
                    });
        } catch (IOException e) {
            Files.deleteIfExists(temp);
            throw e;
        }
        // Closing the returned stream closes the temp file first and then deletes it.
        return new FilterInputStream(Files.newInputStream(temp)) {
            @Override
            public void close() throws IOException {
                super.close();
                Files.deleteIfExists(temp);
            }
        };
    }

    @Override
    public synchronized OutputStream write(String path) throws IOException {
        // Nothing reaches the server until close. Upload failures are therefore thrown from
        // close(), not from write().
        Path temp = Files.createTempFile("synapse-ftp", ".tmp");
        return new FilterOutputStream(Files.newOutputStream(temp)) {
            private boolean closed;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len); // FilterOutputStream liefe sonst Byte für Byte
            }

            @Override
            public void close() throws IOException {
                // The flag makes a second close a no-op. Without it, the file would be uploaded
                // again from a temp file that has already been deleted.
                if (closed) {
                    return;
                }
                closed = true;
                super.close();
                try {
                    // The temp file is deleted even if the upload fails, so the written data is
                    // lost in that case.
                    upload(path, temp);
                } finally {
                    Files.deleteIfExists(temp);
                }
            }
        };
    }

    /**
     * The input stream is opened inside the action, so a retry after a reconnect uploads from the
     * start of the file again.
     */
    private synchronized void upload(String path, Path source) throws IOException {
        call(
                ftp -> {
                    try (InputStream in = Files.newInputStream(source)) {
                        if (!ftp.storeFile(remote(path), in)) {
                            throw new IOException(
                                    "Datei nicht schreibbar: " + path + " (" + ftp.getReplyString().trim() + ")");
                        }
                    }
                    return null;
                });
    }

    @Override
    public synchronized void mkdir(String path) throws IOException {
        if (stat(path) != null) {
            return;
        }
        call(
                ftp -> {
                    if (!ftp.makeDirectory(remote(path))) {
                        throw new IOException(
                                "Ordner nicht anlegbar: " + path + " (" + ftp.getReplyString().trim() + ")");
                    }
                    return null;
                });
    }

    @Override
    public synchronized void delete(String path) throws IOException {
        VfsEntry entry = stat(path);
        if (entry == null) {
            return;
        }
        // FTP kennt kein rekursives Löschen: erst die Inhalte, dann die leere Hülle.
        if (entry.directory()) {
            for (VfsEntry child : list(path)) {
                delete(VfsDriver.child(path, child.name()));
            }
        }
        call(
                ftp -> {
                    // The kind recorded by stat decides between removing a directory and deleting
                    // a file.
                    boolean done =
                            entry.directory() ? ftp.removeDirectory(remote(path)) : ftp.deleteFile(remote(path));
                    if (!done) {
                        throw new IOException(
                                "Nicht löschbar: " + path + " (" + ftp.getReplyString().trim() + ")");
                    }
                    return null;
                });
    }

    @Override
    public synchronized void move(String from, String to) throws IOException {
        call(
                ftp -> {
                    if (!ftp.rename(remote(from), remote(to))) {
                        throw new IOException(
                                "Nicht umbenennbar: " + from + " (" + ftp.getReplyString().trim() + ")");
                    }
                    return null;
                });
    }

    @Override
    public synchronized void close() {
        if (client != null) {
            try {
                if (client.isConnected()) {
                    client.logout();
                    client.disconnect();
                }
            } catch (IOException ignored) {
                // Abbau ist best effort
            }
            client = null;
        }
    }

    /** Führt eine Aktion auf einer gültigen Verbindung aus; riss sie ab, wird einmal neu verbunden. */
    private <T> T call(Action<T> action) throws IOException {
        // Attempt 0 on a dropped connection closes the client and loops, and connect then builds a
        // fresh one. A drop on attempt 1 is wrapped and thrown. Other IOExceptions propagate at
        // once without a retry.
        for (int attempt = 0; ; attempt++) {
            FTPClient ftp = connect();
            try {
                return action.run(ftp);
            } catch (FTPConnectionClosedException | SocketException e) {
                close();
                if (attempt > 0) {
                    throw new IOException("Verbindung zu " + host + " verloren: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * A held client is checked with a NOOP. A false reply or an IOException discards it and falls
     * through to a new connection. Timeouts: 10 s to connect, 30 s default socket, 60 s for data
     * transfers.
     */
    private FTPClient connect() throws IOException {
        if (client != null && client.isConnected()) {
            try {
                if (client.sendNoOp()) {
                    return client;
                }
            } catch (IOException e) {
                // tot – unten neu verbinden
            }
            close();
        }
        // The FTPSClient flag selects implicit TLS (TLS from the first byte) when true, or
        // explicit AUTH TLS after connecting when false.
        FTPClient ftp = tls.equals("none") ? new FTPClient() : new FTPSClient(tls.equals("implicit"));
        ftp.setConnectTimeout(10_000);
        ftp.setDefaultTimeout(30_000);
        ftp.setControlEncoding("UTF-8");
        try {
            ftp.connect(host, port);
            // The server's greeting must be a 2xx reply. Otherwise the connection is refused with
            // the server's text.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new IOException("FTP-Server lehnt ab: " + ftp.getReplyString().trim());
            }
            if (ftp instanceof FTPSClient secure) {
                // PBSZ 0 must precede PROT P. Both are sent before login.
                secure.execPBSZ(0L);
                secure.execPROT("P"); // Datenverbindung mitverschlüsseln
            }
            if (!ftp.login(user, password)) {
                throw new IOException("Anmeldung an " + host + " abgelehnt.");
            }
            ftp.enterLocalPassiveMode(); // NAT-tauglich
            // Binary mode transfers file bytes unchanged.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.setDataTimeout(Duration.ofSeconds(60));
        } catch (IOException e) {
            try {
                ftp.disconnect();
            } catch (IOException closeFailure) {
                // Abbau ist best effort
            }
            if (e instanceof ConnectException
                    || e instanceof UnknownHostException
                    || e instanceof SocketTimeoutException) {
                throw new IOException("Keine Verbindung zu " + host + ":" + port + ": " + e.getMessage(), e);
            }
            throw e;
        }
        client = ftp;
        return ftp;
    }

    /**
     * With base "" and path "", the result is "."; with "a/b" it is "a/b", relative to the login
     * folder. With base "/" and "a", it is "/a". With base "/pub", "" gives "/pub" and "a" gives
     * "/pub/a".
     */
    private String remote(String path) {
        if (base.isEmpty()) {
            return path.isEmpty() ? "." : path;
        }
        if (path.isEmpty()) {
            return base;
        }
        return base.equals("/") ? "/" + path : base + "/" + path;
    }

    /**
     * A missing timestamp becomes 0. Directories are created without a size.
     */
    private static VfsEntry entry(String name, FTPFile file) {
        long modified = file.getTimestamp() == null ? 0 : file.getTimestamp().getTimeInMillis();
        return file.isDirectory()
                ? VfsEntry.directory(name, modified)
                : VfsEntry.file(name, file.getSize(), modified);
    }
}
