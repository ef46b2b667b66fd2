package de.dn.synapse.ui;

import de.dn.jsd.api.component.Container;

/**
 * A chat container in thread mode that lists {@link ThreadView}s.
 */
public final class ThreadList extends Container {
    public ThreadList() {
        super("syn-chat");
        // This attribute switches the shared chat element into thread mode.
        setAttribute("threads", "true");
    }

    public ThreadList testId(String value) {
        setTestId(value);
        return this;
    }
}
