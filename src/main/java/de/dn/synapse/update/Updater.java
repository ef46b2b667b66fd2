/*
 * Keeps the update state of the program in memory and in the registry, and moves it from checking
 * through download and install to confirmation or rollback. tick() is the periodic entry: it
 * either starts checkNow(), which runs check() and then considerInstall() on the background
 * executor, or goes straight to considerInstall(). check() picks the newest acceptable release,
 * and download() fetches, verifies and extracts it into the install layout. install() records a
 * pending version with a backup and restarts; after the restart, started() schedules confirm() for
 * a version on trial. Phase, text, offer and the staged flag are volatile fields read by status(),
 * and every change ends in changed(), which notifies listeners. Registry keys under system/update
 * keep the check and discovery times and the once-only reports across restarts.
 */
package de.dn.synapse.update;

import de.dn.synapse.launcher.InstallLayout;
import de.dn.synapse.launcher.Versions;
import de.dn.synapse.update.tuf.TufClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongSupplier;

/**
 * Hält den Updatestand von Synapse: suchen, herunterladen, installieren, zurücknehmen.
 * Nach außen wirkt der Updater nur über {@link Hooks}.
 */
public final class Updater {

    /** Quelle, wenn keine eingestellt ist. */
    public static final String DEFAULT_SOURCE = "https://store.example/";

    /** Wie lange eine neue Version mindestens laufen muss, bevor sie sich bestätigt. */
    static final Duration CONFIRM_AFTER = Duration.ofSeconds(60);

    /** Stand des Updaters, wie ihn die Oberfläche zeichnet. */
    public enum Phase { AKTUELL, SUCHT, VERFUEGBAR, LAEDT, BEREIT, INSTALLIERT, FEHLER }

    /**
     * Ein Überblick für die Oberfläche. {@code loaded} zählt beim Laden die Bytes aufwärts.
     */
    public record Status(Phase phase, String text, String running, Optional<UpdateSource.Release> offer,
                         Importance importance, boolean staged, long loaded, Instant lastCheck,
                         List<String> waitingFor, boolean canInstall) { }

    /**
     * Wirkungen nach außen: einen Hinweis zeigen, ins Tagebuch schreiben, neu starten.
     */
    public interface Hooks {
        /** Ein Hinweis; {@code kind} etwa {@code info}, {@code warning}, {@code error}. */
        void tell(String title, String text, String kind);

        /** Schreibt ins Tagebuch; {@code failure} kennzeichnet einen Fehler. */
        void journal(boolean failure, String text);

        /** Startet Synapse neu. */
        void restart();
    }

    private final de.dn.synapse.kernel.Registry registry;
    private final java.nio.file.Path home;
    private final java.util.Optional<InstallLayout> layout;
    /**
     * Never null: the constructor turns null into "", which displayed() shows as the base
     * installation and warnIfRevoked() skips.
     */
    private final String running;
    /**
     * Die laufende Version läuft auf Probe ({@code SYNAPSE_UPDATE_TRIAL}); nur dann gibt es
     * etwas zu bestätigen.
     */
    private final boolean trial;
    private final IdleTracker idle;
    private final UpdatePolicy policy;
    private final Hooks hooks;
    /**
     * Epoch milliseconds; every stored time is this value divided by 60000 and saved in the
     * registry as whole minutes.
     */
    private final LongSupplier clock;
    /** Damit der Abruf die Oberfläche nie anhält. */
    private final java.util.concurrent.Executor background;

    /**
     * Set only by checkNow() and cleared in its finally block, so at most one check runs at a
     * time.
     */
    private final java.util.concurrent.atomic.AtomicBoolean busy
            = new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * A copy-on-write list, so changed() can iterate on any thread while listeners register or
     * leave at the same time.
     */
    private final java.util.List<Runnable> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Newest entry first and at most 30 entries; read and written only inside the synchronized
     * methods history() and note().
     */
    private final Deque<String> history = new ArrayDeque<>();

    /**
     * Written from caller threads and from the background thread; volatile so status() and the
     * install guards see the latest value.
     */
    private volatile Phase phase = Phase.AKTUELL;
    private volatile String text = "Noch nicht nach Updates gesucht";
    private volatile UpdateSource.Release offer;
    private volatile Importance offerImportance = Importance.NORMAL;
    /**
     * True once a directory with a "server" subfolder exists for the offered version; together
     * with layout and trial it decides canInstall.
     */
    private volatile boolean staged;
    private volatile long loaded;
    private volatile List<String> waitingFor = List.of();
    /** Zwischengespeicherte TUF-Quelle ({@link #source()}). */
    private volatile TufSource tufSource;

