/*
 * Boots the desktop process. main waits for a predecessor, may hand off to CoreBoot, and then
 * builds the home directory, registry, scheduler, user store, display manager, control server and
 * SynapseSystem, wiring stations and displays to each other before building and starting the JSD
 * web server. Settings come from a command-line flag first, then an environment variable, then a
 * registry value, then a constant. The stop, shutdown and restart runnables share one
 * AtomicBoolean so that teardown happens once; shutdown and restart each run on their own
 * non-daemon thread after an 800 ms delay. Components are published through kernel().extend, and
 * services are registered with processes().register before system.start().
 */
package de.dn.synapse.server;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.core.Jsd;
import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.jsd.core.resolver.CookieSessionResolver;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.kernel.RestartPolicy;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.notify.Notifications;
import de.dn.synapse.protocol.OsHome;
import de.dn.synapse.security.Accounts;
import de.dn.synapse.security.Journal;
import de.dn.synapse.security.SecondFactorScreen;
import de.dn.synapse.security.SecurityStore;
import de.dn.synapse.security.tls.TlsManager;
import de.dn.synapse.security.tls.TlsService;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplaySettingsStore;
import de.dn.synapse.server.publicdesk.PublicPages;
import de.dn.synapse.server.publicdesk.PublicSite;
import de.dn.synapse.server.viewer.ControlServer;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.station.RemoteStations;
import de.dn.synapse.store.Store;
import de.dn.synapse.store.StoreService;
import de.dn.synapse.update.IdleTracker;
import de.dn.synapse.update.UpdateService;
import de.dn.synapse.update.Updater;
import de.dn.synapse.vfs.TransferMonitor;
import de.dn.synapse.web.ClientLibraries;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Einstiegspunkt des Synapse-Desktops.
 */
public final class OsServer {

	private static final Logger log = LoggerFactory.getLogger(OsServer.class);

	/**
	 * Used only when neither --port, SYNAPSE_PORT nor the registry key system/desktop/port
	 * supplies a value.
	 */
	public static final int DEFAULT_PORT = 8470;

	private OsServer() {
	}

	/**
	 * Startet den Desktop.
	 */
	public static void main(String[] args) throws IOException, GeneralSecurityException {
		// This runs before any store is opened or port is bound: after Restart.relaunch, the
		// previous process may still be running, so this blocks for up to 20 seconds until it
		// exits.
		Restart.awaitPredecessor();
		// If CoreBoot takes over the arguments, it returns true and nothing of the desktop is
		// started.
		if (CoreBoot.delegate(args)) {
			return;
		}
		Path home = OsHome.directory();
		Files.createDirectories(home);
		log.info("Synapse home: {}", home);

		Registry registry = new Registry(home.resolve("registry.json"));
		// Precedence example: with --port 9000, SYNAPSE_PORT=9100 and registry value 9200 the port
		// is 9000; without the flag it is 9100; with none of them it is 8470. A non-numeric flag
		// or variable throws NumberFormatException and aborts startup.
		int port = intArg(args, "--port", envInt("SYNAPSE_PORT", registry.getInt("system/desktop/port", DEFAULT_PORT)));
		// Defaults to 0, which is handed to control.start; the port actually bound is read back
		// from that call and published.
		int controlPort = intArg(args, "--control-port", 0);

		// Two threads, both named synapse-scheduler and both daemons, so scheduled tasks never
		// keep the JVM alive; stop calls shutdownNow on this pool last.
		ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory() {
			public Thread newThread(Runnable task) {
				Thread thread = new Thread(task, "synapse-scheduler");
				thread.setDaemon(true);
				return thread;
			}
		});

		SqliteUserStore users = new SqliteUserStore(home.resolve("users.sqlite"));
		DisplayManager displays = new DisplayManager(new DisplaySettingsStore(home.resolve("display.json")));
		// 32 random bytes encoded as URL-safe Base64 without padding, which gives 43 characters;
		// the same token goes to the control server and is later published through OsHome together
		// with the bound control port.
		String controlToken = randomToken();
		ControlServer control = new ControlServer(displays, controlToken);
		SynapseSystem system = SynapseSystem.create(home, registry, scheduler);
		// Adresse, die ein Monitor fuer eine Station anzeigt; null, wenn es keine gibt.
		displays.stationUrls((station, width, height) -> {
			// The view mode is read on every call, so a changed mode shows up in the next computed
			// URL without re-registering this lambda.
			String mode = system.stations().viewMode();
			if (RemoteStations.isRemote(station)) {
				// Entfernte Geräte haben eine eigene Adresse.
				return system.kernel().require(RemoteStations.class).find(station)
						.filter(RemoteStations.Remote::viewable)
						.map(remote -> remote.url(mode)).orElse(null);
			}
			try {
				return system.stations().viewUrl(station, mode);
			} catch (IllegalArgumentException unknown) {
				// An unknown local station makes viewUrl throw; mapping that to null matches the
				// result for a remote station that is missing or not viewable.
				return null;
			}
		});
		// Jede Änderung an Stationen/Bildschirmen weiterreichen, damit verbundene Viewer neu zeichnen.
		system.stations().onChange(displays::refresh);
		// Displays are also refreshed when registry values under system/stations change, not only
		// on the station manager's own change events.
		registry.watch("system/stations", (path, value) -> displays.refresh());
		system.stations().describer(session -> {
			Object user = session.attributes().get("jsd.auth.user.id");
			// Sessions without a String user id get no description; an id that is no longer in the
			// user store shows as ?.
			if (!(user instanceof String userId)) {
				return null;
			}
			String name = users.findById(userId).map(User::username).orElse("?");
			return name + (displays.isMachineSession(session) ? " \u2013 Monitore dieses PCs" : " \u2013 Browser-Sitzung");
		});

