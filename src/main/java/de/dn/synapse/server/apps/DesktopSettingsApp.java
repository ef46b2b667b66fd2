/*
 * Builds the per-user desktop settings window, in which most controls store their change at once
 * and report the result in one shared status label. The open method reads current values from a
 * DesktopSettings and from Themes, and wires each control to them. Several shared Runnables run
 * once while the window is built and again from event handlers. Two watchers, one on the theme
 * files and one on the settings, refresh the window through context.access and are removed through
 * context.onDispose. pickPicture shows a dialog for browsing the virtual file system and passes
 * the chosen picture path to a callback.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.event.ClickEvent;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.Slider;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.theme.Theme;
import de.dn.synapse.theme.Themes;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Format;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.vfs.Trash;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.web.MediaFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Der Desktop: Design, Hintergrund, Symbolraster, Taskleiste und wie
 * neue Fenster den Fokus bekommen.
 *
 * <p>Der Hintergrund kann das des Designs sein, ein Foto aus der
 * Dateiverwaltung – man wählt es in einem kleinen Auswahldialog oder
 * tippt den Pfad –, eines der mitgelieferten Beispielfotos, eine Farbe
 * oder ein Verlauf. Das Rastermaß, in dem die Symbole stehen, lässt sich
 * von Hand oder über Vorgaben einstellen, und welche Programme in der
 * Taskleiste angeheftet sind.</p>
 *
 * <p>Alle Änderungen wirken sofort.</p>
 */
public final class DesktopSettingsApp implements OsApp {

    @Override
    public String id() {
        return "desktop";
    }

    @Override
    public String title() {
        return "Desktop";
    }

    @Override
    public String icon() {
        return "🎨";
    }

