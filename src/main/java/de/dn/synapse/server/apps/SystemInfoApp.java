/*
 * Builds a system-information window with seven tabs: overview, processor, memory and drives,
 * network, graphics, host processes and Synapse. Each tab is a Tab record that pairs a button and
 * a content box with a render callback, which fills its widgets from one SystemSnapshot. open
 * obtains a SystemMonitor, builds the tabs and swaps the visible content through a show callback.
 * It then subscribes to monitor.watch, keeps the newest snapshot and re-renders only the active
 * tab; the subscription is stopped from inside the callback when the session closes or the window
 * is detached, and again on dispose. Charts come from monitor.history(), painted by draw onto
 * fixed-size canvases.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Canvas;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.ProgressBar;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.monitor.SystemMonitor;
import de.dn.synapse.monitor.SystemReport;
import de.dn.synapse.monitor.SystemSnapshot;
import de.dn.synapse.server.Admins;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Format;
import de.dn.synapse.ui.Forms;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Systeminfo mit Verlaufsdiagrammen: Auslastung, Arbeitsspeicher, Netzwerk, Laufwerke,
 * Grafikkarten und Prozesse – alles aus dem gemeinsamen {@link SystemMonitor}, der die Werte
 * und den Verlauf liefert. Das Diagramm entsteht auf einer {@code Canvas}-Leinwand; die
 * Beobachtung endet, sobald das Fenster geschlossen ist.
 */
public final class SystemInfoApp implements OsApp {

    /** So viele Prozesse zeigt die Tabelle – nach Filter und Sortierung. */
    private static final int PROCESS_ROWS = 80;

    /** Breite der Diagrammleinwand in Designeinheiten. */
    private static final int CHART_WIDTH = 800;

    /** Höhe der Diagrammleinwand in Designeinheiten. */
    private static final int CHART_HEIGHT = 110;

    /**
     * The id, title and icon below are plain constants; title() and icon() are also reused by open
     * when the window itself is built.
     */
    @Override
    public String id() {
        return "sysinfo";
    }

    @Override
    public String title() {
        return "Systeminfo";
    }

    @Override
    public String icon() {
        return "📊";
    }

    @Override
    public Window open(AppContext context) {
        // Uses the SystemMonitor registered as a kernel extension if there is one, otherwise
        // creates a new one over the kernel's process list, so a window always has a monitor to
        // read from.
        SystemMonitor monitor = context.kernel().extension(SystemMonitor.class)
                .orElseGet(() -> new SystemMonitor(context.kernel().processes()));
        // The permission is checked once when the window opens; the processes tab is built either
        // with the full table or with only a notice, and it does not change while the window stays
        // open.
        boolean hostProcesses = Admins.may(context.kernel().registry(), context.user(),
                "system/host-processes");

        // The order of these adds is the order of the buttons in the tab bar, because the loop
        // below appends each tab's button in list order.
        List<Tab> tabs = new ArrayList<>();
        tabs.add(overview(monitor));
        tabs.add(processor(monitor));
        tabs.add(memory());
        tabs.add(network(monitor));
        tabs.add(graphics(monitor));
        tabs.add(processes(hostProcesses));
        tabs.add(synapse());

        Box bar = Box.horizontal().gap(4).testId("sysinfo-tabs");
        Box content = Box.vertical().gap(8).testId("sysinfo-content");
        // One-element arrays let the lambdas below replace the active key and the latest snapshot,
        // since captured locals must be effectively final; both are shared between show and the
        // watch callback.
        String[] active = { "overview" };
        // Starts with the monitor's latest snapshot, if any, so the first tab can be filled at
        // once instead of staying empty until the next measurement; null means nothing has been
        // measured yet.
        SystemSnapshot[] last = { monitor.latest().orElse(null) };

        // Selecting a tab records its key, marks only that button as tonal and selected, puts its
        // content into the content box and, when a snapshot exists, renders it immediately with
        // that snapshot.
        java.util.function.Consumer<String> show = key -> {
            active[0] = key;
            for (Tab tab : tabs) {
                boolean current = tab.key().equals(key);
                tab.button().variant(current ? "tonal" : "text").selected(current);
                if (current) {
                    content.setContent(tab.content());
                    if (last[0] != null) {
                        tab.render().accept(last[0]);
                    }
                }
            }
        };
        for (Tab tab : tabs) {
            // Each click passes the tab's own key; the watch callback later uses the stored key to
            // decide which tab it redraws.
            tab.button().onClick(event -> show.accept(tab.key()));
            bar.add(tab.button());
        }
        // Must match the key of the overview Tab exactly, or no tab would be selected and the
        // content box would stay empty.
        show.accept("overview");

        Window window = new Window(title()).icon(icon()).position(180, 70).size(900, 700).minSize(420, 360)
                .testId("sysinfo-window");

        // The array starts with a no-op so the callback can call stop[0] even before watch has
        // returned its stop action; afterwards it holds the Runnable that watch returns.
        Runnable[] stop = { () -> { } };
        stop[0] = monitor.watch(snapshot -> {
            // A closed session stops the subscription right away, without going through
            // context.access.
            if (context.session().isClosed()) {
                stop[0].run();
                return;
            }
            context.access(() -> {
                // Once the window is no longer attached, the subscription is stopped and the
                // snapshot is dropped, so a closed window no longer receives updates.
                if (!window.isAttached()) {
                    stop[0].run();
                    return;
                }
                // Stored even though only the active tab is drawn now, so that switching tabs
                // later can render the newest values at once.
                last[0] = snapshot;
                // Nur das sichtbare Register rendern.
                tabs.stream().filter(tab -> tab.key().equals(active[0]))
                        .forEach(tab -> tab.render().accept(snapshot));
            });
        });
        // Disposing the context also stops the subscription, in case no further snapshot arrives
        // to trigger the checks above.
        context.onDispose(() -> stop[0].run());
        // The tab bar sits above the content box, whose child show replaces on each tab switch.
        return window.content(Box.vertical(bar, content).gap(10).padding(4).testId("sysinfo-layout"));
    }

