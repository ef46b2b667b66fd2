/*
 * Presents a remote directory tree over SFTP as a VfsDriver, with every path resolved below an
 * optional base folder. Each public operation passes a lambda to call, which gets the shared
 * connection from connect, runs the lambda and turns SFTP status replies into IOExceptions. A
 * connection failure closes everything and retries once on a fresh connection. The SSH client,
 * session and SFTP channel are shared fields that connect sets only after a complete login and
 * close clears together. The public methods are synchronized, so only one thread uses them at a
 * time.
 */
package de.dn.synapse.vfs.drivers;

import de.dn.synapse.vfs.VfsDriver;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.vfs.VfsType;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;

/**
 * SFTP-Verbindung über Apache SSHD.
 *
 * <p>Den Host-Schlüssel prüft der Kontext ({@code checkHostKey}); ein abgelehnter Schlüssel bricht die Anmeldung ab.
 *
 * <p>Die Verbindung wird erst bei Bedarf geöffnet und bei Verbindungsfehlern geschlossen; jede Operation macht dann
 * genau einen Neuaufbau.
 */
public final class SftpDriver implements VfsDriver {

    /**
     * Factory entry listing the options the constructor reads; the port defaults to 22, and the
     * one password also serves as the key-file passphrase.
     */
    public static final VfsType TYPE =
            new VfsType("sftp", "SFTP / SCP (SSH-Server)", List.of(
                    VfsType.Option.of("host", "Rechner"),
                    VfsType.Option.of("port", "Port", "22"),
                    VfsType.Option.of("user", "Benutzer"),
                    VfsType.Option.secret("password", "Passwort (oder Passphrase des Schlüssels)"),
                    VfsType.Option.of("keyFile", "Schlüsseldatei auf diesem Rechner (optional)"),
                    VfsType.Option.of("path", "Ordner auf dem Server (leer = Startordner)")), SftpDriver::new);

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final String keyFile;
    private final String base;

    private final VfsType.Context context;

    /**
     * Only reads options, so no network traffic happens until the first operation calls connect; a
     * missing host or user fails here.
     */
    private SftpDriver(java.util.Map<String, String> options, VfsType.Context context) throws IOException {
        this.host = VfsType.required(options, "host", "Rechner");
        this.port = VfsType.intOption(options, "port", 22);
        this.user = VfsType.required(options, "user", "Benutzer");
        this.password = options.getOrDefault("password", "");
        this.keyFile = VfsType.option(options, "keyFile", "");
        String folder = VfsType.option(options, "path", "").replace('\\', '/');
        // Backslashes become slashes and one trailing slash is dropped unless the folder is just
        // "/", so "/srv/files/" becomes "/srv/files" while "/" stays the root; remote relies on
        // this to join with a single separator.
        this.base = folder.endsWith("/") && folder.length() > 1 ? folder.substring(0, folder.length() - 1) : folder;
        this.context = context;
    }

    /**
     * All three are null while disconnected; connect assigns them together and close resets them
     * together.
     */
    private SshClient client;
    private ClientSession session;
    private SftpClient sftp;

    @Override
    public synchronized List<VfsEntry> list(String path) throws IOException {
        return call(path, client -> {
            List<VfsEntry> entries = new ArrayList<>();
            for (SftpClient.DirEntry entry : client.readDir(remote(path))) {
                String name = entry.getFilename();
                // The server's self and parent entries are skipped so callers see only real
                // children.
                if (name.equals(".") || name.equals("..")) {
                    continue;
                }
                entries.add(entry(name, entry.getAttributes()));
            }
            return entries;
        });
    }

    @Override
    public synchronized VfsEntry stat(String path) throws IOException {
        try {
            // Only a missing path yields null; permission, protocol and connection errors still
            // propagate as IOException.
            return call(path, client -> entry(VfsDriver.name(path), client.stat(remote(path))));
        } catch (NotFound e) {
            return null;
        }
    }

    @Override
    public synchronized java.io.InputStream read(String path) throws IOException {
        // The retry in call covers only opening the stream; errors while reading the returned
        // stream reach the caller directly.
        return call(path, client -> client.read(remote(path)));
    }

