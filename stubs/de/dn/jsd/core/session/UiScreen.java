/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core.session;

import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One connected screen. The wire is JSON both ways. To the client goes an array of updates:
 * {@code ["init", desktopId, node]}, {@code ["attr", id, name, value|null]},
 * {@code ["add", parentId, index, node]}, {@code ["remove", id]}, {@code ["clear", id]},
 * {@code ["call", id, method, [args]]}, {@code ["listen", id, event, debounceMillis]},
 * {@code ["reload"]}, {@code ["redirect", url]}, {@code ["closed"]};
 * a node is {@code {"i":id,"t":tag,"a":{attributes},"l":{event:debounce},"c":[nodes]}}. From the client
 * come {@code {"t":"event","i":id,"e":name,"d":{values}}} and {@code {"t":"size","w":w,"h":h}}.
 */
public abstract class UiScreen implements Screen {

    private static final Logger log = LoggerFactory.getLogger(UiScreen.class);

    private final UiSession session;
    private final String remoteAddress;
    private volatile UiDesktop desktop;
    private volatile int width;
    private volatile int height;

    protected UiScreen(UiSession session, UiDesktop desktop, String remoteAddress) {
        this.session = session;
        this.desktop = desktop;
        this.remoteAddress = remoteAddress;
    }

    /** Hands one message to the client; called in the session's UI context. */
    protected abstract void deliver(String message);

    /** Connects the screen: it joins the session and receives the desktop's tree. */
    public void open() {
        session.access(() -> {
            session.screenOpened(this);
            show(desktop);
        });
    }

    /** The client went away. */
    public void disconnect() {
        session.access(() -> session.screenClosed(this));
    }

    UiDesktop shown() {
        return desktop;
    }

    void sessionClosed() {
        deliver(Json.write(List.of(List.of("closed"))));
        ended();
    }

    /** The session ended; the client has been told. */
    protected void ended() {
    }

    private void show(UiDesktop next) {
        session.flush();
        desktop = next;
        deliver(Json.write(List.of(Node.op("init", next.id(), Node.of(next.root()).json()))));
    }

    /** A message from the client. */
    public void receive(String message) {
        Map<String, Object> msg;
        try {
            msg = Json.parseObject(message);
        } catch (RuntimeException e) {
            log.debug("Unlesbare Nachricht vom Bildschirm: {}", message);
            return;
        }
        Object type = msg.get("t");
        if ("size".equals(type)) {
            width = number(msg.get("w"));
            height = number(msg.get("h"));
        } else if ("event".equals(type)) {
            int nodeId = number(msg.get("i"));
            String name = String.valueOf(msg.get("e"));
            Map<String, String> data = values(msg.get("d"));
            session.access(() -> {
                Node node = desktop.find(nodeId);
                if (node != null) {
                    node.dispatch(name, data, this);
                }
            });
        }
    }

    private static int number(Object value) {
        if (value instanceof Number n) {
            return (int) Math.round(n.doubleValue());
        }
        try {
            return value == null ? 0 : (int) Math.round(Double.parseDouble(value.toString()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Event values as strings; nested objects and arrays as their JSON text. */
    private static Map<String, String> values(Object detail) {
        Map<String, String> out = new LinkedHashMap<>();
        if (detail instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                if (value != null) {
                    out.put(String.valueOf(key), text(value));
                }
            });
        } else if (detail != null) {
            out.put("value", text(detail));
        }
        return out;
    }

    private static String text(Object value) {
        if (value instanceof Map || value instanceof List) {
            return Json.write(value);
        }
        if (value instanceof Double d && d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString(d.longValue());
        }
        return value.toString();
    }

    // --- Screen -------------------------------------------------------------------------------

    @Override
    public Session session() {
        return session;
    }

    @Override
    public Desktop desktop() {
        return desktop;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    @Override
    public String remoteAddress() {
        return remoteAddress;
    }

    @Override
    public void redirect(String url) {
        session.send(this, Node.op("redirect", url));
    }

    @Override
    public void reload() {
        session.send(this, Node.op("reload"));
    }

    @Override
    public void showDesktop(Desktop next) {
        if (!(next instanceof UiDesktop target) || target.session() != session) {
            throw new IllegalArgumentException("Der Desktop gehört nicht zu dieser Sitzung");
        }
        session.access(() -> show(target));
    }
}