    // ── Schalter ───────────────────────────────────────────────────────────

    private static Button tabButton(String symbol, String text, String key) {
        // Every tab button starts in the "text" variant; show switches the current one to "tonal".
        // Test ids are built from the key, for example "sysinfo-tab-cpu".
        return Button.of(symbol, text).variant("text").testId("sysinfo-tab-" + key);
    }

    // ── Übersicht ──────────────────────────────────────────────────────────

    private Tab overview(SystemMonitor monitor) {
        // This placeholder stays visible until the first render replaces it.
        Label cpuText = new Label("Messung läuft …").testId("sysinfo-cpu-text");
        ProgressBar cpu = new ProgressBar(0).testId("sysinfo-cpu");
        Canvas chart = chart("sysinfo-chart");
        Label memoryText = new Label().testId("sysinfo-memory-text");
        ProgressBar memory = new ProgressBar(0).testId("sysinfo-memory");
        Label heapText = new Label().testId("sysinfo-heap-text");
        ProgressBar heap = new ProgressBar(0).testId("sysinfo-heap");
        Label net = new Label().icon("lan").testId("sysinfo-net-text");
        Label disk = new Label().icon("storage").testId("sysinfo-disk-text");
        Label gpu = new Label().icon("monitor").testId("sysinfo-gpu-text");
        Label uptime = new Label().variant("muted").testId("sysinfo-uptime");
        Label notes = new Label().variant("muted").testId("sysinfo-notes");

        // Fills every overview widget from one snapshot; the chart reads monitor.history()
        // instead, so it shows the whole stored history rather than only this snapshot.
        java.util.function.Consumer<SystemSnapshot> render = snapshot -> {
            SystemSnapshot.Cpu proc = snapshot.cpu();
            // A negative load counts as unknown; the load average is then appended only when it is
            // not negative, so with both negative the label reads just "Auslastung unbekannt".
            cpuText.text(proc.load() < 0
                    ? "Auslastung unbekannt" + (proc.loadAverage() >= 0
                            ? String.format(Locale.GERMAN, " · Systemlast %.2f", proc.loadAverage()) : "")
                    : "Auslastung " + SystemReport.percent(proc.load()) + " · "
                            + proc.logical() + " Kerne");
            // percent maps the load fraction onto 0 to 100 for the bar; a negative or NaN load
            // gives an empty bar.
            cpu.value(percent(proc.load()));

            List<SystemSnapshot.Point> history = monitor.history();
            double top = 1.0; // Anteilskurven laufen von 0 bis 1
            draw(chart, top,
                    series(history, SystemSnapshot.Point::cpu, "var(--syn-primary)"),
                    series(history, SystemSnapshot.Point::memory, "var(--syn-tertiary)"));

            SystemSnapshot.Memory ram = snapshot.memory();
            // A total of zero or less shows "Nicht verfügbar" instead of dividing sizes that make
            // no sense.
            memoryText.text(ram.total() <= 0 ? "Nicht verfügbar"
                    : Format.size(ram.used()) + " von " + Format.size(ram.total()) + " belegt");
            memory.value(percent(ram.fraction()));

            SystemSnapshot.Jvm jvm = snapshot.jvm();
            heapText.text(Format.size(jvm.heapUsed()) + " von " + Format.size(jvm.heapMax())
                    + String.format(Locale.GERMAN, " · Prozessor %.0f %% eines Kerns", jvm.cpu()));
            // Integer percentage in long arithmetic, guarded against a maximum of zero or less;
            // for example 256 MiB used of 1024 MiB gives 25.
            heap.value(jvm.heapMax() <= 0 ? 0 : (int) (jvm.heapUsed() * 100 / jvm.heapMax()));

            // Rates are summed over all interfaces; an empty list still sums to 0, which is why
            // the label below checks isEmpty first.
            long received = snapshot.network().stream().mapToLong(SystemSnapshot.NetIf::receivedPerSecond).sum();
            long sent = snapshot.network().stream().mapToLong(SystemSnapshot.NetIf::sentPerSecond).sum();
            net.text(snapshot.network().isEmpty() ? "Netzwerk: keine Werte"
                    : "Netzwerk: " + rate(received) + " empfangen · " + rate(sent) + " gesendet");
            long read = snapshot.diskIo().stream().mapToLong(SystemSnapshot.DiskIo::readPerSecond).sum();
            long written = snapshot.diskIo().stream().mapToLong(SystemSnapshot.DiskIo::writePerSecond).sum();
            disk.text(snapshot.diskIo().isEmpty() ? "Laufwerke: keine Werte"
                    : "Laufwerke: " + rate(read) + " gelesen · " + rate(written) + " geschrieben");
            // Each GPU contributes "name percent", and the entries are joined with " · ".
            gpu.text(snapshot.gpus().isEmpty() ? "Grafik: keine Karte, die ihre Auslastung nennt"
                    : "Grafik: " + String.join(" · ", snapshot.gpus().stream()
                            .map(g -> g.name() + " " + SystemReport.percent(g.load())).toList()));
            // toHours is not wrapped at 24, so an uptime of 90061000 ms shows as "25:01:01".
            java.time.Duration up = java.time.Duration.ofMillis(jvm.uptimeMillis());
            uptime.text(String.format("Server läuft seit %d:%02d:%02d",
                    up.toHours(), up.toMinutesPart(), up.toSecondsPart()));
            notes.text(String.join(" ", snapshot.notes()));
        };

        // The operating system and Java labels are read from system properties once, when the tab
        // is built; render never updates them.
        Box content = Box.vertical(
                new Label(System.getProperty("os.name") + " " + System.getProperty("os.version")
                        + " (" + System.getProperty("os.arch") + ")").variant("strong"),
                new Label("Java " + System.getProperty("java.version") + " · "
                        + Runtime.getRuntime().availableProcessors() + " Prozessorkerne").variant("muted"),
                new Label("Prozessor").variant("heading"),
                cpuText, cpu,
                new Label("Arbeitsspeicher").variant("heading"),
                memoryText, memory,
                new Label("Verlauf (10 Minuten): Prozessor und Arbeitsspeicher").variant("muted"),
                chart,
                new Label("Synapse-Server (Java-Heap)").variant("heading"),
                heapText, heap,
                new Label("Durchsatz").variant("heading"),
                net, disk, gpu,
                uptime, notes)
                .gap(6).testId("sysinfo-overview");
        // The key "overview" is the one open passes to show first.
        return new Tab("overview", tabButton("bar-chart", "Übersicht", "overview"), content, render);
    }

