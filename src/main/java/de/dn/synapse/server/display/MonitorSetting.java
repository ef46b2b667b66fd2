package de.dn.synapse.server.display;

/**
 * Die Einstellung eines Monitors.
 *
 * @param mode was er zeigt
 * @param source Name der Station, Kennung des gespiegelten Monitors, oder {@code null}
 */
public record MonitorSetting(DisplayMode mode, String source) {

    /** Ein eigener Desktop, die Voreinstellung jedes Monitors. */
    public static final MonitorSetting OWN = new MonitorSetting(DisplayMode.OWN, null);
}
