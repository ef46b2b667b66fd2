package de.dn.jsd.core;

import de.dn.jsd.core.resolver.CookieSessionResolver;
import de.dn.jsd.shell.Menu;
import de.dn.jsd.shell.MenuBar;
import de.dn.jsd.shell.MenuItem;
import de.dn.jsd.shell.Shell;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.server.OsModule;
import de.dn.synapse.ui.DataTable;

import java.util.List;

/** Serves a small desktop for trying the browser runtime by hand: {@code TryDesktop [port]}. */
public final class TryDesktop {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 21080;
        Jsd jsd = Jsd.builder().appTitle("jsd").port(port).module(new OsModule())
                .sessionResolver(new CookieSessionResolver("", (client, session) -> true))
                .onDesktop(desktop -> {
                    Shell shell = Shell.attach(desktop);
                    Label count = new Label("0 Klicks").testId("count");
                    TextField name = new TextField("").label("Name").testId("name");
                    name.onChange(event -> name.value(event.value()));
                    Button button = Button.of("add", "Zählen").variant("primary").testId("count-button");
                    int[] clicks = {0};
                    button.onClick(event -> {
                        count.text(++clicks[0] + " Klicks " + name.value());
                        shell.info("Geklickt: " + clicks[0]);
                    });
                    DataTable table = new DataTable("Name", "Wert").testId("table");
                    table.rows(List.of(DataTable.Row.of("a", "Alpha", "1"), DataTable.Row.of("b", "Beta", "2")));
                    shell.taskbar().showClock(true).tray(new MenuBar().menu(new Menu("Start").icon("apps")
                            .with(MenuItem.of("Info", event -> shell.success("Menü")).icon("info").testId("menu-info")))
                            .testId("menubar"));
                    shell.open(new Window("Versuch").icon("tv").testId("try-window").size(420, 300)
                            .content(Box.vertical(count, name, button, table).gap(8)));
                })
                .start();
        System.out.println("jsd: " + jsd.url());
        Runtime.getRuntime().addShutdownHook(new Thread(jsd::stop));
        Thread.currentThread().join();
    }
}