    // ── Prozessor ──────────────────────────────────────────────────────────

    private Tab processor(SystemMonitor monitor) {
        // Shows total load, core count, an optional one-minute load average and the server's own
        // CPU share, rebuilt on every render.
        Label summary = new Label().variant("strong").testId("sysinfo-cpu-summary");
        Canvas chart = chart("sysinfo-cpu-chart");
        DataTable cores = new DataTable("Kern", "Auslastung").height(380)
                .empty("Dieses System nennt die Auslastung der einzelnen Kerne nicht.")
                .testId("sysinfo-cores");

        java.util.function.Consumer<SystemSnapshot> render = snapshot -> {
            SystemSnapshot.Cpu proc = snapshot.cpu();
            summary.text("Gesamt " + SystemReport.percent(proc.load()) + " · " + proc.logical() + " Kerne"
                    + (proc.loadAverage() >= 0
                            ? String.format(Locale.GERMAN, " · Systemlast (1 min) %.2f", proc.loadAverage()) : "")
                    + String.format(Locale.GERMAN, " · Synapse-Server %.0f %% eines Kerns", snapshot.jvm().cpu()));
            draw(chart, 1.0, series(monitor.history(), SystemSnapshot.Point::cpu, "var(--syn-primary)"));
            List<DataTable.Row> rows = new ArrayList<>();
            // The core index is both the row key and the label, so row i always stands for "Kern
            // i"; bar column 1 is the load column.
            for (int i = 0; i < proc.cores().size(); i++) {
                double load = proc.cores().get(i);
                rows.add(DataTable.Row.of(Integer.toString(i), "Kern " + i, SystemReport.percent(load))
                        .bar(1, new DataTable.Bar(load, SystemReport.percent(load))));
            }
            // Replacing all rows each render means a changed core count simply yields a longer or
            // shorter table.
            cores.rows(rows);
        };

        Box content = Box.vertical(summary, new Label("Verlauf (10 Minuten)").variant("muted"), chart,
                new Label("Kerne").variant("heading"), cores)
                .gap(6).testId("sysinfo-processor");
        return new Tab("cpu", tabButton("memory", "Prozessor", "cpu"), content, render);
    }