		// One-element array, because the lambdas below are created before the server exists; until
		// start() fills it, stop skips the server and the Accounts supplier returns null.
		Jsd[] jsd = new Jsd[1];
		AtomicBoolean stopping = new AtomicBoolean();
		Runnable stop = () -> {
			// Only the first caller proceeds. The shutdown hook, shutdown and restart can all
			// reach stop, and without this guard a second run would close the stores again.
			if (!stopping.compareAndSet(false, true)) {
				return;
			}
			log.info("Stopping Synapse");
			// The published endpoint is withdrawn first; the web server stops after the system and
			// control server, and the scheduler goes last.
			OsHome.withdraw();
			system.stop();
			control.close();
			if (jsd[0] != null) {
				jsd[0].stop();
			}
			users.close();
			system.kernel().extension(Accounts.class).ifPresent(a -> a.store().close());
			scheduler.shutdownNow();
		};
		Runnable shutdown = () -> {
			// The viewer is told to quit at once; the exit follows 800 ms later on a separate
			// thread so that the caller can still send its response.
			displays.quitViewer();
			Thread exit = new Thread(() -> {
				try {
					TimeUnit.MILLISECONDS.sleep(800);
				} catch (InterruptedException ignored) {
					Thread.currentThread().interrupt();
				}
				stop.run();
				// System.exit also runs the shutdown hook, which calls stop again; the
				// AtomicBoolean turns that second call into a no-op.
				System.exit(0);
			}, "synapse-shutdown");
			// Non-daemon, so the JVM cannot end before this thread has run stop and exit.
			exit.setDaemon(false);
			exit.start();
		};
		// Als extra Thread, damit der aufrufende Dienst seine Antwort noch senden
		// kann, bevor er mitgenommen wird.
		Runnable restart = () -> {
			Thread again = new Thread(() -> {
				try {
					TimeUnit.MILLISECONDS.sleep(800);
				} catch (InterruptedException ignored) {
					Thread.currentThread().interrupt();
				}
				log.info("Restarting Synapse");
				try {
					stop.run();
				} catch (RuntimeException | Error e) {
					// Ein Fehler beim Abbau darf den Neustart nicht verhindern.
					log.warn("Stopping before the restart failed", e);
				}
				// Unter einem Startskript reicht der Exit-Code.
				if (Restart.byScript()) {
					System.exit(Restart.EXIT_CODE);
				}
				try {
					// Starts a new JVM with the same options, class path and arguments plus
					// -Dsynapse.waitFor set to this PID; if spawning fails, the error is logged
					// and the process still exits with 0.
					Restart.relaunch(args);
				} catch (IOException | RuntimeException e) {
					log.error("Could not start Synapse again", e);
				}
				System.exit(0);
			}, "synapse-restart");
			again.setDaemon(false);
			again.start();
		};
		// Registered before the web server starts, so that OsDesktop.initialiser and other kernel
		// users can look up OsServices.
		OsServices services = new OsServices(displays, users, scheduler, home, shutdown, restart, system.kernel());
		system.kernel().extend(OsServices.class, services);
		// Updates und Store als Dienste des Kernels.
		startUpdates(system.kernel(), registry, home, scheduler, restart);

		String bindAddress = bindAddress(registry);
		if (!bindAddress.equals("127.0.0.1") && !bindAddress.equals("localhost")) {
			log.warn("Desktop reachable from the network at {} - every device there gets a login screen", bindAddress);
		}

