package de.dn.synapse.server.apps;

import de.dn.jsd.api.session.Session;
import de.dn.jsd.shell.Shell;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.SynProcess;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.vfs.Vfs;

/**
 * Der Kontext, mit dem ein Programm geöffnet wird: Oberfläche, Dienste, Starter und die eigene Prozessnummer.
 *
 * @param shell Oberfläche des Fensters
 * @param services Dienste für das Programm
 * @param launcher Starter, der das Programm geöffnet hat
 * @param pid eigene Prozessnummer
 */
public record AppContext(Shell shell, OsServices services, AppLauncher launcher, int pid) {

    /**
     * Die Sitzung des Fensters.
     *
     * @return die Sitzung des Fensters
     */
    public Session session() {
        // The session belongs to the desktop the shell sits on, not to the window.
        return shell.desktop().session();
    }

    /**
     * Der Kernel.
     *
     * @return Kernel
     */
    public Kernel kernel() {
        return services.kernel();
    }

    /**
     * Der angemeldete Benutzer.
     *
     * @return der angemeldete Benutzer
     */
    public String user() {
        return launcher.user();
    }

    /**
     * Das Dateisystem, im Namen dieses Prozesses und für den angemeldeten Benutzer.
     *
     * @return das Dateisystem für dieses Programm
     */
    public Vfs vfs() {
        // Falls back to "Programm" when the process is no longer listed. File access is labelled,
        // for example, "Editor (PID 12)".
        String name = kernel().processes().get(pid).map(SynProcess::name).orElse("Programm");
        return CommandShell.vfs(kernel()).as(name + " (PID " + pid + ")").forUser(user());
    }

    /**
     * Schreibt eine Zeile ins Protokoll des eigenen Prozesses.
     *
     * @param line Text des Protokolleintrags
     */
    public void log(String line) {
        kernel().processes().log(pid, line);
    }

    /**
     * Registriert eine Aufräumarbeit, die beim Ende des eigenen Prozesses läuft.
     *
     * @param cleanup Aufräumarbeit
     */
    public void onDispose(Runnable cleanup) {
        // If the process is already gone, the cleanup is not registered and will never run.
        kernel().processes().context(pid).ifPresent(process -> process.onExit(cleanup));
    }

    /**
     * Führt eine Arbeit mit Sitzungskontext aus, sofern die Sitzung noch lebt. Für Hintergrundarbeit, die aus einem Dienst-Thread in die Oberfläche wirkt.
     *
     * @param task the task to run
     */
    public void access(Runnable task) {
        Session session = session();
        // Work for a closed session is dropped silently.
        if (!session.isClosed()) session.access(task);
    }
}
