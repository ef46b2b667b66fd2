package de.dn.synapse.module;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.apps.OsApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Boots the modules, each in its own class loader where needed, and controls package lifecycles.
 */
public final class ModuleManager {

	private static final Logger log = LoggerFactory.getLogger(ModuleManager.class);

	/**
	 * What stop needs later: the instance to stop, the context to close, the chosen folder (null
	 * for built-in or packaged) and the package loader (null unless packaged).
	 */
	private static final class Running {
		final Object instance;
		final ModuleContext context;
		final Path classes;
		final URLClassLoader packageLoader;
		final String packageVersion;
		Running(Object instance, ModuleContext context, Path classes, URLClassLoader packageLoader, String packageVersion) {
			this.instance = instance; this.context = context;
			this.classes = classes;
			this.packageLoader = packageLoader;
			this.packageVersion = packageVersion;
		}
	}

	/** Status of one module. */
	public record Status(ModuleCatalog.Spec spec, String version, boolean running, String problem) {}

	private final Kernel kernel;
	private final Map<String, Running> running = new ConcurrentHashMap<>();
	private final Map<String, String> problems = new ConcurrentHashMap<>();
	private final boolean safe;
	private final ModulePackages packages;
	private final StoreModules store;

	public ModuleManager(Kernel kernel) {
		// Only the exact value "1" turns safe mode on.
		this(kernel, "1".equals(System.getenv("SYNAPSE_SAFE")));
	}

	/** @param safe true = always the built-in version (SYNAPSE_SAFE=1 takes the same way) */
	ModuleManager(Kernel kernel, boolean safe) {
		this(kernel, safe, offerFolders());
	}

	public ModuleManager(Kernel kernel, boolean safe, List<Path> offer) {
		this.kernel = kernel;
		this.safe = safe;
		this.packages = new ModulePackages(kernel.home().resolve("modules"), offer);
		this.store = new StoreModules(kernel);
	}

