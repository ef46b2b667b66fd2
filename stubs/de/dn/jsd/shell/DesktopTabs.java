/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

/** The tabs of a session's desktops; a click on one switches the screen to that desktop. */
public class DesktopTabs {

    private final Element element;

    DesktopTabs(Element element) {
        this.element = element;
    }

    public DesktopTabs numbered(boolean value) {
        element.set("numbered", value);
        return this;
    }

    public DesktopTabs hideWhenSingle(boolean value) {
        element.set("hide-single", value);
        return this;
    }

    public DesktopTabs shown(boolean value) {
        element.set("shown", value);
        return this;
    }
}