    @Override
    public Window open(AppContext context) {
        // All background, grid, focus, taskbar and pin values in this window are read from and
        // written to this object. It is tied to the registry and to the current user.
        DesktopSettings settings = new DesktopSettings(context.kernel().registry(), context.user());
        // Shared by all handlers; each new message replaces the previous one, so only the outcome
        // of the latest change is visible.
        Label status = new Label("Änderungen wirken sofort.").variant("muted").testId("desk-status");

        // --- Design

        Themes themes = Themes.of(context.kernel());
        // Preselects the user's current theme. The entries come from themeEntries, so hidden
        // themes never appear in the list.
        Select design = Forms.select("Design", themes.selected(context.user()), "desk-theme", themeEntries(themes));
        Label designInfo = new Label("").variant("muted").testId("desk-theme-info");
        Label designWarnings = new Label("").variant("muted").testId("desk-theme-warnings");

        // Reads the selected theme and composes the info line: the description and " · " only when
        // the description is not blank, then the origin. Themes with origin "user" name the theme
        // folder. Warnings go one per line, each with a ⚠ prefix, so ["a", "b"] becomes "⚠ a\n⚠
        // b". The line stays empty when there are none.
        Runnable describe = () -> {
            Theme theme = themes.get(design.value());
            String origin = theme.origin().equals("user")
                    ? "eigenes Design in " + themes.folder() : "mitgeliefert";
            designInfo.text((theme.description().isBlank() ? "" : theme.description() + " · ") + origin);
            designWarnings.text(theme.warnings().isEmpty() ? ""
                    : "⚠ " + String.join("\n⚠ ", theme.warnings()));
        };
        // Der eigene Glaseffekt; solange keiner gesetzt ist, gilt der des Designs.
        Slider glass = new Slider("Glaseffekt der Fenster", 0, 100, themes.glass(context.user()))
                .unit(" %")
                .testId("desk-glass");
        // „Wie im Design" verwirft den eigenen Wert und ist nur aktiv, wenn es einen gibt.
        Button glassFromTheme = Button.of("history", "Wie im Design")
                .variant("text").testId("desk-glass-theme")
                .tooltip("Den Glaseffekt nehmen, den das Design vorsieht");
        // Syncs the slider with the effective glass value. The reset button is enabled only while
        // ownGlass is non-null, that is, while the user has a value of their own.
        Runnable showGlass = () -> {
            glass.value(themes.glass(context.user()));
            glassFromTheme.enabled(themes.ownGlass(context.user()) != null);
        };
        // Stores every intermediate value while dragging, so the effect is visible live.
        // Slider.valueOf falls back to the slider's current value.
        glass.onInput(e -> themes.glass(context.user(), Slider.valueOf(e, glass.value())));
        // Storing a value always creates an own value, so the reset button can be enabled without
        // asking Themes again.
        glass.onChange(e -> {
            themes.glass(context.user(), Slider.valueOf(e, glass.value()));
            glassFromTheme.enabled(true);
        });
        glassFromTheme.onClick(e -> {
            // Passing null clears the own value. showGlass then loads the theme's value and
            // disables this button again.
            themes.glass(context.user(), null);
            showGlass.run();
        });
        // Initial sync, so the button state is correct before any interaction.
        showGlass.run();

        // Stores the choice and refreshes the description. The slider is moved only when the user
        // has no own value; an own value stays in force across theme changes.
        design.onChange(e -> {
            themes.select(context.user(), e.value());
            describe.run();
            // Hatte man keinen eigenen Regler, folgt er dem Design.
            if (themes.ownGlass(context.user()) == null) {
                glass.value(themes.glass(context.user()));
            }
        });
        Checkbox sounds = Forms.checkbox("Systemklänge des Designs abspielen", themes.sounds(context.user()), "desk-sounds");
        sounds.onChange(e -> {
            // The new state is mirrored onto the widget before it is stored. The pin and focus
            // checkboxes use the same pattern.
            sounds.checked(e.checked());
            themes.sounds(context.user(), e.checked());
        });
        Button editDesign = Button.of("edit", "Bearbeiten").variant("tonal").testId("desk-theme-edit")
                .tooltip("Öffnet das Design im Editor – für ein mitgeliefertes legt Synapse zuerst eine eigene Kopie an");
        editDesign.onClick(e -> {
            try {
                // Gets a path to an editable theme file and derives the theme id from its file
                // name without the ".theme" suffix, so "…/dark.theme" gives "dark". The options
                // are rebuilt before the value is set so that a newly created copy is in the list.
                // On IOException, nothing after the failing call runs and only the message is
                // shown.
                String path = themes.editableCopy(design.value());
                String id = Vfs.name(path).replaceFirst("\\.theme$", "");
                design.options(themeEntries(themes));
                design.value(id);
                themes.select(context.user(), id);
                describe.run();
                context.launcher().launch("editor", path);
            } catch (IOException ex) {
                status.text("Design nicht angelegt: " + ex.getMessage());
            }
        });
        Button designFolder = Button.of("folder-open", "Ordner").variant("text").testId("desk-theme-folder")
                .tooltip("Der Ordner mit den eigenen Designs (" + themes.folder() + ")");
        // Opens the files app directly in the folder of the user's own themes.
        designFolder.onClick(e -> context.launcher().launch("files", themes.folder()));
        // Für alle setzen dürfen nur Administratoren; der Knopf erscheint nur ihnen.
        Button designForAll = Button.of("group", "Für alle").variant("text").testId("desk-theme-default")
                .tooltip("Dieses Design für den Anmeldebildschirm und alle, die keins gewählt haben");
        designForAll.onClick(e -> {
            // Sets the selected theme as the system default. This button is added to the layout
            // only when Admins.isAdmin is true.
            themes.systemDefault(design.value());
            status.text("„" + themes.get(design.value()).name() + "“ ist jetzt das Design für alle.");
        });

        // Ändert jemand die Design-Dateien, wird die Liste neu aufgebaut und
        // die Beschreibung aufgefrischt.
        Runnable stopWatching = themes.onChange(() -> context.access(() -> {
            // The current choice is saved and restored around the rebuild, so a reload of the
            // theme files does not reset the selection. The whole update runs through
            // context.access.
            String chosen = design.value();
            design.options(themeEntries(themes));
            design.value(chosen);
            describe.run();
        }));
        // Stops the theme watcher when the window is disposed.
        context.onDispose(stopWatching);
        // These kind values are the cases handled in showDetails and apply. Any other value is
        // treated as a gradient there.
        Select kind = Forms.select("Hintergrund", settings.kind(), "desk-kind",
                new Select.Entry("theme", "Vom Design"),
                new Select.Entry("sample", "Beispielfoto"),
                new Select.Entry("photo", "Eigenes Foto"),
                new Select.Entry("color", "Farbe"),
                new Select.Entry("gradient", "Farbverlauf"));

        Select sample = Forms.select("Beispielfoto", settings.sample(), "desk-sample",
                DesktopSettings.SAMPLES.stream().map(s -> new Select.Entry(s.id(), s.title()))
                        .toArray(Select.Entry[]::new));

        // The text is trimmed and resolved against "/" in applyPhoto, so the field may hold a
        // relative path.
        TextField photo = Forms.field("Eigenes Foto (Pfad im Dateisystem)", settings.photo(), "desk-photo");
        Button choose = new Button("Auswählen…").testId("desk-photo-choose");

        Select fit = Forms.select("Bild anpassen", settings.fit(), "desk-fit",
                new Select.Entry("cover", "Füllen (Ränder werden beschnitten)"),
                new Select.Entry("contain", "Einpassen (ganzes Bild)"),
                new Select.Entry("stretch", "Strecken"),
                new Select.Entry("center", "Zentriert in Originalgröße"),
                new Select.Entry("tile", "Kacheln"));

        TextField color = Forms.field("Farbe", settings.color(), "desk-color").type("color");

        Select gradient = Forms.select("Farbverlauf", settings.gradient(), "desk-gradient",
                DesktopSettings.GRADIENTS.stream().map(g -> new Select.Entry(g.id(), g.title()))
                        .toArray(Select.Entry[]::new));
        TextField from = Forms.field("Verlauf von", settings.gradientFrom(), "desk-from").type("color");
        TextField to = Forms.field("nach", settings.gradientTo(), "desk-to").type("color");
        // Angles are kept as strings. apply parses them with Format.port, using 135 when parsing
        // does not yield a number.
        Select angle = Forms.select("Richtung", Integer.toString(settings.gradientAngle()), "desk-angle",
                new Select.Entry("180", "von oben nach unten"),
                new Select.Entry("90", "von links nach rechts"),
                new Select.Entry("135", "diagonal ↘"),
                new Select.Entry("45", "diagonal ↗"));

        // Nur die Einstellungen des gewählten Hintergrunds werden angezeigt.
        Box photoBox = Box.vertical(
                Box.horizontal(photo, choose).gap(8).align("end").testId("desk-photo-bar")).gap(8);
        Box colorBox = Box.vertical(color).gap(8);
        Box gradientBox = Box.vertical(gradient, Box.horizontal(from, to, angle).gap(8).align("end")).gap(8);
        // Refilled by showDetails whenever the background kind changes.
        Box details = Box.vertical().gap(8).testId("desk-details");

        // Clears the container first so only one kind's controls are shown. "theme" leaves it
        // empty. The fit select is shared by sample and photo, which is possible because only one
        // case runs at a time.
        Runnable showDetails = () -> {
            details.removeAll();
            switch (kind.value()) {
                case "theme" -> { /* Das Design bringt seinen Hintergrund selbst mit. */ }
                case "sample" -> details.add(sample, fit);
                case "photo" -> details.add(photoBox, fit);
                case "color" -> details.add(colorBox);
                default -> details.add(gradientBox);
            }
        };

        // Resolves the trimmed input against "/" and stats it. A missing entry, a directory or a
        // file whose MediaFiles kind is not "image" is rejected with a message. On IOException
        // only the message is shown. In all of these cases nothing is stored and the previous
        // background stays.
        Runnable applyPhoto = () -> {
            String path = Vfs.resolve("/", photo.value().trim());
            try {
                var entry = context.vfs().stat(path).orElse(null);
                if (entry == null || entry.directory()
                        || !MediaFiles.kind(path).equals("image")) {
                    status.text("„" + path + "“ ist kein Bild.");
                    return;
                }
            } catch (IOException e) {
                status.text(e.getMessage());
                return;
            }
            settings.background("photo", Map.of("photo", path));
            status.text("Hintergrund: " + path);
        };

        // Writes the background for the current kind with only the keys that kind needs. A blank
        // photo path stores nothing and only asks for a picture, so the old background remains.
        Runnable apply = () -> {
            switch (kind.value()) {
                case "theme" -> settings.background("theme", Map.of());
                case "sample" -> settings.background("sample", Map.of("sample", sample.value()));
                case "photo" -> {
                    if (photo.value().isBlank()) {
                        status.text("Ein Bild auswählen oder seinen Pfad eintragen.");
                    } else {
                        applyPhoto.run();
                    }
                }
                case "color" -> settings.background("color", Map.of("color", color.value()));
                // A gradient stores its preset id together with both colours and the angle, so a
                // hand-made gradient can be restored exactly.
                default -> settings.background("gradient", Map.of(
                        "gradient", gradient.value(), "from", from.value(), "to", to.value(),
                        "angle", Format.port(angle.value(), 135)));
            }
        };

        kind.onChange(e -> { showDetails.run(); apply.run(); });
        sample.onChange(e -> apply.run());
        // Fit is stored on its own and not through apply, so changing it does not rewrite or
        // revalidate the background.
        fit.onChange(e -> settings.fit(e.value()));
        color.onChange(e -> apply.run());
        gradient.onChange(e -> apply.run());
        // Editing a colour or the angle switches the gradient select to "custom" before applying.
        // The stored gradient id then no longer names a preset whose colours were changed.
        from.onChange(e -> { gradient.value("custom"); apply.run(); });
        to.onChange(e -> { gradient.value("custom"); apply.run(); });
        angle.onChange(e -> { gradient.value("custom"); apply.run(); });
        photo.onChange(e -> apply.run());

        // The picker starts in the folder of the current photo. The chosen path goes into the
        // field and through apply, so it is validated like a typed path.
        choose.onClick(e -> pickPicture(context, photo.value(), path -> {
            photo.value(path);
            apply.run();
        }));

        // --- Rastermaß: wie gleichmäßig die Symbole stehen

        TextField cellWidth = Forms.field("Rasterbreite (Pixel)", Integer.toString(settings.cellWidth()), "desk-cell-width").type("number");
        TextField cellHeight = Forms.field("Rasterhöhe (Pixel)", Integer.toString(settings.cellHeight()), "desk-cell-height").type("number");

        // Preset values have the form "WIDTHxHEIGHT". The empty first entry is only a prompt.
        Select preset = Forms.select("Raster", "", "desk-grid-preset",
                new Select.Entry("", "– Vorgabe wählen –"),
                new Select.Entry("76x84", "Eng"),
                new Select.Entry("96x100", "Normal"),
                new Select.Entry("128x128", "Weit"),
                new Select.Entry("176x160", "Sehr weit"));

        // Parses each field, falling back to the current setting when Format.port cannot parse it,
        // so a width of "abc" keeps the old width. After settings.grid the fields are rewritten
        // from the settings, so they show whatever the settings kept.
        Runnable applyGrid = () -> {
            int w = Format.port(cellWidth.value(), settings.cellWidth());
            int h = Format.port(cellHeight.value(), settings.cellHeight());
            settings.grid(w, h);
            cellWidth.value(Integer.toString(settings.cellWidth()));
            cellHeight.value(Integer.toString(settings.cellHeight()));
            status.text("Raster: " + settings.cellWidth() + " × " + settings.cellHeight() + " Pixel");
        };
        cellWidth.onChange(e -> applyGrid.run());
        cellHeight.onChange(e -> applyGrid.run());
        preset.onChange(e -> {
            // "96x100" splits into ["96", "100"] and fills both fields. The empty prompt splits
            // into [""], whose length is 1, so nothing is applied.
            String[] wh = e.value().split("x");
            if (wh.length == 2) {
                cellWidth.value(wh[0]);
                cellHeight.value(wh[1]);
                applyGrid.run();
            }
        });

        Button arrange = new Button("Symbole neu anordnen").testId("desk-arrange");
        arrange.onClick(e -> {
            // Resets the icon positions. The status text tells the user the icons are back in
            // order.
            settings.arrange();
            status.text("Die Symbole stehen wieder der Reihe nach.");
        });

        // --- Neue Fenster

        Checkbox focus = Forms.checkbox(
                "Ein neues Fenster bekommt die Tastatur, wenn es schnell genug erscheint",
                settings.focusNewWindows(), "desk-focus");
        TextField focusDelay = Forms.field("… innerhalb von (Millisekunden nach dem Klick)",
                Integer.toString(settings.focusDelay()), "desk-focus-delay").type("number");

        Runnable applyFocus = () -> {
            // Stores the checkbox state and the delay, using the current delay when the field does
            // not parse. The field is rewritten from the stored value, and the status reflects
            // whether focusing is on.
            settings.focus(focus.isChecked(), Format.port(focusDelay.value(), settings.focusDelay()));
            focusDelay.value(Integer.toString(settings.focusDelay()));
            status.text(focus.isChecked()
                    ? "Neue Fenster bekommen den Fokus, wenn sie innerhalb von "
                            + settings.focusDelay() + " ms erscheinen."
                    : "Neue Fenster nehmen nie den Fokus.");
        };
        focus.onChange(e -> { focus.checked(e.checked()); applyFocus.run(); });
        focusDelay.onChange(e -> applyFocus.run());

        // --- Taskleiste

        Select clock = Forms.select("Uhr in der Taskleiste", settings.clock(), "desk-clock",
                new Select.Entry("time", "Uhrzeit (14:05)"),
                new Select.Entry("seconds", "Uhrzeit mit Sekunden (14:05:09)"),
                new Select.Entry("date", "Datum und Uhrzeit"),
                new Select.Entry("date-seconds", "Datum und Uhrzeit mit Sekunden"),
                new Select.Entry("stacked", "Zweizeilig: Uhrzeit über Datum"),
                new Select.Entry("stacked-seconds", "Zweizeilig: Uhrzeit mit Sekunden über Datum"));
        // The clock format id is stored as is; the labels of the entries only describe it.
        clock.onChange(e -> settings.clock(e.value()));

        Select labels = Forms.select("Fenster in der Taskleiste",
                settings.taskbarLabels() ? "labels" : "icons", "desk-taskbar-labels",
                new Select.Entry("labels", "Symbol und Name"),
                new Select.Entry("icons", "Nur Symbole (Name beim Darüberfahren)"));
        // The select holds "labels" or "icons"; only "labels" maps to true.
        labels.onChange(e -> settings.taskbarLabels(e.value().equals("labels")));

        // --- Angeheftete Programme

        Box pins = Box.vertical().gap(2).testId("desk-pins");
        // Rebuilds one checkbox per app known to the launcher, checked when its id is in the
        // pinned list. The test id "desk-pin-" + id is also how the watcher below recovers the app
        // id.
        Runnable showPins = () -> {
            pins.removeAll();
            List<String> pinned = settings.pinned();
            for (OsApp app : context.launcher().apps()) {
                Checkbox box = Forms.checkbox(app.title(), pinned.contains(app.id()), "desk-pin-" + app.id());
                box.onChange(e -> {
                    box.checked(e.checked());
                    settings.pin(app.id(), e.checked());
                });
                pins.add(box);
            }
        };
        showPins.run();
        // Die angehefteten Programme können auch anderswo geändert werden,
        // etwa über das Kontextmenü der Taskleiste.
        context.onDispose(settings.watch(() -> context.access(() -> {
            // Strips the "desk-pin-" prefix from each checkbox's test id to compare it with the
            // stored pins. The list is rebuilt only when some checkbox disagrees, so a change made
            // here does not rebuild the list under the user.
            List<String> pinned = settings.pinned();
            // Nur neu bauen, wenn die Haken von den gespeicherten Werten abweichen.
            boolean differs = pins.children().stream()
                    .anyMatch(c -> c instanceof Checkbox box
                            && box.isChecked() != pinned.contains(box.testId().substring("desk-pin-".length())));
            if (differs) showPins.run();
        })));
        Label pinsHint = new Label("Angeheftete Programme bleiben in der Taskleiste. "
                + "Auch mit Rechtsklick auf ein Fenster in der Taskleiste: „An die Taskleiste anheften“.")
                .variant("muted");

        // Fills the background details and the theme description once before the window is shown;
        // both otherwise run only from events.
        showDetails.run();
        describe.run();

        // "Für alle" is included in the button row only for administrators, as checked against the
        // registry.
        return new Window(title()).icon(icon()).position(300, 40).size(560, 800).testId("desk-window")
                .content(Box.vertical(
                        new Label("Design").variant("heading"), design, designInfo, designWarnings,
                        // „Für alle" nur für Administratoren.
                        (Admins.isAdmin(context.kernel().registry(), context.user()))
                                ? Box.horizontal(editDesign, designFolder, designForAll).gap(8).align("center")
                                : Box.horizontal(editDesign, designFolder).gap(8).align("center"),
                        sounds,
                        Box.horizontal(glass, glassFromTheme).gap(8).align("end"),
                        new Label("Hintergrund").variant("heading"), kind, details,
                        new Label("Symbolraster").variant("heading"), preset,
                        Box.horizontal(cellWidth, cellHeight, arrange).gap(8).align("end"),
                        new Label("Taskleiste").variant("heading"), clock, labels,
                        new Label("Angeheftete Programme"), pinsHint, pins,
                        new Label("Neue Fenster").variant("heading"), focus, focusDelay,
                        status).gap(8).testId("desk-layout"));
    }

