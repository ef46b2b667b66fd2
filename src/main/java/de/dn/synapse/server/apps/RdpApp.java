/*
 * Builds a remote-desktop client view: a connection form with a saved-hosts list, a remote screen
 * and control buttons, wired to an RdpClient that connects and runs on its own thread. open wraps
 * the panel in a standalone window, while panel can also be embedded as a tab through the
 * ViewerApp.Tab callbacks. All handlers share one single-slot client holder: a non-null entry
 * means a live connection, and the idle action clears it and resets the buttons. Work started from
 * the reader thread reaches the UI only through context.access, and disposing the context detaches
 * the screen and closes any open client.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.remote.RemoteHosts;
import de.dn.synapse.remote.rdp.RdpClient;
import de.dn.synapse.ui.Format;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.RemoteScreen;

import java.awt.image.BufferedImage;
import java.io.IOException;

/** Entferntes Windows über das RDP-Protokoll. */
public final class RdpApp implements OsApp {

    /**
     * Registry keys read at every connect; panel seeds their defaults with putIfAbsent.
     */
    private static final String KEYBOARD_LAYOUT = "rdp/keyboardLayout";
    private static final String COLOUR_DEPTH = "rdp/colorDepth";

    /** Deutsche Tastatur als voreingestelltes Layout. */
    private static final int GERMAN = 0x0407;

    @Override
    public String id() {
        return "rdp";
    }

    @Override
    public String title() {
        return "Remote-Desktop";
    }

    @Override
    public String icon() {
        return "💻";
    }

    @Override
    public boolean singleInstance() {
        // Returns false; each open call builds an independent window with its own connection
        // state.
        return false;
    }

    @Override
    public Window open(AppContext context) {
        var window = new Window(title())
                .icon(icon())
                .position(110, 50)
                .size(1120, 820)
                .testId("rdp-window");
        // Adapter that forwards title changes to the window and reports the tab as open while the
        // window is attached; the connect path checks isOpen to drop a client whose window closed
        // meanwhile.
        var panel = panel(context, new ViewerApp.Tab() {
            @Override
            public void title(String value) {
                window.title(value);
            }

            @Override
            public boolean isOpen() {
                return window.isAttached();
            }

            @Override
            public void saved() {
                // Einzelfenster: hier gibt es nichts nachzuziehen.
            }
        }, null);
        // Registers the panel's close action so disposal detaches the screen and closes any live
        // client.
        context.onDispose(panel.close());
        return window.content(panel.view());
    }

