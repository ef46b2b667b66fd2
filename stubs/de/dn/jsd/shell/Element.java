/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Container;
import de.dn.jsd.core.session.Node;
import de.dn.jsd.core.session.UiDesktop;

/** A framework-drawn element of the shell (layers, menu entries, notices) whose attributes the shell sets. */
class Element extends Container {

    Element(String tag) {
        super(tag);
    }

    void set(String name, String value) {
        setAttribute(name, value);
    }

    void set(String name, boolean value) {
        setAttribute(name, value);
    }

    void set(String name, int value) {
        setAttribute(name, value);
    }

    void testId(String id) {
        setTestId(id);
    }

    /** The shell of the desktop the component is shown on, if any. */
    static Shell shellOf(de.dn.jsd.api.component.Component component) {
        UiDesktop desktop = Node.of(component).desktop();
        return desktop == null ? null : desktop.part(Shell.class);
    }
}
