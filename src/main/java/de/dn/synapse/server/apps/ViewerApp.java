package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.synapse.remote.RemoteHosts;
import de.dn.synapse.ui.Forms;

import java.util.List;

/**
 * Der allgemeine Viewer fuer Remote-Sitzungen.
 * Links werden gespeicherte Sitzungen gelistet, neue lassen sich nach Art waehlen;
 * rechts oeffnen sich die Sitzungen als Registerkarten, sodass mehrere gleichzeitig
 * offen bleiben. Die Arten stellt jede App selbst bereit: SSH
 * ({@link SshApp}), VNC ({@link VncApp}) und der Remote-Desktop ({@link RdpApp}).
 *
 * <p>Der Viewer selbst kennt keine Protokolldetails: jede Sitzung liefert ihren
 * Bereich und ihren Abbau als {@link Panel}. Sichtbar ist immer nur eine; die
 * anderen bleiben im Hintergrund offen.
 */
public final class ViewerApp implements OsApp {

	/** Art der Sitzung. Bestimmt Symbol, Titel und vorgeschlagenen Port. */
	public enum Kind {
		/**
		 * The id is the RemoteHosts store name and the row-key prefix. The port is the default
		 * handed to that store.
		 */
		SSH("ssh", "SSH", "⌨", 22),
		VNC("vnc", "VNC", "🖥", 5900),
		RDP("rdp", "Remote-Desktop", "💻", 3389);

		final String id;

		final String title;

		final String icon;

		final int port;

		Kind(String id, String title, String icon, int port) {
			this.id = id;
			this.title = title;
			this.icon = icon;
			this.port = port;
		}

		/**
		 * Returns empty for an unknown id or null, because equals is called on the constant's own
		 * id.
		 */
		static java.util.Optional<Kind> of(String id) {
			for (Kind each : values()) {
				if (each.id.equals(id)) return java.util.Optional.of(each);
			}
			return java.util.Optional.empty();
		}
	}

	/**
	 * Was eine Remote-Sitzung von ihrer Umgebung braucht: einen Titel fuer die
	 * Registerkarte oder das Fenster, die Auskunft, ob sie noch offen ist, und eine
	 * Stelle, der gespeicherte Sitzungen gemeldet werden.
	 */
	public interface Tab {

		void title(String title);

		boolean isOpen();

		/** Eine gespeicherte Sitzung wurde geaendert — offene Listen nachziehen. */
		void saved();
	}

	/**
	 * Eine Remote-Sitzung im Viewer: der Bereich, in den sie sich zeichnet, und der
	 * Abbau, mit dem man sie beendet. Der Abbau laeuft beim Schliessen der
	 * Registerkarte und beim Schliessen des Viewers.
	 *
	 * @param view  Eingaben und Bild der Sitzung
	 * @param close trennt die Sitzung
	 */
	public record Panel(Box view, Runnable close) {
	}

	/** Eine offene Registerkarte mit ihrer Sitzung. */
	private static final class Open {

		final Kind kind;

		final Button button = new Button("");

		final Button closer = Button.icon("close", "Sitzung schließen");

		Panel panel;

		String caption;

		boolean open = true;

		Open(Kind kind) {
			this.kind = kind;
		}
	}

	@Override
	public String id() {
		return "viewer";
	}

	@Override
	public String title() {
		return "Viewer";
	}

	@Override
	public String icon() {
		return "🖧";
	}

	@Override
	public boolean singleInstance() {
		return false;
	}

