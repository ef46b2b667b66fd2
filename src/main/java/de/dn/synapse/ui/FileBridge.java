package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Session;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.web.WebProxyService;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Datei-Übergabe zwischen Browser und dem geöffneten Ordner ({@code target}).
 *
 * <p>Uploads kommen als {@code begin}, dann base64-kodierte Stücke
 * ({@code chunk}) und schließlich {@code end} oder {@code abort}. Geschrieben
 * wird nie im Dispatch-Thread, sondern nacheinander auf {@code workers};
 * jedes Ergebnis quittiert der Browser per {@code synAck} oder {@code synFail}.
 * Downloads stößt {@link #download} im Browser an.</p>
 */
public final class FileBridge extends Component {

    /** Ein kodiertes Stück einer Übertragung – 512 KiB sind 683 KiB base64. */
    public static final int CHUNK = 512 * 1024;

    public static final EventType<ValueEvent> BEGIN = EventType.of("begin", ValueEvent::new);
    public static final EventType<ValueEvent> CHUNK_EVENT = EventType.of("chunk", ValueEvent::new);
    public static final EventType<ValueEvent> END = EventType.of("end", ValueEvent::new);
    public static final EventType<ValueEvent> ABORT = EventType.of("abort", ValueEvent::new);

    private final Supplier<Vfs> vfs;
    private final Supplier<String> target;
    private final ExecutorService workers;
    private final Session session;

    private Consumer<String> onUploaded = p -> {};
    private Consumer<String> onFailed = m -> {};

    /** Folge der Übernahmen: jede übernimmt erst, wenn die vorige fertig ist. */
    private CompletableFuture<Void> queue = CompletableFuture.completedFuture(null);
    // Gerade geöffnete Zieldatei, gesetzt und geleert von den Schritten der Folge.
    private OutputStream out;
    private String writing;

    /**
     * @param vfs Getter für das aktuelle VFS
     * @param target Zielordner – {@code null} solange kein Ordner geöffnet ist
     * @param session für {@code session.access(...)} der Hintergrund-Callbacks
     * @param workers Hintergrund-Pool für die Schreibarbeit
     */
    public FileBridge(Supplier<Vfs> vfs, Supplier<String> target,
                      Session session, ExecutorService workers) {
        this.vfs = vfs;
        this.target = target;
        this.session = session;
        this.workers = workers;
        // Tells the client how many bytes to put in each chunk before encoding.
        setAttribute("chunk", Integer.toString(CHUNK));
        on(BEGIN, e -> begin(e.value()));
        on(CHUNK_EVENT, e -> chunk(e.value()));
        on(END, e -> end());
        on(ABORT, e -> abort());
        refreshTarget();
    }

    @Override
    public String tag() { return "syn-files"; }

    /** {@code data-testid}, damit Browser-Tests {@code <syn-files>} fassen können. */
    public FileBridge testId(String id) { setTestId(id); return this; }

    public FileBridge onUploaded(Consumer<String> c) { onUploaded = c; return this; }

    public FileBridge onFailed(Consumer<String> c) { onFailed = c; return this; }

    /** Setzt {@code target} – {@code ""} (kein Upload) außerhalb eines Ordners. */
    public void refreshTarget() {
        String dir = target.get();
        // "/" only lists drives, so it counts as no folder, and the client gets an empty target.
        boolean usable = dir != null && !dir.isBlank() && !dir.equals("/");
        setAttribute("target", usable ? dir : "");
    }

    // --- Hinweise zurück zum Tab --------------------------------------------

    /** Öffnet den Dateidialog im Browser. */
    public void pick() {
        callClient("synPick");
    }

    /** Lässt den Browser {@code address} über {@code endpoint} als Datei {@code name} herunterladen. */
    public void download(WebProxyService.Endpoint endpoint, String address, String name) {
        callClient("synDownload", Integer.toString(endpoint.port()), address, name,
                Integer.toString(endpoint.plainPort()), endpoint.publicUrl());
    }

    // --- Annahme ------------------------------------------------------------

    private void begin(String json) {
        Map<String, Object> head;
        try {
            head = Json.parseObject(json);
        } catch (RuntimeException e) {
            fail("Unlesbare Anfrage");
            return;
        }
        String dir = target.get();
        // Backslash paths from Windows clients are split into folders like slash paths.
        String hint = String.valueOf(head.getOrDefault("path", "")).replace('\\', '/');
        if (dir == null || dir.isBlank() || dir.equals("/")) {
            fail("Hier oben stehen nur Laufwerke – erst einen Ordner öffnen.");
            return;
        }
        // Any ".." is refused, even inside a name like "a..b". A leading slash is refused so the
        // hint always stays below dir.
        if (hint.isBlank() || hint.contains("..") || hint.startsWith("/")) {
            fail("Ungültiger Name: " + hint);
            return;
        }
        // Checks run on the dispatch thread and fail at once. Only file work goes on the queue.
        enqueue(() -> {
            // A file left open by a begin without end is closed but kept.
            close();
            Vfs fs = vfs.get();
            // Unterordner des gezogenen Verzeichnisbaums anlegen.
            String folder = dir;
            String[] parts = hint.split("/");
            // Every segment but the last is a folder. Empty segments, as in "a//b", are skipped,
            // and existing folders are reused.
            for (int i = 0; i < parts.length - 1; i++) {
                if (parts[i].isBlank()) continue;
                folder = Vfs.child(folder, parts[i]);
                if (fs.stat(folder).isEmpty()) fs.mkdir(folder);
            }
            String name = parts[parts.length - 1];
            // An existing file is never overwritten; free picks the next unused name.
            writing = free(fs, folder, name);
            out = fs.write(writing);
        });
    }

    private void chunk(String base64) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            fail("Beschädigtes Stück");
            return;
        }
        enqueue(() -> {
            // Also reached after a failed step, because failures close the stream, until the next
            // begin.
            if (out == null) throw new IOException("Keine Datei geöffnet");
            out.write(bytes);
        });
    }

    private void end() {
        enqueue(() -> {
            // Read before close(), which clears writing.
            String done = writing;
            close();
            if (done != null) session.access(() -> onUploaded.accept(done));
        });
    }

    private void abort() {
        enqueue(() -> {
            // Read on the queue, after the begin step has opened the file, and before close().
            String partial = writing;
            close();
            // A failed delete is ignored; the abort is still acknowledged with synAck.
            if (partial != null) try { vfs.get().delete(partial); } catch (IOException ignored) { }
        });
    }

    /**
     * Reiht eine Schreib­arbeit hinter die vorigen: Reihenfolge bleibt erhalten,
     * der Dispatch­Thread bleibt frei. Jedes Ergebnis wird dem Browser mit
     * {@code synAck} oder {@code synFail} quittiert.
     */
    private void enqueue(Step step) {
        // The step catches everything itself, so this future never completes exceptionally.
        // Otherwise thenRunAsync would skip every later step.
        queue = queue.thenRunAsync(() -> {
            try {
                step.run();
                answer("synAck", "");
            } catch (IOException | RuntimeException e) {
                // Drops the open file so later chunks of the broken upload fail instead of writing
                // into it.
                closeQuietly();
                // Some exceptions have no message; toString() at least names the type.
                String message = e.getMessage() == null ? e.toString() : e.getMessage();
                answer("synFail", message);
                session.access(() -> onFailed.accept(message));
            }
        }, workers);
    }

    private void answer(String method, String error) {
        // Runs on a worker thread, so the client is reached through session.access. Nothing is
        // sent once the session is closed.
        if (!session.isClosed()) session.access(() -> callClient(method, error));
    }

    private void fail(String message) {
        // Called only from event handlers on the dispatch thread, hence no session.access here.
        callClient("synFail", message);
        onFailed.accept(message);
    }

    private void close() throws IOException {
        OutputStream stream = out;
        // Fields are cleared before closing, so a failing close() still leaves no stream open.
        out = null;
        writing = null;
        if (stream != null) stream.close();
    }

    private void closeQuietly() {
        try {
            close();
        } catch (IOException ignored) { }
    }

    private interface Step { void run() throws IOException; }

    /** Erster freier Name in {@code folder}: {@code bericht.pdf} → {@code bericht (2).pdf}. */
    static String free(Vfs fs, String folder, String name) throws IOException {
        String candidate = Vfs.child(folder, name);
        if (fs.stat(candidate).isEmpty()) return candidate;
        int dot = name.lastIndexOf('.');
        // dot > 0 treats a leading dot as part of the stem: ".bashrc" becomes ".bashrc (2)", and
        // "a.tar.gz" becomes "a.tar (2).gz".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Tries " (2)" to " (999)", then gives up.
        for (int n = 2; n < 1000; n++) {
            candidate = Vfs.child(folder, stem + " (" + n + ")" + ext);
            if (fs.stat(candidate).isEmpty()) return candidate;
        }
        throw new IOException("Kein freier Name für " + name);
    }
}