    @Override
    public synchronized java.io.OutputStream write(String path) throws IOException {
        return call(path, client -> client.write(remote(path)));
    }

    @Override
    public synchronized void mkdir(String path) throws IOException {
        // Anything already at the path, file or directory, counts as done, so repeated calls do
        // not fail.
        if (stat(path) == null) {
            call(path, client -> {
                client.mkdir(remote(path));
                return null;
            });
        }
    }

    @Override
    public synchronized void delete(String path) throws IOException {
        VfsEntry entry;
        try {
            // lstat describes a symbolic link itself, so a link is removed rather than followed.
            entry = call(path, client -> entry(VfsDriver.name(path), client.lstat(remote(path))));
        } catch (NotFound e) {
            // Deleting a path that does not exist does nothing.
            return;
        }
        // Directories are emptied depth-first through recursive delete, and rmdir is issued only
        // after their children are gone.
        if (entry.directory()) {
            for (VfsEntry child : list(path)) {
                delete(VfsDriver.child(path, child.name()));
            }
            call(path, client -> {
                client.rmdir(remote(path));
                return null;
            });
        } else {
            call(path, client -> {
                client.remove(remote(path));
                return null;
            });
        }
    }

    @Override
    public synchronized void move(String from, String to) throws IOException {
        // An existing destination, even a non-empty directory, is removed first with the recursive
        // delete so the rename targets a free name.
        if (stat(to) != null) {
            delete(to);
        }
        call(from, client -> {
            client.rename(remote(from), remote(to));
            return null;
        });
    }

    /**
     * Closes channel, session and client in that order and tolerates partly built state; a failing
     * channel close is ignored so session and client still get closed. call and connect also use
     * it to discard a broken connection.
     */
    @Override
    public synchronized void close() {
        if (sftp != null) {
            try {
                sftp.close();
            } catch (IOException ignored) {
            }
        }
        if (session != null) {
            session.close(true);
        }
        if (client != null) {
            client.stop();
        }
        sftp = null;
        session = null;
        client = null;
    }

    // --------------------------- Verbindung ---------------------------

    /** Ein Fehler der Gegenseite ("existiert nicht") – kein Grund, die Verbindung neu aufzubauen. */
    private static final class NotFound extends IOException {
        NotFound(String message) {
            super(message);
        }
    }

    /**
     * call may run an action a second time, on a new channel, after a connection failure.
     */
    private interface Action<T> {
        T run(SftpClient client) throws IOException;
    }

