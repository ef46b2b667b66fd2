package de.dn.synapse.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.core.CoreModuleProperties;

/**
 * Synapse-eigener SSH-Client (Apache MINA SSHD) mit interaktiver Shell über einen PTY.
 */
public final class SshConnection implements AutoCloseable {

    /** Vom Benutzer angegebene Verbindungsdaten. */
    public record Target(String host, int port, String user, String password,
                         String keyFile, String passphrase) {

        /** Lesbares Ziel für die Titelleiste, der Port nur wenn er abweicht. */
        public String label() {
            // Port 22 is the SSH default and is left out of the title, e.g. "root@srv" but
            // "root@srv:2222".
            return user + "@" + host + (port == 22 ? "" : ":" + port);
        }
    }

    /**
     * Prüft einen vorgelegten Schlüssel gegen die bekannten Rechner. Liefert {@code false}, wenn der
     * Schlüssel abgelehnt wird, etwa weil sich der Schlüssel eines bekannten Rechners geändert hat;
     * die Verbindung wird dann abgewiesen.
     */
    public interface HostKeyCheck {
        boolean accept(String hostAndPort, String fingerprint);
    }

    /**
     * Also bounds opening the shell channel, not only the TCP connect.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration AUTH_TIMEOUT = Duration.ofSeconds(20);

    private final SshClient client;
    private final ClientSession session;
    private final ChannelShell channel;
    private final OutputStream toRemote;
    private final AtomicBoolean closed = new AtomicBoolean();

    private SshConnection(SshClient client, ClientSession session, ChannelShell channel, OutputStream toRemote) {
        this.client = client;
        this.session = session;
        this.channel = channel;
        this.toRemote = toRemote;
    }

    /**
     * Verbindet, meldet an, öffnet eine Shell mit PTY und beginnt, deren Ausgabe an {@code output}
     * zu melden. {@code ended} erhält einen Grund, sobald die Verbindung endet – egal von welcher
     * Seite. Wirft {@link IOException}, wenn die Verbindung oder die Anmeldung scheitern.
     */
    public static SshConnection open(Target target, HostKeyCheck hostKeys, int columns, int rows,
                                     Consumer<String> output, Consumer<String> ended) throws IOException {
        // Checked before any client exists, so this early exit has nothing to stop.
        if (target.host().isBlank() || target.user().isBlank()) {
            throw new IOException("Rechner und Benutzer angeben.");
        }

        SshClient client = SshClient.setUpDefaultClient();
        // Unlike label(), this always carries the port, even 22. It is the key handed to hostKeys
        // and the name used in every error message.
        String hostAndPort = target.host() + ":" + target.port();

        // Schlüssel über hostKeys prüfen; eine Ablehnung wird für die spätere Fehlermeldung vermerkt.
        boolean[] rejected = new boolean[1];
        // The verifier runs inside SSHD while connecting. The one-element array lets the lambda
        // record a rejection, which later replaces SSHD's generic failure text.
        client.setServerKeyVerifier((clientSession, address, key) -> {
            boolean accept = hostKeys.accept(hostAndPort, KeyUtils.getFingerPrint(key));
            rejected[0] = !accept;
            return accept;
        });

        // Heartbeat alle 30 Sekunden, damit ruhende Verbindungen offen bleiben.
        CoreModuleProperties.HEARTBEAT_INTERVAL.set(client, Duration.ofSeconds(30));
        // Started before the try so that every failure below, checked or unchecked, reaches
        // client.stop().
        client.start();
        try {
            ClientSession session;
            try {
                session = client.connect(target.user(), target.host(), target.port())
                        .verify(CONNECT_TIMEOUT).getSession();
            } catch (IOException e) {
                throw new IOException("Keine Verbindung zu " + hostAndPort + ": " + describe(e), e);
            }

            // Keys are added before the password. A named key file that is missing or unreadable
            // already throws here.
            int identities = addKeys(session, target);
            if (target.password() != null && !target.password().isEmpty()) {
                session.addPasswordIdentity(target.password());
                identities++;
            }
            // With no identity at all the server could only refuse, so fail early with a clearer
            // message.
            if (identities == 0) {
                throw new IOException("Kein Passwort und kein Schlüssel angegeben.");
            }
            try {
                session.auth().verify(AUTH_TIMEOUT);
            } catch (IOException e) {
                // A rejected host key shows up as a failed authentication, so the flag decides
                // which message the user sees.
                if (rejected[0]) {
                    throw new IOException("Der Schlüssel von " + hostAndPort + " hat sich geändert – "
                            + "Verbindung abgelehnt. Ist das gewollt, den Eintrag unter ssh/knownHosts "
                            + "in der Registry löschen.", e);
                }
                throw new IOException("Anmeldung an " + hostAndPort + " abgelehnt: "
                        + describe(e), e);
            }

            ChannelShell channel = session.createShellChannel();
            channel.setPtyType("xterm-256color");
            channel.setPtyColumns(columns);
            channel.setPtyLines(rows);
            // stderr is merged into stdout, so pump reads a single stream and the output keeps its
            // order.
            channel.setRedirectErrorStream(true);
            channel.open().verify(CONNECT_TIMEOUT);

            // The inverted streams are the client's side of the shell: getInvertedIn feeds remote
            // stdin and getInvertedOut yields remote output.
            SshConnection connection = new SshConnection(client, session, channel, channel.getInvertedIn());
            Thread reader = new Thread(() -> connection.pump(channel.getInvertedOut(), output, ended),
                    "syn-ssh-" + target.host());
            // Daemon, so a hanging read cannot keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
            return connection;
        } catch (IOException | RuntimeException e) {
            client.stop();
            // A rejection not yet turned into the knownHosts message (e.g. one seen during channel
            // open) is rephrased here. The contains check keeps the message from line 115 from
            // being wrapped a second time.
            if (rejected[0] && (e.getMessage() == null || !e.getMessage().contains("knownHosts"))) {
                throw new IOException("Der Schlüssel von " + hostAndPort + " hat sich geändert – "
                        + "Verbindung abgelehnt. Ist das gewollt, den Eintrag unter ssh/knownHosts "
                        + "in der Registry löschen.", e);
            }
            throw e instanceof IOException io ? io : new IOException(describe(e), e);
        }
    }

