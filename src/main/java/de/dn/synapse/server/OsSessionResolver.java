/*
 * Decides which desktop session a screen request joins, then records the request's origin on that
 * session. bind tries the following in order: an attach number, handed to the station manager with
 * its key; a station name, bound as device or viewer; no viewer token, delegated to the fallback
 * resolver; an unknown viewer token, rejected; otherwise a display bind for the desktop parameter.
 * resolve then fills the session attributes named by USER_AGENT, HOST and REMOTE.
 */
package de.dn.synapse.server;

import de.dn.jsd.api.session.ScreenRequest;
import de.dn.jsd.api.session.SessionBinding;
import de.dn.jsd.api.session.SessionResolver;
import de.dn.jsd.api.session.Sessions;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.station.StationManager;

import java.util.Map;
import java.util.Optional;

public final class OsSessionResolver implements SessionResolver {

	private final DisplayManager displays;
	private final StationManager stations;
	private final SessionResolver fallback;

	public static final String USER_AGENT = "synapse.userAgent";
	public static final String HOST = "synapse.host";
	public static final String REMOTE = "synapse.remote";

	public OsSessionResolver(DisplayManager displays, StationManager stations, SessionResolver fallback) {
		this.displays = displays;
		this.stations = stations;
		this.fallback = fallback;
	}

	@Override
	public SessionBinding resolve(ScreenRequest request, Sessions sessions) {
		SessionBinding binding = bind(request, sessions);
		// Rejected bindings and bindings without a session are returned untouched; the attributes
		// are overwritten on every resolve, so they reflect the latest request.
		if (!binding.isRejected() && binding.session() != null) {
			// Herkunft der Anfrage an der Sitzung vermerken.
			Map<String, Object> attrs = binding.session().attributes();
			request.header("User-Agent").ifPresent(value -> attrs.put(USER_AGENT, value));
			request.header("Host").ifPresent(value -> attrs.put(HOST,
					value.startsWith("[") ? value.substring(1, Math.max(1, value.indexOf(']'))) : value.replaceFirst(":\\d+$", "")));
			if (request.remoteAddress() != null) {
				attrs.put(REMOTE, request.remoteAddress());
			}
		}
		return binding;
	}

	private SessionBinding bind(ScreenRequest request, Sessions sessions) {
		// Mit "attach" und Schlüssel an eine bestehende Sitzung der Station anhängen.
		Optional<String> attachNumber = request.queryValue("attach").filter(value -> !value.isBlank());
		// A null station manager disables the attach and station parameters, so such requests fall
		// through to the viewer or cookie path.
		if (attachNumber.isPresent() && stations != null) {
			// A missing key is passed as an empty string, which leaves the check to the station
			// manager.
			return stations.attach(attachNumber.get(), request.queryValue("key").orElse(""));
		}
		Optional<String> stationName = request.queryValue("station").filter(value -> !value.isBlank());
		if (stationName.isPresent() && stations != null) {
			// Ein Geraet ist es nur, wenn weder "view" noch "viewer" angegeben ist.
			boolean device = request.queryValue("view").isEmpty() && request.queryValue("viewer").isEmpty();
			return stations.bind(stationName.get(), request.remoteAddress(), device, request.queryValue("key").orElse(""), sessions);
		}
		// Only presence matters here: an empty viewer value still goes to isScreenToken rather
		// than to the fallback.
		Optional<String> token = request.queryValue("viewer");
		if (token.isEmpty()) {
			return fallback.resolve(request, sessions);
		}
		if (!displays.isScreenToken(token.get())) {
			return SessionBinding.reject("Unbekannter Viewer");
		}
		// An absent desktop parameter is passed to the display manager as an empty monitor name.
		String monitor = request.queryValue("desktop").orElse("");
		return displays.bind(monitor, sessions);
	}
}
