/*
 * Names the three things a monitor can show, each with a German label for display and a flag that
 * says whether its MonitorSetting needs a source.
 */
package de.dn.synapse.server.display;

/** Was ein Monitor zeigt. */
public enum DisplayMode {

    /** Einen eigenen Desktop der Sitzung dieses Rechners. */
    OWN("Eigener Desktop", false),
    /** Eine Station; die Quelle ist ihr Name. */
    STATION("Station", true),
    /** Dasselbe wie ein anderer Monitor; die Quelle ist dessen Kennung. */
    MIRROR("Spiegeln", true);

    private final String label;
    private final boolean source;

    DisplayMode(String label, boolean source) {
        this.label = label;
        this.source = source;
    }

    public String label() {
        return label;
    }

    /** Ob der Modus eine Quelle braucht (Station oder anderer Monitor). */
    public boolean hasSource() {
        return source;
    }
}
