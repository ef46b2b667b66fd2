/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

/** A progress bar, 0 to 100. */
public class ProgressBar extends Component {

    public ProgressBar(int value) {
        value(value);
    }

    @Override
    public String tag() {
        return "jsd-progress";
    }

    public ProgressBar value(int value) {
        setAttribute("value", Math.max(0, Math.min(100, value)));
        return this;
    }

    public ProgressBar testId(String id) {
        setTestId(id);
        return this;
    }
}