    /**
     * Eine Verbindung, als eigenes Fenster oder als Reiter in einem {@link ViewerApp Ansichtsfenster}.
     */
    static ViewerApp.Panel panel(AppContext context, ViewerApp.Tab window, RemoteHosts.Entry prefill) {
        Registry registry = context.kernel().registry();
        // Saved hosts are kept under the "rdp" scope with 3389 as the default port.
        RemoteHosts hosts = new RemoteHosts(registry, "rdp", 3389);
        // putIfAbsent only seeds defaults, so values already in the registry are kept.
        registry.putIfAbsent(KEYBOARD_LAYOUT, GERMAN);
        registry.putIfAbsent(COLOUR_DEPTH, 24);

        var screen = new RemoteScreen(context.session())
                .testId("rdp-screen")
                .scaling("fit")
                .message("Nicht verbunden");

        var saved = new Select().label("Gespeichert").testId("rdp-saved");
        var host = Forms.field("Rechner", "", "rdp-host");
        var port = Forms.field("Port", "3389", "rdp-port");
        var user = Forms.field("Benutzer", "", "rdp-user");
        var password = Forms.field("Kennwort", "", "rdp-password").type("password");
        var domain = Forms.field("Domäne (optional)", "", "rdp-domain");
        var size = Forms.select("Größe", "1280x800", "rdp-size",
                new Select.Entry("1024x768", "1024 × 768"),
                new Select.Entry("1280x800", "1280 × 800"),
                new Select.Entry("1360x768", "1360 × 768"),
                new Select.Entry("1600x900", "1600 × 900"),
                new Select.Entry("1920x1080", "1920 × 1080"));
        // Echoing the chosen value keeps size.value() current for the next connect.
        size.onChange(event -> size.value(event.value()));
        var scaling = Forms.select("Ansicht", "fit", "rdp-scaling",
                new Select.Entry("fit", "Eingepasst"),
                new Select.Entry("native", "1:1"));
        // Scaling applies immediately, whether or not a session is attached.
        scaling.onChange(event -> screen.scaling(event.value()));
        var connect = Button.of("link", "Verbinden").variant("primary").testId("rdp-connect");
        var disconnect = Button.of("logout", "Trennen").variant("text").testId("rdp-disconnect");
        var ctrlAltDel = new Button("Strg+Alt+Entf").variant("text")
                .tooltip("Strg+Alt+Entf an den Rechner senden")
                .testId("rdp-cad");
        var status = new Label("Nicht verbunden").variant("muted").testId("rdp-status");

        // Both stay disabled until a connection is established.
        disconnect.enabled(false);
        ctrlAltDel.enabled(false);
        // One-element array so the lambdas can swap the current client; null means not connected,
        // and only UI-side code (context.access, idle, click handlers) writes it.
        RdpClient[] client = new RdpClient[1];

        // A prefill entry fills the form; its extra field carries the domain, matching what
        // remember stores.
        if (prefill != null) {
            host.value(prefill.host());
            port.value(Integer.toString(prefill.port()));
            user.value(prefill.user());
            domain.value(prefill.extra());
        }
        // Füllt die Auswahlliste neu und meldet das dem umgebenden Fenster.
        Runnable fillSaved = () -> {
            // Rebuilds the options with "– neu –" as the entry for a new connection.
            saved.options(hosts.entries("– neu –"));
            window.saved();
        };
        fillSaved.run();
        // Ändert sich die Auswahl, werden ihre Werte in die Leiste geladen.
        saved.onChange(event -> {
            saved.value(event.value());
            // Values with no stored entry, such as the new-connection placeholder, leave the
            // fields unchanged.
            hosts.find(event.value()).ifPresent(entry -> {
                host.value(entry.host());
                port.value(Integer.toString(entry.port()));
                user.value(entry.user());
                domain.value(entry.extra());
            });
        });

        // Shared reset used after a user disconnect, a failure or a session that ended on its own.
        Runnable idle = () -> {
            client[0] = null;
            screen.detach();
            connect.enabled(true);
            disconnect.enabled(false);
            ctrlAltDel.enabled(false);
            window.title("Remote-Desktop");
        };

        connect.onClick(event -> {
            // Ignores clicks while connected; during connecting the button itself is disabled at
            // 166 while the slot is still null.
            if (client[0] != null) {
                return;
            }
            String hostName = host.value().trim();
            // Parses the port field, falling back to 3389.
            int portNumber = Format.port(port.value(), 3389);
            if (hostName.isEmpty()) {
                status.text("Rechner angeben.");
                return;
            }
            // Each size value has the form WIDTHxHEIGHT, so "1280x800" splits into width 1280 and
            // height 800.
            String[] dimensions = size.value().split("x");
            var options = new RdpClient.Options(hostName, portNumber, user.value(), domain.value(), password.value(),
                    Integer.parseInt(dimensions[0]), Integer.parseInt(dimensions[1]),
                    registry.getInt(COLOUR_DEPTH, 24), registry.getInt(KEYBOARD_LAYOUT, GERMAN),
                    (hostAndPort, fingerprint) -> hosts.checkHostKey(hostAndPort, fingerprint, context::log));
            // For user "admin" and host "srv" this gives "admin@srv"; with an empty user it is
            // just "srv".
            String label = (options.user().isEmpty() ? "" : options.user() + "@") + hostName;

            connect.enabled(false);
            status.text("Verbinde mit " + hostName + ":" + portNumber + " …");
            // Der Verbindungsaufbau kann dauern, darum läuft er nicht im UI-Thread.
            Thread reader = new Thread(() -> {
                RdpClient opened;
                try {
                    opened = RdpClient.connect(options);
                } catch (IOException e) {
                    // A failed connect resets the UI through fail and ends the thread.
                    fail(context, screen, status, idle, e);
                    return;
                }
                context.access(() -> {
                    // If the window was closed while connecting, the new client is closed and
                    // never published.
                    if (!window.isOpen()) {
                        opened.close();
                        return;
                    }
                    client[0] = opened;
                    disconnect.enabled(true);
                    ctrlAltDel.enabled(true);
                    // The password field is cleared once it has been used for a successful login.
                    password.value("");
                    screen.message("");
                    status.text("Verbunden mit " + label
                            + " (" + opened.width() + "×" + opened.height() + ", " + opened.security() + ")");
                    window.title("Remote-Desktop – " + label);
                    // After a successful login the host is stored, the list is rebuilt and the
                    // matching entry selected by its host, port and user key.
                    hosts.remember(hostName, portNumber, options.user(), options.domain());
                    fillSaved.run();
                    saved.value(RemoteHosts.key(hostName, portNumber, options.user()));
                    context.log("Verbunden mit " + label + ":" + portNumber
                            + " (" + opened.security() + ", Zertifikat " + opened.fingerprint() + ")");
                    // The screen pulls frames from the client and synchronizes on its frame lock,
                    // redrawing via the shared scheduler.
                    screen.attach(new RemoteScreen.Source() {
                        @Override
                        public BufferedImage image() {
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
                    // Blocks until the session ends; a resize marks the whole screen dirty, an
                    // update only the changed rectangle.
                    opened.run(new RdpClient.Listener() {
                        @Override
                        public void resized(int width, int height) {
                            screen.damageAll();
                        }

                        @Override
                        public void updated(int x, int y, int width, int height) {
                            screen.damage(x, y, width, height);
                        }
                    });
                } catch (IOException e) {
                    fail(context, screen, status, idle, e);
                    return;
                }
                context.access(() -> {
                    // The session ended on its own; reset only if this connection is still the open one.
                    if (client[0] == opened) {
                        idle.run();
                        screen.message("Getrennt");
                        status.text("Getrennt");
                    }
                });
            }, "syn-rdp-" + hostName);
            // Daemon thread, so a hanging session does not keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        });

        disconnect.onClick(event -> {
            // Closes and resets at once; the reader's final check then sees a different slot value
            // and skips a second reset.
            RdpClient open = client[0];
            if (open != null) {
                open.close();
                idle.run();
                screen.message("Getrennt");
                status.text("Getrennt");
            }
        });

        ctrlAltDel.onClick(event -> {
            RdpClient open = client[0];
            if (open != null) {
                open.ctrlAltDel();
                screen.focus();
            }
        });

        // Eingaben am Bildschirm gehen an die offene Verbindung weiter.
        screen.onInput(new RemoteScreen.Input() {
            @Override
            public void pointer(int x, int y, int buttonMask) {
                RdpClient open = client[0];
                if (open != null) {
                    open.pointer(x, y, buttonMask);
                }
            }

            @Override
            public void key(int keysym, boolean down) {
                // Key events without a physical code are forwarded with an empty code.
                keyCode("", keysym, down);
            }

            @Override
            public void keyCode(String code, int keysym, boolean down) {
                RdpClient open = client[0];
                if (open != null) {
                    open.key(code, keysym, down);
                }
            }

            @Override
            public void locks(int toggles) {
                RdpClient open = client[0];
                if (open != null) {
                    open.locks(toggles);
                }
            }
        });

        // Detaches the screen and closes the live client, if any; the client slot itself is not
        // cleared here.
        Runnable close = () -> {
            screen.detach();
            RdpClient open = client[0];
            if (open != null) {
                open.close();
            }
        };
        context.onDispose(close);

        var form = Box.horizontal(saved, host, port, user, password, domain).gap(8).align("end");
        var options = Box.horizontal(size, scaling, connect, disconnect, ctrlAltDel, status).gap(8).align("end");
        // The panel pairs the layout with the close action so a hosting window or tab can tear it
        // down.
        return new ViewerApp.Panel(Box.vertical(form, options, screen).gap(8).testId("rdp-layout"), close);
    }

    /**
     * Uses toString when the exception has no message, logs it, then resets the UI and shows the
     * message through context.access so it is safe to call from the reader thread.
     */
    private static void fail(AppContext context, RemoteScreen screen, Label status, Runnable idle, IOException e) {
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        context.log("Fehler: " + message);
        context.access(() -> {
            idle.run();
            screen.message(message);
            status.text(message);
        });
    }
}