    /**
     * Tries at most twice. SftpException is caught before IOException, so a server status reply is
     * translated without touching the connection; the translated exception leaves the loop because
     * it is thrown from a catch block. Any other IOException closes the connection: on attempt 0
     * the loop reconnects, on attempt 1 it throws. A failure inside connect itself happens before
     * the try and is not retried.
     */
    private <T> T call(String path, Action<T> action) throws IOException {
        for (int attempt = 0; ; attempt++) {
            SftpClient connected = connect();
            try {
                return action.run(connected);
            } catch (SftpException e) {
                // Eine SFTP-Antwort ("existiert nicht", "keine Rechte") ist kein Verbindungsfehler.
                switch (e.getStatus()) {
                    case SftpConstants.SSH_FX_NO_SUCH_FILE, SftpConstants.SSH_FX_NO_SUCH_PATH -> {
                        throw new NotFound("Nicht gefunden: " + path);
                    }
                    case SftpConstants.SSH_FX_PERMISSION_DENIED -> {
                        throw new IOException("Kein Zugriff auf " + path);
                    }
                    default -> throw new IOException("SFTP-Fehler bei " + path + ": " + e.getMessage(), e);
                }
            } catch (IOException e) {
                close(); // Verbindung ist weg – der nächste Versuch baut neu auf.
                if (attempt > 0) {
                    throw new IOException("Verbindung zu " + host + " verloren: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Reuses the channel only while it and the session both report open; otherwise it discards the
     * remains and performs a full connect, host-key check, login and channel open.
     */
    private SftpClient connect() throws IOException {
        if (sftp != null && sftp.isOpen() && session != null && session.isOpen()) {
            return sftp;
        }
        close();
        String hostAndPort = host + ":" + port;
        // One-element array so the verifier lambda can record a host-key rejection; the
        // authentication error message reads it to tell a changed key from a refused login.
        boolean[] rejected = new boolean[1];
        SshClient created = SshClient.setUpDefaultClient();
        created.setServerKeyVerifier((clientSession, address, key) -> {
            boolean accepted = context.checkHostKey(hostAndPort, org.apache.sshd.common.config.keys.KeyUtils.getFingerPrint(key));
            rejected[0] = !accepted;
            return accepted;
        });
        // The client sends heartbeats every 30 seconds on the session.
        CoreModuleProperties.HEARTBEAT_INTERVAL.set(created, Duration.ofSeconds(30));
        created.start();
        try {
            final ClientSession opened;
            try {
                // Waits up to 10 seconds for the connection; authentication gets its own 20-second
                // limit below.
                opened = created.connect(user, host, port)
                        .verify(Duration.ofSeconds(10)).getSession();
            } catch (IOException e) {
                throw new IOException("Keine Verbindung zu " + hostAndPort + ": " + e.getMessage(), e);
            }
            // A configured key file that is not a regular file fails before any login attempt; its
            // identities are added next to the password, which is passed as passphrase when
            // non-empty.
            if (!keyFile.isEmpty()) {
                Path file = Path.of(keyFile);
                if (!java.nio.file.Files.isRegularFile(file)) {
                    throw new IOException("Schlüsseldatei nicht gefunden: " + file);
                }
                try (java.io.InputStream in = java.nio.file.Files.newInputStream(file)) {
                    Iterable<java.security.KeyPair> pairs = org.apache.sshd.common.util.security.SecurityUtils.loadKeyPairIdentities(
                            opened, org.apache.sshd.common.NamedResource.ofName(file.toString()), in,
                            password.isEmpty() ? null : org.apache.sshd.common.config.keys.FilePasswordProvider.of(password));
                    if (pairs != null) {
                        pairs.forEach(opened::addPublicKeyIdentity);
                    }
                } catch (java.security.GeneralSecurityException e) {
                    throw new IOException("Schlüssel " + file + " nicht lesbar (Passphrase?)", e);
                }
            }
            // An empty password adds no password identity, leaving key login only.
            if (!password.isEmpty()) {
                opened.addPasswordIdentity(password);
            }
            try {
                opened.auth().verify(Duration.ofSeconds(20));
            } catch (IOException e) {
                throw new IOException(rejected[0]
                        ? "Der Schlüssel von " + hostAndPort + " hat sich geändert – Verbindung abgelehnt (Eintrag unter ssh/knownHosts in der Registry)."
                        : "Anmeldung an " + hostAndPort + " abgelehnt.", e);
            }
            // Fields are assigned only once the channel exists, so a failed attempt leaves no
            // half-built state for the next connect.
            SftpClient channel = SftpClientFactory.instance().createSftpClient(opened);
            client = created;
            session = opened;
            sftp = channel;
            return channel;
        } catch (IOException | RuntimeException e) {
            // Any failure after start stops the new client; runtime exceptions are wrapped so
            // callers only see IOException.
            created.stop();
            throw e instanceof IOException io ? io : new IOException(e.toString(), e);
        }
    }

    /** Setzt den Pfad unter den Basisordner; ohne Basisordner gilt er relativ zum Startordner. */
    private String remote(String path) {
        // Examples: base "" with path "" gives "."; base "" with "a/b" gives "a/b"; base "/" with
        // "a" gives "/a"; base "/srv" with "a/b" gives "/srv/a/b"; base "/srv" with "" gives
        // "/srv".
        if (base.isEmpty()) {
            return path.isEmpty() ? "." : path;
        }
        return path.isEmpty() ? base : (base.equals("/") ? "/" + path : base + "/" + path);
    }

    private static VfsEntry entry(String name, SftpClient.Attributes attributes) {
        // A missing modification time is reported as 0; only files carry a size.
        long modified = attributes.getModifyTime() == null ? 0 : attributes.getModifyTime().toMillis();
        return attributes.isDirectory()
                ? VfsEntry.directory(name, modified)
                : VfsEntry.file(name, attributes.getSize(), modified);
    }
}