	/**
	 * Where offered packages are looked for – SYNAPSE_MODULE_OFFER if set, otherwise the
	 * modules folders derived from where this code runs.
	 */
	static List<Path> offerFolders() {
		List<Path> folders = new ArrayList<>();
		String set = System.getenv("SYNAPSE_MODULE_OFFER");
		if (set != null && !set.isBlank()) {
			// Split on the platform path separator (':' or ';'). Blank parts are dropped. Once the
			// variable is set, the derived folders are not added.
			for (String part : set.split(java.io.File.pathSeparator)) if (!part.isBlank()) folders.add(Path.of(part.trim()));
			return folders;
		}
		try {
			Path code = Path.of(ModuleManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path parent = code.getParent();
			if (parent == null || parent.getParent() == null) return folders;
			folders.add(parent.getParent().resolve("modules"));
			// Running from a build output folder – also look one level further up.
			if (parent.getFileName() != null && parent.getFileName().toString().matches("target|classes")) {
				Path module = parent.getFileName().toString().equals("classes") ? parent.getParent().getParent() : parent.getParent();
				if (module != null && module.getParent() != null) folders.add(module.getParent().resolve("modules"));
			}
		} catch (Exception ignored) {}
		return folders;
	}

	public ModulePackages packages() { return packages; }

	/**
	 * Starts all available modules. Optional modules which have never been enabled stay off;
	 * core modules always start. Built-in modules may run from a chosen classes folder; packaged modules follow.
	 */
	public void boot() {
		for (ModuleCatalog.Spec spec : ModuleCatalog.MODULES) {
			if (spec.optional() && !enabled(spec.id())) continue;
			// Safe mode ignores the stored selector but leaves it in the registry.
			Path chosen = safe ? null : chosenClasses(spec.id()).orElse(null);
			try {
				start(spec, chosen);
			} catch (Exception e) {
				// Without a chosen folder the built-in version itself failed, so there is no
				// further fallback. Only the problem is noted.
				if (chosen == null) { problems.put(spec.id(), describe(e)); log.error("Module {} does not start", spec.id(), e); continue; }
				// Selected version broken – never lock a node out, fall back and keep the bad pick noted.
				problems.put(spec.id(), "Die eigene Fassung startet nicht (" + describe(e) + ") – die mitgelieferte läuft.");
				log.warn("Module {}: own version in {} does not start, built-in used", spec.id(), chosen, e);
				try { start(spec, null); } catch (Exception again) { problems.put(spec.id(), describe(again)); log.error("Module {} does not start", spec.id(), again); }
			}
		}
		// Packaged modules last.
		packages.tidy();
		preinstall();
		for (ModulePackages.Installed installed : packages.installed()) {
			ModuleCatalog.Spec spec = spec(installed.manifest());
			// Registered even when switched off, so enable, hint and find know the module.
			ModuleCatalog.register(spec); // known to the catalog from here on
			if (!enabled(spec.id())) continue;
			try { startPackage(spec, installed); }
			catch (Exception e) { problems.put(spec.id(), describe(e)); log.error("Module package {} does not start", spec.id(), e); }
		}
	}

	/**
	 * SYNAPSE_PREINSTALL=<id>,... – installs these packaged modules from the offer, so they
	 * are there without a manual `module install`. Done once per module
	 * (system/modules/<id>/preinstalled), never re-installed, and only what is actually
	 * offered on this node.
	 */
	private void preinstall() {
		String wanted = System.getenv("SYNAPSE_PREINSTALL");
		if (wanted == null || wanted.isBlank()) return;
		for (String id : wanted.split(",")) {
			String name = id.trim();
			String done = "system/modules/" + name + "/preinstalled";
			if (name.isEmpty() || kernel.registry().getBoolean(done, false)) continue;
			// An installed module is skipped without writing the marker, so this check repeats on
			// every boot.
			if (packages.installed(name).isPresent()) { continue; } // already there
			// A name not offered on this node does nothing and is tried again at the next boot.
			packages.offer(name).ifPresent(offer -> {
				try {
					packages.unpack(offer.file());
					packages.makeCurrent(name, offer.manifest().version());
					kernel.registry().put(done, true);
					log.info("Module package {} {} preinstalled", name, offer.manifest().version());
				} catch (IOException e) {
					// The marker stays unset on failure, so the next boot tries again.
					log.warn("Module package {} could not be preinstalled", name, e);
				}
			});
		}
	}

	private Optional<Path> chosenClasses(String id) {
		String path = kernel.registry().getString(key(id), "");
		// A selector pointing at a folder that no longer exists falls back to the built-in
		// version. The registry entry is kept.
		return path.isBlank() || !Files.isDirectory(Path.of(path)) ? Optional.empty() : Optional.of(Path.of(path));
	}

	private static ModuleCatalog.Spec spec(ModulePackages.Manifest manifest) {
		// Packaged modules are always optional, so enable and disable accept them.
		return new ModuleCatalog.Spec(manifest.id(), manifest.title(), manifest.entry(), List.of(), true);
	}

	/** Installs or updates a packaged module, start-ready; a running version is stopped, the new one started. */
	public synchronized ModulePackages.Manifest install(Path file) throws Exception {
		ModulePackages.Manifest manifest = ModulePackages.read(file);
		// A package can never take over the id of a built-in module.
		if (ModuleCatalog.builtIn(manifest.id())) throw new IllegalArgumentException("Modul " + manifest.id() + " gehört schon zum System.");
		Optional<String> before = packages.current(manifest.id());
		ModulePackages.Installed installed = packages.unpack(file);
		packages.makeCurrent(manifest.id(), manifest.version());
		// Set before starting, so the switch stays on even if the start fails.
		kernel.registry().put(enabledKey(manifest.id()), true); // installing means: want it
		ModuleCatalog.Spec spec = spec(manifest);
		ModuleCatalog.register(spec);
		// The entry is removed before stopping, so the map never holds a module that is already
		// stopped.
		Running old = running.remove(manifest.id());
		List<String> wasRunning = old == null ? List.of() : old.context.runningServices();
		if (old != null) stop(spec, old);
		try {
			startPackage(spec, installed);
			problems.remove(manifest.id());
		} catch (Exception e) {
			// A broken version coming in never leaves the node with nothing – fall back, as at boot.
			if (before.isPresent() && !before.get().equals(manifest.version())) {
				packages.makeCurrent(manifest.id(), before.get());
				Optional<ModulePackages.Installed> previous = packages.installed(manifest.id());
				if (previous.isPresent()) {
					ModuleCatalog.register(spec(previous.get().manifest()));
					try { startPackage(spec(previous.get().manifest()), previous.get()); } catch (Exception again) { problems.put(manifest.id(), describe(again)); }
				}
			} else if (before.isEmpty()) {
				packages.delete(manifest.id());
				ModuleCatalog.unregister(manifest.id());
			}
			// Services are started again even on failure, on whatever version now runs, before the
			// error goes to the caller.
			restartServices(wasRunning);
			throw e;
		}
		restartServices(wasRunning); // services kept running the old module – start them on the new one
		log.info("Module package {} {} installed", manifest.id(), manifest.version());
		return manifest;
	}

	/**
	 * What this node can get: packages in the offer folders, plus the newest version
	 * per module the configured stores publish. If both are there, the newer one wins.
	 */
	public List<ModulePackages.Offer> offers() {
		return merge(packages.offers(), store.offers());
	}

	/** The offer for one module id, whichever source has it. */
	public Optional<ModulePackages.Offer> offer(String id) {
		return offers().stream().filter(offer -> offer.manifest().id().equals(id)).findFirst();
	}

	/**
	 * One offer per id, the newest across both sources; local stays on ties so an offline
	 * folder drop never loses to a store listing.
	 */
	static List<ModulePackages.Offer> merge(List<ModulePackages.Offer> local, List<ModulePackages.Offer> remote) {
		// A TreeMap, so the merged list comes back sorted by module id.
		Map<String, ModulePackages.Offer> newest = new TreeMap<>();
		for (ModulePackages.Offer offer : local) newest.put(offer.manifest().id(), offer);
		for (ModulePackages.Offer offer : remote) {
			ModulePackages.Offer known = newest.get(offer.manifest().id());
			// Strictly newer only, so equal versions keep the local offer. For example, local 1.2
			// against store 1.2 keeps local, and store 1.3 replaces it.
			if (known == null || ModulePackages.compareVersions(offer.manifest().version(), known.manifest().version()) > 0)
				newest.put(offer.manifest().id(), offer);
		}
		return List.copyOf(newest.values());
	}

	/** The local file for an offer – fetched from the store if it is a store offer. */
	public java.nio.file.Path file(ModulePackages.Offer offer) throws IOException {
		// Store downloads land under home/modules/.store.
		return offer.fromStore() ? store.download(offer, kernel.home().resolve("modules").resolve(".store")) : offer.file();
	}

	/** Installs the newest offered version of a module by id – from a folder or from a store. */
	public ModulePackages.Manifest installOffered(String id) throws Exception {
		ModulePackages.Offer offer = offer(id).orElseThrow(() -> new IllegalArgumentException(
				"Kein Modul „" + id + "“ im Angebot – 'module available' zeigt, was es gibt."));
		return install(file(offer));
	}

	private boolean offeredHere(String id) {
		return packages.offer(id).isPresent() || store.last().stream().anyMatch(offer -> offer.manifest().id().equals(id));
	}

	/** Removes a packaged module – stops it, deletes its files and its state; reversible by installing again. */
	public synchronized void remove(String id) {
		if (ModuleCatalog.builtIn(id)) throw new IllegalArgumentException("Modul " + id + " gehört zum System und lässt sich nicht entfernen.");
		if (packages.installed(id).isEmpty()) throw new IllegalArgumentException("Modul " + id + " ist nicht installiert.");
		Running old = running.remove(id);
		ModuleCatalog.Spec spec = ModuleCatalog.find(id).orElse(null);
		if (old != null && spec != null) stop(spec, old);
		// Even when files are still locked, the module is unregistered and its state removed right
		// away.
		if (!packages.delete(id)) log.info("Module package {}: files still in use, they go at the next start", id);
		ModuleCatalog.unregister(id);
		// The preinstalled marker sits under this same path, so SYNAPSE_PREINSTALL can bring the
		// module back on a later boot.
		kernel.registry().delete("system/modules/" + id); // the module's state – a reinstall starts clean
		problems.remove(id);
	}

	/** A hint for a word that is not a command – name the module that ships it, installed or not. */
	public Optional<String> hint(String command) {
		// Relies on the command word being the module id.
		if (packages.installed(command).isPresent() && !enabled(command))
			return Optional.of("'" + command + "' gehört zum Modul „" + command + "“, das ausgeschaltet ist – einschalten mit: module enable " + command);
		if (packages.installed(command).isEmpty() && offeredHere(command))
			return Optional.of("'" + command + "' gehört zum Modul „" + command + "“, das nicht installiert ist – installieren mit: module install " + command);
		return Optional.empty();
	}

	/** Starts a packaged module from its unpacked jars – always in its own class loader. */
	private void startPackage(ModuleCatalog.Spec spec, ModulePackages.Installed installed) throws Exception {
		List<URL> urls = new ArrayList<>();
		for (Path jar : installed.jars()) urls.add(jar.toUri().toURL());
		// The parent is the manager's own loader, so packaged code sees the system classes while
		// its own jars stay separate.
		URLClassLoader loader = new URLClassLoader("synapse-" + spec.id(), urls.toArray(URL[]::new), ModuleManager.class.getClassLoader());
		try { start(spec, null, loader, installed.manifest().version()); } catch (Exception e) {
			// Closing releases the jar files of a start that failed.
			try { loader.close(); } catch (IOException ignored) {}
			throw e;
		}
	}

	/** Loads a module version from the given folder and starts it. Stops and restarts if present. */
	public synchronized void load(String id, Path classes) throws Exception {
		ModuleCatalog.Spec spec = builtInSpec(id);
		if (!Files.isDirectory(classes)) throw new IllegalArgumentException("Kein Ordner mit Klassen: " + classes);
		swap(spec, classes);
		// The selector is stored only after the swap succeeded. A failing version throws before
		// this.
		kernel.registry().put(key(id), classes.toAbsolutePath().toString());
	}

	/** Back to the version delivered with the OS. */
	public synchronized void reset(String id) throws Exception {
		ModuleCatalog.Spec spec = builtInSpec(id);
		swap(spec, null);
		kernel.registry().delete(key(id));
	}

	/** Restarts a module with its current version – the test cycle. Keeps the selector pointing where it points. */
	public synchronized void restart(String id) throws Exception {
		ModuleCatalog.Spec spec = ModuleCatalog.find(id).orElseThrow(() -> new IllegalArgumentException("Kein Modul " + id));
		if (!ModuleCatalog.builtIn(id)) {
			// Packaged modules from their own class loader – a new start shows newly compiled code as well.
			ModulePackages.Installed installed = packages.installed(id).orElseThrow(() -> new IllegalArgumentException("Modul " + id + " ist nicht installiert."));
			Running old = running.remove(id);
			List<String> wasRunning = old == null ? List.of() : old.context.runningServices();
			if (old != null) stop(spec, old);
			startPackage(spec, installed);
			restartServices(wasRunning);
			return;
		}
		Running current = running.get(id);
		// A built-in module restarts from the folder it runs from now. If it is not running, it
		// starts as the built-in version.
		swap(spec, current == null ? null : current.classes);
	}

	private static ModuleCatalog.Spec builtInSpec(String id) {
		if (!ModuleCatalog.builtIn(id)) throw new IllegalArgumentException(ModuleCatalog.find(id).isPresent()
				? "Modul " + id + " ist ein Paket – neue Fassungen kommen mit 'module install'." : "Kein Modul " + id);
		return ModuleCatalog.find(id).orElseThrow();
	}

	private void swap(ModuleCatalog.Spec spec, Path classes) throws Exception {
		// For a switched-off optional module nothing starts. load still stores the selector
		// afterwards.
		if (spec.optional() && !enabled(spec.id())) return; // stays off; it starts from the selector when enabled
		Running old = running.remove(spec.id());
		// Services keep their identity but hold the old module's classloader – they have to be
		// told to start again, or the module boots internally and every service still runs the old code.
		List<String> wasRunning = old == null ? List.of() : old.context.runningServices();
		if (old != null) stop(spec, old);
		try {
			start(spec, classes);
			problems.remove(spec.id());
		} catch (Exception e) {
			// The chosen version is broken – fall back to the previous one, the node stays up.
			if (old != null) {
				try { start(spec, old.classes); } catch (Exception again) { problems.put(spec.id(), describe(again)); }
			}
			restartServices(wasRunning);
			throw e;
		}
		restartServices(wasRunning);
	}

	private void restartServices(List<String> names) {
		for (String name : names) {
			try { kernel.processes().startService(name); } catch (RuntimeException e) { log.warn("Service {} does not start again", name, e); }
		}
	}

	private void start(ModuleCatalog.Spec spec, Path classes) throws Exception {
		ClassLoader base = ModuleManager.class.getClassLoader();
		// With no folder, the built-in version loads straight from the manager's own loader.
		ClassLoader loader = classes == null ? base : new ModuleClassLoader("synapse-" + spec.id(), classes, base);
		start(spec, classes, loader, null);
	}

	private void start(ModuleCatalog.Spec spec, Path classes, ClassLoader loader, String packageVersion) throws Exception {
		// Modules may register services through the context – it is closed when they stop or fail.
		ModuleContext context = new ModuleContext(spec.id(), kernel, line -> log.info(line));
		Object instance;
		try {
			// Initialising the class here runs its static initialisers inside this try, so their
			// failures are caught like constructor failures and the context is closed.
			Class<?> entry = Class.forName(spec.entry(), true, loader);
			instance = entry.getDeclaredConstructor().newInstance();
			if (instance instanceof SynapseModule module) module.start(context);
			else if (instance instanceof OsApp app) context.installApp(app); // program modules
			else throw new IllegalStateException(spec.entry() + " ist weder ein Modul noch ein Programm");
		} catch (Exception | LinkageError e) {
			context.close();
			// A LinkageError such as a missing class is wrapped in an IllegalStateException, so
			// callers that catch only Exception (boot, install, swap) still get to fall back
			// instead of letting it escape.
			throw e instanceof Exception exception ? exception : new IllegalStateException(e.toString(), e);
		}
		// Only loaders made by startPackage carry a package version, so only those are closed in
		// stop. A built-in run keeps its loader here as null.
		running.put(spec.id(), new Running(instance, context, classes, loader instanceof URLClassLoader url && packageVersion != null ? url : null, packageVersion));
		log.info("Module {} started ({})", spec.id(), packageVersion != null ? "Paket " + packageVersion : classes == null ? "mitgeliefert" : classes);
	}

	private void stop(ModuleCatalog.Spec spec, Running old) {
		if (old.instance instanceof SynapseModule module) {
			// LinkageError is caught as well, so a broken stop never skips closing the context and
			// loader.
			try { module.stop(); } catch (Exception | LinkageError e) { log.warn("Module {} did not stop cleanly", spec.id(), e); }
		}
		old.context.close(); // even if the module leaked – its services and listeners do not survive it
		if (old.packageLoader != null) {
			try { old.packageLoader.close(); } catch (IOException e) { log.warn("Module {}: its class loader did not close", spec.id(), e); }
		}
		if (old.classes != null) log.info("Module {} version {} stopped", spec.id(), old.classes);
	}

	// -- On/off switch for optional modules ---------------------------------------------------------------

	/** Is the module switched on? Core modules always yes, optional built-in ones only if asked, packages unless switched off. */
	public boolean enabled(String id) {
		ModuleCatalog.Spec spec = ModuleCatalog.find(id).orElse(null);
		if (spec == null) return false;
		// Packages default to on, optional built-in modules to off.
		if (!ModuleCatalog.builtIn(id)) return kernel.registry().getBoolean(enabledKey(id), true); // installing knowingly = want it running
		return !spec.optional() || kernel.registry().getBoolean(enabledKey(id), false);
	}

	/** Switches an optional module on and starts it. */
	public synchronized void enable(String id) throws Exception {
		ModuleCatalog.Spec spec = ModuleCatalog.find(id).orElseThrow(() -> new IllegalArgumentException(
				offeredHere(id)
						? "Modul " + id + " ist nicht installiert – erst: module install " + id
						: "Kein Modul " + id));
		if (!spec.optional()) throw new IllegalArgumentException("Modul " + id + " gehört zum System und läuft immer.");
		kernel.registry().put(enabledKey(id), true);
		// If the module is already running, only the switch is written.
		if (!running.containsKey(id)) {
			try {
				if (ModuleCatalog.builtIn(id)) start(spec, safe ? null : chosenClasses(id).orElse(null));
				else startPackage(spec, packages.installed(id).orElseThrow());
				problems.remove(id);
			} catch (Exception e) {
				problems.put(id, describe(e));
				throw e;
			}
		}
	}

	/** Switches an optional module off and stops it. */
	public synchronized void disable(String id) {
		ModuleCatalog.Spec spec = ModuleCatalog.find(id).orElseThrow(() -> new IllegalArgumentException("Kein Modul " + id));
		if (!spec.optional()) throw new IllegalArgumentException("Modul " + id + " gehört zum System und lässt sich nicht ausschalten.");
		kernel.registry().put(enabledKey(id), false);
		Running old = running.remove(id);
		if (old != null) stop(spec, old);
		problems.remove(id);
	}

	/**
	 * Dots become dashes: id a.b gives system/modules/a-b/enabled.
	 */
	private static String enabledKey(String id) { return "system/modules/" + id.replace('.', '-') + "/enabled"; }

	/** Stops all running modules cleanly – switching the OS down. */
	public synchronized void stopAll() {
		List<ModuleCatalog.Spec> specs = new ArrayList<>(ModuleCatalog.all());
		// Reverse catalog order, so packages and later modules stop before the ones started first.
		Collections.reverse(specs);
		for (ModuleCatalog.Spec spec : specs) {
			Running old = running.remove(spec.id());
			if (old != null) stop(spec, old);
			// Unregistered, so the next boot registers them anew from their manifests.
			if (!ModuleCatalog.builtIn(spec.id())) ModuleCatalog.unregister(spec.id()); // packaged modules may come back fresh
		}
	}

	public List<Status> modules() {
		List<Status> result = new ArrayList<>();
		for (ModuleCatalog.Spec spec : ModuleCatalog.all()) {
			Running current = running.get(spec.id());
			String version;
			// Packages report their current version, or "?" when none is marked current.
			if (!ModuleCatalog.builtIn(spec.id())) version = "Paket " + packages.current(spec.id()).orElse("?");
			else version = current == null || current.classes == null ? "mitgeliefert" : current.classes.toString();
			result.add(new Status(spec, version, current != null, problems.getOrDefault(spec.id(), "")));
		}
		return result;
	}

	public Optional<Status> status(String id) {
		return modules().stream().filter(status -> status.spec().id().equals(id)).findFirst();
	}

	private static String key(String id) { return "system/modules/" + id.replace('.', '-') + "/classes"; }

	private static String describe(Throwable e) {
		// Unwraps the reflection wrapper from newInstance, so the constructor's own message is
		// shown.
		Throwable cause = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null ? e.getCause() : e;
		return cause.getMessage() == null ? cause.toString() : cause.getMessage();
	}

}
