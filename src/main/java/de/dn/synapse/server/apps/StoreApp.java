/*
 * Builds the administrator window for the package store. It shows the store's role, the published
 * release counts, the expiry times, any secret keys still on disk and the trust anchor, and it
 * lets the user change settings, set up keys and repository, delete secret keys and issue an
 * upload token. Non-administrators, and systems without the store extension, get a single
 * explanatory label and no controls. One refresh runnable recomputes every status label and both
 * key buttons from the store; it runs when the window opens and again after each action. Slow work
 * (moving the folder, creating keys, restarting the service) runs on kernel workers, and its
 * results reach the widgets only through context.access.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.server.Admins;
import de.dn.synapse.ui.Forms;

/**
 * Der Paket-Server im Browser: ein, aus, Port, Bind, Spiegel, Hauptordner, Vertrauensanker
 * und Ablauf der Releases.
 */
public final class StoreApp implements OsApp {

    /**
     * Formats expiry instants in the server's default time zone. The zone is required because an
     * Instant has no day or hour fields of its own, so formatting one with this pattern and no
     * zone would throw.
     */
    private static final java.time.format.DateTimeFormatter SHOWN =
            java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                    .withZone(java.time.ZoneId.systemDefault());

    @Override
    public String id() {
        return "store";
    }

    @Override
    public String title() {
        return "Store-Server";
    }

    @Override
    public String icon() {
        return "storage";
    }

    @Override
    public boolean singleInstance() {
        return true;
    }

