package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.clipboard.Clipboard;
import de.dn.synapse.remote.RemoteHosts;
import de.dn.synapse.remote.RfbClient;
import de.dn.synapse.ui.Format;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.RemoteScreen;

/**
 * Ein VNC-Viewer, mit dem aus dem Browser heraus auf entfernte Bildschirme
 * zugegriffen wird.
 *
 * <p>Die Bedienflaeche ({@link #panel}) oeffnet diese App in einem eigenen Fenster;
 * der {@link ViewerApp} bettet dieselbe in eine Registerkarte. Vom Rechner kopierter
 * Text landet in der Zwischenablage des Benutzers, und "Zwischenablage senden"
 * schickt deren juengsten Text an den Rechner.
 */
public final class VncApp implements OsApp {

	/* Keysyms fuer Strg+Alt+Entf. */
	private static final int KEY_CONTROL = 0xFFE3;

	private static final int KEY_ALT = 0xFFE9;

	private static final int KEY_DELETE = 0xFFFF;

	@Override
	public String id() {
		return "vnc";
	}

	@Override
	public String title() {
		return "VNC";
	}

	@Override
	public String icon() {
		return "🖥";
	}

	/** Mehrere offene Bildschirme sollen auch mehrere gleichzeitige Verbindungen zulassen. */
	@Override
	public boolean singleInstance() {
		return false;
	}

	/**
	 * Oeffnet die Bedienflaeche in einem eigenen Fenster.
	 */
	@Override
	public Window open(AppContext context) {
		Window window = new Window(title()).icon(icon()).position(130, 60).size(1040, 760).testId("vnc-window");
		ViewerApp.Panel panel = panel(context, new ViewerApp.Tab() {

			@Override
			public void title(String title) {
				window.title(title);
			}

			@Override
			public boolean isOpen() {
				// Open only for as long as the window is attached.
				return window.isAttached();
			}

			@Override
			public void saved() {
				// Ausserhalb des Viewers gibt es keine Liste nachzuziehen.
			}
		}, null);
		context.onDispose(panel.close());
		return window.content(panel.view());
	}

