/*
 * Builds an SSH terminal window. `open` wraps a `Window` in a `ViewerApp.Tab` adapter and passes
 * it to `panel`, which assembles the form, the saved-host dropdown and a `TerminalView`, and
 * returns the layout together with a close action. Connecting reads the form on the UI side, opens
 * the `SshConnection` on a kernel worker thread and applies the result back through
 * `context.access`. The one-slot `connection` array is the shared state: it stays null while idle,
 * is set only after a successful open on a still-open window, and is read by the disconnect,
 * input, resize and dispose handlers.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.remote.RemoteHosts;
import de.dn.synapse.remote.SshConnection;
import de.dn.synapse.ui.Format;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.TerminalView;

import java.io.IOException;

/** SSH terminal to another machine, with saved hosts. */
public final class SshApp implements OsApp {
    @Override public String id() { return "ssh"; }

    @Override public String title() { return "SSH"; }

    @Override public String icon() { return "🔐"; }

    /**
     * Returning false allows several SSH windows at once, each with its own panel and connection
     * slot.
     */
    @Override public boolean singleInstance() { return false; }

    @Override
    public Window open(AppContext context) {
        Window window = new Window(title()).icon(icon()).position(150, 70).size(940, 620).testId("ssh-window");
        // The anonymous `Tab` maps the panel's title changes and open-state queries onto this
        // window; `isOpen` relies on `isAttached`, so a connection that finishes after the window
        // is gone gets closed.
        ViewerApp.Panel panel = panel(context, new ViewerApp.Tab() {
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
                // the panel refreshes its own dropdown
            }
        }, null);
        context.onDispose(panel.close());
        return window.content(panel.view());
    }

    /** The connection form with its terminal. */
    static ViewerApp.Panel panel(AppContext context, ViewerApp.Tab window, RemoteHosts.Entry prefill) {
        Registry registry = context.kernel().registry();
        // Host list scoped to "ssh" with 22 as its port; it feeds the dropdown, checks host keys
        // and remembers hosts after a successful login.
        RemoteHosts hosts = new RemoteHosts(registry, "ssh", 22);

        TerminalView terminal = new TerminalView(context.session()).testId("ssh-terminal");
        Select saved = new Select().label("Gespeichert").testId("ssh-saved");
        TextField host = Forms.field("Rechner", "", "ssh-host");
        TextField port = Forms.field("Port", "22", "ssh-port");
        TextField user = Forms.field("Benutzer", "", "ssh-user");
        TextField password = Forms.field("Passwort", "", "ssh-password").type("password");
        TextField keyFile = Forms.field("Schlüsseldatei (optional)", "", "ssh-key");
        Button connect = Button.of("link", "Verbinden").variant("primary").testId("ssh-connect");
        Button disconnect = Button.of("logout", "Trennen").variant("text").testId("ssh-disconnect");
        Label status = new Label("Nicht verbunden").variant("muted").testId("ssh-status");
        // Disconnect is enabled only once a connection is stored and is disabled again by `idle`.
        disconnect.enabled(false);

        // A one-element array so the lambdas below can share and replace the current connection;
        // it is written only inside UI-side callbacks.
        SshConnection[] connection = new SshConnection[1];

        // `prefill` may be null, as `open` passes; its `extra` value goes into the key-file field.
        if (prefill != null) {
            host.value(prefill.host());
            port.value(Integer.toString(prefill.port()));
            user.value(prefill.user());
            keyFile.value(prefill.extra());
        }

        // Reloads the dropdown from `hosts`, then notifies the tab; it runs once now and again
        // after a new host is remembered.
        Runnable fillSaved = () -> {
            saved.options(hosts.entries("– neu –"));
            window.saved();
        };
        fillSaved.run();
        // A known entry copies host, port, user and key file into the form; the password field is
        // left alone, and an unknown value changes nothing.
        saved.onChange(event -> {
            saved.value(event.value());
            hosts.find(event.value()).ifPresent(entry -> {
                host.value(entry.host());
                port.value(Integer.toString(entry.port()));
                user.value(entry.user());
                keyFile.value(entry.extra());
            });
        });

        Runnable idle = () -> {
            connection[0] = null;
            connect.enabled(true);
            disconnect.enabled(false);
        };

        connect.onClick(event -> {
            // Ignores clicks while a connection is stored; during an attempt the slot is still
            // null, but the button is already disabled.
            if (connection[0] != null) {
                return;
            }
            // 22 is passed to `Format.port` as the default.
            int portNumber = Format.port(port.value(), 22);
            SshConnection.Target target = new SshConnection.Target(
                    host.value().trim(), portNumber, user.value().trim(),
                    password.value(), keyFile.value().trim(), password.value());
            connect.enabled(false);
            status.text("Verbinde mit " + target.label() + " …");
            // The terminal size is read here on the UI side, and the worker gets only these
            // numbers; after opening, `resize` is sent again in case the terminal changed
            // meanwhile.
            int columns = terminal.columns();
            int rows = terminal.rows();
            context.kernel().workers().submit(() -> {
                try {
                    // The arguments are the host-key check, the initial size, `terminal::write` as
                    // the output sink, and a close callback that shows the reason and returns the
                    // panel to idle.
                    SshConnection opened = SshConnection.open(target,
                            // host key check against the saved hosts; notices go to the terminal and the log
                            (hostAndPort, fingerprint) -> hosts.checkHostKey(hostAndPort, fingerprint,
                                    line -> {
                                        context.access(() -> terminal.notice(line));
                                        context.log(line);
                                    }),
                            columns, rows, terminal::write,
                            reason -> context.access(() -> {
                                terminal.notice(reason);
                                status.text(reason);
                                window.title("SSH");
                                idle.run();
                            }));
                    context.access(() -> {
                        // If the window closed while connecting, the fresh connection is closed
                        // instead of stored.
                        if (!window.isOpen()) {
                            opened.close();
                            return;
                        }
                        connection[0] = opened;
                        opened.resize(terminal.columns(), terminal.rows());
                        disconnect.enabled(true);
                        status.text("Verbunden mit " + target.label());
                        window.title("SSH – " + target.label());
                        // The password is cleared after login and never passed to `remember`.
                        password.value("");
                        hosts.remember(target.host(), target.port(), target.user(), target.keyFile());
                        fillSaved.run();
                        // Selects the just-remembered entry, keyed by host, port and user.
                        saved.value(RemoteHosts.key(target.host(), target.port(), target.user()));
                        context.log("Verbunden mit " + target.label());
                        terminal.focus();
                    });
                } catch (IOException | RuntimeException e) {
                    // Falls back to `toString` when an exception carries no message.
                    String message = e.getMessage() == null ? e.toString() : e.getMessage();
                    context.log("Fehler: " + message);
                    context.access(() -> {
                        terminal.notice(message);
                        status.text(message);
                        idle.run();
                    });
                }
            });
        });

        disconnect.onClick(event -> {
            // Takes a local copy of the slot, because `idle` clears it below.
            SshConnection open = connection[0];
            if (open != null) {
                open.close();
                terminal.notice("Getrennt");
                status.text("Getrennt");
                window.title("SSH");
                idle.run();
            }
        });

        // Keystrokes are forwarded only while connected; otherwise they are dropped.
        terminal.onData(data -> {
            SshConnection open = connection[0];
            if (open != null) {
                try {
                    open.send(data);
                } catch (IOException ignored) {
                    // input is dropped if sending fails
                }
            }
        });
        terminal.onResize((columns, rows) -> {
            SshConnection open = connection[0];
            if (open != null) {
                open.resize(columns, rows);
            }
        });

        // Only closes the connection without touching the UI; it is used on dispose and returned
        // as the panel's close action.
        Runnable close = () -> {
            SshConnection open = connection[0];
            if (open != null) {
                open.close();
            }
        };
        context.onDispose(close);

        Box content = Box.vertical(
                Box.horizontal(saved, host, port, user, password, keyFile).gap(8).align("end"),
                Box.horizontal(connect, disconnect, status).gap(8).align("center"),
                terminal)
                .gap(8).testId("ssh-layout");
        return new ViewerApp.Panel(content, close);
    }
}