    // ── Arbeitsspeicher & Datenträger ──────────────────────────────────────

    private Tab memory() {
        Label ramText = new Label().testId("sysinfo-ram-text");
        ProgressBar ram = new ProgressBar(0).testId("sysinfo-ram");
        Label swapText = new Label().testId("sysinfo-swap-text");
        ProgressBar swap = new ProgressBar(0).testId("sysinfo-swap");
        Label jvmText = new Label().variant("muted").testId("sysinfo-jvm-text");
        DataTable disks = new DataTable("Datenträger", "Typ", "Größe", "Belegt", "Frei").height(190)
                .empty("Keine Datenträger gefunden.").testId("sysinfo-disks");
        DataTable io = new DataTable("Laufwerk", "Lesen/s", "Schreiben/s", "Aktiv").height(150)
                .empty("Dieses System nennt die Aktivität der Laufwerke nicht.").testId("sysinfo-disk-io");

        // Fills memory, swap, JVM memory and two tables from one snapshot; nothing here reads the
        // history.
        java.util.function.Consumer<SystemSnapshot> render = snapshot -> {
            SystemSnapshot.Memory mem = snapshot.memory();
            ramText.text("Arbeitsspeicher: " + Format.size(mem.used()) + " von " + Format.size(mem.total())
                    + " belegt (" + SystemReport.percent(mem.fraction()) + ")");
            ram.value(percent(mem.fraction()));
            // A swap total of zero or less means no swap, so both the label and the bar avoid
            // dividing by it.
            swapText.text(mem.swapTotal() <= 0 ? "Auslagerung: keine"
                    : "Auslagerung: " + Format.size(mem.swapUsed()) + " von " + Format.size(mem.swapTotal()));
            swap.value(mem.swapTotal() <= 0 ? 0 : (int) (mem.swapUsed() * 100 / mem.swapTotal()));

            SystemSnapshot.Jvm jvm = snapshot.jvm();
            // The resident-memory part is appended only when the value is positive, otherwise it
            // is left out.
            jvmText.text("Synapse-Server: Heap " + Format.size(jvm.heapUsed()) + " von " + Format.size(jvm.heapMax())
                    + " · außerhalb des Heaps " + Format.size(jvm.nonHeapUsed())
                    + (jvm.residentMemory() > 0 ? " · im Arbeitsspeicher " + Format.size(jvm.residentMemory()) : ""));

            List<DataTable.Row> rows = new ArrayList<>();
            for (SystemSnapshot.Disk disk : snapshot.disks()) {
                // The name serves as row key and first cell; the bar in column 3 ("Belegt") uses
                // the used fraction and is labelled with the used size.
                rows.add(DataTable.Row.of(disk.name(), disk.name(), disk.type(),
                        Format.size(disk.total()), SystemReport.percent(disk.fraction()), Format.size(disk.free()))
                        .bar(3, new DataTable.Bar(disk.fraction(), Format.size(disk.used())))
                        .style(disk.fraction() > 0.95 ? "danger" : ""));
            }
            disks.rows(rows);
            List<DataTable.Row> ioRows = new ArrayList<>();
            for (SystemSnapshot.DiskIo drive : snapshot.diskIo()) {
                DataTable.Row row = DataTable.Row.of(drive.name(), drive.name(),
                        rate(drive.readPerSecond()), rate(drive.writePerSecond()),
                        SystemReport.percent(drive.busy()));
                // A negative busy value gets no bar, only the cell text from SystemReport.percent.
                ioRows.add(drive.busy() < 0 ? row
                        : row.bar(3, new DataTable.Bar(drive.busy(), SystemReport.percent(drive.busy()))));
            }
            io.rows(ioRows);
        };

        Box content = Box.vertical(
                new Label("Speicher").variant("heading"),
                ramText, ram, swapText, swap, jvmText,
                new Label("Datenträger").variant("heading"),
                disks,
                new Label("Aktivität der Laufwerke").variant("heading"),
                io)
                .gap(6).testId("sysinfo-storage");
        return new Tab("memory", tabButton("storage", "Speicher", "memory"), content, render);
    }

    // ── Netzwerk ───────────────────────────────────────────────────────────

