/*
 * Implements VfsDriver over SMB with the smbj library, keeping one chain of client, connection,
 * session and disk share that connect builds on first use and close tears down. Every public
 * operation is synchronized and runs through call, which hands the share to an Action. call maps
 * server status codes to readable IOExceptions via failure and, on a broken transport, reconnects
 * once and retries. Drive paths use forward slashes; remote turns them into backslash paths under
 * the configured base folder. read and write return streams that hold an open file handle and
 * release it when the stream is closed.
 */
package de.dn.synapse.vfs.drivers;

import de.dn.synapse.vfs.VfsDriver;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.vfs.VfsType;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileAllInformation;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.ShareInfo;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.hierynomus.smbj.share.Share;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Windows-Freigabe oder NAS über SMB 2/3 (smbj). Eine Sitzung wird gehalten und bei Bedarf neu
 * aufgebaut; {@code path} ist ein Ordner in der Freigabe, unter dem das Laufwerk beginnt.
 */
public final class SmbDriver implements VfsDriver {

    /**
     * Describes the drive kind and its options; the factory passes the options and context to the
     * private constructor.
     */
    public static final VfsType TYPE =
            new VfsType(
                    "smb",
                    "Windows-Freigabe / NAS (SMB)",
                    List.of(
                            VfsType.Option.of("host", "Rechner"),
                            VfsType.Option.of("port", "Port (leer = 445)"),
                            VfsType.Option.of("share", "Freigabe (z. B. daten)"),
                            VfsType.Option.of("path", "Ordner in der Freigabe (leer = ganze Freigabe)"),
                            VfsType.Option.of("user", "Benutzer (leer = Gast)"),
                            VfsType.Option.secret("password", "Passwort"),
                            VfsType.Option.of("domain", "Domäne (leer = keine)")),
                    SmbDriver::new);

    /** Eine Aktion auf der verbundenen Freigabe. */
    private interface Action<T> {
        /**
         * Lets the lambdas in list, stat and the others throw IOException, which a plain Function
         * could not.
         */
        T run(DiskShare share) throws IOException;
    }

    private final String host;
    private final int port;
    private final String shareName;
    private final String base;
    private final String user;
    private final String password;
    private final String domain;
    /**
     * The connection chain is null until the first connect and again after close; all access goes
     * through synchronized methods.
     */
    private SMBClient client;
    private Connection connection;
    private Session session;
    private DiskShare share;

    private SmbDriver(Map<String, String> options, VfsType.Context context) throws IOException {
        this.host = VfsType.required(options, "host", "Rechner");
        // A missing port falls back to SMBClient.DEFAULT_PORT.
        this.port = VfsType.intOption(options, "port", SMBClient.DEFAULT_PORT);
        // "\\nas\daten" or "/daten/" both name the share "daten".
        this.shareName = VfsType.required(options, "share", "Freigabe").replace('/', '\\').replaceAll("^\\\\+|\\\\+$", "");
        // As with the share name, slashes become backslashes and outer ones are stripped, so /a/b/
        // becomes a\b and an empty value means the whole share.
        this.base = VfsType.option(options, "path", "").replace('/', '\\').replaceAll("^\\\\+|\\\\+$", "");
        this.user = VfsType.option(options, "user", "");
        // The password is read from the map unchanged, with an empty string when it is missing.
        this.password = options.getOrDefault("password", "");
        this.domain = VfsType.option(options, "domain", "");
    }