    @Override
    public Window open(final AppContext context) {
        final de.dn.synapse.kernel.Registry registry = context.kernel().registry();
        final Window window = new Window("Store-Server").icon(icon())
                .position(280, 70).size(640, 640).minSize(480, 420).testId("store-window");

        // The admin check runs before the store lookup, so a non-administrator sees only the
        // denial and learns nothing about whether a store exists.
        if (!Admins.isAdmin(registry, context.user())) {
            return window.content(new Label("Das d\u00fcrfen nur Administratoren einstellen.")
                    .testId("store-denied"));
        }
        // The store is an optional kernel extension. When it is absent, only a notice is shown and
        // none of the handlers below are wired.
        final de.dn.synapse.store.Store store =
                context.kernel().extension(de.dn.synapse.store.Store.class).orElse(null);
        if (store == null) {
            return window.content(new Label("Der Store ist in diesem System nicht vorhanden.")
                    .testId("store-missing"));
        }

        final Label role = new Label().variant("heading").testId("store-role");
        final Label offer = new Label().testId("store-offer");
        final Label fresh = new Label().variant("muted").testId("store-fresh");
        final Label status = new Label().variant("muted").testId("store-status");
        // Was noch auf der Platte liegt, steht hier IMMER, nicht nur hinter einem Knopfdruck.
        final Label secrets = new Label().variant("muted").testId("store-secrets");
        final Label anchor = new Label().variant("muted").testId("store-anchor");

        final Button setUp = Button.of("add", "Schlüssel und Repository anlegen")
                .testId("store-init")
                .tooltip("Wie „store init“ im Terminal: neue Schlüssel in <Hauptordner>/keys, "
                        + "Repository in <Hauptordner>/repo");
        final Button forget = Button.of("delete", "Geheime Schlüssel löschen").variant("text")
                .testId("store-forget-keys")
                .tooltip("Wie „store init --forget-keys“: root*.key und release.key vom Server "
                        + "löschen – erst sichern!");

        // Rebuilds all status text and the enabled state of the set-up and delete buttons from the
        // store's current data. Each handler calls it again at its end, so the view always follows
        // the store rather than what the handler believes it did.
        final Runnable refresh = () -> {
            role.text("Store: " + store.role());
            final String trusted = store.trusted();
            anchor.text("Vertrauensanker der Updates dieses Knotens: "
                    + (trusted == null ? "keiner" : trusted));
            java.util.List<String> lying;
            try {
                lying = store.secretKeys();
            } catch (final java.io.IOException e) {
                // An unreadable keys folder is treated like an empty one: the secrets line stays
                // blank and the delete button is disabled.
                lying = java.util.List.of();
            }
            secrets.text(lying.isEmpty() ? "" : "Geheime Schlüssel liegen noch in "
                    + store.folder() + "/keys (" + String.join(", ", lying)
                    + "): im Dateimanager herunterladen und sicher aufbewahren, dann löschen.");
            // Deleting is offered only while at least one secret key file is listed.
            forget.enabled(!lying.isEmpty());

            // Anlegen geht nur, solange noch nichts eingerichtet und kein Upstream gesetzt ist.
            final de.dn.synapse.update.tuf.Tuf.Targets targets = store.currentTargets();
            setUp.enabled(targets == null && store.upstream().isEmpty());
            if (targets == null) {
                offer.text("Noch keine Vertrauensdaten. „Schlüssel und Repository anlegen“ legt "
                        + "sie im Hauptordner an – oder unten einen Upstream eintragen (Spiegel).");
                fresh.text("");
                // Without targets there are no package counts or expiry dates to show, so the rest
                // of the refresh is skipped.
                return;
            }
            // Targets are grouped by their custom kind value, and entries with any other kind or
            // none fall into neither count. Example: kinds update, update, installer and none give
            // "2 Update-Paket(e), 1 Installationspaket(e)".
            final long updates = targets.targets().values().stream()
                    .filter(t -> "update".equals(t.custom("kind"))).count();
            final long installers = targets.targets().values().stream()
                    .filter(t -> "installer".equals(t.custom("kind"))).count();
            offer.text("Stand " + targets.version() + ": " + updates + " Update-Paket(e), "
                    + installers + " Installationspaket(e)"
                    + (targets.revoked().isEmpty() ? ""
                    : ", zurückgezogen: " + String.join(", ", targets.revoked())));
            // Reads the timestamp metadata from the repository so its expiry can be shown next to
            // the release expiry. Any failure while reading or parsing it blanks this line and
            // leaves the rest of the refresh in place.
            try {
                final java.time.Instant timestamp = de.dn.synapse.update.tuf.Tuf.expires(
                        de.dn.synapse.update.tuf.Tuf.signed(store.repo().read("timestamp.json")));
                fresh.text("Releases gültig bis " + SHOWN.format(targets.expires())
                        + " · Zeitstempel gültig bis " + SHOWN.format(timestamp)
                        + (store.master() ? " (wird täglich erneuert)" : ""));
            } catch (final Exception e) {
                fresh.text("");
            }
        };
        refresh.run();

        final Checkbox enabled = Forms.checkbox(
                "Store einschalten (andere Knoten holen hier Updates und Installationspakete)",
                store.enabled(), "store-enabled");
        final TextField port = Forms.field("Port", Integer.toString(store.port()),
                "store-port");
        // The bind address is read straight from the registry rather than from the store, and an
        // empty value is kept as it is.
        final TextField bind = Forms.field(
                "Bind-Adresse (leer = SYNAPSE_BIND, sonst nur dieser Rechner)",
                registry.getString("system/store/bind", ""), "store-bind");
        final TextField upstream = Forms.field("Spiegel von (leer = Master)",
                store.upstream(), "store-upstream");
        final TextField folder = Forms.field(
                "Hauptordner (Schlüssel, Repository, Uploads – ein Ordner auf einem Laufwerk "
                        + "dieses Rechners)", store.folder(), "store-folder");
        final Label token = new Label().testId("store-token");
        final Button newToken = Button.of("refresh", "Neues Upload-Token").variant("text")
                .testId("store-new-token")
                .tooltip("Für die CI (SYNAPSE_STORE_TOKEN). Wird nur jetzt einmal angezeigt; "
                        + "das alte gilt dann nicht mehr.");
        // Each click asks the store for a new token and shows it only in this label; the next
        // click overwrites it.
        newToken.onClick(e -> token.text("Upload-Token: " + store.newToken()
                + "  – jetzt kopieren, es wird nicht noch einmal angezeigt."));

        final Button apply = Button.of("restart", "Übernehmen und Dienst neu starten")
                .variant("primary").testId("store-apply");
        apply.onClick(e -> {
            // Settings are written to the registry synchronously on the UI thread, before the
            // background job is submitted.
            registry.put("system/store/enabled", enabled.isChecked());
            final String portValue = port.value() == null ? "" : port.value().strip();
            // Only a value of 2 to 5 digits is saved. Anything else, including an empty field,
            // keeps the stored port. Example: "8080" is saved as 8080, while "80a" or "7" are
            // ignored.
            if (portValue.matches("\\d{2,5}")) {
                registry.put("system/store/port", Integer.parseInt(portValue));
            }
            registry.put("system/store/bind", bind.value() == null ? "" : bind.value().strip());
            registry.put("system/store/upstream",
                    upstream.value() == null ? "" : upstream.value().strip());

            // Umzug und Neustart laufen im Hintergrund; das Ergebnis kommt als Meldung zurück.
            final String wanted = folder.value() == null ? "" : folder.value().strip();
            context.kernel().workers().submit(() -> {
                String moved = "";
                // Moving the folder is attempted only when the entered text differs from the
                // current folder. An empty field differs from a non-empty folder, so it is passed
                // to relocate as well.
                if (!wanted.equals(store.folder())) {
                    try {
                        moved = store.relocate(wanted) + ". ";
                    } catch (final java.io.IOException | RuntimeException ex) {
                        // Der Dienst startet trotzdem, nur mit dem alten Ordner.
                        moved = "Hauptordner nicht geändert: " + ex.getMessage() + ". ";
                    }
                }
                context.kernel().processes().restartService("store");
                // Copied into a final local because the lambda given to context.access can capture
                // only effectively final variables.
                final String done = moved;
                context.access(() -> {
                    // Zeigt den tatsächlich gültigen Hauptordner.
                    folder.value(store.folder());
                    status.text(done + "Dienst „store“ neu gestartet.");
                    refresh.run();
                });
            });
        });

        setUp.onClick(e -> {
            // Disabled at once so a second click cannot start another job while this one runs. It
            // is re-enabled afterwards, and refresh then sets its final state from the store.
            setUp.enabled(false);
            status.text("Legt Schlüssel und Repository an …");
            // Schlüsselerzeugung und Signieren laufen im Hintergrund, nicht im UI-Thread.
            context.kernel().workers().submit(() -> {
                String done;
                try {
                    // The service is restarted only when initialise returns normally. Any
                    // exception from either call ends in the failure message instead.
                    store.initialise(1);
                    context.kernel().processes().restartService("store");
                    done = "Eingerichtet in " + store.folder() + ". Jetzt " + store.folder()
                            + "/keys im Dateimanager öffnen, root.key und release.key "
                            + "herunterladen und sicher aufbewahren, dann „Geheime Schlüssel "
                            + "löschen“. Andere Knoten: " + store.folder()
                            + "/repo/root.json dorthin kopieren und im Terminal "
                            + "„store trust <datei>“.";
                } catch (final Exception ex) {
                    done = "Nicht eingerichtet: " + ex.getMessage();
                }
                final String shown = done;
                context.access(() -> {
                    setUp.enabled(true);
                    status.text(shown);
                    refresh.run();
                });
            });
        });
        // Runs synchronously on the UI thread, unlike setup. The reported count is whatever
        // forgetKeys returns. Refresh runs on success and on failure, so the secrets line and the
        // button match what is left on disk.
        forget.onClick(e -> {
            try {
                final int removed = store.forgetKeys();
                status.text(removed + " Schlüssel (root, release) gelöscht. online.key bleibt.");
            } catch (final java.io.IOException ex) {
                status.text("Nicht gelöscht: " + ex.getMessage());
            }
            refresh.run();
        });

        return window.content(Box.vertical(
                role, offer, fresh, secrets,
                Box.horizontal(setUp, forget).gap(8),
                anchor,
                new Label("Einstellungen").variant("heading"),
                enabled,
                Box.horizontal(port, bind).gap(8),
                upstream,
                folder,
                Box.horizontal(apply, newToken).gap(8),
                token, status,
                new Label("Hinter dem Reverse Proxy des Servers erreichbar machen (z. B. "
                        + "https://updates.example/ → dieser Port). Die Seite / zeigt die "
                        + "Downloads, /tuf/ die signierten Daten.").variant("muted")
        ).gap(8).padding(4));
    }
}
