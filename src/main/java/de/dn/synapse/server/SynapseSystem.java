package de.dn.synapse.server;

import de.dn.synapse.dev.AgentThreads;
import de.dn.synapse.dev.AiAssistant;
import de.dn.synapse.dev.ChatHistory;
import de.dn.synapse.dev.WebTools;
import de.dn.synapse.dev.Workspace;
import de.dn.synapse.host.HostShell;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.kernel.RestartPolicy;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.module.ModuleManager;
import de.dn.synapse.monitor.SystemMonitor;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.security.Journal;
import de.dn.synapse.security.Security;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.station.RemoteStations;
import de.dn.synapse.station.StationManager;
import de.dn.synapse.vfs.TransferMonitor;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsType;
import de.dn.synapse.vfs.drivers.FtpDriver;
import de.dn.synapse.vfs.drivers.HttpDriver;
import de.dn.synapse.vfs.drivers.ImageDriver;
import de.dn.synapse.vfs.drivers.LocalDriver;
import de.dn.synapse.vfs.drivers.NfsDriver;
import de.dn.synapse.vfs.drivers.S3Driver;
import de.dn.synapse.vfs.drivers.SftpDriver;
import de.dn.synapse.vfs.drivers.SmbDriver;
import de.dn.synapse.vfs.drivers.SystemDriver;
import de.dn.synapse.vfs.drivers.WebDavDriver;
import de.dn.synapse.vfs.hostdrive.HostDriveService;
import de.dn.synapse.web.MediaFiles;
import de.dn.synapse.web.WebProxyService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der vollständig verdrahtete Synapse-Kern: Kernel, Dienste, Module,
 * Stationen und Laufwerke.
 */
public final class SynapseSystem {

    private static final Logger log = LoggerFactory.getLogger(SynapseSystem.class);

    private final Kernel kernel;
    private final ModuleManager modules;
    private final StationManager stations;
    private final Workspace workspace;
    private final Vfs vfs;
    private Runnable unbindShell = () -> {
    };

    /**
     * The order below matters: system devices before the modules, and the web proxy after them.
     * Vfs and ModuleManager become extensions only once their setup is done.
     */
    private SynapseSystem(Kernel kernel) {
        this.kernel = kernel;
        Registry registry = kernel.registry();

        // Systemvorgaben: Anmeldung per Kennwort, Desktop nur auf 127.0.0.1:8470.
        // Vorhandene Werte bleiben.
        registry.putIfAbsent("system/login/mode", "password");
        registry.putIfAbsent("system/login/autoUser", "");
        registry.putIfAbsent("system/desktop/bindAddress", "127.0.0.1");
        registry.putIfAbsent("system/desktop/port", OsServer.DEFAULT_PORT);

        // Firewall-Anbindung des Rechners.
        kernel.extend(Firewall.class, new Firewall(registry, kernel.home()));

        // Gemeinsamer Zustand des Webbrowsers: der Medienordner wird gesetzt,
        // sobald das Vfs steht, der Webproxy wird erst am Ende registriert.
        WebProxyService.State browser = new WebProxyService.State();

        stations = new StationManager(registry);
        // Die Projekte werden erst in start() wieder angemeldet.
        workspace = new Workspace(kernel);
        kernel.extend(StationManager.class, stations);
        // Systemmonitor über die Prozesse des Kernels.
        kernel.extend(SystemMonitor.class, new SystemMonitor(kernel.processes()));
        // Zugriff auf entfernte Stationen.
        kernel.extend(RemoteStations.class, new RemoteStations(kernel));
        kernel.extend(Workspace.class, workspace);
        // Der KI-Assistent: Chat und Agenten hängen an seinem Sprachmodell.
        AiAssistant ai = new AiAssistant(registry);
        kernel.extend(AiAssistant.class, ai);
        // Agenten-Threads rufen das Modell über den Arbeitspool des Kernels auf.
        AgentThreads agentThreads = new AgentThreads(workspace, (AgentThreads.RecordingModel) ai::chat, kernel.workers());
        agentThreads.contextLimit(ai::contextTokens);
        // Internet-Zugang der Agenten.
        WebTools web = new WebTools(registry);
        kernel.extend(WebTools.class, web);
        agentThreads.web(web);
        agentThreads.importChats(new ChatHistory(workspace.root()));
        kernel.extend(AgentThreads.class, agentThreads);

        vfs = new Vfs(registry, kernel.home());
        for (VfsType t : List.of(LocalDriver.TYPE, ImageDriver.TYPE, SftpDriver.TYPE,
                FtpDriver.TYPE, SmbDriver.TYPE, NfsDriver.TYPE, WebDavDriver.TYPE,
                S3Driver.TYPE, HttpDriver.TYPE, SystemDriver.TYPE)) {
            vfs.register(t);
        }
        // This runs only after every driver type above is registered.
        vfs.ensureDefault();
        // Laufwerksereignisse an die Hooks des Kernels melden.
        vfs.hooks(kernel.hooks());
        Security.install(kernel);
        // Ältere Installationen in die neue Ordnerstruktur umziehen.
        try {
            // A failed migration is only logged. Startup continues, and the projects drive and
            // homes below are still ensured.
            for (String zeile : vfs.migrateLayout(layoutOwner(registry))) {
                log.info("Dateien: {}", zeile);
            }
        } catch (IOException e) {
            log.error("Dateien: Umzug in die neue Ordnerstruktur fehlgeschlagen", e);
        }
        // Projekt-Laufwerk anlegen, falls es fehlt.
        vfs.ensureProjectsDrive();
        // Home-Laufwerk für jeden vorhandenen Benutzer.
        for (String uname : registry.folders("users")) {
            // This covers only users already present under "users" at construction time.
            vfs.ensureHome(uname);
        }
        // Systemgeräte vor den Modulen registrieren.
        SystemDevices.install(kernel, vfs.devices());

        // Der Transfer-Monitor überwacht den Datenverkehr zu den Laufwerken;
        // die Taskleiste zeigt dafür ein Symbol.
        TransferMonitor transfers = new TransferMonitor();
        kernel.extend(TransferMonitor.class, transfers);
        kernel.processes().register(new ServiceDefinition("transfers",
                "Überwacht den Datenverkehr zu den Laufwerken (Symbol in der Taskleiste)",
                () -> transfers, true, RestartPolicy.ON_FAILURE));

        // Vfs is published as a kernel extension only here, after migration, devices and the
        // transfer monitor are in place.
        kernel.extend(Vfs.class, vfs);

        // Medienordner des Webbrowsers über die Laufwerke.
        browser.media(new MediaFiles(vfs));

        // Die Laufwerke von Synapse als Laufwerk des Rechners; nur unter
        // Windows aktiviert.
        kernel.registry().putIfAbsent("system/hostdrive/mountpoint", HostDriveService.defaultMountpoint());
        // The service is registered on every platform but enabled only on Windows. NEVER means no
        // restart after it ends.
        kernel.processes().register(new ServiceDefinition("laufwerk",
                "Die Laufwerke von Synapse als Laufwerk des Rechners (Windows: A: über WinFsp)",
                () -> new HostDriveService(vfs, kernel.home()),
                HostShell.isWindows(), RestartPolicy.NEVER));

        modules = new ModuleManager(kernel);
        kernel.extend(ModuleManager.class, modules);
        // Modules boot with every extension above available, but before WebProxyService.State and
        // the "webproxy" service exist.
        modules.boot();

        // Webproxy erst nach den Modulen registrieren.
        kernel.extend(WebProxyService.State.class, browser);
        WebProxyService.defaults(registry);
        kernel.processes().register(new ServiceDefinition("webproxy",
                "Web-Proxy: holt die Seiten für den Webbrowser",
                () -> new WebProxyService(browser),
                true, RestartPolicy.ON_FAILURE));
    }