    public Updater(de.dn.synapse.kernel.Registry registry, java.nio.file.Path home,
                   java.util.Optional<InstallLayout> layout, String running, boolean trial,
                   IdleTracker idle, Hooks hooks, LongSupplier clock,
                   java.util.concurrent.Executor background) {
        this.registry = registry;
        this.home = home;
        this.layout = layout;
        this.running = running == null ? "" : running;
        this.trial = trial;
        this.idle = idle;
        // The policy reads its settings from the same registry, so changed settings apply on the
        // next tick without rebuilding the updater.
        this.policy = new UpdatePolicy(registry);
        this.hooks = hooks;
        this.clock = clock;
        this.background = background;
    }

    /**
     * Liest {@code SYNAPSE_INSTALL}, {@code SYNAPSE_VERSION} und {@code SYNAPSE_UPDATE_TRIAL}
     * aus der Umgebung.
     */
    public static Updater fromEnvironment(de.dn.synapse.kernel.Registry registry, java.nio.file.Path home,
                                          String fallbackVersion, IdleTracker idle,
                                          Hooks hooks, java.util.concurrent.Executor background) {
        String env = System.getenv("SYNAPSE_INSTALL");
        // With a blank or missing variable there is no layout, and updates are only reported,
        // never installed.
        Optional<InstallLayout> layout = env == null || env.isBlank()
                ? Optional.empty() : Optional.of(new InstallLayout(java.nio.file.Path.of(env)));
        String version = Optional.ofNullable(System.getenv("SYNAPSE_VERSION"))
                .filter(value -> !value.isBlank()).orElse(fallbackVersion);
        String trialMarker = System.getenv("SYNAPSE_UPDATE_TRIAL");
        // Trial holds only when the marker names the version actually running: a marker "2.1" with
        // version "2.0" gives false.
        boolean trial = trialMarker != null && !trialMarker.isBlank() && trialMarker.equals(version);
        return new Updater(registry, home, layout, version, trial, idle, hooks,
                System::currentTimeMillis, background);
    }

    public UpdatePolicy policy() { return policy; }

    public IdleTracker idle() { return idle; }

    public String running() { return running; }

    public Optional<InstallLayout> layout() { return layout; }

    /**
     * Mit TUF-Anker eine {@link TufSource}, sonst das Paketverzeichnis unter der eingestellten
     * Quelle ({@link UpdateSource#of}).
     */
    public UpdateSource source() {
        // The source is re-read from the registry on every call, so a changed setting applies to
        // the next check.
        String configured = registry.getString("system/update/source", DEFAULT_SOURCE).strip();
        byte[] anchor = TufSource.anchor(registry);
        boolean remote = configured.startsWith("http://") || configured.startsWith("https://");
        // With an anchor, any remote source uses TUF; a local path uses it only when it contains a
        // "tuf" directory.
        boolean tuf = anchor != null && (remote
                || java.nio.file.Files.isDirectory(java.nio.file.Path.of(configured).resolve("tuf")));
        // Without TUF a remote value gets "updates/" appended unless it already ends in
        // "/updates", even with trailing slashes. A value ending in "/store" becomes
        // ".../store/updates/", while local paths are used unchanged.
        if (!tuf) return UpdateSource.of(remote && !configured.replaceAll("/+$", "").endsWith("/updates")
                ? (configured.endsWith("/") ? configured : configured + "/") + "updates/"
                : configured);
        // The cached client is reused only while both the source string and the anchor content are
        // the same; changing either builds a new client.
        String key = configured + "|" + java.util.Arrays.hashCode(anchor);
        var source = this.tufSource;
        if (source == null || !key.equals(tufKey)) {
            source = new TufSource(configured, new TufClient(home.resolve("updates").resolve("tuf"),
                    anchor, () -> Instant.ofEpochMilli(clock.getAsLong())));
            this.tufSource = source;
            this.tufKey = key;
        }
        return source;
    }

    /** Quelle und Anker, aus denen {@link #tufSource} gebaut wurde. */
    private volatile String tufKey = "";

    /** Beobachter jeder Änderung; liefert das Abmelden. */
    public Runnable onChange(Runnable listener) {
        listeners.add(listener);
        // The returned Runnable removes this listener again. If the same object was registered
        // twice, one call removes one of the registrations.
        return () -> listeners.remove(listener);
    }

