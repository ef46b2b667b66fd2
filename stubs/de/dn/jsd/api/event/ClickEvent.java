/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.event;

import de.dn.jsd.api.session.Screen;

/** A click on a button or menu entry. */
public class ClickEvent extends UiEvent {

    public ClickEvent(UiEvent raw) {
        super(raw);
    }

    /** The screen that clicked. */
    public Screen screen() {
        return origin();
    }
}