    /**
     * Besitzer für den Umzug in die neue Ordnerstruktur: der erste markierte
     * Admin, sonst der erste Benutzer, sonst {@code admin}.
     */
    static String layoutOwner(Registry registry) {
        // The result is the first marked admin, otherwise the first folder under "users" in the
        // order the registry returns it. "admin" is used only when neither exists.
        List<String> admins = Admins.marked(registry);
        if (!admins.isEmpty()) {
            return admins.get(0);
        }
        List<String> users = registry.folders("users");
        return users.isEmpty() ? "admin" : users.get(0);
    }

    /** Baut das System, ohne es zu starten. */
    public static SynapseSystem create(Path home, Registry registry, ScheduledExecutorService workers) {
        // The returned system is built but inert until start() is called.
        return new SynapseSystem(new Kernel(home, registry, workers));
    }

    /**
     * Nimmt das System in Betrieb: bindet die Befehlsschnittstelle und den
     * Dienst "stations" an den Bus, meldet die Projekte an und startet die Prozesse.
     */
    public SynapseSystem start() {
        Runnable unbindRemoteShell = CommandShell.bindRemoteShell(kernel);
        // Any other topic throws, so the caller of "stations" gets an IllegalArgumentException
        // naming the known topic.
        Runnable unbindStations = kernel.bus().bind("stations", msg -> {
            // Nur das Thema "list" ist bekannt.
            if (!"list".equals(msg.topic())) {
                throw new IllegalArgumentException(
                        "Unbekanntes Thema: " + msg.topic() + " (bekannt: list)");
            }
            return stations.describe();
        });
        // Both bindings are kept together so stop() releases the remote shell and "stations" in
        // one call.
        this.unbindShell = () -> {
            unbindRemoteShell.run();
            unbindStations.run();
        };
        // zuerst die Projekte wieder anmelden (ihre Threads), dann die Prozesse.
        workspace.bootInstalled();
        kernel.processes().boot();
        return this;
    }

    /** Fährt alles geordnet herunter: Prozesse, Module, Laufwerke, Bus, Arbeitspool, zuletzt das Journal. */
    public void stop() {
        // Processes stop first so nothing is still using modules or drives when those shut down.
        kernel.processes().shutdown();
        modules.stopAll();
        vfs.close();
        unbindShell.run();
        kernel.bus().shutdown();
        // shutdownNow interrupts running tasks and drops queued ones, so this executor cannot be
        // reused after stop().
        kernel.workers().shutdownNow();
        // Ganz zuletzt das Journal schließen: bis hierher wird noch protokolliert.
        kernel.extension(Journal.class).ifPresent(Journal::close);
    }

    public Kernel kernel() {
        return kernel;
    }

    public ModuleManager modules() {
        return modules;
    }

    public StationManager stations() {
        return stations;
    }

    public Workspace workspace() {
        return workspace;
    }
}