    /**
     * Returns an immutable snapshot taken under the lock, so callers never see the deque change.
     */
    public synchronized List<String> history() { return List.copyOf(history); }

    public Status status() {
        UpdateSource.Release current = offer;
        // lastCheck is epoch zero when no check has run yet. canInstall needs a staged package, a
        // layout and no trial, the same test installNow() uses.
        return new Status(phase, text, running, Optional.ofNullable(current),
                offerImportance, staged, loaded, Instant.ofEpochMilli(
                registry.getInt("system/update/lastCheckMinutes", 0) * 60_000L),
                waitingFor, staged && layout.isPresent() && !trial);
    }

    // --- Anlauf --------------------------------------------------------------

    /**
     * Beim Start: plant die Bestätigung einer Version auf Probe und meldet ein
     * zurückgenommenes Update einmal.
     */
    public void started(java.util.concurrent.ScheduledExecutorService scheduler) {
        // Without a layout there is neither a trial to confirm nor a rollback state to report.
        if (layout.isEmpty()) return;
        InstallLayout install = layout.get();
        if (trial) {
            note("Version " + running + " läuft auf Probe");
            // confirm() runs once, 60 seconds after start, on the scheduler's thread.
            scheduler.schedule(this::confirm, CONFIRM_AFTER.toSeconds(), java.util.concurrent.TimeUnit.SECONDS);
        }
        InstallLayout.State state = install.state();
        String reported = registry.getString("system/update/reportedFailure", "");
        // The failed version plus its change marker identify one rollback. Storing that identity
        // reports each rollback once across restarts, and a later rollback with a different marker
        // is reported again.
        String identity = state.failed() + "|" + state.changed();
        if (state.failedVersion().isPresent() && !identity.equals(reported)) {
            registry.put("system/update/reportedFailure", identity);
            String line = "Update auf " + state.failed() + " zurückgenommen: " + state.failedReason();
            note(line);
            hooks.journal(true, line);
            hooks.tell("Update zurückgenommen", "Version " + state.failed() + " ist nicht gestartet ("
                            + state.failedReason() + "). Synapse läuft wieder mit " + displayed(running) + ".",
                    "warning");
        }
    }

    /**
     * Die Probe hat gehalten: die Version wird bestätigt und alte Versionen werden aufgeräumt.
     */
    void confirm() {
        try {
            // The follow-up steps run only when the layout reports that it confirmed the running
            // version; otherwise confirm() has no effect.
            if (layout.isPresent() && layout.get().confirm(running)) {
                List<String> removed = layout.get().prune(1);
                String line = "Version " + running + " läuft und ist jetzt die aktuelle";
                note(line + (removed.isEmpty() ? "" : " (alte Versionen entfernt: "
                        + String.join(", ", removed) + ")"));
                hooks.journal(false, line);
                hooks.tell("Synapse aktualisiert", "Synapse läuft jetzt mit Version " + running + ".",
                        "success");
                changed();
            }
        } catch (IOException failure) {
            // A failed confirmation is only journaled; phase and listeners stay untouched.
            hooks.journal(true, "Version " + running + " konnte sich nicht bestätigen: " + failure.getMessage());
        }
    }

    // --- Suchen und Laden ----------------------------------------------------

    /**
     * Sucht, wenn die letzte Suche länger als {@code policy.checkHours()} zurückliegt und keine
     * Probe läuft; sonst geht es bei {@link #considerInstall} weiter.
     */
    public void tick() {
        int every = policy.checkHours();
        long lastMinutes = registry.getInt("system/update/lastCheckMinutes", 0);
        long nowMinutes = clock.getAsLong() / 60_000L;
        // A checkHours value of 0 or less turns automatic checks off, and no check runs during a
        // trial. With every = 6, last = 1000 and now = 1360, the gap 360 reaches 360, so a check
        // starts.
        if (every > 0 && nowMinutes - lastMinutes >= 60L * every && !trial) {
            checkNow();
            return;
        }
        // When no check is due, the wait conditions of an already staged update are evaluated
        // again.
        considerInstall(false);
    }

