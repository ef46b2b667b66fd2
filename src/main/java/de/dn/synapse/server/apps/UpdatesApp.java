/*
 * Builds the single-instance updates window around the kernel's Updater extension, or a window
 * with a single notice when that extension is absent. A render step copies the updater's status,
 * install layout and history into labels, a progress bar and buttons. It runs once on open and
 * again on each updater change notification while the window is attached; the subscription is
 * removed on dispose. Below that, per-importance rule selects write into the update policy, and
 * the schedule, channel and source fields write registry keys under system/update. The
 * administrator check, done once, gates every button and field.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.ProgressBar;
import de.dn.jsd.widgets.Select;
import de.dn.synapse.launcher.InstallLayout;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.BuildInfo;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.MarkdownView;
import de.dn.synapse.update.Importance;
import de.dn.synapse.update.UpdatePolicy;
import de.dn.synapse.update.Updater;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Updates: what is installed, what is waiting, and the rules for getting there.
 * Only administrators may change anything here.
 */
public final class UpdatesApp implements OsApp {
    /**
     * Used for the last-check time; like the build time it is shown in the server's default zone.
     */
    private static final DateTimeFormatter SHOWN =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

    @Override
    public String id() {
        return "updates";
    }

    @Override
    public String title() {
        return "Updates";
    }

    @Override
    public String icon() {
        return "sync";
    }

    @Override
    public boolean singleInstance() {
        // True, so the shell keeps at most one updates window.
        return true;
    }

