package de.dn.synapse.update;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;

import java.time.Duration;

/**
 * Das Programm «updates» – stößt den Updater periodisch an; ohne Launcher werden Updates nur
 * gemeldet.
 */
public final class UpdateService implements Program {

    public static final String NAME = "updates";

    private final Updater updater;

    public UpdateService(Updater updater) {
        this.updater = updater;
    }

    @Override
    public void run(ProcessContext context) throws Exception {
        context.log("Version " + Updater.displayed(updater.running()) + ", Quelle " + updater.source().describe()
                + (updater.layout().isPresent() ? "" : " – ohne Launcher: Updates werden nur gemeldet"));
        // Erst 30 Sekunden nach dem Start loslegen.
        if (!context.sleep(Duration.ofSeconds(30))) return;
        while (context.running()) {
            try {
                updater.tick();
            } catch (RuntimeException e) { // ein fehlerhafter Durchgang beendet den Dienst nicht
                context.log("Fehler: " + e.getMessage());
            }
            // The same false result ends the loop between ticks.
            if (!context.sleep(Duration.ofMinutes(1))) break; // Minutentakt
        }
    }
}
