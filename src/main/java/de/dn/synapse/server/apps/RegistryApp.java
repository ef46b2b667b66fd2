/*
 * Shows the folder tree and the values of the selected folder from the kernel registry, with a
 * form to set or delete entries; users without "registry/write" only get a notice window. The
 * selected folder lives in a one-slot array shared by the render and click handlers, and the empty
 * string means the root. renderFolders walks the tree recursively, while renderValues lists the
 * current folder's values with secret-looking names masked. A registry watch batches change
 * notifications into one redraw about 200 ms later while the window is attached, and the watch is
 * removed on dispose.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.Dock;
import de.dn.jsd.shell.DockEdge;
import de.dn.jsd.shell.Panel;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.Admins;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Forms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Der Registry-Browser – die Oberfläche zur Registry des System-Kerns.
 *
 * <p>Der Zustand lebt in der {@link de.dn.synapse.kernel.Registry}: Änderungen erscheinen in jedem
 * offenen Fenster.</p>
 */
public final class RegistryApp implements OsApp {

    @Override
    public String id() {
        return "registry";
    }

    @Override
    public String title() {
        return "Registry";
    }

    @Override
    public String icon() {
        return "🗂";
    }

    @Override
    public Window open(AppContext context) {
        Registry registry = context.kernel().registry();
        // Nur Administratoren dürfen die Registry sehen und ändern.
        if (!Admins.may(registry, context.user(), "registry/write")) {
            // Denied users get a small window holding only the notice label.
            return new Window(title()).icon(icon()).position(180, 90).size(480, 140).testId("reg-window")
                    .content(new Label("Die Registry dürfen nur Administratoren sehen und ändern.")
                            .testId("reg-denied"));
        }

        var folders = new DataTable("Schlüssel").testId("reg-folders");
        var values = new DataTable("Name", "Wert", "Typ").height(260).testId("reg-values");
        var location = new Label("/").variant("strong").testId("reg-location");

        var name = Forms.field("Name", "", "reg-name");
        var value = Forms.field("Wert", "", "reg-value");

        // Der gerade gewählte Ordner.
        String[] folder = { "" };

        // Rebuilds the values table for the current folder; the first argument of Row.of is the
        // row key, here the value name, which onSelect hands back.
        Runnable renderValues = () -> {
            List<DataTable.Row> rows = new ArrayList<>();
            for (Map.Entry<String, Object> entry : registry.values(folder[0]).entrySet()) {
                Object v = entry.getValue();
                // Geheime Werte werden verdeckt angezeigt.
                var shown = isSecret(entry.getKey()) ? "••••••••" : String.valueOf(v);
                rows.add(DataTable.Row.of(entry.getKey(), entry.getKey(), shown, typeOf(v)));
            }
            values.rows(rows);
            location.text("/" + folder[0]);
        };
        Runnable renderFolders = () -> {
            List<DataTable.Row> rows = new ArrayList<>();
            // The root row has key "", so selecting it switches back to the root folder.
            rows.add(DataTable.Row.of("", "(Wurzel)").style("strong"));
            addFolders(registry, "", 0, rows);
            folders.rows(rows);
            // Reselects the current folder after the rows are replaced.
            folders.selected(folder[0]);
        };

        folders.onSelect(event -> {
            // Switching folders keeps whatever is typed in the name and value fields.
            folder[0] = event.value();
            renderValues.run();
        });
        values.onSelect(event -> {
            // Ein Klick holt den Wert ins Formular; geheime Werte bleiben leer.
            name.value(event.value());
            String path = join(folder[0], event.value());
            value.value(isSecret(event.value()) ? "" : registry.getString(path, ""));
        });

        var set = Button.of("save", "Setzen").variant("primary").testId("reg-set");
        set.onClick(event -> {
            if (name.value().isBlank()) {
                context.shell().warn("Name fehlt.");
                return;
            }
            // Folder "system/login" and name "mode" give the path "system/login/mode"; at the root
            // the path is just the name.
            String path = join(folder[0], name.value().trim());
            // Ein leeres Feld überschreibt ein vorhandenes Geheimnis nicht.
            if (isSecret(name.value().trim()) && value.value().isEmpty()
                    && registry.get(path).isPresent()) {
                context.shell().warn("Für " + path + " ist kein neuer Wert eingegeben – nichts geändert.");
                return;
            }
            // parseValue turns the typed text into the stored value; the hint label names
            // booleans, numbers and text.
            registry.put(path, Registry.parseValue(value.value()));
            context.shell().success(path + " gespeichert.");
        });

        var delete = Button.of("delete", "Löschen").variant("text").testId("reg-delete");
        delete.onClick(event -> {
            // Der Klick öffnet einen Dialog, der sagt, was passiert; erst die Bestätigung löscht.
            String target = name.value().isBlank() ? folder[0] : join(folder[0], name.value().trim());
            if (target.isEmpty()) {
                context.shell().warn("Die Wurzel kann nicht gelöscht werden.");
                return;
            }
            boolean wholeFolder = name.value().isBlank();
            Dialog dialog = new Dialog(wholeFolder ? "Ordner löschen?" : "Wert löschen?")
                    .size(460, 0)
                    .testId("reg-delete-dialog");
            var cancel = new Button("Abbrechen").variant("text").testId("reg-delete-cancel");
            cancel.onClick(e -> dialog.close());
            var confirm = Button.of("delete", wholeFolder ? "Ordner löschen" : "Löschen")
                    .variant("danger").testId("reg-delete-confirm");
            // The confirm handler fires once, and registry.delete returns the number of removed
            // values for the message.
            confirm.onClickOnce(e -> {
                dialog.close();
                context.shell().info(registry.delete(target) + " Wert(e) gelöscht.");
            });
            dialog.onClose(e -> dialog.close());
            String text = wholeFolder
                    ? "Der Ordner „" + target + "“ wird mit allen " + registry.tree(target).size()
                            + " Werten darin gelöscht."
                    : "Der Wert „" + target + "“ wird gelöscht. Das lässt sich nicht rückgängig machen.";
            context.shell().open(dialog
                    .content(new Label(text))
                    .actions(cancel, confirm));
        });

        // Schlüsselbaum links im Dock, Werte und Formular in der Mitte.
        var window = new Window(title()).icon(icon()).position(200, 90).size(860, 520).testId("reg-window");

        // Änderungen an der Registry werden gesammelt und nach 200 ms neu gezeichnet.
        AtomicBoolean pending = new AtomicBoolean();
        // Watches the root, so every change reaches this handler; compareAndSet lets only the
        // first change of a burst schedule a redraw, so five puts within 50 ms cause one redraw
        // about 200 ms after the first.
        Runnable unwatch = registry.watch("", (path, v) -> {
            if (pending.compareAndSet(false, true)) {
                context.services().scheduler().schedule(
                        () -> {
                            // The flag is cleared before redrawing, so changes arriving during the
                            // redraw schedule another one.
                            pending.set(false);
                            context.access(() -> {
                                // Skips the redraw once the window has been closed.
                                if (window.isAttached()) {
                                    renderFolders.run();
                                    renderValues.run();
                                }
                            });
                        },
                        200, TimeUnit.MILLISECONDS);
            }
        });
        context.onDispose(unwatch::run);

        renderFolders.run();
        renderValues.run();

        var dock = new Dock();
        dock.add(DockEdge.WEST,
                new Panel("Schlüssel").size(260).closable(false).layoutKey("reg.tree").content(folders));
        dock.center(new Panel().chrome(false).content(Box.vertical(
                        location, values,
                        Box.horizontal(name, value).gap(8),
                        Box.horizontal(set, delete).gap(8),
                        new Label("Werte: true/false, Zahlen und Text. Pfade wie system/login/mode.")
                                .variant("muted"))
                .gap(8).padding(10)));
        return window.content(dock);
    }