    private Tab network(SystemMonitor monitor) {
        Label summary = new Label().variant("strong").testId("sysinfo-net-summary");
        Label scale = new Label().variant("muted").testId("sysinfo-net-scale");
        Canvas chart = chart("sysinfo-net-chart");
        DataTable table = new DataTable("Schnittstelle", "Empfangen/s", "Gesendet/s", "Verbindung").height(300)
                .empty("Dieses System nennt den Durchsatz der Netzwerkkarten nicht.").testId("sysinfo-net");

        // Shows summed rates, a chart with a shared scale and one row per interface.
        java.util.function.Consumer<SystemSnapshot> render = snapshot -> {
            long received = snapshot.network().stream().mapToLong(SystemSnapshot.NetIf::receivedPerSecond).sum();
            long sent = snapshot.network().stream().mapToLong(SystemSnapshot.NetIf::sentPerSecond).sum();
            summary.text("Empfangen " + rate(received) + " · Gesendet " + rate(sent));
            // Die Netzkurven teilen sich eine Skala; sie richtet sich am in diesem Verlauf
            // erreichten Höchstwert aus, damit beide Richtungen vergleichbar bleiben.
            List<SystemSnapshot.Point> history = monitor.history();
            // The scale never drops below 1024 bytes per second; for example, a peak of 5000 in
            // received or sent gives top 5000, while a quiet or empty history gives 1024.
            double top = Math.max(1024L,
                    history.stream().mapToLong(point -> Math.max(point.received(), point.sent())).max().orElse(0));
            // The label states the rate at the top edge so the curves can be read in absolute
            // terms.
            scale.text("Verlauf (10 Minuten), oberer Rand = " + rate((long) top)
                    + " – Empfangen und Gesendet");
            draw(chart, top,
                    series(history, point -> point.received(), "var(--syn-primary)"),
                    series(history, point -> point.sent(), "var(--syn-tertiary)"));
            List<DataTable.Row> rows = new ArrayList<>();
            for (SystemSnapshot.NetIf net : snapshot.network()) {
                // An interface with zero traffic both ways is shown muted; its row stays in the
                // table.
                boolean quiet = net.receivedPerSecond() == 0 && net.sentPerSecond() == 0;
                rows.add(DataTable.Row.of(net.name(), net.name(), rate(net.receivedPerSecond()),
                        rate(net.sentPerSecond()), SystemReport.link(net.linkBitsPerSecond()))
                        .style(quiet ? "muted" : ""));
            }
            table.rows(rows);
        };

        Box content = Box.vertical(summary, scale, chart,
                new Label("Netzwerkkarten").variant("heading"), table)
                .gap(6).testId("sysinfo-network");
        return new Tab("net", tabButton("lan", "Netzwerk", "net"), content, render);
    }

    // ── Grafik ─────────────────────────────────────────────────────────────

    private Tab graphics(SystemMonitor monitor) {
        // The chart plots the Point.gpu value from the history on a 0 to 1 scale; the table lists
        // each card from the current snapshot.
        Canvas chart = chart("sysinfo-gpu-chart");
        DataTable table = new DataTable("Grafikkarte", "Auslastung", "Speicher", "Temperatur", "Leistung")
                .height(220)
                .empty("Keine Grafikkarte, die ihre Auslastung nennt (NVIDIA: nvidia-smi; "
                        + "Windows: Leistungszähler; Linux mit AMD: /sys/class/drm).")
                .testId("sysinfo-gpus");

        java.util.function.Consumer<SystemSnapshot> render = snapshot -> {
            // Der Verlauf zeigt die am stärksten ausgelastete Karte.
            draw(chart, 1.0, series(monitor.history(), SystemSnapshot.Point::gpu, "var(--syn-primary)"));
            List<DataTable.Row> rows = new ArrayList<>();
            // Cards have no key of their own here, so the running index in snapshot order becomes
            // the row key.
            int index = 0;
            for (SystemSnapshot.Gpu gpu : snapshot.gpus()) {
                // The total is appended only when it is positive, so with an unknown total just
                // the used size is shown.
                String memory = Format.size(gpu.memoryUsed())
                        + (gpu.memoryTotal() > 0 ? " von " + Format.size(gpu.memoryTotal()) : "");
                DataTable.Row row = DataTable.Row.of(Integer.toString(index++), gpu.name(),
                        SystemReport.percent(gpu.load()), memory,
                        Double.isNaN(gpu.temperature()) ? "–"
                                : String.format(Locale.GERMAN, "%.0f °C", gpu.temperature()),
                        Double.isNaN(gpu.watts()) ? "–"
                                : String.format(Locale.GERMAN, "%.0f W", gpu.watts()));
                // A negative load gets no bar; the memory bar also needs a positive total, which
                // keeps the division below from using zero.
                if (gpu.load() >= 0) {
                    row = row.bar(1, new DataTable.Bar(gpu.load(), SystemReport.percent(gpu.load())));
                }
                if (gpu.memoryTotal() > 0) {
                    row = row.bar(2, new DataTable.Bar((double) gpu.memoryUsed() / gpu.memoryTotal(), memory));
                }
                rows.add(row);
            }
            table.rows(rows);
        };

        Box content = Box.vertical(new Label("Grafikkarten").variant("heading"), table,
                new Label("Verlauf (10 Minuten): die am stärksten ausgelastete Karte").variant("muted"), chart)
                .gap(6).testId("sysinfo-graphics");
        return new Tab("gpu", tabButton("monitor", "Grafik", "gpu"), content, render);
    }

