package de.dn.synapse.server;

import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.display.DisplayManager;

import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Die Dienste der Plattform, die Desktops und Programme bekommen.
 *
 * @param displays die Monitore dieses Rechners
 * @param users die Benutzerkonten
 * @param scheduler gemeinsamer Zeitgeber
 * @param home der Synapse-Ordner
 * @param shutdown beendet Synapse
 * @param restart startet Synapse neu
 * @param kernel der Kernel
 */
public record OsServices(DisplayManager displays, SqliteUserStore users, ScheduledExecutorService scheduler,
		Path home, Runnable shutdown, Runnable restart, Kernel kernel) {

	/** Ob Synapse auf Windows laeuft. */
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}
}