	@Override
	public Window open(AppContext context) {
		// Ein Speicher je Sitzungsart, in der Reihenfolge von Kind.values().
		List<RemoteHosts> stores = new java.util.ArrayList<>();
		// The stores list is indexed by Kind.ordinal(), so it must be filled in Kind.values()
		// order; every later stores.get(chosen.ordinal()) depends on this.
		for (Kind kind : Kind.values()) stores.add(new RemoteHosts(context.kernel().registry(), kind.id, kind.port));

		de.dn.synapse.ui.DataTable sessions = new de.dn.synapse.ui.DataTable("Sitzung", "Art").testId("viewer-sessions");
		Select kind = Forms.select("Neue Sitzung", Kind.SSH.id, "viewer-kind",
				new Select.Entry(Kind.SSH.id, "SSH (Terminal)"), new Select.Entry(Kind.VNC.id, "VNC (Bildschirm)"),
				new Select.Entry(Kind.RDP.id, "Remote-Desktop (RDP)"));
		Button create = Button.of("add", "Neu").variant("primary").testId("viewer-new");
		Button open = Button.of("open-in-new", "Öffnen").variant("tonal").testId("viewer-open");
		Button forget = Button.of("delete", "Entfernen").variant("text").testId("viewer-forget");
		Label hint = new Label("").variant("muted").testId("viewer-hint");

		Box tabs = Box.horizontal().gap(4).testId("viewer-tabs");
		Box content = Box.vertical().testId("viewer-content");
		List<Open> opened = new java.util.ArrayList<>();
		// These are one-element arrays so the lambdas below can reassign the front tab and the
		// counter.
		Open[] front = { null };
		int[] serial = { 0 };
		Label empty = new Label("Links eine gespeicherte Sitzung öffnen oder eine neue anlegen.").variant("muted")
				.testId("viewer-empty");
		content.add(empty);

		Runnable fillSessions = () -> {
			List<de.dn.synapse.ui.DataTable.Row> rows = new java.util.ArrayList<>();
			for (Kind each : Kind.values()) {
				for (RemoteHosts.Entry entry : stores.get(each.ordinal()).list()) {
					// The row key is "kind id|entry key". Readers split it at the first '|', so a
					// kind id must not contain '|', while an entry key may.
					rows.add(de.dn.synapse.ui.DataTable.Row.of(each.id + "|" + entry.key(),
							each.icon + " " + entry.label(), each.title));
				}
			}
			sessions.rows(rows);
		};

		Runnable[] showFront = new Runnable[1];
		showFront[0] = () -> {
			content.removeAll();
			if (front[0] == null) content.add(empty);
			else content.add(front[0].panel.view());
			// Only the front tab's button is highlighted.
			for (Open each : opened) each.button.variant(each == front[0] ? "primary" : "");
		};

		java.util.function.BiConsumer<Kind, RemoteHosts.Entry> start = (chosen, prefill) -> {
			Open session = new Open(chosen);
			// Numbers are never reused after a tab closes, so test ids stay unique. The first tab
			// is 1.
			int number = ++serial[0];
			session.caption = chosen.title + (prefill == null ? "" : " – " + prefill.label());
			Tab tab = new Tab() {

				@Override
				public void title(String title) {
					session.caption = title;
					session.button.text(chosen.icon + " " + title);
				}

				@Override
				public boolean isOpen() {
					return session.open;
				}

				@Override
				public void saved() {
					fillSessions.run();
				}
			};
			// This switch covers every Kind, so a new Kind needs its own case here.
			Panel panel = switch (chosen) {
				case SSH -> SshApp.panel(context, tab, prefill);
				case VNC -> VncApp.panel(context, tab, prefill);
				case RDP -> RdpApp.panel(context, tab, prefill);
			};
			session.panel = panel;
			session.button.text(chosen.icon + " " + session.caption).testId("viewer-tab-" + number);
			session.closer.testId("viewer-tab-close-" + number);
			session.button.onClick(event -> {
				front[0] = session;
				showFront[0].run();
			});
			session.closer.onClick(event -> {
				// The flag is cleared before the close runs, so a connection that finishes later
				// sees isOpen() false and closes itself.
				session.open = false;
				session.panel.close().run();
				opened.remove(session);
				tabs.remove(session.button);
				tabs.remove(session.closer);
				// Closing the front tab brings up the most recently opened remaining tab. Closing
				// a background tab leaves the front unchanged. When no tab is left, the
				// placeholder label shows.
				if (front[0] == session) front[0] = opened.isEmpty() ? null : opened.get(opened.size() - 1);
				showFront[0].run();
			});
			opened.add(session);
			tabs.add(session.button, session.closer);
			front[0] = session;
			showFront[0].run();
			context.log("Sitzung geöffnet: " + session.caption);
		};

		// An unknown selection value creates nothing.
		create.onClick(event -> Kind.of(kind.value()).ifPresent(chosen -> start.accept(chosen, null)));
		Runnable openSelected = () -> {
			String selected = sessions.selected();
			int bar = selected.indexOf('|');
			if (bar < 0) {
				hint.text("Erst eine Sitzung auswählen.");
				return;
			}
			Kind chosen = Kind.of(selected.substring(0, bar)).orElse(null);
			// An unknown kind prefix opens nothing and leaves the hint unchanged.
			if (chosen == null) return;
			// If the entry was removed from its store in the meantime, no tab opens, but the hint
			// is still cleared.
			stores.get(chosen.ordinal()).find(selected.substring(bar + 1))
					.ifPresent(entry -> start.accept(chosen, entry));
			hint.text("");
		};
		open.onClick(event -> openSelected.run());
		sessions.onActivate(event -> {
			sessions.selected(event.value());
			openSelected.run();
		});
		forget.onClick(event -> {
			String selected = sessions.selected();
			int bar = selected.indexOf('|');
			if (bar < 0) {
				hint.text("Erst eine Sitzung auswählen.");
				return;
			}
			Kind.of(selected.substring(0, bar))
					.ifPresent(chosen -> stores.get(chosen.ordinal()).forget(selected.substring(bar + 1)));
			fillSessions.run();
		});
		fillSessions.run();

		context.onDispose(() -> {
			// The loop runs over a copy, so it is unaffected if opened changes while panels close.
			for (Open each : List.copyOf(opened)) {
				each.open = false;
				each.panel.close().run();
			}
		});

		Box side = Box
				.vertical(new Label("Sitzungen").variant("heading"), sessions,
						Box.horizontal(open, forget).gap(6), kind, create, hint)
				.gap(8).testId("viewer-side");
		Box main = Box.vertical(tabs, content).gap(6).testId("viewer-main");
		return new Window(title()).icon(icon()).position(90, 40).size(1240, 820).testId("viewer-window")
				.content(Box.horizontal(side, main).gap(12).testId("viewer-layout"));
	}
}