    /** Schickt Text an die Remote-Shell (z. B. ein Kommando samt abschließendem Zeilenumbruch). */
    public void send(String data) throws IOException {
        // Locks the stream so that sends from several threads never interleave their bytes.
        synchronized (toRemote) {
            toRemote.write(data.getBytes(StandardCharsets.UTF_8));
            toRemote.flush();
        }
    }

    /** Meldet die neue Terminalgröße, damit z. B. {@code ls} passend umbricht. */
    public void resize(int columns, int rows) {
        try {
            channel.sendWindowChange(columns, rows);
        } catch (IOException | RuntimeException ignored) {
            // Die Größe nicht mitzuteilen ist kein Fehler.
        }
    }

    public boolean isOpen() {
        return !closed.get() && channel.isOpen();
    }

    @Override
    public void close() {
        // close() and the end of pump share this flag. Whichever flips it first tears down, and
        // the other does nothing.
        if (closed.compareAndSet(false, true)) {
            channel.close(true);
            session.close(true);
            client.stop();
        }
    }

    /** Liest die Ausgabe als UTF-8 und meldet Text bis zum Ende der Verbindung. */
    private void pump(InputStream fromRemote, Consumer<String> output, Consumer<String> ended) {
        String reason = "Verbindung beendet";
        // InputStreamReader keeps an incomplete UTF-8 byte sequence until its remaining bytes
        // arrive, so a multi-byte character is never split into garbage.
        try (Reader reader = new InputStreamReader(fromRemote, StandardCharsets.UTF_8)) {
            char[] buffer = new char[8192];
            int count;
            // read returns -1 only at end of stream. Zero-length reads are skipped so output never
            // sees empty strings.
            while ((count = reader.read(buffer)) >= 0) {
                if (count > 0) {
                    output.accept(new String(buffer, 0, count));
                }
            }
        } catch (IOException e) {
            reason = "Verbindung abgebrochen: " + describe(e);
        }
        // If close() already ran, this does nothing and ended is not called.
        if (closed.compareAndSet(false, true)) {
            session.close(true);
            client.stop();
            ended.accept(reason);
        }
    }

    /**
     * Legt die Schlüssel auf der Sitzung ab: die vom Nutzer benannte Datei oder der Standard-Satz
     * unter {@code ~/.ssh} (fehlen sie, bleibt die Anmeldung dem Passwort überlassen). Liefert,
     * wie viele Schlüssel es wurden.
     */
    private static int addKeys(ClientSession session, Target target) throws IOException {
        List<Path> files = new ArrayList<>();
        // A named key is mandatory, so missing or unreadable means an error. The default keys are
        // optional and silently skipped.
        boolean explicit = target.keyFile() != null && !target.keyFile().isBlank();
        if (explicit) {
            files.add(Path.of(target.keyFile().trim()));
        } else {
            Path ssh = Path.of(System.getProperty("user.home"), ".ssh");
            // Tried in this order, and every key that loads is offered to the server.
            for (String name : List.of("id_ed25519", "id_ecdsa", "id_rsa")) {
                files.add(ssh.resolve(name));
            }
        }
        // Without a passphrase there is no provider, so an encrypted default key fails to load and
        // is skipped in the catch below.
        FilePasswordProvider passphrase = target.passphrase() == null || target.passphrase().isEmpty()
                ? null : FilePasswordProvider.of(target.passphrase());

        int count = 0;
        for (Path file : files) {
            if (!Files.isRegularFile(file)) {
                if (explicit) {
                    throw new IOException("Schlüsseldatei nicht gefunden: " + file);
                }
                continue; // ohne expliziten Schlüssel entscheidet das Passwort
            }
            try (InputStream in = Files.newInputStream(file)) {
                Iterable<KeyPair> pairs = SecurityUtils.loadKeyPairIdentities(
                        session, NamedResource.ofName(file.toString()), in, passphrase);
                if (pairs != null) {
                    for (KeyPair pair : pairs) {
                        session.addPublicKeyIdentity(pair);
                        count++;
                    }
                }
            } catch (GeneralSecurityException | IOException | RuntimeException e) {
                if (explicit) {
                    throw new IOException("Schlüssel " + file + " nicht lesbar (Passphrase?): "
                            + describe(e), e);
                }
                // Standard-Schlüssel defekt oder verschlüsselt: nicht benutzbar, aber auch kein Grund zum Abbrechen.
            }
        }
        return count;
    }

    /** Lesbare Meldung statt geschachtelter Ausnahmeketten. */
    private static String describe(Throwable e) {
        Throwable cause = e;
        // Walks down the chain only while the message is null or blank. A wrapper with an empty
        // message around "Connection refused" yields "Connection refused".
        while (cause.getCause() != null && (cause.getMessage() == null || cause.getMessage().isBlank())) {
            cause = cause.getCause();
        }
        // With no message anywhere the class name is shown, e.g. "EOFException".
        return cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
    }
}
