/*
 * Runs the store as a long-lived program: when the store is enabled it starts the HTTP server,
 * registers the store's port with the firewall if one exists, and then loops every five minutes,
 * either mirroring from an upstream or re-signing the timestamp. Errors inside a pass are logged
 * and the loop continues. The finally block removes the firewall registration and then stops the
 * server, both when the loop ends and on failure.
 */
package de.dn.synapse.store;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;
import de.dn.synapse.net.firewall.Firewall;

import java.time.Duration;
import java.util.Set;

/**
 * Das Programm: Server starten, Spiegeln, Zeitstempel erneuern, solange der Lauf währt.
 *
 * <p>Ist der Store aus, wartet der Lauf nur auf sein Ende.</p>
 */
public final class StoreService implements Program {

    public static final String NAME = "store";

    private final Store store;
    /**
     * Volatile because stop can be called from a thread other than the one running run.
     */
    private volatile StoreServer server;

    public StoreService(final Store store) {
        this.store = store;
    }

    @Override
    public void run(final ProcessContext context) throws Exception {
        if (!this.store.enabled()) {
            context.log("Store ist aus (Programm „Store-Server“ oder system/store/enabled) – "
                    + "nichts zu tun.");
            context.awaitStop();
            return;
        }
        // A missing firewall extension becomes null, which makes the server accept every
        // connection.
        var firewall = context.kernel().extension(Firewall.class).orElse(null);
        StoreServer started = new StoreServer(this.store, firewall);
        started.start(this.store.bindAddress(), this.store.port());
        // Published only after start succeeds, so stop never sees a server that is half started.
        this.server = started;
        int port = this.store.port();
        // With no firewall there is nothing to remove later, so a no-op stands in for the removal.
        Runnable unregister = firewall == null
                ? () -> {
                }
                : firewall.service("store", () -> Set.of(port));
        context.log("Store auf " + this.store.bindAddress() + ":" + port
                + " – " + this.store.role());
        // Starting at 0 makes the first pass mirror at once, because the elapsed time is far above
        // ten minutes.
        long lastMirror = 0;
        try {
            while (context.running()) {
                try {
                    if (!this.store.upstream().isEmpty()) {
                        // Mit Upstream höchstens alle zehn Minuten spiegeln, sonst den Zeitstempel frisch halten.
                        if (System.currentTimeMillis() - lastMirror > Duration.ofMinutes(10).toMillis()) {
                            lastMirror = System.currentTimeMillis();
                            context.log("Spiegel: " + this.store.mirror());
                        }
                    } else if (this.store.keepFresh()) {
                        context.log("Zeitstempel neu signiert");
                    }
                } catch (Exception e) {
                    context.log("Fehler: " + e.getMessage());
                }
                // A false result means the run is ending, so the loop stops without waiting for
                // the next running() check.
                if (!context.sleep(Duration.ofMinutes(5))) {
                    break;
                }
            }
        } finally {
            unregister.run();
            stop(context);
        }
    }

    @Override
    public void stop(final ProcessContext context) {
        // Reading and clearing the field means a later stop, for example the one from run's
        // finally block, finds null and does nothing.
        StoreServer running = this.server;
        this.server = null;
        if (running != null) {
            running.stop();
        }
    }
}
