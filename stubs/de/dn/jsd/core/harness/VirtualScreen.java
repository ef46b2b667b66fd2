/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core.harness;

import de.dn.jsd.api.json.Json;
import de.dn.jsd.core.session.UiDesktop;
import de.dn.jsd.core.session.UiScreen;
import de.dn.jsd.core.session.UiSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A screen without a browser. It mirrors the element tree from the updates the session sends, as the
 * browser runtime does, and sends events like the runtime: only for events the server listens to
 * (except {@link #fire}), and field input changes the mirrored value as typing would. Elements are
 * found by their {@code data-testid}, the first in document order.
 */
public final class VirtualScreen {

    private static final class Element {
        final int id;
        final String tag;
        final Map<String, String> attributes = new LinkedHashMap<>();
        final Set<String> listens = new LinkedHashSet<>();
        final List<Element> children = new ArrayList<>();
        Element parent;

        Element(int id, String tag) {
            this.id = id;
            this.tag = tag;
        }
    }

    private final Peer peer;
    private final Map<Integer, Element> elements = new HashMap<>();
    private final List<String> toasts = new ArrayList<>();
    private final Set<Integer> toastIds = new HashSet<>();
    private Element root;

    private final class Peer extends UiScreen {
        Peer(UiSession session) {
            super(session, (UiDesktop) session.defaultDesktop(), "127.0.0.1");
        }

        @Override
        protected void deliver(String message) {
            apply(message);
        }
    }

    VirtualScreen(UiSession session) {
        peer = new Peer(session);
    }

    void open() {
        peer.open();
        peer.receive("{\"t\":\"size\",\"w\":1280,\"h\":800}");
    }

    // --- the mirror ---------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private synchronized void apply(String message) {
        for (Object item : (List<Object>) Json.parse(message)) {
            List<Object> op = (List<Object>) item;
            String kind = (String) op.get(0);
            switch (kind) {
                case "init" -> {
                    elements.clear();
                    root = build((Map<String, Object>) op.get(2), null);
                }
                case "attr" -> {
                    Element element = elements.get(number(op.get(1)));
                    if (element != null) {
                        if (op.get(3) == null) {
                            element.attributes.remove((String) op.get(2));
                        } else {
                            element.attributes.put((String) op.get(2), (String) op.get(3));
                        }
                    }
                }
                case "add" -> {
                    Element parent = elements.get(number(op.get(1)));
                    if (parent != null) {
                        Element child = build((Map<String, Object>) op.get(3), parent);
                        int index = Math.min(number(op.get(2)), parent.children.size());
                        parent.children.add(index, child);
                    }
                }
                case "remove" -> {
                    Element element = elements.get(number(op.get(1)));
                    if (element != null) {
                        if (element.parent != null) {
                            element.parent.children.remove(element);
                        }
                        forget(element);
                    }
                }
                case "clear" -> {
                    Element element = elements.get(number(op.get(1)));
                    if (element != null) {
                        element.children.forEach(this::forget);
                        element.children.clear();
                    }
                }
                case "listen" -> {
                    Element element = elements.get(number(op.get(1)));
                    if (element != null) {
                        element.listens.add((String) op.get(2));
                    }
                }
                default -> {
                    // Client calls, navigation and the end of the session change nothing in the tree.
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Element build(Map<String, Object> node, Element parent) {
        Element element = new Element(number(node.get("i")), (String) node.get("t"));
        element.parent = parent;
        ((Map<String, Object>) node.get("a")).forEach((k, v) -> element.attributes.put(k, (String) v));
        if (node.get("l") instanceof Map<?, ?> listens) {
            listens.keySet().forEach(name -> element.listens.add((String) name));
        }
        elements.put(element.id, element);
        if ("jsd-toast".equals(element.tag) && toastIds.add(element.id)) {
            toasts.add(element.attributes.getOrDefault("text", ""));
        }
        if (node.get("c") instanceof List<?> children) {
            for (Object child : children) {
                element.children.add(build((Map<String, Object>) child, element));
            }
        }
        return element;
    }

    private void forget(Element element) {
        elements.remove(element.id);
        element.children.forEach(this::forget);
    }

    private static int number(Object value) {
        return ((Number) value).intValue();
    }

    private Element find(String testId) {
        Element found = root == null ? null : find(root, testId);
        if (found == null) {
            throw new IllegalArgumentException("Kein Element mit Test-Id \u201e" + testId + "\u201c");
        }
        return found;
    }

    private static Element find(Element element, String testId) {
        if (testId.equals(element.attributes.get("data-testid"))) {
            return element;
        }
        for (Element child : element.children) {
            Element found = find(child, testId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // --- acting -------------------------------------------------------------------------------

    private void send(Element element, String event, Map<String, Object> detail, boolean always) {
        if (!always && !element.listens.contains(event)) {
            return;
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("t", "event");
        message.put("i", element.id);
        message.put("e", event);
        message.put("d", detail);
        peer.receive(Json.write(message));
    }

    /** Clicks the element; a check box toggles and a radio button gets chosen. */
    public void click(String testId) {
        Element element;
        Map<String, Object> detail = new LinkedHashMap<>();
        String event = "click";
        synchronized (this) {
            element = find(testId);
            if ("jsd-checkbox".equals(element.tag)) {
                boolean checked = !Boolean.parseBoolean(element.attributes.get("checked"));
                element.attributes.put("checked", Boolean.toString(checked));
                detail.put("value", Boolean.toString(checked));
                detail.put("checked", checked);
                event = "change";
            } else if ("jsd-radio".equals(element.tag)) {
                detail.put("value", element.attributes.getOrDefault("value", ""));
                detail.put("checked", true);
                event = "change";
            }
        }
        send(element, event, detail, false);
    }

    /** Types {@code text} into a field, replacing its content, and leaves it (input, then change). */
    public void type(String testId, String text) {
        Element element;
        synchronized (this) {
            element = find(testId);
            element.attributes.put("value", text);
        }
        send(element, "input", Map.of("value", text), false);
        send(element, "change", Map.of("value", text), false);
    }

    /** Chooses {@code value} (select, check box with "true"/"false", slider). */
    public void change(String testId, String value) {
        Element element;
        synchronized (this) {
            element = find(testId);
            if ("jsd-checkbox".equals(element.tag)) {
                element.attributes.put("checked", value);
            } else {
                element.attributes.put("value", value);
            }
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("value", value);
        detail.put("checked", "true".equals(value));
        send(element, "change", detail, false);
    }

    /** Sends the named event with these values from the element. */
    public void fire(String testId, String event, Map<String, String> data) {
        Element element;
        synchronized (this) {
            element = find(testId);
        }
        send(element, event, new LinkedHashMap<>(data == null ? Map.of() : data), true);
    }

    // --- reading ------------------------------------------------------------------------------

    public synchronized boolean exists(String testId) {
        return root != null && find(root, testId) != null;
    }

    /** The text a user reads in the element and below it, one part per line. */
    public synchronized String text(String testId) {
        return text(find(testId));
    }

    private static String text(Element element) {
        List<String> parts = new ArrayList<>();
        String own = switch (element.tag) {
            case "jsd-window", "jsd-dialog", "jsd-panel", "jsd-menu" -> element.attributes.get("title");
            case "jsd-checkbox", "jsd-radio", "jsd-slider", "jsd-menuitem" -> element.attributes.get("label");
            case "jsd-textfield", "jsd-textarea" -> element.attributes.get("value");
            default -> element.attributes.get("text");
        };
        if (own != null && !own.isEmpty()) {
            parts.add(own);
        }
        for (Element child : element.children) {
            String inner = text(child);
            if (!inner.isEmpty()) {
                parts.add(inner);
            }
        }
        return String.join("\n", parts);
    }

    /** The value of a field, the chosen entry of a select, the state of a check box. */
    @SuppressWarnings("unchecked")
    public synchronized String value(String testId) {
        Element element = find(testId);
        if ("jsd-checkbox".equals(element.tag)) {
            return element.attributes.getOrDefault("checked", "false");
        }
        String value = element.attributes.get("value");
        if (value == null && "jsd-select".equals(element.tag)) {
            List<Object> options = (List<Object>) Json.parse(element.attributes.getOrDefault("options", "[]"));
            value = options.isEmpty() ? "" : String.valueOf(((Map<String, Object>) options.get(0)).get("value"));
        }
        return value == null ? "" : value;
    }

    public synchronized String attribute(String testId, String name) {
        return find(testId).attributes.get(name);
    }

    /** The texts of all notices this screen has shown, oldest first. */
    public synchronized List<String> toasts() {
        return List.copyOf(toasts);
    }

    /** The element tree, one element per line. */
    public synchronized String tree() {
        StringBuilder out = new StringBuilder();
        if (root != null) {
            tree(root, 0, out);
        }
        return out.toString();
    }

    private static void tree(Element element, int depth, StringBuilder out) {
        out.append("  ".repeat(depth)).append('<').append(element.tag);
        element.attributes.forEach((name, value) -> {
            String shown = value.length() > 80 ? value.substring(0, 77) + "..." : value;
            out.append(' ').append(name).append("=\"").append(shown.replace("\n", "\\n")).append('"');
        });
        if (!element.listens.isEmpty()) {
            out.append(" on=").append(element.listens);
        }
        out.append(">\n");
        for (Element child : element.children) {
            tree(child, depth + 1, out);
        }
    }
}
