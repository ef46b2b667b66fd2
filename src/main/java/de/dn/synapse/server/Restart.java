package de.dn.synapse.server;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Neustart von Synapse: per Exit-Code fuer ein Startskript oder als neuer Prozess,
 * der auf das Ende des alten wartet.
 */
public final class Restart {

	/**
	 * Exit-Code, mit dem ein Startskript den Neustart erkennt.
	 */
	public static final int EXIT_CODE = 75;

	/**
	 * Systemeigenschaft mit der PID des Vorgängers.
	 */
	static final String WAIT_FOR = "synapse.waitFor";

	private Restart() {
	}

	/**
	 * Ob ein Startskript den Neustart uebernimmt ({@code SYNAPSE_RESTART=exit}).
	 */
	public static boolean byScript() {
		// The comparison is case-insensitive, so "EXIT" also counts. An unset variable means
		// relaunch.
		return "exit".equalsIgnoreCase(System.getenv("SYNAPSE_RESTART"));
	}

	/**
	 * Befehlszeile fuer den neuen Prozess; Debug-Agenten und eine alte Warte-Angabe werden nicht uebernommen.
	 */
	static List<String> command(String[] args, String javaHome, String classPath, List<String> jvmOptions,
			long waitForPid) {
		List<String> command = new ArrayList<>();
		boolean windows = OsServices.isWindows();
		command.add(Path.of(javaHome, "bin", windows ? "java.exe" : "java").toString());
		for (String option : jvmOptions) {
			// Debug agents and any inherited waitFor are dropped. The fresh waitFor below is added
			// exactly once.
			if (option.startsWith("-agentlib:jdwp") || option.startsWith("-Xrunjdwp")
					|| option.startsWith("-Dsynapse.waitFor=")) {
				continue;
			}
			command.add(option);
		}
		// Example result: java, options, -Dsynapse.waitFor=1234, -cp, classpath,
		// de.dn.synapse.server.OsServer, then the original args.
		command.add("-Dsynapse.waitFor=" + waitForPid);
		command.add("-cp");
		command.add(classPath);
		command.add(OsServer.class.getName());
		command.addAll(List.of(args));
		return command;
	}

	/**
	 * Startet Synapse mit denselben JVM-Optionen, demselben Klassenpfad und denselben Argumenten neu.
	 */
	static void relaunch(String[] args) throws IOException {
		List<String> options;
		try {
			// If the JVM arguments cannot be read, the new process starts without JVM options.
			options = ManagementFactory.getRuntimeMXBean().getInputArguments();
		} catch (RuntimeException | LinkageError notAvailable) {
			options = List.of();
		}
		new ProcessBuilder(command(args, System.getProperty("java.home"), System.getProperty("java.class.path"),
				options, ProcessHandle.current().pid())).inheritIO().start();
	}

	/**
	 * Wartet bis zu 20 Sekunden, bis der vorherige Prozess beendet ist.
	 */
	static void awaitPredecessor() {
		String waitFor = System.getProperty(WAIT_FOR);
		if (waitFor == null || waitFor.isBlank()) {
			return;
		}
		try {
			// If no process with that PID exists, there is no wait. An invalid PID is ignored.
			ProcessHandle.of(Long.parseLong(waitFor.trim())).ifPresent(old -> {
				try {
					// After 20 seconds, or on any failure, startup continues anyway. An interrupt
					// restores the flag and also continues.
					old.onExit().get(20, TimeUnit.SECONDS);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
				} catch (Exception stillThere) {
					// Nach der Wartezeit wird trotzdem gestartet.
				}
			});
		} catch (NumberFormatException notANumber) {
			// Ungueltige PID: nicht warten.
		}
	}
}