		SecurityStore securityStore = new SecurityStore(home.resolve("security.sqlite"));
		Accounts accounts = new Accounts(system.kernel(), users, securityStore,
				() -> jsd[0] == null ? null : jsd[0].sessions());
		system.kernel().extend(Accounts.class, accounts);
		// Zweiter Faktor bei der Anmeldung.
		Auth.useSecondFactor(new SecondFactorScreen(accounts));
		// HTTPS: Hauptport mit TLS, dazu optional ein lokaler HTTP-Port auf 127.0.0.1.
		TlsManager tls = new TlsManager(registry, home, CommandShell.vfs(system.kernel()));
		system.kernel().extend(TlsManager.class, tls);
		boolean https = tls.enabled();
		// With HTTPS, the main listener takes the TLS port and the configured desktop port goes to
		// TlsService instead; without HTTPS, localPort stays 0 and no extra listener is added.
		int mainPort = https ? tls.httpsPort() : port;
		int localPort = https ? tls.localPort() : 0;
		Jsd.Builder builder = Jsd.builder();
		if (https) {
			builder.sslContext(tls.sslContext());
			if (localPort > 0) {
				builder.extraHttpListener("127.0.0.1", localPort);
			}
		}
		system.kernel().processes().register(new ServiceDefinition("tls",
				"HTTPS: Umleitung von HTTP, Prüfungen und Erneuerung von Let's Encrypt",
				() -> new TlsService(tls, bindAddress, port), true, RestartPolicy.ON_FAILURE));

		HttpRoutes routes = new HttpRoutes();
		system.kernel().extend(HttpRoutes.class, routes);
		// The CookieSessionResolver is only the fallback of OsSessionResolver: requests carrying
		// attach, station or viewer are bound by stations or displays. All others are resolved by
		// cookie, accepting a session with a user id or a remembered login for the client.
		jsd[0] = builder
				.http(routes)
				.appTitle("Synapse")
				.bindAddress(bindAddress)
				.port(mainPort)
				.defaultTheme(registry.getString("system/desktop/theme", "light"))
				.defaultLocale(Locale.GERMAN)
				.sessionGracePeriod(Duration.ofMinutes(10))
				.layoutDatabase(home.resolve("layout.sqlite").toString())
				.sessionResolver(new OsSessionResolver(displays, system.stations(),
						new CookieSessionResolver("", (client, session) ->
								// Angemeldete Sitzung ODER gemerkte Anmeldung ("Angemeldet bleiben").
								(session != null && session.attributes().get("jsd.auth.user.id") != null)
										|| users.rememberedLogin(client).isPresent())))
				// Content-Security-Policy des Desktops.
				.setting("jsd.csp",
						"default-src 'self'; "
						+ "script-src 'self' 'wasm-unsafe-eval'; "
						+ "worker-src 'self' blob:; "
						+ "img-src 'self' data: blob: http: https:; "
						+ "media-src 'self' blob: http: https:; "
						+ "style-src 'self' 'unsafe-inline'; "
						+ "font-src 'self' data:; "
						+ "connect-src 'self' ws: wss:; "
						+ "frame-src *; "
						+ "object-src 'none'; "
						+ "base-uri 'none'")
				.module(new OsModule())
				.http(new PublicPages(new PublicSite(registry, CommandShell.vfs(system.kernel()))))
				.http(AndroidApp.of(home))
				.http(new ClientLibraries())
				.onSession(system.stations()::track)
				.onDesktop(OsDesktop.initialiser(services))
				.onSecurityWarning(text -> system.kernel().extension(Journal.class)
						.ifPresent(journal -> journal.warn("sicherheit", "", text)))
				.start();

		// Wohin der Viewer zeigt: bei HTTPS bevorzugt auf den lokalen HTTP-Port.
		String localUrl = !https
				? "http://127.0.0.1:" + jsd[0].port()
				: localPort > 0 ? "http://127.0.0.1:" + localPort : "https://127.0.0.1:" + jsd[0].port();
		displays.baseUrl(localUrl);
		// StartMode receives the viewer base address with a trailing slash appended.
		StartMode startMode = new StartMode(registry, home, localUrl + "/");
		startMode.start();
		system.kernel().extend(StartMode.class, startMode);
		// Firewall: die Desktop-Ports sind ihr Dienst "desktop"; eingehende Verbindungen des Servers laufen durch ihren Filter.
		Firewall firewall = system.kernel().require(Firewall.class);
		// The port is read from the running server rather than taken from mainPort.
		int desktopPort = jsd[0].port();
		firewall.service("desktop", () -> localPort > 0
				? Set.of(desktopPort, localPort)
				: Set.of(desktopPort));
		// From here on, each incoming TCP connection of the web server is checked by the
		// firewall's allowsTcp.
		jsd[0].connectionFilter(firewall::allowsTcp);
		// Starts the kernel services registered above, including tls, updates and store, only
		// after the web server and firewall are wired.
		system.start();
		int boundControlPort = control.start(controlPort);
		// Published only after the control server is bound, so the endpoint carries the real port
		// together with the token; stop withdraws it again.
		OsHome.publish(new OsHome.Endpoint(boundControlPort, controlToken));

