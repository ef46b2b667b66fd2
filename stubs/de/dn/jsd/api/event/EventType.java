/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.event;

import de.dn.jsd.api.session.Screen;
import de.dn.jsd.core.session.Internals;

import java.util.Map;
import java.util.function.Function;

/** A named client event and how its raw form becomes the handler's event class. */
public final class EventType<E extends UiEvent> {

    static {
        Internals.events(new Internals.Events() {
            @Override
            public String name(EventType<?> type) {
                return type.name;
            }

            @Override
            public UiEvent convert(EventType<?> type, UiEvent raw) {
                return type.factory.apply(raw);
            }

            @Override
            public int debounce(EventOptions options) {
                return options.debounce;
            }

            @Override
            public UiEvent raw(String name, Map<String, String> data, Screen screen) {
                return new UiEvent(name, data, screen);
            }
        });
    }

    private final String name;
    private final Function<UiEvent, E> factory;

    private EventType(String name, Function<UiEvent, E> factory) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Ereignisname fehlt");
        }
        this.name = name;
        this.factory = factory;
    }

    public static <E extends UiEvent> EventType<E> of(String name, Function<UiEvent, E> factory) {
        return new EventType<>(name, factory);
    }

    public static EventType<UiEvent> plain(String name) {
        return new EventType<>(name, raw -> raw);
    }

    @Override
    public String toString() {
        return "EventType[" + name + "]";
    }
}