    // ── Prozesse ───────────────────────────────────────────────────────────

    private Tab processes(boolean allowed) {
        // The button is built before the check, so the tab key "ps" and its button look the same
        // with or without the permission.
        Button button = tabButton("computer", "Prozesse", "ps");
        if (!allowed) {
            // Ohne das Recht zeigt das Register nur einen Hinweis statt der Liste.
            Box content = Box.vertical(
                    new Label("Prozesse des Rechners").variant("heading"),
                    new Label("Welche Programme auf dem Rechner laufen, sehen nur Benutzer mit dem "
                            + "Recht „Prozesse des Hostsystems sehen“ (system/host-processes). Ein "
                            + "Administrator vergibt es unter Benutzer → Rollen & Rechte.")
                            .variant("muted").testId("sysinfo-ps-denied"))
                    .gap(6).testId("sysinfo-host-processes");
            // Without the permission, render does nothing, so snapshots never reach this tab.
            return new Tab("ps", button, content, snapshot -> { });
        }

        TextField filter = Forms.field("Filter (Name, Benutzer, PID)", "", "sysinfo-ps-filter");
        Select sort = Forms.select("Sortierung", "cpu", "sysinfo-ps-sort",
                new Select.Entry("cpu", "Prozessor"),
                new Select.Entry("memory", "Speicher"),
                new Select.Entry("gpu", "Grafik"),
                new Select.Entry("name", "Name"));
        Label count = new Label().variant("muted").testId("sysinfo-ps-count");
        DataTable table = new DataTable("PID", "Prozess", "Benutzer", "CPU %", "Speicher", "GPU %", "Herkunft")
                .height(430).empty("Kein Prozess passt zum Filter.").testId("sysinfo-ps");

        // Remembers the snapshot this tab last rendered, so filter and sort changes can redraw
        // without waiting for the next measurement.
        SystemSnapshot[] shown = { null };
        java.util.function.Consumer<SystemSnapshot> render = snapshot -> {
            shown[0] = snapshot;
            // A null or blank filter matches everything; otherwise matching is case-insensitive in
            // the root locale.
            String needle = filter.value() == null ? "" : filter.value().trim().toLowerCase(Locale.ROOT);
            // A null selection falls back to "cpu". Memory, GPU and CPU sort descending, while
            // name sorts ascending on the lowercased name.
            java.util.Comparator<SystemSnapshot.HostProcess> order = switch (sort.value() == null ? "cpu"
                    : sort.value()) {
                case "memory" -> java.util.Comparator.<SystemSnapshot.HostProcess>comparingLong(
                        SystemSnapshot.HostProcess::memory).reversed();
                case "gpu" -> java.util.Comparator.<SystemSnapshot.HostProcess>comparingDouble(
                        SystemSnapshot.HostProcess::gpu).reversed();
                case "name" -> java.util.Comparator.comparing(
                        (SystemSnapshot.HostProcess process) -> process.name().toLowerCase(Locale.ROOT));
                default -> java.util.Comparator.<SystemSnapshot.HostProcess>comparingDouble(
                        SystemSnapshot.HostProcess::cpu).reversed();
            };
            // Name and user match as substrings, but the PID must match in full, so "12" finds PID
            // 12 and not PID 123.
            List<SystemSnapshot.HostProcess> matching = snapshot.processes().stream()
                    .filter(process -> needle.isEmpty()
                            || process.name().toLowerCase(Locale.ROOT).contains(needle)
                            || process.user().toLowerCase(Locale.ROOT).contains(needle)
                            || Long.toString(process.pid()).equals(needle))
                    .sorted(order).toList();
            // "100" meint hier einen voll ausgelasteten Kern (nicht den Anteil am ganzen
            // Rechner) – darum werden die Balken durch die Kernzahl geteilt.
            int cores = Math.max(1, snapshot.cpu().logical());
            // Only the first PROCESS_ROWS matches become rows, but the totals below are taken from
            // every match.
            List<DataTable.Row> rows = new ArrayList<>();
            for (SystemSnapshot.HostProcess process : matching.stream().limit(PROCESS_ROWS).toList()) {
                DataTable.Row row = DataTable.Row.of(Long.toString(process.pid()),
                        Long.toString(process.pid()), process.name(), process.user(),
                        SystemReport.number(process.cpu()),
                        process.memory() < 0 ? "–" : Format.size(process.memory()),
                        SystemReport.number(process.gpu()), SystemReport.origin(process.origin()));
                // The bar sits in column 3 ("CPU %"); for example, 200 on 8 logical cores gives
                // 200 / 100 / 8 = 0.25. A negative CPU value gets no bar.
                if (process.cpu() >= 0) {
                    row = row.bar(3, new DataTable.Bar(process.cpu() / 100.0 / cores,
                            SystemReport.number(process.cpu())));
                }
                // Processes with a non-empty origin are shown in bold.
                rows.add(process.origin().isEmpty() ? row : row.style("strong"));
            }
            table.rows(rows);
            // Negative memory and CPU values count as zero in the totals, so they do not lower the
            // sums.
            long memory = matching.stream().mapToLong(process -> Math.max(0, process.memory())).sum();
            double cpu = matching.stream().mapToDouble(process -> Math.max(0, process.cpu())).sum();
            // The notice about the first PROCESS_ROWS appears only when more processes match than
            // are shown.
            count.text(matching.size() + " Prozesse" + (matching.size() > PROCESS_ROWS
                    ? " (gezeigt: die ersten " + PROCESS_ROWS + ")" : "")
                    + String.format(Locale.GERMAN, " · zusammen %.0f %% eines Kerns · ", cpu)
                    + Format.size(memory) + " · CPU %: 100 = ein Kern voll ausgelastet,"
                    + " Balken = Anteil am ganzen Rechner");
        };
        // Does nothing before the first render, since there is then no snapshot to filter.
        Runnable again = () -> {
            if (shown[0] != null) {
                render.accept(shown[0]);
            }
        };
        filter.onInput(event -> {
            filter.value(event.value()); // eingegebenen Wert übernehmen, bevor neu gefiltert wird
            again.run();
        }, 200);
        // A sort change redraws from the stored snapshot, just as the filter input does.
        sort.onChange(event -> again.run());

        Box content = Box.vertical(
                Box.horizontal(filter, sort).gap(8).align("end").testId("sysinfo-ps-controls"),
                table, count)
                .gap(6).testId("sysinfo-host-processes");
        return new Tab("ps", button, content, render);
    }

