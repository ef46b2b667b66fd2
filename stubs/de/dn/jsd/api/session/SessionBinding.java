/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.session;

import de.dn.jsd.core.session.Internals;

/** Where a connecting screen goes: a session and desktop, or nowhere with a reason. */
public final class SessionBinding {

    static {
        Internals.bindings(new Internals.Bindings() {
            @Override
            public Desktop desktop(SessionBinding binding) {
                return binding.desktop;
            }

            @Override
            public String reason(SessionBinding binding) {
                return binding.reason;
            }
        });
    }

    private final Session session;
    private final Desktop desktop;
    private final String reason;

    private SessionBinding(Session session, Desktop desktop, String reason) {
        this.session = session;
        this.desktop = desktop;
        this.reason = reason;
    }

    public static SessionBinding reject(String reason) {
        return new SessionBinding(null, null, reason == null ? "" : reason);
    }

    public static SessionBinding to(Session session, Desktop desktop) {
        if (session == null) {
            throw new IllegalArgumentException("Sitzung fehlt");
        }
        return new SessionBinding(session, desktop == null ? session.defaultDesktop() : desktop, null);
    }

    public boolean isRejected() {
        return reason != null;
    }

    public Session session() {
        return session;
    }
}