    /**
     * Shows what is installed, what is waiting and the rules for getting there.
     * The offer note is read as {@link MarkdownView markdown}.
     */
    @Override
    public Window open(AppContext context) {
        var registry = context.kernel().registry();
        var window = new Window(title())
                .icon(icon())
                .position(240, 60)
                .size(700, 780)
                .testId("upd-window");
        // Without the extension the window gets only a notice; no render, listener or field is set
        // up.
        var updater = context.kernel().extension(Updater.class).orElse(null);
        if (updater == null) {
            return window.content(new Label("Der Update-Dienst läuft nicht.")
                    .testId("upd-missing"));
        }
        // Decided once on open, so a change to the user's rights only takes effect in a newly
        // opened window.
        var admin = Admins.isAdmin(registry, context.user());

        var version = new Label().variant("heading").testId("upd-version");
        var status = new Label().testId("upd-status");
        // shown only while an update downloads
        var progress = new ProgressBar(0).testId("upd-progress");
        var progressSlot = Box.vertical().testId("upd-progress-slot");
        var waiting = new Label().variant("muted").testId("upd-waiting");
        var notes = new MarkdownView().testId("upd-notes");
        var install = new Label().variant("muted").testId("upd-install-info");
        var check = Button.of("refresh", "Jetzt suchen").testId("upd-check").enabled(admin);
        var installNow = Button.of("download", "Jetzt installieren").variant("primary")
                .testId("upd-install")
                .tooltip("Synapse startet dabei neu; geht etwas schief, kehrt es von selbst "
                        + "zur jetzigen Version zurück");
        var rollBack = Button.of("history", "Zur vorherigen Version").variant("text")
                .testId("upd-rollback")
                .tooltip("Startet Synapse mit der Version davor neu");
        var history = Box.vertical().gap(2).testId("upd-history");

        Runnable render = () -> {
            var state = updater.status();
            // A blank running version falls back to the build's short commit and build time.
            version.text(state.running().isBlank()
                    ? "Synapse · Build " + BuildInfo.current().shortCommit()
                            + " vom " + BuildInfo.current().shownTime()
                    : "Synapse " + state.running());
            status.text(state.text());

            // the progress bar sits in its slot only while downloading
            var downloading = state.phase() == Updater.Phase.LAEDT;
            // Percent is loaded times 100 over the offered size, capped at 100; for example 30 MB
            // of 120 MB gives 25. With no offer or a size of 0 the bar shows 0, so there is no
            // division by zero; 100L keeps the multiplication in long.
            var expected = state.offer().map(o -> o.size()).orElse(0L);
            progress.value(expected > 0
                    ? (int) Math.min(100, state.loaded() * 100L / expected) : 0);
            // The slot is only touched when it disagrees with the phase, so repeated renders
            // during a download do not add the bar again; removeAll is enough because the slot
            // holds nothing else.
            if (downloading != progressSlot.items().contains(progress)) {
                if (downloading) {
                    progressSlot.add(progress);
                } else {
                    progressSlot.removeAll();
                }
            }

            // what the install still waits for, otherwise when it last looked
            waiting.text(state.waitingFor().isEmpty()
                    ? state.lastCheck().toEpochMilli() > 0
                            ? "Zuletzt gesucht: " + SHOWN.format(state.lastCheck()) : ""
                    : "Wartet: " + String.join(" · ", state.waitingFor()));

            // Markdown: bold version, the importance label, a blank line, then the notes or an
            // italic placeholder; no offer leaves the view empty.
            notes.text(state.offer()
                    .map(o -> "**Version " + o.version() + "** – "
                            + state.importance().label() + "\n\n"
                            + (o.notes().isBlank() ? "_Keine Beschreibung._" : o.notes()))
                    .orElse(""));

            installNow.enabled(admin && state.canInstall());
            var layout = updater.layout();

            // rolling back needs a current version and nothing pending
            var layoutState = layout.map(InstallLayout::state).orElse(null);
            // Rolling back also needs a launcher layout; without one the button stays off even for
            // administrators.
            rollBack.enabled(admin && layoutState != null
                    && layoutState.currentVersion().isPresent()
                    && layoutState.pendingVersion().isEmpty());
            // layout.get() cannot fail here, because layoutState is non-null only when the layout
            // is present.
            install.text(layoutState == null
                    ? "Ohne Launcher gestartet: Updates werden gemeldet, aber nicht installiert."
                    : "Installiert in " + layout.get().root()
                            + layoutState.previousVersion()
                                    .map(v -> " · vorherige Version " + v).orElse("")
                            + layoutState.failedVersion()
                                    .map(v -> " · nicht gestartet: " + v
                                            + " (" + layoutState.failedReason() + ")")
                                    .orElse(""));

            // The history is rebuilt on each render and shows at most the first eight entries.
            history.removeAll();
            var entries = updater.history();
            for (var line : entries.subList(0, Math.min(8, entries.size()))) {
                history.add(new Label(line).variant("muted"));
            }
        };
        render.run();

        // The service acts on its own schedule, so the window follows its
        // changes while it is attached.
        var off = updater.onChange(() -> context.access(() -> {
            if (window.isAttached()) {
                render.run();
            }
        }));
        context.onDispose(off);

        check.onClick(e -> updater.checkNow());
        // A false result is reported in the status line; the next render from the updater replaces
        // that text again.
        installNow.onClick(e -> {
            if (!updater.installNow()) {
                // nothing came of it: say so in the status line
                status.text("Nichts zu installieren.");
            }
        });
        rollBack.onClick(e -> {
            if (!updater.rollBack()) {
                status.text("Keine vorherige Version, zu der Synapse zurück könnte.");
            }
        });

        // the rules: one mode, timing and deadline per importance level
        var policy = updater.policy();
        var rules = Box.vertical().gap(6).testId("upd-rules");
        // Each importance level gets its own three selects with their own shade and save closures.
        for (var importance : Importance.values()) {
            var rule = policy.rule(importance);
            var mode = Forms.select("", rule.mode().key(),
                    "upd-mode-" + importance.key(), modes());
            var timing = Forms.select("", rule.timing().key(),
                    "upd-timing-" + importance.key(), timings());
            var deadline = Forms.select("", Integer.toString(rule.maxDelayHours()),
                    "upd-delay-" + importance.key(),
                    new Select.Entry("0", "keine Frist"),
                    new Select.Entry("6", "spätestens nach 6 Std."),
                    new Select.Entry("24", "spätestens nach 1 Tag"),
                    new Select.Entry("72", "spätestens nach 3 Tagen"),
                    new Select.Entry("168", "spätestens nach 1 Woche"));

            // The timing and the deadline only matter for an automatic install;
            // shading them after the mode says so without a line of explanation.
            Runnable shade = () -> {
                // Timing and deadline stay editable only for administrators and only while the
                // mode is automatic.
                var automatic = mode.value().equals(UpdatePolicy.Mode.AUTOMATISCH.key());
                timing.enabled(admin && automatic);
                deadline.enabled(admin && automatic);
            };
            Runnable save = () -> {
                // Select values are turned back into enum constants by uppercasing them for
                // valueOf, so each key must match its constant's name in upper case; the deadline
                // value is the hour count.
                policy.rule(importance, new UpdatePolicy.Rule(
                        UpdatePolicy.Mode.valueOf(mode.value().toUpperCase()),
                        UpdatePolicy.Timing.valueOf(timing.value().toUpperCase()),
                        Integer.parseInt(deadline.value())));
                // Shading again after saving makes a mode change enable or disable timing and
                // deadline at once.
                shade.run();
            };
            mode.onChange(e -> save.run());
            timing.onChange(e -> save.run());
            deadline.onChange(e -> save.run());
            mode.enabled(admin);
            // Run once up front so the initial shading matches the stored mode.
            shade.run();

            // the level with its description, then its three fields
            rules.add(Box.vertical(new Label(importance.label() + " – " + importance.description())
                            .variant("strong"),
                    Box.horizontal(mode, timing, deadline).gap(8))
                    .gap(2));
        }

        // A value of 0 means checking only by hand.
        var every = Forms.select("Suchen", Integer.toString(policy.checkHours()), "upd-every",
                new Select.Entry("1", "stündlich"), new Select.Entry("6", "alle 6 Stunden"),
                new Select.Entry("24", "täglich"), new Select.Entry("0", "nur von Hand"));
        var from = Forms.select("Zeitfenster von", Integer.toString(policy.windowFrom()),
                "upd-window-from", hours());
        var to = Forms.select("bis", Integer.toString(policy.windowTo()),
                "upd-window-to", hours());
        // The stored idle Duration is shown in whole minutes, matching the entries below.
        var idle = Forms.select("Leerlauf ab", Long.toString(policy.idleAfter().toMinutes()),
                "upd-idle",
                new Select.Entry("5", "5 Minuten"), new Select.Entry("15", "15 Minuten"),
                new Select.Entry("30", "30 Minuten"), new Select.Entry("60", "1 Stunde"));
        var channel = Forms.select("Kanal", policy.channel(), "upd-channel",
                new Select.Entry("stable", "Stabil"),
                new Select.Entry("beta", "Beta (Vorabversionen)"));
        var source = Forms.field("Quelle (Adresse oder Ordner)",
                registry.getString("system/update/source", "https://updates.example/"), "upd-source");

        // These fields write registry keys directly instead of going through the policy object;
        // the values come from the numeric entries listed above, so parseInt gets digit strings.
        every.onChange(e -> registry.put("system/update/checkHours", Integer.parseInt(e.value())));
        from.onChange(e -> registry.put("system/update/windowFrom", Integer.parseInt(e.value())));
        to.onChange(e -> registry.put("system/update/windowTo", Integer.parseInt(e.value())));
        idle.onChange(e -> registry.put("system/update/idleMinutes", Integer.parseInt(e.value())));
        channel.onChange(e -> registry.put("system/update/channel", e.value()));
        // A blank or missing source falls back to the default; any other input is stored stripped
        // of surrounding whitespace.
        source.onChange(e -> registry.put("system/update/source",
                e.value() == null || e.value().isBlank()
                        ? "https://updates.example/" : e.value().strip()));
        for (var box : List.of(every, from, to, idle, channel)) {
            box.enabled(admin);
        }
        // The source is a text field, not a select, so it is enabled separately from the loop
        // above.
        source.enabled(admin);

        return window.content(Box.vertical(version, status, progressSlot, waiting,
                        Box.horizontal(check, installNow, rollBack).gap(8),
                        notes,
                        new Label("Was bei welcher Wichtigkeit passiert").variant("heading"),
                        new Label("„Im Leerlauf“ heißt: keine Tastatur- und Mauseingaben, keine "
                                + "Musik oder Filme und keine laufenden Übertragungen. Das Zeitfenster "
                                + "gilt nur, wenn dann auch Leerlauf ist.")
                                .variant("muted"),
                        rules,
                        new Label("Wann und woher").variant("heading"),
                        Box.horizontal(every, from, to, idle, channel).gap(8),
                        source,
                        install,
                        new Label("Verlauf").variant("heading"),
                        history,
                        admin ? new Label("") : new Label("Ändern dürfen nur Administratoren.")
                                .variant("muted").testId("upd-readonly"))
                .gap(8)
                .padding(4));
    }

    /**
     * One entry per mode in enum declaration order, with the key as value and the label as text.
     */
    private static Select.Entry[] modes() {
        List<Select.Entry> entries = new ArrayList<>();
        for (var mode : UpdatePolicy.Mode.values()) {
            entries.add(new Select.Entry(mode.key(), mode.label()));
        }
        return entries.toArray(Select.Entry[]::new);
    }

    private static Select.Entry[] timings() {
        List<Select.Entry> entries = new ArrayList<>();
        for (var timing : UpdatePolicy.Timing.values()) {
            entries.add(new Select.Entry(timing.key(), timing.label()));
        }
        return entries.toArray(Select.Entry[]::new);
    }

    /**
     * Entries 0 to 23 with value "h" and text "h Uhr"; both ends of the time window use this list.
     */
    private static Select.Entry[] hours() {
        var entries = new Select.Entry[24];
        for (var h = 0; h < 24; h++) {
            entries[h] = new Select.Entry(Integer.toString(h), h + " Uhr");
        }
        return entries;
    }
}