    // ── Synapse ────────────────────────────────────────────────────────────

    private Tab synapse() {
        Label summary = new Label().variant("strong").testId("sysinfo-syn-summary");
        DataTable table = new DataTable("PID", "Prozess oder Teil des Servers", "Art", "Besitzer",
                "CPU %", "Anforderung/s", "Threads").height(430)
                .empty("Noch keine Werte.").testId("sysinfo-syn");

        // Builds the Synapse summary and one row per usage entry from the snapshot, rebuilt in
        // full each time.
        java.util.function.Consumer<SystemSnapshot> render = snapshot -> {
            SystemSnapshot.Jvm jvm = snapshot.jvm();
            summary.text(String.format(Locale.GERMAN, "Synapse-Server: %.0f %% eines Kerns", jvm.cpu())
                    + " · Heap " + Format.size(jvm.heapUsed()) + " von " + Format.size(jvm.heapMax())
                    + " · " + jvm.threads() + " Threads"
                    + String.format(Locale.GERMAN, " · Speicherbereinigung %.1f %% der Zeit",
                            jvm.gcPercent()));
            List<DataTable.Row> rows = new ArrayList<>();
            // Declared inside render, so the numbering starts again at part-0 on every render and
            // keys stay stable while the order of entries does.
            int part = 0;
            for (SystemSnapshot.SynUsage usage : snapshot.synapse()) {
                // Prozesse haben eine PID als Schlüssel; Teile des Servers bekommen laufende Nummern.
                String id = usage.pid() > 0 ? Integer.toString(usage.pid()) : "part-" + part++;
                // The PID cell shows a dash for entries without a positive PID; a negative
                // allocation rate and a thread count of zero also show as dashes.
                DataTable.Row row = DataTable.Row.of(id,
                        usage.pid() > 0 ? Integer.toString(usage.pid()) : "–",
                        usage.name(), kind(usage.kind()), usage.owner(),
                        SystemReport.number(usage.cpu()),
                        usage.allocatedPerSecond() < 0 ? "–" : rate(usage.allocatedPerSecond()),
                        usage.threads() == 0 ? "–" : Integer.toString(usage.threads()));
                if (usage.cpu() >= 0) {
                    // Divided only by 100, not by the core count, so 100 means one full core, as
                    // the label below states.
                    row = row.bar(4, new DataTable.Bar(usage.cpu() / 100.0, SystemReport.number(usage.cpu())));
                }
                // Teile des Servers ohne PID erscheinen gedämpft.
                rows.add(usage.pid() > 0 ? row : row.style("muted"));
            }
            table.rows(rows);
        };

        Box content = Box.vertical(summary, table,
                new Label("CPU %: 100 = ein Kern voll ausgelastet (der Balken ist dann voll). "
                        + "Alle Prozesse in Synapse teilen sich den Speicher des Servers (Heap); "
                        + "„Anforderung/s“ ist, wie viel Speicher ein Prozess je Sekunde neu anfordert"
                        + " – das macht der Speicherbereinigung Arbeit. Programme mit Fenster haben "
                        + "keinen eigenen Thread: Ihre Arbeit zählt unter „Oberfläche (Sitzungen der "
                        + "Benutzer)“.")
                        .variant("muted"))
                .gap(6).testId("sysinfo-synapse");
        return new Tab("syn", tabButton("account-tree", "Synapse", "syn"), content, render);
    }

