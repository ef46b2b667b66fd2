/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.session;

/** A connected browser tab or monitor. */
public interface Screen {

    Session session();

    Desktop desktop();

    /** The viewport width in pixels, 0 while unknown. */
    int width();

    int height();

    String remoteAddress();

    void redirect(String url);

    void reload();

    void showDesktop(Desktop desktop);
}
