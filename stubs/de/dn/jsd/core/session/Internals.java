/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core.session;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventOptions;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.SessionBinding;
import de.dn.jsd.api.transport.HttpResult;

import java.util.Map;

/**
 * The framework's own access to the package-private state of the public API types. Each API type hands
 * its accessor over in its static initialiser, so the public classes carry no framework-only members.
 */
public final class Internals {

    /** Access to a component's tree node and its detach hook. */
    public interface Components {
        Node node(Component component);

        void detached(Component component);
    }

    /** Access to event types, options and raw events. */
    public interface Events {
        String name(EventType<?> type);

        UiEvent convert(EventType<?> type, UiEvent raw);

        int debounce(EventOptions options);

        UiEvent raw(String name, Map<String, String> data, Screen screen);
    }

    /** Access to the parts of an HTTP result. */
    public interface Results {
        int status(HttpResult result);

        String contentType(HttpResult result);

        byte[] body(HttpResult result);

        Map<String, String> headers(HttpResult result);
    }

    /** Access to where a binding leads. */
    public interface Bindings {
        Desktop desktop(SessionBinding binding);

        String reason(SessionBinding binding);
    }

    private static volatile Bindings bindings;
    private static volatile Components components;
    private static volatile Events events;
    private static volatile Results results;

    private Internals() {
    }

    public static void components(Components access) {
        if (components == null) {
            components = access;
        }
    }

    public static void events(Events access) {
        if (events == null) {
            events = access;
        }
    }

    public static void results(Results access) {
        if (results == null) {
            results = access;
        }
    }

    public static void bindings(Bindings access) {
        if (bindings == null) {
            bindings = access;
        }
    }

    public static Bindings bindings() {
        if (bindings == null) {
            load(SessionBinding.class);
        }
        return bindings;
    }

    static Components components() {
        return components;
    }

    public static Events events() {
        if (events == null) {
            load(EventType.class);
        }
        return events;
    }

    public static Results results() {
        if (results == null) {
            load(HttpResult.class);
        }
        return results;
    }

    private static void load(Class<?> type) {
        try {
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