    /**
     * Translates the known upper-case kind codes into German labels; any other code is shown as it
     * is.
     */
    private static String kind(String kind) {
        return switch (kind) {
            case "KERN" -> "Kern";
            case "APP" -> "Programm";
            case "JOB" -> "Auftrag";
            case "SERVICE" -> "Dienst";
            case "JVM" -> "Java";
            default -> kind;
        };
    }

    // ── Diagramme ──────────────────────────────────────────────────────────

    /** Eine Kurve: die Zahlen und ihre Farbe aus dem Farbthema. */
    private record Series(double[] values, String color) {
    }

    /**
     * Gives one value per history point, in history order; draw puts the last of them at the right
     * edge.
     */
    private static Series series(List<SystemSnapshot.Point> history,
            java.util.function.ToDoubleFunction<SystemSnapshot.Point> value, String color) {
        return new Series(history.stream().mapToDouble(value).toArray(), color);
    }

    /** Eine Leinwand in Diagrammgröße, die ihre Kachel ausfüllt. */
    private static Canvas chart(String testId) {
        // Every chart shares the same design size, so draw can use CHART_WIDTH and CHART_HEIGHT
        // for all of them.
        return new Canvas(CHART_WIDTH, CHART_HEIGHT).fit("stretch").testId(testId);
    }

    /**
     * Zeichnet die Kurven auf die Leinwand. Skaliert auf {@code top} als Höchstwert – fehlt
     * der Verlauf, bleibt das Diagramm eine leere Skala mit den drei Zwischenlinien.
     * Vergangenheit links, Gegenwart als letzter Punkt am rechten Rand.
     */
    private static void draw(Canvas chart, double top, Series... series) {
        // Abstand zweier Messpunkte: 300 Punkte über die ganze Breite.
        double stretch = CHART_WIDTH / 299d;
        // The frame is inset by half a unit so the 1.0-wide stroke stays inside the canvas; three
        // grid lines follow at the quarter heights.
        chart.paint(canvas -> {
            canvas.noFill().stroke("var(--syn-outline-variant)", 1.0)
                    .rect(0.5, 0.5, CHART_WIDTH - 1, CHART_HEIGHT - 1);
            for (int quarter = 1; quarter < 4; quarter++) {
                // The quarters 27.5, 55 and 82.5 round to 28, 55 and 83, and the lines are drawn
                // at those values plus 0.5.
                double y = Math.round(CHART_HEIGHT * quarter / 4.0) + 0.5;
                canvas.line(0, y, CHART_WIDTH, y);
            }
            for (Series line : series) {
                // A series with fewer than two values draws no line, since a polyline needs at
                // least two points.
                int count = line.values().length;
                if (count < 2) {
                    continue;
                }
                // The array alternates x and y, so point i uses the slots 2i and 2i+1.
                double[] points = new double[count * 2];
                for (int i = 0; i < count; i++) {
                    // A value at or above top maps to 1 and a negative one to 0; a top of zero or
                    // less flattens every value to 0 rather than dividing by it.
                    double share = top <= 0 ? 0 : Math.max(0, Math.min(1, line.values()[i] / top));
                    // Der letzte Messpunkt endet am rechten Rand, auch wenn der Verlauf
                    // noch nicht voll ist – das Diagramm wächst nach und nach.
                    points[i * 2] = CHART_WIDTH - (count - 1 - i) * stretch;
                    // A share of 1 maps to y = 2 and a share of 0 to y = 108, keeping a 2-unit
                    // margin at the top and bottom edges.
                    points[i * 2 + 1] = 2 + (CHART_HEIGHT - 4) * (1 - share);
                }
                canvas.noFill().round(true).stroke(line.color(), 2.0).polyline(false, points);
            }
        });
    }

    /**
     * Clamps a fraction into a 0 to 100 integer; for example, 0.456 gives 46, 1.3 gives 100, and a
     * negative or NaN fraction gives 0.
     */
    private static int percent(double fraction) {
        return fraction < 0 || Double.isNaN(fraction) ? 0
                : (int) Math.round(Math.min(1.0, fraction) * 100);
    }

    /**
     * Negative rates are shown as zero before formatting, and the suffix "/s" is appended.
     */
    private static String rate(long bytesPerSecond) {
        return Format.size(Math.max(0, bytesPerSecond)) + "/s";
    }

    /** Ein Register: Schalter, Inhalt und das Nachziehen der Werte. */
    private record Tab(String key, Button button, Component content,
                       java.util.function.Consumer<SystemSnapshot> render) {
    }
}
