/*
 * Opens a window that lists every kernel process and installed service. It shows a live log for
 * the selected process and offers buttons to end processes and to start, stop, restart or toggle
 * autostart for services. A single render runnable rebuilds both tables and the status line. Three
 * things trigger it: process-manager change events (merged into at most one render per 300 ms),
 * registry changes under services, and a two-second ticker that keeps uptimes current. Rights are
 * checked once when the window opens. Disposing the context removes both subscriptions, the log
 * listener and the ticker.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.kernel.ProcessManager;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.kernel.SynProcess;
import de.dn.synapse.server.Admins;
import de.dn.synapse.ui.Console;
import de.dn.synapse.ui.DataTable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Prozesse und Dienste.
 */
public final class TaskManagerApp implements OsApp {

    @Override
    public String id() {
        return "taskmanager";
    }

    @Override
    public String title() {
        return "Prozesse";
    }

    @Override
    public String icon() {
        return "⚙";
    }

    @Override
    public Window open(final AppContext context) {
        final ProcessManager processes = context.kernel().processes();
        // Both rights are evaluated only here, so a later change of rights does not affect a
        // window that is already open.
        final boolean admin = Admins.may(context.kernel().registry(), context.user(), "services/manage");
        final boolean killOthers = Admins.may(context.kernel().registry(), context.user(), "processes/kill-others");

        final DataTable table = new DataTable("PID", "Name", "Art", "Zustand", "Besitzer", "Laufzeit", "Info")
                .height(230).testId("tm-processes");
        final DataTable services = new DataTable("Dienst", "Zustand", "PID", "Autostart", "Beschreibung")
                .height(150).testId("tm-services");
        final Console log = new Console(context.session()).readOnly(true).height(150).testId("tm-log");
        final Label status = new Label().variant("muted").testId("tm-status");

        // One-element arrays let the lambdas below replace the logged pid and the current
        // listener's unsubscribe action. The initial no-op lets showLog call unlisten without
        // checking for null.
        final int[] logPid = {-1};
        final Runnable[] unlisten = {() -> { }};

        final Runnable render = () -> {
            final List<DataTable.Row> rows = new ArrayList<>();
            int alive = 0;
            for (final SynProcess p : processes.list()) {
                final Duration up = p.uptime();
                // Beendete Prozesse grau, fehlgeschlagene rot.
                final String style = !p.state().alive() ? (p.state().name().equals("FAILED") ? "danger" : "muted") : "";
                if (p.state().alive()) {
                    alive++;
                }
                // The pid string is the row key, which table.selected returns and which showLog
                // and kill parse back to an int. Uptime is printed as hours:minutes:seconds with
                // no upper bound on hours; for example, 26 h 5 min 3 s shows as 26:05:03.
                rows.add(DataTable.Row.of(Integer.toString(p.pid()),
                        Integer.toString(p.pid()), p.name(), p.kind().name(), p.state().label(), p.owner(),
                        String.format("%d:%02d:%02d", up.toHours(), up.toMinutesPart(), up.toSecondsPart()),
                        p.exitInfo()).style(style));
            }
            table.rows(rows);

            final List<DataTable.Row> serviceRows = new ArrayList<>();
            for (final ServiceDefinition definition : processes.services()) {
                final var running = processes.serviceProcess(definition.name());
                // A service with no process shows "gestoppt" and "-" and is greyed; its row key is
                // the service name.
                serviceRows.add(DataTable.Row.of(definition.name(), definition.name(),
                        running.map(p -> p.state().label()).orElse("gestoppt"),
                        running.map(p -> Integer.toString(p.pid())).orElse("-"),
                        processes.isAutostart(definition.name()) ? "ja" : "nein",
                        definition.description())
                        .style(running.isPresent() ? "" : "muted"));
            }
            services.rows(serviceRows);
            status.text(alive + " Prozesse laufen · " + processes.services().size() + " Dienste installiert");
        };

        final Runnable showLog = () -> {
            // Detaches the previous process's listener before clearing, so lines from the old
            // process stop arriving in the log.
            unlisten[0].run();
            log.clear();
            final String selected = table.selected();
            // With nothing selected, the log stays empty and no listener is attached.
            if (selected.isEmpty()) {
                return;
            }
            final int pid = Integer.parseInt(selected);
            logPid[0] = pid;
            // Erst das bisherige Protokoll, dann live.
            processes.get(pid).ifPresent(p -> {
                log.print("── Protokoll von " + p.pid() + " " + p.name() + " ──");
                p.log().lines().forEach(log::print);
                unlisten[0] = p.log().listen(log::print);
            });
        };

        table.onSelect(e -> showLog.run());
        // Selecting a service selects its process row and shows that log. For a stopped service,
        // nothing changes.
        services.onSelect(e -> processes.serviceProcess(e.value()).ifPresent(p -> {
            table.selected(Integer.toString(p.pid()));
            showLog.run();
        }));

        final Button kill = Button.of("close", "Beenden").variant("danger").testId("tm-kill");
        kill.onClick(e -> {
            final String selected = table.selected();
            if (selected.isEmpty()) {
                context.shell().info("Erst einen Prozess auswählen.");
                return;
            }
            final int pid = Integer.parseInt(selected);
            // Fremde Prozesse nur mit dem Recht processes/kill-others.
            if (!killOthers
                    && !processes.get(pid).map(p -> context.user().equals(p.owner())).orElse(false)) {
                context.shell().warn("Nur Administratoren beenden Prozesse anderer Benutzer und des Systems.");
                return;
            }
            // A false result from kill is reported as the process not running.
            if (!processes.kill(pid)) {
                context.shell().warn("Prozess " + selected + " läuft nicht.");
            }
        });

        // Dienst-Knöpfe.
        final Button start = Button.of("play", "Starten").variant("text").tooltip("Dienst starten")
                .testId("tm-service-start");
        start.onClick(e -> serviceAction(context, services, name ->
                processes.startService(name)));
        final Button stop = Button.of("stop", "Stoppen").variant("text").tooltip("Dienst stoppen")
                .testId("tm-service-stop");
        stop.onClick(e -> serviceAction(context, services, processes::stopService));
        final Button restart = Button.of("restart", "Neu starten").variant("text").testId("tm-service-restart");
        restart.onClick(e -> serviceAction(context, services, name -> {
            // Neustart im Hintergrund, damit ein langsamer Dienststart die Oberfläche nicht anhält.
            context.kernel().workers().execute(() -> {
                try {
                    processes.restartService(name);
                } catch (final RuntimeException ex) {
                    // Falls back to toString for exceptions that carry no message.
                    final String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                    // The error occurs on a worker thread, so it reaches the shell only through
                    // context.access.
                    context.access(() -> context.shell().error(
                            "Neustart von " + name + " fehlgeschlagen: " + message));
                }
            });
            // Returns null because ServiceAction needs a result, which serviceAction ignores.
            return null;
        }));
        final Button autostart = Button.of("power", "Autostart an/aus").variant("text")
                .testId("tm-service-autostart");
        autostart.onClick(e -> serviceAction(context, services, name -> {
            // Writes the opposite of the current autostart flag to the registry; the registry
            // watch below then redraws the table.
            context.kernel().registry().put("services/" + name + "/autostart",
                    !processes.isAutostart(name));
            return null;
        }));

        // The service buttons are shown but disabled; the hint label below explains why.
        if (!admin) {
            for (final Button button : List.of(start, stop, restart, autostart)) {
                button.enabled(false);
            }
        }

        final Window window = new Window("Prozesse").icon(icon()).position(120, 70).size(860, 720)
                .testId("tm-window");

        final AtomicBoolean scheduled = new AtomicBoolean();
        final Runnable unsubscribe = processes.onChange(() -> {
            // Höchstens ein Neuzeichnen je 300 ms.
            if (scheduled.compareAndSet(false, true)) {
                context.kernel().scheduler().schedule(() -> {
                    scheduled.set(false);
                    context.access(() -> {
                        // Skips rendering for a window that is no longer attached.
                        if (window.isAttached()) {
                            render.run();
                        }
                    });
                }, 300, TimeUnit.MILLISECONDS);
            }
        });
        // Autostart wird im REGISTRY gesetzt, also nicht über ProcessManager.onChange gemeldet:
        // eine Tabelle, die nach dem Umschalten noch "ja" sagt, widerspricht der eigenen Beschriftung.
        final Runnable unsubscribeRegistry = context.kernel().registry().watch("services",
                (path, value) -> context.access(() -> {
                    if (window.isAttached()) {
                        render.run();
                    }
                }));
        // Alle zwei Sekunden neu zeichnen (Laufzeiten); endet mit der Sitzung.
        final ScheduledFuture<?>[] ticker = new ScheduledFuture<?>[1];
        // The future is kept in an array so the task can cancel itself once the session is closed.
        // Its first run comes only after the two-second initial delay.
        ticker[0] = context.kernel().scheduler().scheduleAtFixedRate(() -> {
            if (context.session().isClosed()) {
                ticker[0].cancel(false);
                return;
            }
            context.access(() -> {
                if (window.isAttached()) {
                    render.run();
                }
            });
        }, 2, 2, TimeUnit.SECONDS);
        final ScheduledFuture<?> tick = ticker[0];

        // Releases everything this window registered: both subscriptions, the current log listener
        // and the ticker.
        context.onDispose(() -> {
            unsubscribe.run();
            unsubscribeRegistry.run();
            unlisten[0].run();
            tick.cancel(false);
        });

        render.run();

        return window.content(Box.vertical(
                Toolbar.of(kill),
                table,
                new Label("Dienste").variant("strong"),
                Toolbar.of(start, stop, restart).separator().with(autostart),
                // Grund für die gesperrten Dienst-Knöpfe.
                new Label(admin ? "" : "Dienste steuern dürfen nur Administratoren.")
                        .variant("muted").testId("tm-admin-hint"),
                services,
                new Label("Protokoll").variant("strong"),
                log,
                status
        ).gap(6));
    }

    /**
     * Shared by the four service buttons. It requires a selected service row, whose key is the
     * service name, and shows any RuntimeException from the action as an error. For restart, this
     * catches only errors raised while submitting, because the restart itself runs later on a
     * worker.
     */
    private static void serviceAction(final AppContext context, final DataTable services,
                                      final ServiceAction action) {
        final String selected = services.selected();
        if (selected.isEmpty()) {
            context.shell().info("Erst einen Dienst auswählen.");
            return;
        }
        try {
            action.apply(selected);
        } catch (final RuntimeException e) {
            context.shell().error(e.getMessage());
        }
    }

    /**
     * Action taking a service name. Its return value is ignored, so both method references and
     * lambdas that return null fit.
     */
    private interface ServiceAction {
        Object apply(String name);
    }
}