	/**
	 * Die Leinwand samt Bedienleiste als eingebettbarer Inhalt. Der Viewer bettet sie
	 * in eine Registerkarte; diese App oeffnet dasselbe in ihrem eigenen Fenster.
	 *
	 * @param window Fenster oder Registerkarte, zu der die Flaeche gehoert: Titel und Lebensdauer
	 * @param prefill vorbelegte Sitzung aus dem Viewer, oder {@code null} fuer eine leere
	 */
	static ViewerApp.Panel panel(AppContext context, ViewerApp.Tab window, RemoteHosts.Entry prefill) {
		RemoteHosts hosts = new RemoteHosts(context.kernel().registry(), "vnc", 5900);
		RemoteScreen screen = new RemoteScreen(context.session()).testId("vnc-screen").scaling("fit")
				.message("Nicht verbunden");
		Select saved = new Select().label("Gespeichert").testId("vnc-saved");
		TextField host = Forms.field("Rechner", "", "vnc-host");
		TextField port = Forms.field("Port (5900 = Bildschirm :0)", "5900", "vnc-port");
		TextField password = Forms.field("Passwort", "", "vnc-password").type("password");
		Select scaling = Forms.select("Ansicht", "fit", "vnc-scaling", new Select.Entry("fit", "Eingepasst"),
				new Select.Entry("native", "1:1"));
		scaling.onChange(event -> screen.scaling(event.value()));
		Button connect = Button.of("link", "Verbinden").variant("primary").testId("vnc-connect");
		Button disconnect = Button.of("logout", "Trennen").variant("text").testId("vnc-disconnect");
		Button ctrlAltDel = new Button("Strg+Alt+Entf").variant("text")
				.tooltip("Strg+Alt+Entf an den Rechner senden").testId("vnc-cad");
		/* Die Zwischenablage des Benutzers; gesendet wird auf Knopfdruck ihr juengster Text. */
		Clipboard clipboard = Clipboard.of(context.kernel());
		Button sendClipboard = Button.icon("paste",
				"Zwischenablage an den Rechner senden (dort mit Strg+V einfügen)").testId("vnc-clipboard");
		sendClipboard.enabled(false);
		Label status = new Label("Nicht verbunden").variant("muted").testId("vnc-status");
		disconnect.enabled(false);
		ctrlAltDel.enabled(false);
		/* Die aktuelle Verbindung dieser Flaeche; der Leser-Thread setzt sie, sobald
		 * sie steht. */
		RfbClient[] client = new RfbClient[1];
		sendClipboard.onClick(event -> {
			// The client is read once into a local, so a concurrent reset to null cannot strike
			// between the check and the call. The inputs and close below use the same pattern.
			RfbClient open = client[0];
			java.util.Optional<String> text = clipboard.latestText(context.user());
			if (open == null) return;
			if (text.isEmpty()) {
				status.text("Die Zwischenablage ist leer – erst etwas kopieren.");
				return;
			}
			open.cutText(text.get());
			status.text("Zwischenablage gesendet – auf dem Rechner mit Strg+V einfügen.");
		});
		if (prefill != null) {
			host.value(prefill.host());
			port.value(Integer.toString(prefill.port()));
		}
		Runnable fillSaved = () -> {
			saved.options(hosts.entries("– neu –"));
			window.saved();
		};
		fillSaved.run();
		saved.onChange(event -> {
			// The chosen value is set back on the select explicitly.
			saved.value(event.value());
			hosts.find(event.value()).ifPresent(entry -> {
				host.value(entry.host());
				port.value(Integer.toString(entry.port()));
			});
		});
		Runnable idle = () -> {
			// Clearing the client makes input fall away and lets Connect start a new connection.
			client[0] = null;
			screen.detach();
			connect.enabled(true);
			disconnect.enabled(false);
			ctrlAltDel.enabled(false);
			sendClipboard.enabled(false);
			window.title("VNC");
		};
		connect.onClick(event -> {
			// client[0] is set only once the connection stands. Until then the disabled button at
			// 425 is what blocks a second attempt.
			if (client[0] != null) return;
			String hostName = host.value().trim();
			/* Portnummern unter 100 sind Bildschirmnummern: 1 heisst 5901. */
			int portNumber = Format.port(port.value(), 5900);
			// For example, 1 becomes 5901, 0 becomes 5900 and 99 becomes 5999, while 5901 stays
			// 5901.
			int realPort = portNumber < 100 ? 5900 + portNumber : portNumber;
			String secret = password.value();
			// The host is checked after parsing, so an empty host changes nothing but the status.
			if (hostName.isEmpty()) {
				status.text("Rechner angeben.");
				return;
			}
			connect.enabled(false);
			status.text("Verbinde mit " + hostName + ":" + realPort + " …");
			/* Der Verbindungsaufbau blockiert; er laeuft daher in einem eigenen Thread,
			 * der danach die Bildschirmaktualisierungen liest. */
			Thread reader = new Thread(() -> {
				RfbClient opened;
				try {
					opened = RfbClient.connect(hostName, realPort, secret);
				} catch (java.io.IOException e) {
					fail(context, screen, status, idle, e);
					return;
				}
				// UI changes from the reader thread go through context.access.
				context.access(() -> {
					// If the tab or window closed during the connect, the close runnable found
					// client[0] still null. The new connection is therefore closed here and never
					// shown.
					if (!window.isOpen()) {
						opened.close();
						return;
					}
					client[0] = opened;
					disconnect.enabled(true);
					ctrlAltDel.enabled(true);
					sendClipboard.enabled(true);
					/* Das Passwort wird nicht gespeichert und nach dem Verbinden aus
					 * dem Feld entfernt. */
					password.value("");
					screen.message("");
					String label = opened.name().isBlank() ? hostName : opened.name();
					status.text("Verbunden mit " + label + " (" + opened.width() + "×" + opened.height() + ")");
					window.title("VNC – " + label);
					// The entry is stored without a password. The key at 455 uses the same host,
					// port and "" so that the saved list selects it.
					hosts.remember(hostName, realPort, "", "");
					fillSaved.run();
					saved.value(RemoteHosts.key(hostName, realPort, ""));
					context.log("Verbunden mit " + hostName + ":" + realPort + " (" + label + ")");
					screen.attach(new RemoteScreen.Source() {

						@Override
						public java.awt.image.BufferedImage image() {
							return opened.image();
						}

						@Override
						public Object lock() {
							return opened.frameLock();
						}
					}, context.services().scheduler());
					screen.focus();
				});
				try {
					// This blocks on the reader thread until the connection ends or throws.
					opened.run(new RfbClient.Listener() {

						@Override
						public void resized(int width, int height) {
							screen.damageAll();
						}

						@Override
						public void updated(int x, int y, int width, int height) {
							screen.damage(x, y, width, height);
						}

						/* Vom Rechner kopierter Text landet in der Zwischenablage des
						 * Benutzers, mit dem Rechner als Herkunft. */
						@Override
						public void cutText(String text) {
							clipboard.text(context.user(), text, "VNC " + hostName);
						}
					});
					context.access(() -> {
						if (client[0] != opened) return;
						idle.run();
						screen.message("Getrennt");
						status.text("Getrennt");
					});
				} catch (java.io.IOException e) {
					fail(context, screen, status, idle, e);
				}
			}, "syn-vnc-" + hostName);
			// As a daemon, the reader thread does not keep the JVM alive.
			reader.setDaemon(true);
			reader.start();
		});
		disconnect.onClick(event -> {
			RfbClient open = client[0];
			if (open != null) {
				open.close();
				idle.run();
				screen.message("Getrennt");
				status.text("Getrennt");
			}
		});
		ctrlAltDel.onClick(event -> {
			RfbClient open = client[0];
			if (open != null) {
				// Keys are pressed as Ctrl, Alt, Delete and released in reverse order.
				open.key(KEY_CONTROL, true);
				open.key(KEY_ALT, true);
				open.key(KEY_DELETE, true);
				open.key(KEY_DELETE, false);
				open.key(KEY_ALT, false);
				open.key(KEY_CONTROL, false);
			}
		});
		/* Eingaben gehen nur an eine bestehende Verbindung; ohne sie fallen sie weg. */
		screen.onInput(new RemoteScreen.Input() {

			@Override
			public void pointer(int x, int y, int buttonMask) {
				RfbClient open = client[0];
				if (open != null) open.pointer(x, y, buttonMask);
			}

			@Override
			public void key(int keysym, boolean down) {
				RfbClient open = client[0];
				if (open != null) open.key(keysym, down);
			}
		});
		/* Trennt beim Schliessen auch die Verbindung, damit sie samt Lesethread
		 * nicht stehen bleibt. */
		Runnable close = () -> {
			screen.detach();
			RfbClient open = client[0];
			if (open != null) open.close();
		};
		// Close can run both from this dispose handler and from the viewer's or window's own
		// close, so it must stay safe to repeat.
		context.onDispose(close);
		return new ViewerApp.Panel(Box.vertical(
				Box.horizontal(saved, host, port, password, scaling).gap(8).align("end"),
				Box.horizontal(connect, disconnect, ctrlAltDel, sendClipboard, status).gap(8).align("center"),
				screen).gap(8).testId("vnc-layout"), close);
	}

	/**
	 * This may be called on the reader thread. It logs there and updates the UI through access. A
	 * null exception message falls back to toString().
	 */
	private static void fail(AppContext context, RemoteScreen screen, Label status, Runnable idle, java.io.IOException e) {
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		context.log("Fehler: " + message);
		context.access(() -> {
			idle.run();
			screen.message(message);
			status.text(message);
		});
	}
}