    /**
     * Depth-first walk that lists each folder right after its parent, indented one step deeper;
     * "system" at the root gets indent 1, "system/login" indent 2.
     */
    private static void addFolders(Registry registry, String path, int depth, List<DataTable.Row> rows) {
        for (String child : registry.folders(path)) {
            String full = join(path, child);
            rows.add(DataTable.Row.of(full, "📁 " + child).indent(depth + 1));
            addFolders(registry, full, depth + 1, rows);
        }
    }

    /**
     * Joining "" and "a" gives "a"; joining "a" and "b" gives "a/b".
     */
    static String join(String folder, String name) {
        return folder.isEmpty() ? name : folder + "/" + name;
    }

    /**
     * Case-insensitive suffix match, so "dbPassword" and "apiKey" count as secret, while "key"
     * matches only exactly and "mykey" does not.
     */
    private static boolean isSecret(String key) {
        String lower = key.toLowerCase();
        return lower.endsWith("secret") || lower.endsWith("apikey") || lower.endsWith("password")
                || lower.endsWith("secretkey") || lower.equals("key");
    }

    /**
     * Labels booleans and numbers; every other value, null included, is shown as text.
     */
    private static String typeOf(Object value) {
        if (value instanceof Boolean) {
            return "Wahrheitswert";
        }
        if (value instanceof Number) {
            return "Zahl";
        }
        return "Text";
    }
}
