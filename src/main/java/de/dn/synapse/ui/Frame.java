package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;

/**
 * Eingebundene externe Seite in einem iframe. {@link #src} nimmt nur absolute
 * {@code http(s)}-Adressen ohne Leerraum, Anführungszeichen oder spitze
 * Klammern; alles andere ergibt ein leeres {@code src}.
 */
public final class Frame extends Component {

    @Override public String tag() { return "syn-frame"; }

    /** {@code data-testid}, damit Browser-Tests {@code <syn-frame>} fassen können. */
    public Frame testId(String id) { setTestId(id); return this; }

    /** Setzt die Ziel-URL {@code http(s)://...}. */
    public Frame src(String url) {
        // The whole string must match, case-insensitively. Relative addresses, other schemes and
        // null all give an empty src.
        setAttribute("src", url != null && url.matches("(?i)https?://[^\\s\"'<>]+") ? url : "");
        return this;
    }
}
