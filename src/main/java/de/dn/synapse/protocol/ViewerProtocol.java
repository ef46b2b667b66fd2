/*
 * Builds and reads the JSON text messages of the control channel. Every outgoing message starts
 * from message(type), so "type" is always the first key, and the specific fields follow. Incoming
 * text goes through parse, after which type, string and monitorsOf pull fields out defensively:
 * missing or mistyped values become null, an empty list or defaults instead of exceptions.
 * monitorList writes the same monitor fields that monitorsOf reads back.
 */
package de.dn.synapse.protocol;

import de.dn.jsd.api.json.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Die Nachrichten des Steuerkanals zwischen Viewer und Server: JSON-Objekte mit einem Feld
 * {@code type}, je eines pro WebSocket-Textnachricht.
 *
 * <p>Vom Viewer: {@code hello} (mit {@code token} und {@code monitors}) und {@code monitors}.
 * Vom Server: {@code reject}, {@code show} (ein Monitor zeigt eine Adresse), {@code reload},
 * {@code devtools}, {@code rescan} und {@code quit}.
 */
public final class ViewerProtocol {

	/**
	 * Only static members; no instances.
	 */
	private ViewerProtocol() {
	}

	/** Liest eine Nachricht; wirft eine RuntimeException, wenn sie kein JSON-Objekt ist. */
	public static Map<String, Object> parse(String text) {
		return Json.parseObject(text);
	}

	/**
	 * Returns null when "type" is missing or not a string, so callers must handle an unknown type.
	 */
	public static String type(Map<String, Object> message) {
		return string(message, "type");
	}

	/** Ein Textfeld, oder {@code null}, wenn es fehlt oder kein Text ist. */
	public static String string(Map<String, Object> message, String key) {
		// A value of another JSON type, such as a number 5, gives null rather than its text.
		return message.get(key) instanceof String value ? value : null;
	}

	/** Die Monitore einer {@code hello}- oder {@code monitors}-Nachricht; Eintraege ohne Kennung fallen weg. */
	public static List<MonitorInfo> monitorsOf(Map<String, Object> message) {
		List<MonitorInfo> monitors = new ArrayList<>();
		// A missing "monitors" field, or one that is not a list, yields an empty list rather than
		// an error.
		if (!(message.get("monitors") instanceof List<?> list)) {
			return monitors;
		}
		for (Object item : list) {
			// An entry is skipped if it is not an object, or if its id is missing, not a string,
			// or blank.
			if (!(item instanceof Map<?, ?> map) || !(map.get("id") instanceof String id) || id.isBlank()) {
				continue;
			}
			// Defaults for absent fields: {"id":"DISPLAY-2"} alone yields name "DISPLAY-2", scale
			// 1, position and size 0, and primary false.
			String name = map.get("name") instanceof String given && !given.isBlank() ? given : id;
			double scale = map.get("scale") instanceof Number number ? number.doubleValue() : 1;
			monitors.add(new MonitorInfo(id, name, integer(map.get("x")), integer(map.get("y")),
					integer(map.get("width")), integer(map.get("height")), scale,
					Boolean.TRUE.equals(map.get("primary"))));
		}
		return monitors;
	}

	/**
	 * The viewer's opening message, carrying the token from the endpoint file and its current
	 * monitors.
	 */
	public static String hello(String token, List<MonitorInfo> monitors) {
		Map<String, Object> message = message("hello");
		message.put("token", token);
		message.put("monitors", monitorList(monitors));
		return Json.write(message);
	}

	public static String monitors(List<MonitorInfo> monitors) {
		Map<String, Object> message = message("monitors");
		message.put("monitors", monitorList(monitors));
		return Json.write(message);
	}

	public static String reject(String reason) {
		Map<String, Object> message = message("reject");
		message.put("reason", reason);
		return Json.write(message);
	}

	/** Der Monitor soll diese Adresse anzeigen. */
	public static String show(String monitorId, String url) {
		Map<String, Object> message = message("show");
		message.put("monitor", monitorId);
		message.put("url", url);
		return Json.write(message);
	}

	/** Einen Monitor neu laden, mit {@code null} alle. */
	public static String reload(String monitorIdOrNull) {
		Map<String, Object> message = message("reload");
		if (monitorIdOrNull != null) {
			message.put("monitor", monitorIdOrNull);
		}
		return Json.write(message);
	}

	public static String devtools(String monitorId) {
		Map<String, Object> message = message("devtools");
		message.put("monitor", monitorId);
		return Json.write(message);
	}

	/** Der Viewer soll seine Monitore neu erkennen und mit {@code monitors} melden. */
	public static String rescan() {
		return Json.write(message("rescan"));
	}

	/** Der Viewer soll sich beenden. */
	public static String quit() {
		return Json.write(message("quit"));
	}

	/**
	 * A LinkedHashMap keeps "type" as the first key of every message.
	 */
	private static Map<String, Object> message(String type) {
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("type", type);
		return message;
	}

	private static List<Object> monitorList(List<MonitorInfo> monitors) {
		List<Object> list = new ArrayList<>();
		for (MonitorInfo monitor : monitors) {
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("id", monitor.id());
			item.put("name", monitor.name());
			item.put("x", monitor.x());
			item.put("y", monitor.y());
			item.put("width", monitor.width());
			item.put("height", monitor.height());
			// scale is written as a double, so 1 appears as 1.0; monitorsOf accepts any number
			// when reading it back.
			item.put("scale", monitor.scale());
			item.put("primary", monitor.primary());
			list.add(item);
		}
		return list;
	}

	/**
	 * Missing or non-numeric values become 0, and fractions are truncated, so 1.5 gives 1.
	 */
	private static int integer(Object value) {
		return value instanceof Number number ? number.intValue() : 0;
	}
}