    @Override
    public synchronized List<VfsEntry> list(String path) throws IOException {
        return call(path, share -> {
            List<VfsEntry> result = new ArrayList<>();
            // remote maps the drive path into the share; the empty root path lists the base folder
            // itself.
            for (FileIdBothDirectoryInformation info : share.list(remote(path))) {
                String name = info.getFileName();
                // The server includes the . and .. pseudo entries in a listing; skipping them
                // leaves only real children.
                if (!name.equals(".") && !name.equals("..")) {
                    // The directory flag is a single bit of the attribute mask, so a read-only
                    // folder still counts as a folder; the size is the end-of-file position.
                    result.add(entry(name, (info.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0,
                            info.getEndOfFile(), info.getLastWriteTime().toEpochMillis()));
                }
            }
            return result;
        });
    }

    @Override
    public synchronized VfsEntry stat(String path) throws IOException {
        return call(path, share -> {
            try {
                // One query returns the full information set, giving directory flag, size and last
                // write time together.
                FileAllInformation info = share.getFileInformation(remote(path));
                return entry(VfsDriver.name(path), info.getStandardInformation().isDirectory(),
                        info.getStandardInformation().getEndOfFile(),
                        info.getBasicInformation().getLastWriteTime().toEpochMillis());
            } catch (SMBApiException e) {
                // A missing file or path is a normal answer for stat and becomes null; any other
                // status is rethrown so call maps it through failure.
                if (missing(e)) {
                    return null;
                }
                throw e;
            }
        });
    }

    @Override
    public synchronized InputStream read(String path) throws IOException {
        // The open runs inside call so a dropped connection is retried; FILE_OPEN fails for a
        // missing file, which failure reports as "Nicht gefunden". Sharing ALL lets others read,
        // write and delete meanwhile.
        File file = call(path, share -> share.openFile(remote(path), EnumSet.of(AccessMask.GENERIC_READ), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null));
        // The handle stays open while the caller reads and is closed in the finally, even when
        // closing the inner stream fails.
        return new FilterInputStream(file.getInputStream()) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    file.close();
                }
            }
        };
    }

    @Override
    public synchronized OutputStream write(String path) throws IOException {
        // FILE_OVERWRITE_IF creates the file or truncates an existing one, so the written bytes
        // replace the old content completely.
        File file = call(path, share -> share.openFile(remote(path), EnumSet.of(AccessMask.GENERIC_WRITE), null,
                SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, null));
        return new FilterOutputStream(file.getOutputStream()) {
            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                // Passes the whole slice to the SMB stream at once; the FilterOutputStream version
                // would write it byte by byte.
                out.write(buffer, offset, length);
            }

            @Override
            public void close() throws IOException {
                try {
                    // Closing flushes the remaining data, so server errors may first show up here;
                    // they are mapped like those from call, and the handle is released in every
                    // case.
                    super.close();
                } catch (SMBRuntimeException e) {
                    throw failure(e, path);
                } finally {
                    file.close();
                }
            }
        };
    }

    @Override
    public synchronized void mkdir(String path) throws IOException {
        call(path, share -> {
            // Only creates a missing folder, so repeating mkdir succeeds; parents are not created,
            // and a missing parent comes back as a server error mapped by failure.
            if (!share.folderExists(remote(path))) {
                share.mkdir(remote(path));
            }
            return null;
        });
    }

    @Override
    public synchronized void delete(String path) throws IOException {
        // stat runs first so a missing path is skipped silently and so the right removal for
        // folder or file is chosen; the lock is re-entrant, so this synchronized call is allowed.
        VfsEntry entry = stat(path);
        if (entry == null) {
            return;
        }
        // The root check follows stat, so an unreachable share reports its connection error rather
        // than this message.
        if (path.isEmpty()) {
            throw new IOException("Das Laufwerk selbst kann nicht gelöscht werden.");
        }
        call(path, share -> {
            if (entry.directory()) {
                // true removes the folder together with everything inside it.
                share.rmdir(remote(path), true);
            } else {
                share.rm(remote(path));
            }
            return null;
        });
    }

    @Override
    public synchronized void move(String from, String to) throws IOException {
        call(from, share -> {
            // Renaming needs a handle opened with DELETE access; try-with-resources closes it
            // after the rename.
            try (DiskEntry entry = share.open(remote(from), EnumSet.of(AccessMask.DELETE, AccessMask.GENERIC_READ), null,
                    SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null)) {
                // true replaces an existing target; the target also passes through remote, so it
                // stays under the base folder.
                entry.rename(remote(to), true);
            }
            return null;
        });
    }

    @Override
    public synchronized Space space() {
        try {
            // Asks about the share itself, with the empty path so any failure names the root; the
            // free value is what is available to the logged-in user.
            ShareInfo info = call("", DiskShare::getShareInformation);
            return new Space(info.getTotalSpace(), info.getCallerFreeSpace());
        } catch (IOException | RuntimeException e) {
            // Space is optional, so any failure, a lost connection included, yields null instead
            // of an exception.
            return null;
        }
    }

    @Override
    public synchronized void close() {
        try {
            // Closes from the innermost object outward: share, then session, then connection.
            if (share != null) {
                share.close();
            }
            if (session != null) {
                session.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException | RuntimeException ignored) {
            // the connection is gone either way
        }
        // The client is closed outside the try, so it is released even when closing the share,
        // session or connection threw.
        if (client != null) {
            client.close();
        }
        // Clearing the fields makes the next connect build a new chain instead of reusing closed
        // objects.
        share = null;
        session = null;
        connection = null;
        client = null;
    }

    /** Führt eine Aktion auf einer gültigen Sitzung aus; riss die Verbindung ab, wird einmal neu verbunden. */
    private <T> T call(String path, Action<T> action) throws IOException {
        // At most two passes, attempt 0 and after a reconnect attempt 1; the loop ends only by
        // return or throw.
        for (int attempt = 0; ; attempt++) {
            // connect sits outside the try, so connection and login errors are thrown at once
            // without a retry.
            DiskShare connected = connect();
            try {
                return action.run(connected);
            } catch (SMBApiException e) {
                // SMBApiException carries a server status, so the connection itself works and
                // there is no retry; it must be caught before SMBRuntimeException, which it
                // extends.
                throw failure(e, path);
            } catch (SMBRuntimeException | IOException e) {
                // Any other failure is taken as a broken connection: everything is closed so the
                // next pass reconnects, and a second failure is reported as a lost connection to
                // the host.
                close();
                if (attempt > 0) {
                    throw new IOException("Verbindung zu " + host + " verloren: " + e.getMessage(), e);
                }
            }
        }
    }

    private DiskShare connect() throws IOException {
        // A cached share is reused only while the library reports it connected; otherwise leftover
        // objects are closed before a new chain is built.
        if (share != null && share.isConnected()) {
            return share;
        }
        close();
        // 30 s is the limit for replies to requests and 60 s the socket read timeout.
        client = new SMBClient(SmbConfig.builder()
                .withTimeout(30, TimeUnit.SECONDS)
                .withSoTimeout(60, TimeUnit.SECONDS)
                .build());
        try {
            connection = client.connect(host, port);
        } catch (IOException e) {
            close();
            throw new IOException("Keine Verbindung zu " + host + ":" + port + ": " + e.getMessage(), e);
        }
        try {
            // An empty user means guest login, and an empty domain is passed as null.
            session = connection.authenticate(user.isEmpty()
                    ? AuthenticationContext.guest()
                    : new AuthenticationContext(user, password.toCharArray(), domain.isEmpty() ? null : domain));
        } catch (SMBRuntimeException e) {
            close();
            throw new IOException("Anmeldung an " + host + " abgelehnt.", e);
        }
        Share connected;
        try {
            connected = session.connectShare(shareName);
        } catch (SMBApiException e) {
            close();
            // STATUS_BAD_NETWORK_NAME is the server's answer for a share name it does not have;
            // other statuses are shown as they come.
            throw new IOException(e.getStatus() == NtStatus.STATUS_BAD_NETWORK_NAME
                    ? "Die Freigabe „" + shareName + "“ gibt es auf " + host + " nicht."
                    : "Freigabe „" + shareName + "“ nicht erreichbar: " + e.getStatus(), e);
        }
        // Printer or pipe shares are not a DiskShare, so the chain is closed and the share
        // rejected.
        if (!(connected instanceof DiskShare disk)) {
            close();
            throw new IOException("„" + shareName + "“ ist keine Freigabe mit Dateien.");
        }
        share = disk;
        return disk;
    }

    /** Der Pfad in der Freigabe – mit Backslashes, unter dem Basisordner. */
    private String remote(String path) {
        // With base a\b, path x/y gives a\b\x\y and the empty root path gives a\b; with an empty
        // base, x/y gives x\y.
        String relative = path.replace('/', '\\');
        if (base.isEmpty()) {
            return relative;
        }
        return relative.isEmpty() ? base : base + "\\" + relative;
    }

    private static boolean missing(SMBApiException e) {
        // All three statuses mean the name or a folder on its way does not exist; stat turns them
        // into null and failure into "Nicht gefunden".
        return e.getStatus() == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND
                || e.getStatus() == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND
                || e.getStatus() == NtStatus.STATUS_NO_SUCH_FILE;
    }

    private static IOException failure(SMBRuntimeException e, String path) {
        // Known statuses become short German messages with the drive path after a slash; errors
        // that are not SMBApiException keep the library's message.
        if (e instanceof SMBApiException api) {
            if (missing(api)) {
                return new IOException("Nicht gefunden: /" + path, e);
            }
            if (api.getStatus() == NtStatus.STATUS_ACCESS_DENIED) {
                return new IOException("Kein Zugriff: /" + path, e);
            }
            if (api.getStatus() == NtStatus.STATUS_FILE_IS_A_DIRECTORY) {
                return new IOException("Keine Datei: /" + path, e);
            }
            if (api.getStatus() == NtStatus.STATUS_NOT_A_DIRECTORY) {
                return new IOException("Kein Ordner: /" + path, e);
            }
            return new IOException("Der SMB-Server meldet " + api.getStatus() + ": /" + path, e);
        }
        return new IOException(e.getMessage(), e);
    }

    private static VfsEntry entry(String name, boolean directory, long size, long modified) {
        // Folders are built without a size, so the end-of-file value is dropped for them.
        return directory ? VfsEntry.directory(name, modified) : VfsEntry.file(name, size, modified);
    }
}