    /** Die auswählbaren Designs, ohne die versteckten. */
    private static Select.Entry[] themeEntries(Themes themes) {
        // Keeps the order returned by themes.list() and drops themes marked hidden. The id is the
        // option value and the name its label.
        return themes.list().stream().filter(t -> !t.hidden())
                .map(t -> new Select.Entry(t.id(), t.name()))
                .toArray(Select.Entry[]::new);
    }

    /**
     * Bildauswahl: ein kleiner Datei-Auswähler, in dem man durch die
     * Dateiverwaltung blättert und ein Bild wählt. {@code then} bekommt
     * den im virtuellen Dateisystem liegenden Pfad des Bildes.
     */
    static void pickPicture(AppContext context, String start, Consumer<String> then) {
        // The picker keeps its current folder in folder[0]. show lists a folder, and choose either
        // opens a folder or finishes with a file.
        Vfs vfs = context.vfs();
        Dialog dialog = new Dialog("Bild auswählen").size(560, 0).testId("desk-pick-dialog");

        DataTable table = new DataTable("Name", "Größe")
                .height(320).testId("desk-pick-table");
        Label where = new Label("").variant("muted").testId("desk-pick-where");

        // Aktueller Ordner der Auswahl; beginnt beim Ordner des bisherigen Bildes.
        String[] folder = {Vfs.home(context.user())};
        // The default start is the user's home. A non-blank start path is resolved against "/",
        // and its parent folder is used instead.
        if (start != null && !start.isBlank()) {
            folder[0] = Vfs.parent(
                    Vfs.resolve("/", start));
        }

        // A one-element array lets show be called from choose, and choose is declared after show.
        // The array is created without a type argument.
        Consumer<String>[] show = new Consumer[1];
        // Sorts directories before files because false sorts before true for !directory, then by
        // name ignoring case. Adds ".." everywhere except at "/". It skips dot files and entries
        // inside the trash, and lists only image files. folder[0] changes only on success, so
        // after an error the old folder and rows stay and the message is shown.
        show[0] = target -> {
            List<DataTable.Row> rows = new ArrayList<>();
            try {
                List<VfsEntry> entries =
                        new ArrayList<>(vfs.list(target));
                entries.sort(Comparator.comparing(
                                (VfsEntry e) -> !e.directory())
                        .thenComparing(e -> e.name().toLowerCase()));
                if (!target.equals("/")) {
                    rows.add(DataTable.Row.of("..", "⬆ ..", ""));
                }
                for (VfsEntry e : entries) {
                    if (e.name().startsWith(".")
                            || Trash.isInside(Vfs.child(target, e.name()))) {
                        continue;
                    }
                    if (e.directory()) {
                        rows.add(DataTable.Row.of(e.name(), "📁 " + e.name(), ""));
                    } else if (MediaFiles.kind(e.name()).equals("image")) {
                        // Von den Dateien nur Bilder.
                        rows.add(DataTable.Row.of(e.name(), "🖼 " + e.name(),
                                Format.size(e.size())));
                    }
                }
                folder[0] = target;
                where.text(target);
            } catch (IOException | RuntimeException ex) {
                where.text(ex.getMessage() == null ? ex.toString() : ex.getMessage());
                return;
            }
            table.rows(rows);
            // Clears the selection after each listing, so an OK click before choosing passes ""
            // and does nothing.
            table.selected("");
        };

        // Ignores an empty name. ".." opens the parent of the current folder and a directory is
        // opened. Anything else closes the dialog and hands its full path to then. An IOException
        // while checking shows the message and keeps the dialog open.
        Consumer<String> choose = name -> {
            if (name.isEmpty()) return;
            String path = name.equals("..")
                    ? Vfs.parent(folder[0])
                    : Vfs.child(folder[0], name);
            try {
                if (name.equals("..") || vfs.isDirectory(path)) {
                    show[0].accept(path);
                    return;
                }
            } catch (IOException e) {
                where.text(e.getMessage());
                return;
            }
            dialog.close();
            then.accept(path);
        };
        // Activating a row uses its key, which is the entry name or "..".
        table.onActivate(e -> choose.accept(e.value()));

        Button cancel = new Button("Abbrechen");
        cancel.onClick(e -> dialog.close());
        Button ok = new Button("Übernehmen").variant("primary").testId("desk-pick-ok");
        // OK treats the selected row like an activated one, so a selected folder is opened, not
        // returned.
        ok.onClick(e -> choose.accept(table.selected()));
        dialog.onClose(event -> dialog.close());
        // Lists the start folder before the dialog opens, so it never appears empty.
        show[0].accept(folder[0]);
        context.shell().open(dialog
                .content(Box.vertical(where, table).gap(6))
                .actions(cancel, ok));
    }
}
