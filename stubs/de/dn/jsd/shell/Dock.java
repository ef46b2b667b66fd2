/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Component;

/** Panels arranged at the edges and in the centre. */
public class Dock extends Component {

    public Dock() {
    }

    @Override
    public String tag() {
        return "jsd-dock";
    }

    public Dock add(DockEdge edge, Panel panel) {
        panel.edge(edge);
        appendChild(panel);
        return this;
    }

    public Dock center(Panel panel) {
        return add(DockEdge.CENTER, panel);
    }
}