		// The hook covers normal JVM termination; because stop is guarded, it does nothing if
		// shutdown or restart already ran it.
		Runtime.getRuntime().addShutdownHook(new Thread(stop, "synapse-stop"));

		System.out.println();
		// With HTTPS the banner shows localhost with the TLS port, plus the local HTTP address
		// when one exists; otherwise it shows the server's own URL.
		System.out.println("  Synapse laeuft: " + (https
				? "https://localhost:" + jsd[0].port() + "/" + (localPort > 0 ? "  (auf diesem Rechner auch http://127.0.0.1:" + localPort + "/)" : "")
				: jsd[0].url()));
		System.out.println("  Viewer-Steuerkanal: 127.0.0.1:" + boundControlPort);
		System.out.println("  Knoten: " + system.kernel().nodeName() + " (" + system.kernel().nodeId() + ")");
		System.out.println("  Prozess: " + ProcessHandle.current().pid());
		System.out.println("  Starte jetzt den Viewer (start-viewer.cmd) oder oeffne die Adresse im Browser.");
		System.out.println();
	}

	/**
	 * Richtet Updater und Store als Kernel-Dienste ein.
	 */
	private static void startUpdates(Kernel kernel, Registry registry, Path home,
			ScheduledExecutorService scheduler, Runnable restart) {
		// The busy supplier reports null when idle; with three active transfers the reason is "3
		// Übertragung(en) laufen", and without a registered TransferMonitor the process counts as
		// idle.
		IdleTracker idle = new IdleTracker(System::currentTimeMillis);
		// Laufende Dateiuebertragungen gelten als Beschaeftigung.
		idle.busy(() -> kernel.extension(TransferMonitor.class)
				.map(monitor -> monitor.active().isEmpty() ? null
						: monitor.active().size() + " \u00dcbertragung(en) laufen")
				.orElse(null));
		kernel.extend(IdleTracker.class, idle);

		// The hooks let the updater post notices to @admins that open the updates app, write to
		// the journal and the log, and trigger the same delayed restart used in main.
		Updater updater = Updater.fromEnvironment(registry, home, BuildInfo.releaseVersion(), idle,
				new Updater.Hooks() {
					public void tell(String title, String text, String level) {
						Notifications.of(kernel).post("@admins",
								Notifications.notice(title).text(text)
										.level(level).icon("sync").opens("updates", ""));
					}

					public void journal(boolean warning, String text) {
						kernel.extension(Journal.class).ifPresent(journal -> {
							// Warnings go to the journal under "system" with an empty second
							// argument, other texts under "updates"; every text is also logged at
							// info level, even when no journal is registered.
							if (warning) {
								journal.warn("system", "", text);
							} else {
								journal.info("system", "updates", text);
							}
						});
						log.info("Updates: {}", text);
					}

					public void restart() {
						restart.run();
					}
				}, kernel.workers());
		kernel.extend(Updater.class, updater);
		kernel.processes().register(new ServiceDefinition("updates",
				"Updates: sucht, prüft und installiert neue Versionen von Synapse",
				() -> new UpdateService(updater), true, RestartPolicy.ON_FAILURE));
		// Zeitplan des Updaters starten.
		updater.started(scheduler);

		// Each store log line is logged at info level; the locator maps a virtual path to a host
		// path through the shell's VFS.
		Store store = new Store(registry, home, line -> log.info(line))
				.locator(path -> CommandShell.vfs(kernel).hostPath(path));
		kernel.extend(Store.class, store);
		kernel.processes().register(new ServiceDefinition("store",
				"Store: verteilt Synapse-Updates und Installationspakete an andere Knoten (Master oder Spiegel)",
				() -> new StoreService(store), true, RestartPolicy.ON_FAILURE));
	}

	private static int intArg(String[] args, String name, int fallback) {
		// The loop stops one short of the end, so a flag given as the last argument has no value
		// and is ignored; the first occurrence wins, so --port 1 --port 2 yields 1.
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals(name)) {
				return Integer.parseInt(args[i + 1]);
			}
		}
		return fallback;
	}

	/** Netzwerk-Adresse: Umgebung > gespeicherter Wert > nur dieser Rechner. */
	static String bindAddress(Registry registry) {
		String bindEnv = System.getenv("SYNAPSE_BIND");
		return bindEnv != null && !bindEnv.isBlank() ? bindEnv.trim()
				: registry.getString("system/desktop/bindAddress", "127.0.0.1");
	}

	private static int envInt(String name, int fallback) {
		String value = System.getenv(name);
		// Blank counts as unset, and the value is trimmed before parsing; a non-numeric value
		// throws NumberFormatException.
		return value != null && !value.isBlank() ? Integer.parseInt(value.trim()) : fallback;
	}

	private static String randomToken() {
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
