/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import java.util.concurrent.ScheduledFuture;

/** A notice shown at the bottom of the desktop; it goes away after its timeout. */
public class Notification {

    /** How a notice looks. */
    public enum Level {
        INFO,
        SUCCESS,
        WARNING,
        ERROR
    }

    static final int DEFAULT_TIMEOUT = 5000;

    private final Shell shell;
    final Element element;
    private ScheduledFuture<?> removal;

    Notification(Shell shell, Level level, String text) {
        this.shell = shell;
        element = new Element("jsd-toast");
        element.set("level", level.name().toLowerCase(java.util.Locale.ROOT));
        element.set("text", text == null ? "" : text);
    }

    /** Shows the notice for {@code millis}. */
    public Notification timeout(int millis) {
        element.set("timeout", millis);
        if (removal != null) {
            removal.cancel(false);
        }
        removal = shell.dismissLater(this, millis);
        return this;
    }
}