    /**
     * Sucht jetzt im Hintergrund, sofern nicht schon eine Suche läuft.
     */
    public void checkNow() {
        // A second call while a check is running returns without any effect.
        if (!busy.compareAndSet(false, true)) return;
        set(Phase.SUCHT, "Sucht nach Updates …");
        background.execute(() -> {
            try {
                check();
            } catch (IOException | RuntimeException failure) {
                // Any failure, including a failed download or verification, ends in phase FEHLER
                // with the explained reason.
                String why = UpdateErrors.explain(failure);
                set(Phase.FEHLER, "Suche fehlgeschlagen: " + why);
                note("Suche fehlgeschlagen: " + why);
                hooks.journal(true, "Update-Suche bei " + source().describe()
                        + " fehlgeschlagen: " + failure);
            } finally {
                // busy is cleared before considerInstall(), so a new check can start even while
                // the install decision is still running.
                busy.set(false);
                changed();
            }
            // Runs after failures too, so an update staged by an earlier check can still install.
            considerInstall(false);
        });
    }

    void check() throws IOException {
        // The time is stored before anything is fetched, so a failed check also waits the full
        // interval before the next automatic one.
        registry.put("system/update/lastCheckMinutes", (int) (clock.getAsLong() / 60_000L));
        UpdateSource source = source();
        String channel = policy.channel();
        List<UpdateSource.Release> releases = source.releases(channel);
        warnIfRevoked(source.revoked());

        // A version the launcher rolled back is never offered again, even when it is newer.
        String failed = layout.map(install -> install.state().failed()).orElse("");
        List<UpdateSource.Release> offers = new ArrayList<>();
        for (UpdateSource.Release release : releases) {
            if (Versions.newer(release.version(), running) && !release.version().equals(failed)) {
                offers.add(release);
            }
        }
        if (offers.isEmpty()) {
            offer = null;
            staged = false;
            set(Phase.AKTUELL, "Synapse ist aktuell (" + displayed(running) + ")");
            return;
        }

        // Takes the last offer as the newest, which relies on the source listing releases from
        // oldest to newest.
        UpdateSource.Release newest = offers.get(offers.size() - 1);
        // Importance combines all newer releases with Importance::max, starting from OPTIONAL, so
        // a skipped intermediate release still counts, not only the newest one.
        Importance importance = offers.stream().map(UpdateSource.Release::importance)
                .reduce(Importance.OPTIONAL, Importance::max);
        // Fresh means the offered version differs from the one held in memory. After a restart
        // offer is null, so the discovery time and the notice are recorded again.
        boolean fresh = offer == null || !offer.version().equals(newest.version());
        offer = newest;
        offerImportance = importance;
        if (fresh) {
            registry.put("system/update/foundVersion", newest.version());
            registry.put("system/update/foundMinutes", (int) (clock.getAsLong() / 60_000L));
            note("Version " + newest.version() + " gefunden (" + importance.label() + ")");
        }

        UpdatePolicy.Rule rule = policy.rule(importance);
        // Staged is worked out from disk, so a package extracted by an earlier run is not
        // downloaded again.
        staged = layout.isPresent() && Files.isDirectory(layout.get().dir(newest.version()).resolve("server"));
        if (rule.mode() == UpdatePolicy.Mode.AUS) {
            set(Phase.VERFUEGBAR, "Version " + newest.version() + " verfügbar (" + importance.label() + ", wird ignoriert)");
            return;
        }
        // Without a layout this branch is taken even when the rule says automatic, because
        // installing needs the launcher's layout.
        if (rule.mode() == UpdatePolicy.Mode.MELDEN || layout.isEmpty()) {
            // Ohne Layout wird nur gemeldet
            set(Phase.VERFUEGBAR, "Version " + newest.version()
                    + " verfügbar (" + importance.label() + ")"
                    + (layout.isEmpty() ? " – installieren nur mit dem Launcher (Synapse starten.cmd)" : ""));
            if (fresh) {
                hooks.tell("Update verfügbar", "Synapse " + newest.version() + " ("
                        + importance.label() + ") ist erschienen.",
                        importance == Importance.KRITISCH ? "warning" : "info");
            }
            return;
        }
        // A download failure throws out of check(), so phase BEREIT is never set for a package
        // that is not on disk.
        if (!staged) download(source, channel, newest);
        set(Phase.BEREIT, "Version " + newest.version() + " ist bereit (" + importance.label() + ")");
        // Only the download-only mode announces the ready package; the automatic mode leaves the
        // next step to considerInstall().
        if (fresh && rule.mode() == UpdatePolicy.Mode.HERUNTERLADEN) {
            hooks.tell("Update bereit", "Synapse " + newest.version()
                            + " kann installiert werden (Programm „Updates“).",
                    importance == Importance.KRITISCH ? "warning" : "info");
        }
    }

