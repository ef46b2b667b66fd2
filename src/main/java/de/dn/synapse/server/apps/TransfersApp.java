/*
 * Shows a window with two tables fed by the TransferMonitor service: transfers now running, and
 * finished ones with their result. One render step rebuilds both tables and a status line from the
 * monitor. A scheduler repeats it every second through context.access, it runs once straight away
 * so the window is not empty for the first second, and the timer is cancelled when the window is
 * disposed.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Format;
import de.dn.synapse.vfs.TransferMonitor;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Was an Dateien gerade übertragen wird, mit Dateiname, Richtung, Fortschritt und der zu
    erwartenden Dauer – und was schon übertragen wurde. */
public final class TransfersApp implements OsApp {

    /**
     * End times of finished transfers are shown as hours, minutes and seconds in the server's
     * default time zone.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    public String id() { return "transfers"; }
    public String title() { return "Übertragungen"; }
    public String icon() { return "⇅"; }

    @Override
    public Window open(AppContext context) {
        TransferMonitor monitor = context.kernel().require(TransferMonitor.class);

        DataTable active = new DataTable("Datei", "Richtung", "Fortschritt", "Noch",
                "Tempo", "Fertig in", "Angefordert von")
                .height(200).empty("Gerade wird nichts übertragen.").testId("tr-active");
        DataTable recent = new DataTable("Zeit", "Datei", "Richtung", "Größe", "Dauer",
                "Angefordert von", "Ergebnis")
                .empty("Noch keine größeren Übertragungen seit dem Start.").testId("tr-recent");
        Label status = new Label("").variant("muted").testId("tr-status");

        // active() is read once per pass, so the table and the status line count the same
        // transfers.
        Runnable render = () -> {
            List<DataTable.Row> rows = new ArrayList<>();
            // Only known remaining amounts are added up; a single unknown one sets the flag that
            // the status line mentions.
            long left = 0;
            boolean unknown = false;
            List<TransferMonitor.Transfer> running = monitor.active();
            for (TransferMonitor.Transfer one : running) {
                // A negative total means the size is unknown, so only the bytes done are shown,
                // without a percentage.
                String progress = Format.size(one.done())
                        + (one.total() < 0 ? "" : " von " + Format.size(one.total())
                                + " (" + one.percent() + " %)");
                // This gets eight values for seven columns, so the first one keys the row;
                // finished rows use an "h" prefix on the id.
                rows.add(DataTable.Row.of(Long.toString(one.id()), one.path(),
                        direction(one), progress,
                        one.remaining() < 0 ? "unbekannt" : Format.size(one.remaining()),
                        one.rate() <= 0 ? "–" : Format.size(one.rate()) + "/s",
                        duration(one.secondsLeft()), one.requester()));
                if (one.remaining() < 0) unknown = true;
                else left += one.remaining();
            }
            active.rows(rows);

            List<DataTable.Row> done = new ArrayList<>();
            for (TransferMonitor.Transfer one : monitor.recent()) {
                // Milliseconds are turned into whole seconds and clamped at 0. An 800 ms transfer
                // gives 0 and is shown as "< 1 s".
                long seconds = Math.max(0, (one.ended() - one.started()) / 1000);
                done.add(DataTable.Row.of("h" + one.id(),
                        TIME.format(Instant.ofEpochMilli(one.ended())),
                        one.path(), direction(one), Format.size(one.done()),
                        seconds == 0 ? "< 1 s" : duration(seconds), one.requester(),
                        one.error().isEmpty() ? "fertig" : "Fehler: " + one.error())
                        .style(one.error().isEmpty() ? "" : "danger"));
            }
            recent.rows(done);

            // A stopped monitor comes first, because then an empty list says nothing about actual
            // traffic.
            if (!monitor.watching()) {
                status.text("Der Dienst „transfers“ läuft nicht – der Datenverkehr wird nicht überwacht.");
            } else if (running.isEmpty()) {
                status.text("Im Moment wird nichts übertragen.");
            } else {
                status.text(running.size() + (running.size() == 1 ? " Übertragung" : " Übertragungen")
                        + ", noch " + Format.size(left) + (unknown ? " und eine unbekannte Menge" : ""));
            }
        };
        // A fixed delay of one second starts after each render finishes, so slow renders do not
        // pile up.
        ScheduledFuture<?> timer = context.services().scheduler()
                .scheduleWithFixedDelay(() -> context.access(render), 1, 1, TimeUnit.SECONDS);
        // cancel(false) stops further runs without interrupting a render already in progress.
        context.onDispose(() -> timer.cancel(false));
        render.run();

        return new Window(title()).icon(icon()).position(240, 120).size(980, 520)
                .testId("tr-window")
                .content(Box.vertical(status,
                        new Label("Läuft gerade").variant("heading"), active,
                        new Label("Zuletzt").variant("heading"), recent)
                        .gap(8).testId("tr-layout"));
    }

    /**
     * The direction is followed by the optional source in parentheses and then the optional note
     * after a middle dot.
     */
    private static String direction(TransferMonitor.Transfer one) {
        String text = one.writing() ? "⬆ Schreiben" : "⬇ Lesen";
        if (!one.source().isEmpty()) text += " (aus dem " + one.source() + ")";
        return one.note().isEmpty() ? text : text + " · " + one.note();
    }

    /** Eine Dauer in Sekunden, in Minuten oder Stunden gegliedert; negative Werte als Strich. */
    static String duration(long seconds) {
        // For example, 125 gives "2 min 5 s" and 3725 gives "1 h 2 min"; seconds are dropped from
        // one hour up.
        if (seconds < 0) return "–";
        if (seconds < 60) return seconds + " s";
        if (seconds < 3600) return (seconds / 60) + " min " + (seconds % 60) + " s";
        return (seconds / 3600) + " h " + ((seconds % 3600) / 60) + " min";
    }
}
