/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A drawing surface. Either a client renderer registered under {@link #renderer(String)} draws on it
 * (talking to the server through {@link #send} and {@link #onMessage}), or the server paints it with
 * {@link #paint}: the drawing is recorded and replayed by the client.
 */
public class Canvas extends Component {

    private static final EventType<ValueEvent> MESSAGE = EventType.of("message", ValueEvent::new);
    private static final EventType<ValueEvent> SNAPSHOT = EventType.of("snapshot", ValueEvent::new);
    private static final EventType<PointerEvent> POINTER_DOWN = EventType.of("pointerdown", PointerEvent::new);

    /** A pointer pressed on the canvas, in canvas coordinates. */
    public static class PointerEvent extends UiEvent {

        PointerEvent(UiEvent raw) {
            super(raw);
        }

        public double x() {
            try {
                return Double.parseDouble(string("x", "0"));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** Draws on the canvas; every method returns the painter. */
    public interface Painter {
        Painter fill(String color);

        Painter noFill();

        Painter stroke(String color, double width);

        Painter round(boolean round);

        Painter rect(double x, double y, double w, double h);

        Painter roundRect(double x, double y, double w, double h, double r);

        Painter line(double x1, double y1, double x2, double y2);

        Painter polyline(boolean closed, double... points);
    }

    /** Records the drawing as a list of operations. */
    private static final class Recorder implements Painter {
        final List<Object> ops = new ArrayList<>();

        private Painter add(Object... op) {
            ops.add(List.of(op));
            return this;
        }

        @Override
        public Painter fill(String color) {
            return add("fill", color);
        }

        @Override
        public Painter noFill() {
            return add("nofill");
        }

        @Override
        public Painter stroke(String color, double width) {
            return add("stroke", color, width);
        }

        @Override
        public Painter round(boolean round) {
            return add("round", round);
        }

        @Override
        public Painter rect(double x, double y, double w, double h) {
            return add("rect", x, y, w, h);
        }

        @Override
        public Painter roundRect(double x, double y, double w, double h, double r) {
            return add("rrect", x, y, w, h, r);
        }

        @Override
        public Painter line(double x1, double y1, double x2, double y2) {
            return add("line", x1, y1, x2, y2);
        }

        @Override
        public Painter polyline(boolean closed, double... points) {
            List<Object> op = new ArrayList<>();
            op.add("poly");
            op.add(closed);
            for (double point : points) {
                op.add(point);
            }
            ops.add(op);
            return this;
        }
    }

    public Canvas(int width, int height) {
        setAttribute("width", width);
        setAttribute("height", height);
    }

    @Override
    public String tag() {
        return "jsd-canvas";
    }

    /** The client renderer, registered with {@code window.jsdCanvas.register(name, …)}. */
    public Canvas renderer(String name) {
        setAttribute("renderer", name);
        return this;
    }

    public Canvas background(String css) {
        setAttribute("background", css);
        return this;
    }

    /** {@code none} or {@code stretch}. */
    public Canvas fit(String mode) {
        setAttribute("fit", mode);
        return this;
    }

    public Canvas testId(String id) {
        setTestId(id);
        return this;
    }

    /** Replaces the picture with what {@code drawing} paints. */
    public Canvas paint(Consumer<Painter> drawing) {
        Recorder recorder = new Recorder();
        drawing.accept(recorder);
        setAttribute("paint", Json.write(recorder.ops));
        return this;
    }

    /** A message to the client renderer. */
    public void send(String json) {
        callClient("message", json);
    }

    /** Asks the client for a PNG of the canvas; it arrives through {@link #onSnapshot}. */
    public void snapshot() {
        callClient("snapshot");
    }

    public HandlerRegistration onMessage(EventHandler<ValueEvent> handler) {
        return on(MESSAGE, handler);
    }

    public HandlerRegistration onSnapshot(EventHandler<ValueEvent> handler) {
        return on(SNAPSHOT, handler);
    }

    public HandlerRegistration onPointerDown(EventHandler<PointerEvent> handler) {
        return on(POINTER_DOWN, handler);
    }
}