    private void download(UpdateSource source, String channel, UpdateSource.Release release)
            throws IOException {
        set(Phase.LAEDT, "Lädt Version " + release.version() + " …");
        // Resets the byte counter so the progress display starts at zero for each download.
        loaded = 0;
        Path downloads = home.resolve("updates");
        // The callback runs on the fetching thread and notifies listeners on every progress
        // report.
        Path pack = source.fetch(channel, release, downloads, bytes -> {
            loaded = bytes;
            changed();
        });
        try {
            // A blank checksum in the release index skips only this comparison; the signature
            // check below always runs.
            if (!release.sha256().isBlank()
                    && !release.sha256().equalsIgnoreCase(UpdatePackage.sha256(pack))) {
                throw new IOException("Prüfsumme des Pakets stimmt nicht mit dem Verzeichnis überein");
            }
            // Vertraute Schlüssel aus der Registry, ergänzt um die der Quelle
            Map<String, PublicKey> keys = new LinkedHashMap<>(UpdateKeys.trusted(registry));
            // Keys the source supplies replace registry keys with the same identifier.
            keys.putAll(source.signingKeys());
            UpdatePackage.Verified verified = UpdatePackage.verify(pack, keys);
            UpdateManifest manifest = verified.manifest();
            if (!manifest.version().equals(release.version())) {
                throw new IOException("Paket enthält Version " + manifest.version()
                        + " statt " + release.version());
            }
            // Rejects a package whose manifest says the running version is too old to update from
            // directly.
            if (!manifest.follows(running)) {
                throw new IOException("Version " + manifest.version() + " setzt mindestens "
                        + manifest.requires() + " voraus – bitte zuerst diese installieren");
            }
            // This point is reached only with a layout, because check() returned earlier without
            // one.
            Path target = layout.orElseThrow().dir(manifest.version());
            if (!Files.isDirectory(target.resolve("server"))) {
                // A directory without "server" counts as incomplete and is deleted, so the package
                // is extracted into an empty target.
                InstallLayout.deleteTree(target);
                UpdatePackage.extract(verified, target);
            }
            staged = true;
            note("Version " + manifest.version() + " geprüft (signiert von "
                    + String.join(", ", verified.signers()) + ") und entpackt");
        } finally {
            // The downloaded archive is deleted whether verification succeeds or fails; only the
            // extracted tree stays.
            Files.deleteIfExists(pack);
        }
    }

    /** Warnt einmal dafür, dass die laufende Version zurückgezogen wurde. */
    private void warnIfRevoked(List<String> revoked) {
        // A base installation with a blank version is never warned about.
        if (running.isBlank() || !revoked.contains(running)) { return; }
        if (running.equals(registry.getString("system/update/reportedRevoked", ""))) { return; }
        // Storing the version makes the warning appear once per revoked version, even across
        // restarts.
        registry.put("system/update/reportedRevoked", running);
        String line = "Version " + running + " wurde vom Herausgeber zurückgezogen";
        note(line);
        hooks.journal(true, line);
        hooks.tell("Version zurückgezogen", "Synapse " + running + " soll nicht mehr verwendet werden. "
                        + "Ein Update folgt, oder „Zur vorherigen Version“ im Programm „Updates“.",
                "error");
    }

    // --- Installieren --------------------------------------------------------

    /**
     * Installiert ein bereitliegendes Update automatisch, sobald die Regel es erlaubt;
     * sonst werden die Gründe des Wartens festgehalten.
     */
    void considerInstall(boolean ignored) {
        UpdateSource.Release current = offer;
        // With nothing staged, no layout, a trial or an install under way there is nothing to wait
        // for, so the reasons are cleared.
        if (current == null || !staged || layout.isEmpty() || trial || phase == Phase.INSTALLIERT) {
            waitingFor = List.of();
            return;
        }
        // With no discovery time stored, it defaults to now, which makes the waited time zero.
        long foundMinutes = registry.getInt("system/update/foundMinutes", (int) (clock.getAsLong() / 60_000L));
        // Clamped at zero, so a clock set back never gives a negative wait.
        Duration waited = Duration.ofMinutes(Math.max(0L, clock.getAsLong() / 60_000L - foundMinutes));
        List<String> reasons = idle.reasons(policy.idleAfter());
        // The time window is checked against local time in the system's default zone.
        LocalDateTime now = LocalDateTime.ofInstant(Instant.ofEpochMilli(clock.getAsLong()), ZoneId.systemDefault());
        UpdatePolicy.Rule rule = policy.rule(offerImportance);
        if (rule.mode() != UpdatePolicy.Mode.AUTOMATISCH) {
            waitingFor = List.of("Installation von Hand");
            changed();
            return;
        }
        // The policy gets the importance, the time waited since discovery, the local time and
        // whether the idle tracker reported no reasons against installing.
        if (policy.mayInstallNow(offerImportance, waited, now.toLocalTime(), reasons.isEmpty())) {
            install("automatisch (" + offerImportance.label() + ", " + rule.timing().label() + ")");
            return;
        }
        List<String> why = new ArrayList<>(reasons);
        if (rule.timing() == UpdatePolicy.Timing.ZEITFENSTER && !policy.inWindow(now.toLocalTime())) {
            // The window reason goes first, before the idle tracker's reasons.
            why.add(0, "wartet auf das Zeitfenster " + policy.windowFrom() + "–" + policy.windowTo() + " Uhr");
        }
        waitingFor = List.copyOf(why);
        changed();
    }

