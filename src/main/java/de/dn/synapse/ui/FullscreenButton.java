package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;

/** Client-Element {@code <syn-fullscreen>} für den Vollbildmodus. */
public final class FullscreenButton extends Component {

    /**
     * Binds to the client element that switches full screen.
     */
    @Override public String tag() { return "syn-fullscreen"; }

    /** {@code data-testid}, damit Browser-Tests {@code <syn-fullscreen>} fassen können. */
    public FullscreenButton testId(String id) { setTestId(id); return this; }
}