    /**
     * Installiert das bereitliegende Update von Hand, sofern das möglich ist.
     */
    public boolean installNow() {
        // Uses the same conditions as status().canInstall, so a manual install is refused during a
        // trial or before anything is staged.
        if (!status().canInstall()) return false;
        install("von Hand");
        return true;
    }

    /**
     * Synchronized, so a manual and an automatic install cannot both reach setPending; the second
     * caller finds phase INSTALLIERT and returns.
     */
    private synchronized void install(String trigger) {
        UpdateSource.Release release = offer;
        if (release == null || phase == Phase.INSTALLIERT) return;
        InstallLayout install = layout.orElseThrow();
        try {
            // Sicherung des Bestands vor dem Wechsel
            Path backup = InstallLayout.backup(home,
                    "vor-" + release.version() + "-"
                            + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")),
                    268435456L);
            // The pending version is recorded only after the backup exists. If the backup fails,
            // nothing is marked, and phase FEHLER is set without a restart.
            install.setPending(release.version(), backup);
        } catch (IOException failure) {
            set(Phase.FEHLER, "Installation nicht möglich: " + failure.getMessage());
            hooks.journal(true, "Update auf " + release.version() + " nicht installiert: "
                    + failure.getMessage());
            return;
        }
        String line = "Update auf " + release.version() + " wird installiert ("
                + trigger + ") – Synapse startet neu";
        note(line);
        hooks.journal(false, line);
        hooks.tell("Synapse wird aktualisiert", "Version " + release.version()
                + " – in einer Minute ist Synapse wieder da.", "info");
        set(Phase.INSTALLIERT, "Startet neu mit Version " + release.version() + " …");
        // The restart comes last, after the phase is INSTALLIERT and listeners have been told,
        // which blocks any further install or check decisions.
        hooks.restart();
    }

    /** Nimmt von Hand zur vorherigen Version zurück. */
    public boolean rollBack() {
        // No manual rollback is offered while the running version is still on trial.
        if (layout.isEmpty() || trial) return false;
        try {
            // False from the layout means there was nothing to roll back, and the call returns
            // quietly.
            if (!layout.get().rollBack()) return false;
        } catch (IOException failure) {
            hooks.journal(true, "Zurücknehmen fehlgeschlagen: " + failure.getMessage());
            return false;
        }
        String line = "Version " + running + " von Hand zurückgenommen – Synapse startet mit der vorherigen";
        note(line);
        // Journaled as a failure, because the running version is being abandoned.
        hooks.journal(true, line);
        set(Phase.INSTALLIERT, "Startet mit der vorherigen Version neu …");
        hooks.restart();
        return true;
    }

    public static String displayed(String version) {
        // null or "" give "Grundinstallation"; "2.0" stays "2.0".
        return version == null || version.isBlank() ? "Grundinstallation" : version;
    }

    // --- Hilfsmittel ---------------------------------------------------------

    private void set(Phase newPhase, String newText) {
        // Phase and text are two separate volatile writes, and changed() runs only after both.
        phase = newPhase;
        text = newText;
        changed();
    }

    private synchronized void note(String line) {
        // The time prefix uses the system clock, not the clock given to the constructor.
        history.addFirst(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd.MM. HH:mm"))
                + "  " + line);
        while (history.size() > 30) history.removeLast();
    }

    private void changed() {
        for (Runnable listener : listeners) {
            try {
                // Listeners run on whichever thread made the change, including the background and
                // download threads.
                listener.run();
            } catch (RuntimeException ignored) {
                // ein fehlerhafter Beobachter stört die übrigen nicht
            }
        }
    }

}
