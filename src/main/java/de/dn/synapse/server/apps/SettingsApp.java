/*
 * Builds the administrator settings window: a sidebar of buttons from CATEGORIES and a page box
 * whose content a local show function swaps. open() reads each current value from the Registry
 * into form widgets. One shared save button writes them back, while security() builds its own
 * section with a separate save button and TLS actions. Slow work runs on kernel workers and hands
 * results back to widgets through context.access: listing AI models, restarting the drive service
 * and obtaining a certificate. seconds() clamps every numeric field before storage, and
 * hostDriveState() turns the drive service state into label text.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.ClickEvent;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextArea;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.clipboard.Clipboard;
import de.dn.synapse.dev.AiAssistant;
import de.dn.synapse.kernel.ProcessManager;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.security.Journal;
import de.dn.synapse.security.tls.TlsManager;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.OsServer;
import de.dn.synapse.server.StartMode;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.VfsPicker;
import de.dn.synapse.vfs.hostdrive.HostDriveService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Die Einstellungen von Synapse, in einem Fenster mit eigener Seitenleiste.
 */
public final class SettingsApp implements OsApp {

    /** Die Kategorien: ID, Symbol, Titel, eine kurze Erklärung. */
    static final List<String[]> CATEGORIES = List.of(
            new String[]{"login", "person", "Anmeldung",
                    "Wie man sich an diesem System anmeldet."},
            new String[]{"system", "computer", "System",
                    "Name dieses Knotens, Erreichbarkeit, Zwischenablage."},
            new String[]{"start", "power", "Start",
                    "Wie Synapse bei der Anmeldung an diesem Rechner \u00f6ffnet: "
                            + "Vollbild, Browser oder nur im Hintergrund."},
            new String[]{"ai", "sparkle", "KI",
                    "Der KI-Dienst f\u00fcr Assistent und Agent: Schnittstelle, Modell, Zeiten."},
            new String[]{"drive", "storage", "Laufwerk",
                    "Synapse als Laufwerk dieses Rechners."},
            new String[]{"stations", "lan", "Stationen und Netzwerk",
                    "Andere Stationen anzeigen, Befehle von anderen Knoten."},
            new String[]{"security", "lock", "Sicherheit",
                    "Zweiter Faktor und HTTPS: Protokoll, Ports, Zertifikat."});

    /**
     * ID of the page shown first. Null (from the no-argument constructor) or an ID not in
     * CATEGORIES makes show fall back to the first entry, login.
     */
    private final String category;

    public SettingsApp() {
        this(null);
    }

    public SettingsApp(String category) {
        this.category = category;
    }

    /**
     * Each argument yields a fresh instance whose argument is the start category, so the window
     * can open directly on a page such as ai.
     */
    @Override
    public OsApp withArgument(String argument) {
        return new SettingsApp(argument);
    }

    @Override
    public boolean singleInstance() {
        return true;
    }

    @Override
    public String id() {
        return "settings";
    }

    @Override
    public String title() {
        return "Einstellungen";
    }

    @Override
    public String icon() {
        return "\ud83d\udd27";
    }

    /**
     * Builds the whole window in one pass. The widgets are local variables captured by the click
     * and change lambdas, so the save handlers read their values at click time, not at build time.
     */
    @Override
    public Window open(AppContext context) {
        Registry registry = context.kernel().registry();
        // Users without the settings/manage right get a small window holding only an explanatory
        // label. None of the registry-backed widgets are built, so nothing can be saved from it.
        if (!Admins.may(registry, context.user(), "settings/manage")) {
            return new Window(title()).icon(icon()).position(240, 80).size(520, 160)
                    .testId("set-window")
                    .content(new Label("Die Systemeinstellungen d\u00fcrfen nur Administratoren \u00e4ndern. "
                            + "Deine eigenen Einstellungen findest du unter \u201eDesktop-Einstellungen\u201c.")
                            .testId("set-denied"));
        }

        // Anmeldung.
        var loginMode = Forms.select("Anmeldung", registry.getString("system/login/mode", "password"),
                "set-login-mode",
                new Select.Entry("password", "Mit Passwort"),
                new Select.Entry("auto", "Automatisch anmelden"));
        // Stored trimmed. On save it is checked against the user directory only when the login
        // mode is auto.
        var autoUser = Forms.field("Benutzer f\u00fcr automatische Anmeldung",
                registry.getString("system/login/autoUser", ""), "set-auto-user");

        // System.
        var nodeName = Forms.field("Name dieses Knotens",
                context.kernel().nodeName(), "set-node-name");
        // Written trimmed to system/desktop/bindAddress. The success message after saving notes
        // that it only takes effect after a restart.
        var bind = Forms.field("Desktop erreichbar unter (127.0.0.1 = nur lokal, 0.0.0.0 = im Netz)",
                registry.getString("system/desktop/bindAddress", "127.0.0.1"), "set-bind");

        // KI – mit Laden, Sekunden-Zeiten, Kontextbudget und Websuche.
        var aiEndpoint = Forms.field("KI-Adresse",
                registry.getString("system/ai/endpoint", ""), "set-ai-endpoint");
        var aiModel = Forms.field("KI-Modell (aus der Liste oder von Hand)",
                registry.getString("system/ai/model", ""), "set-ai-model");
        // The stored key is never placed in a widget. The field starts empty and the placeholder
        // only says whether a key exists, so leaving the field blank on save keeps the stored
        // value.
        boolean hasKey = !registry.getString("system/ai/apiKey", "").isEmpty();
        var aiKey = Forms.field("API-Key", "", "set-ai-key").type("password")
                .placeholder(hasKey ? "gespeichert \u2013 leer lassen, um ihn zu behalten" : "keiner");
        // The ranges in the labels match the bounds passed to seconds on save. For example, 700
        // typed into the connect timeout is stored as 600.
        var connectTimeout = Forms.field("Verbindungs-Timeout in Sekunden (Aufbau der Verbindung, 1\u2013600)",
                Integer.toString(registry.getInt("system/ai/connectTimeoutSeconds", 5)),
                "set-ai-connect-timeout");
        var answerTimeout = Forms.field("Antwort-Timeout in Sekunden (bis die Antwort beginnt, 10\u20133600)",
                Integer.toString(registry.getInt("system/ai/timeoutSeconds", 300)),
                "set-ai-timeout");
        // Stored through seconds with bounds 2048 to 2,000,000 and fallback 32768, so a typed 1000
        // becomes 2048.
        var contextTokens = Forms.field("Kontextgr\u00f6\u00dfe des Modells in Tokens "
                        + "(ab 70 % komprimiert der Agent)",
                Integer.toString(registry.getInt("system/ai/contextTokens", 32768)),
                "set-ai-context");
        // When checked, save blanks the stored key whatever the key field holds. Model loading
        // then sends the field content instead of the stored key.
        var dropKey = Forms.checkbox("Gespeicherten API-Key entfernen", false, "set-ai-key-drop");

        // Websuche der KI (Entwicklung und Terminal).
        String web = "system/ai/web/";
        var webOn = Forms.checkbox("Die KI darf im Web suchen und Webseiten lesen "
                        + "(Entwicklung und Terminal)",
                registry.getBoolean(web + "enabled", true), "set-web-enabled");
        var webSearch = Forms.select("Suchdienst", registry.getString(web + "search", "duckduckgo"),
                "set-web-search",
                new Select.Entry("duckduckgo", "DuckDuckGo (ohne Schl\u00fcssel)"),
                new Select.Entry("searxng", "Eigene SearXNG-Instanz"),
                new Select.Entry("brave", "Brave Search (API-Key)"));
        var searxngUrl = Forms.field("Adresse der SearXNG-Instanz (z. B. http://searx.lan:8080)",
                registry.getString(web + "searxngUrl", ""), "set-web-searxng");
        // Same pattern as the AI key: only whether a key exists is shown, never the key itself.
        boolean hasBraveKey = !registry.getString(web + "braveApiKey", "").isEmpty();
        var braveKey = Forms.field("API-Key f\u00fcr Brave Search", "", "set-web-brave-key").type("password")
                .placeholder(hasBraveKey ? "gespeichert \u2013 leer lassen, um ihn zu behalten" : "keiner");
        // Stored as system/ai/web/allowLocal. It is off by default, so local addresses stay
        // blocked unless an administrator opts in.
        var webLocal = Forms.checkbox("Auch Adressen im eigenen Netz (localhost, 192.168.\u2026) "
                        + "\u2013 sonst gesperrt, damit eine Webseite die KI nicht ins Heimnetz lenkt",
                registry.getBoolean(web + "allowLocal", false), "set-web-local");

        // Starts disabled and empty. It is filled and enabled only after a model listing returns
        // at least one name.
        var aiModels = new Select().label("Geladene Modelle").testId("set-ai-models")
                .enabled(false);
        // Picking an entry copies it into the free-text model field, which is what save stores.
        // The empty placeholder entry leaves that field untouched.
        aiModels.onChange(event -> {
            aiModels.value(event.value());
            if (!event.value().isEmpty()) {
                aiModel.value(event.value());
            }
        });
        var aiStatus = new Label("").variant("muted").testId("set-ai-status");
        var loadModels = Button.of("download", "Modelle laden").variant("tonal").testId("set-ai-load");
        // Defaults to ollama when nothing is stored. The load handler reads its current value
        // rather than the stored one.
        var aiProvider = Forms.select("KI-Schnittstelle",
                registry.getString("system/ai/provider", "ollama"), "set-ai-provider",
                new Select.Entry("ollama", "Ollama"),
                new Select.Entry("openai", "OpenAI-kompatibel"));
        // Provider, endpoint and key are read before the task is submitted, so the worker uses a
        // snapshot taken at click time.
        loadModels.onClick(event -> {
            // Das Feld gewinnt vor dem Gespeicherten: so lassen sich
            // Modelle eines noch nicht gespeicherten Servers prüfen.
            String provider = aiProvider.value();
            String endpoint = aiEndpoint.value();
            // Key precedence: a typed key wins. With the field empty and dropKey checked, the
            // empty field value is sent. Otherwise the stored key is used. Example: field empty,
            // box unchecked, key stored → the stored key.
            String key = !aiKey.value().isEmpty() || dropKey.isChecked()
                    ? aiKey.value() : registry.getString("system/ai/apiKey", "");
            aiStatus.text("Lade Modelle \u2026");
            // Disabled while the request runs and re-enabled inside the access callback.
            loadModels.enabled(false);
            context.kernel().workers().submit(() -> {
                List<String> names = List.of();
                String message;
                try {
                    names = context.kernel().require(AiAssistant.class)
                            .models(provider, endpoint, key);
                    message = names.isEmpty() ? "Der Server bietet keine Modelle an."
                            : names.size() + " Modelle gefunden.";
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    // Any other failure becomes the status text, so its message appears next to
                    // the load button.
                    message = e.getMessage();
                }
                // Copied into effectively final locals because names and message are reassigned
                // above, and a lambda may only capture effectively final variables.
                List<String> found = names;
                String status = message;
                // Widget changes happen inside context.access, not directly on the worker thread.
                context.access(() -> {
                    loadModels.enabled(true);
                    aiStatus.text(status);
                    if (!found.isEmpty()) {
                        List<Select.Entry> entries = new java.util.ArrayList<>();
                        // A leading empty entry lets the select show no choice when the current
                        // model is not in the list.
                        entries.add(new Select.Entry("", "\u2013 Modell w\u00e4hlen \u2013"));
                        found.forEach(name -> entries.add(new Select.Entry(name, name)));
                        aiModels.options(entries.toArray(Select.Entry[]::new));
                        // Preselects the typed model only when the server listed it. Example:
                        // field "m1 " trims to "m1"; if m1 was found it is selected, otherwise the
                        // placeholder is.
                        aiModels.value(found.contains(aiModel.value().trim())
                                ? aiModel.value().trim() : "");
                        aiModels.enabled(true);
                    }
                });
            });
        });

        // Synapse als Host-Laufwerk.
        String hostDriveKey = "system/hostdrive/mountpoint";
        // Defaults to HostDriveService.defaultMountpoint() when nothing is stored. The state label
        // below reads the stored value with an empty default, so before the first save the two can
        // differ.
        var hostDrive = Forms.field("Synapse als Laufwerk dieses Rechners "
                        + "(Buchstabe, z. B. A: \u2013 leer = aus)",
                registry.getString(hostDriveKey,
                        de.dn.synapse.vfs.hostdrive.HostDriveService.defaultMountpoint()),
                "set-host-drive");
        var hostDriveState = new Label(hostDriveState(context,
                registry.getString(hostDriveKey, ""))).variant("muted").testId("set-host-drive-state");

        // Wie Synapse beim Anmelden am Rechner öffnet.
        var startMode = context.kernel().extension(StartMode.class);
        List<Select.Entry> startEntries = new java.util.ArrayList<>();
        // The empty placeholder entry is added only when no start mode has been chosen yet, so the
        // select still has a value to display.
        if (startMode.flatMap(StartMode::current).isEmpty()) {
            startEntries.add(new Select.Entry("", "\u2013 noch nicht gew\u00e4hlt (Browser) \u2013"));
        }
        for (StartMode.Mode mode : StartMode.Mode.values()) {
            startEntries.add(new Select.Entry(mode.id, mode.title + " \u2013 " + mode.description));
        }
        var start = Forms.select("Bei der Anmeldung am Rechner",
                startMode.flatMap(StartMode::current).map(m -> m.id).orElse(""),
                "set-start-mode", startEntries.toArray(Select.Entry[]::new));
        // Without the StartMode extension the select is disabled and the hint explains why. Save
        // also skips it, because startMode.ifPresent does nothing then.
        start.enabled(startMode.isPresent());
        var startHint = new Label(startMode.isPresent()
                ? "Gilt ab der n\u00e4chsten Anmeldung am Rechner. Synapse selbst l\u00e4uft "
                        + "immer als Dienst weiter. Im Terminal: startmode [fullscreen|browser|service]."
                : "Nicht verf\u00fcgbar: dieser Knoten l\u00e4uft ohne Desktop-Server.")
                .variant("muted").testId("set-start-hint");

        // Stored unchanged as fit or native under system/stations/viewMode.
        var viewMode = Forms.select("Andere Stationen anzeigen",
                registry.getString("system/stations/viewMode", "fit"), "set-view-mode",
                new Select.Entry("fit", "Skaliert (Seitenverh\u00e4ltnis bleibt)"),
                new Select.Entry("native", "1:1 in Originalgr\u00f6\u00dfe"));
        var jumpAll = Forms.checkbox("\u201eN\u00e4chste Station\u201c wechselt alle Monitore dieses PCs",
                registry.getBoolean("system/stations/jumpAllScreens", false), "set-jump-all");
        var remoteShell = Forms.checkbox("Andere Knoten d\u00fcrfen hier Befehle ausf\u00fchren (exec)",
                registry.getBoolean("system/network/allowRemoteShell", false), "set-remote-shell");

        // When the host has no clipboard the checkbox is disabled, but its stored value is still
        // written on every save.
        boolean hostClipboard = de.dn.synapse.clipboard.Clipboard.of(context.kernel()).hostAvailable();
        var shareClipboard = Forms.checkbox(hostClipboard
                        ? "Zwischenablage mit diesem Rechner teilen "
                                + "(Administratoren, in beide Richtungen)"
                        : "Zwischenablage mit diesem Rechner teilen \u2013 "
                                + "hier nicht m\u00f6glich (kein Desktop)",
                registry.getBoolean("system/clipboard/host", false), "set-host-clipboard");
        shareClipboard.enabled(hostClipboard);

        // 2FA und HTTPS (Bereich Sicherheit).
        var mainContent = security(context, registry);

        // This single button instance is placed on every page except security, which has its own
        // save button.
        var save = Button.of("save", "Speichern").variant("primary").testId("set-save");
        // Writes all non-security values in one pass. No check aborts before the registry writes;
        // the auto-login check at the end only decides which message is shown.
        save.onClick(event -> {
            // The start mode changes only when the select's value parses to a mode. The
            // extension's set method is called with it.
            startMode.ifPresent(modes -> StartMode.Mode.parse(start.value())
                    .ifPresent(modes::set));
            registry.put("system/login/mode", loginMode.value());
            registry.put("system/login/autoUser", autoUser.value().trim());
            // A blank name keeps the stored one. Otherwise the name is lower-cased and each
            // character outside a–z, 0–9 and hyphen becomes a hyphen, e.g. "My Node_1" →
            // "my-node-1".
            if (!nodeName.value().isBlank()) {
                registry.put("system/node/name",
                        nodeName.value().trim().toLowerCase().replaceAll("[^a-z0-9-]", "-"));
            }
            registry.put("system/desktop/bindAddress", bind.value().trim());
            registry.put("system/ai/endpoint", aiEndpoint.value().trim());
            registry.put("system/ai/model", aiModel.value().trim());
            registry.put("system/ai/provider", aiProvider.value());
            registry.put("system/ai/connectTimeoutSeconds",
                    seconds(connectTimeout.value(), 5, 1, 600));
            registry.put("system/ai/contextTokens",
                    seconds(contextTokens.value(), 32768, 2048, 2_000_000));
            registry.put("system/ai/timeoutSeconds",
                    seconds(answerTimeout.value(), 300, 10, 3600));
            // Re-read after writing, so the fields show the clamped values. For example, a typed 0
            // for the connect timeout comes back as 1.
            connectTimeout.value(Integer.toString(
                    registry.getInt("system/ai/connectTimeoutSeconds", 5)));
            answerTimeout.value(Integer.toString(
                    registry.getInt("system/ai/timeoutSeconds", 300)));
            // Dropping wins over a typed key, and a blank field without drop keeps the stored key.
            // The field is cleared afterwards either way, so the secret does not remain in the
            // form.
            if (dropKey.isChecked()) {
                registry.put("system/ai/apiKey", "");
            } else if (!aiKey.value().isBlank()) {
                registry.put("system/ai/apiKey", aiKey.value().trim());
            }
            aiKey.value("");
            registry.put(web + "enabled", webOn.isChecked());
            registry.put(web + "search", webSearch.value());
            registry.put(web + "searxngUrl", searxngUrl.value().trim());
            // Same keep-if-blank rule as the AI key, and the field is again cleared after saving.
            if (!braveKey.value().isBlank()) {
                registry.put(web + "braveApiKey", braveKey.value().trim());
            }
            braveKey.value("");
            registry.put(web + "allowLocal", webLocal.isChecked());
            registry.put("system/stations/viewMode", viewMode.value());
            registry.put("system/stations/jumpAllScreens", jumpAll.isChecked());
            registry.put("system/network/allowRemoteShell", remoteShell.isChecked());
            registry.put("system/clipboard/host", shareClipboard.isChecked());
            // Das Host-Laufwerk folgt der Einstellung sofort.
            // A drive letter is written in capitals; a folder (Linux, macOS) keeps its case.
            String typed = hostDrive.value().trim();
            // A drive letter is upper-cased and a path keeps its case: "a:" → "A:", while
            // "/mnt/syn" stays as typed.
            String drive = typed.matches("[A-Za-z]:") ? typed.toUpperCase() : typed;
            // The service is touched only when the value differs from the stored one, so saving
            // other settings never restarts the drive.
            if (!drive.equals(registry.getString(hostDriveKey, ""))) {
                registry.put(hostDriveKey, drive);
                de.dn.synapse.kernel.ProcessManager processes = context.kernel().processes();
                String name = "laufwerk";
                // Runs off the click handler. An empty mountpoint stops the laufwerk service and
                // anything else restarts it. The 1.5-second pause comes before the state label is
                // recomputed.
                context.kernel().workers().execute(() -> {
                    try {
                        if (drive.isEmpty()) {
                            processes.stopService(name);
                        } else {
                            processes.restartService(name);
                        }
                        Thread.sleep(1500);
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                    } catch (RuntimeException ignored) {
                        // Der Zustand unten zeigt das Ergebnis.
                    }
                    // The refresh uses the newly typed drive, so the label names the new
                    // mountpoint even when stopping or restarting threw.
                    context.access(() -> hostDriveState.text(hostDriveState(context, drive)));
                });
            }
            // Warnen, wenn es den Benutzer für die automatische Anmeldung nicht gibt.
            if ("auto".equals(loginMode.value())
                    && context.services().users().findByUsername(autoUser.value().trim()).isEmpty()) {
                // All values are already stored at this point. The return only replaces the
                // success message with this warning.
                context.shell().warn("Den Benutzer \u201e" + autoUser.value().trim() + "\u201c gibt es nicht "
                        + "\u2013 bis dahin bleibt die Anmeldung mit Passwort.");
                return;
            }
            context.shell().success("Gespeichert. Die Desktop-Adresse wirkt nach einem Neustart.");
        });

        // Inhalt der Kategorien.
        Map<String, Component[]> pages = new LinkedHashMap<>();
        // Each page lists the same widget instances the save handler reads. Switching pages only
        // rearranges them, so save picks up values typed on pages that are not currently shown.
        pages.put("login", new Component[]{loginMode, autoUser});
        pages.put("system", new Component[]{nodeName, bind, shareClipboard});
        pages.put("start", new Component[]{start, startHint});
        pages.put("ai", new Component[]{aiProvider, aiEndpoint, aiKey, dropKey,
                Box.horizontal(connectTimeout, answerTimeout).gap(8), contextTokens,
                Box.horizontal(loadModels, aiStatus).gap(8).align("center"), aiModels, aiModel,
                new Label("Web").variant("strong"), webOn, webSearch, searxngUrl, braveKey, webLocal});
        pages.put("drive", new Component[]{hostDrive, hostDriveState});
        pages.put("stations", new Component[]{viewMode, jumpAll, remoteShell});
        // The security page holds a single component: the box returned by security().
        pages.put("security", new Component[]{mainContent});

        var window = new Window(title()).icon(icon()).position(240, 80).size(860, 600)
                .minSize(560, 420).testId("set-window");
        // Seitenleiste und Seite nebeneinander – links die Kategorien, rechts
        // der Inhalt.
        var nav = Box.vertical().gap(2).testId("set-categories");
        var page = Box.vertical().gap(8).testId("set-page");
        Map<String, Button> buttons = new LinkedHashMap<>();
        // Looks up the category row, marks only its button as selected, and rebuilds the page. The
        // page holds the heading, the description, the page's components and, except on security,
        // the shared save row. An unknown ID falls back to CATEGORIES.get(0).
        java.util.function.Consumer<String> show = wanted -> {
            String[] chosen = CATEGORIES.stream().filter(c -> c[0].equals(wanted))
                    .findFirst().orElse(CATEGORIES.get(0));
            buttons.forEach((id, button) -> button.selected(id.equals(chosen[0])));
            List<Component> content = new java.util.ArrayList<>();
            content.add(new Label(chosen[2]).variant("heading").testId("set-page-title"));
            content.add(new Label(chosen[3]).variant("muted"));
            // pages has an entry for each of the seven category IDs, so get never returns null
            // here.
            content.addAll(List.of(pages.get(chosen[0])));
            if (!chosen[0].equals("security")) {
                content.add(Box.horizontal(save).gap(8).testId("set-actions"));
            }
            page.setContent(content.toArray(Component[]::new));
        };
        // Each button's lambda captures its own row's ID. The buttons map is filled in the same
        // loop, so it is complete before show first runs.
        for (String[] category : CATEGORIES) {
            Button button = Button.of(category[1], category[2]).variant("text")
                    .testId("set-cat-" + category[0]);
            button.onClick(event -> show.accept(category[0]));
            buttons.put(category[0], button);
            nav.add(button);
        }
        // Must run after the loop so the buttons map is filled and the first page gets its
        // selected button.
        show.accept(category);
        window.content(Box.horizontal(
                Box.vertical(nav).testId("set-sidebar"),
                Box.vertical(page).testId("set-content")).gap(0).testId("set-layout"));
        return window;
    }

    /**
     * Der Bereich Sicherheit: zweiter Faktor bei der Anmeldung sowie Protokoll
     * (HTTP/HTTPS/beides), Ports und Zertifikat. Protokoll und Ports wirken
     * nach einem Neustart.
     */
    private static Component security(AppContext context, Registry registry) {
        // Null when the TlsManager extension is absent. Every TLS call below checks for null
        // first, and the state label then shows a fixed message.
        var tls = context.kernel().extension(TlsManager.class).orElse(null);

        // Stored unchanged under system/security/require2fa and recorded in the audit entry on
        // save.
        var require2fa = Forms.select("Zweiter Faktor bei der Anmeldung",
                registry.getString("system/security/require2fa", "none"), "set-2fa-policy",
                new Select.Entry("none", "Freiwillig (wer ihn in \u201eMein Konto\u201c einrichtet)"),
                new Select.Entry("admins", "F\u00fcr Administratoren vorgeschrieben"),
                new Select.Entry("all", "F\u00fcr alle vorgeschrieben"));

        var mode = Forms.select("Protokoll des Desktops",
                registry.getString("system/tls/mode", "http"), "set-tls-mode",
                new Select.Entry("http", "Nur HTTP (unverschl\u00fcsselt \u2013 nur im eigenen Netz)"),
                new Select.Entry("both", "HTTPS, HTTP leitet auf HTTPS um (empfohlen, "
                        + "n\u00f6tig f\u00fcr Let's Encrypt)"),
                new Select.Entry("https", "Nur HTTPS"));
        var httpPort = Forms.field("HTTP-Port",
                Integer.toString(registry.getInt("system/desktop/port", OsServer.DEFAULT_PORT)),
                "set-tls-http-port");
        var httpsPort = Forms.field("HTTPS-Port",
                Integer.toString(registry.getInt("system/tls/httpsPort", 8443)),
                "set-tls-https-port");
        // Zero is allowed here (lower bound 0 on save) and, per the label, turns this port off.
        var localPort = Forms.field("HTTP nur auf diesem Rechner (f\u00fcr den Viewer; 0 = aus)",
                Integer.toString(registry.getInt("system/tls/localPort", 8469)),
                "set-tls-local-port");

        // Its value decides which fields sourceBox shows and which checks the security save runs.
        var source = Forms.select("Zertifikat",
                registry.getString("system/tls/source", "selfsigned"), "set-tls-source",
                new Select.Entry("selfsigned", "Selbst signiert (automatisch; Browser warnen einmal)"),
                new Select.Entry("files", "Aus Dateien (PEM: Zertifikatskette und Schl\u00fcssel)"),
                new Select.Entry("text", "Eingef\u00fcgter Text (PEM)"),
                new Select.Entry("letsencrypt", "Let's Encrypt (\u00f6ffentliche Domain, Port 80 erreichbar)"));
        var names = Forms.field("Namen im selbst signierten Zertifikat "
                        + "(Hostnamen/IPs, mit Komma)",
                registry.getString("system/tls/names", ""), "set-tls-names");
        var certFile = Forms.field("Zertifikatskette (Pfad im Dateisystem, "
                        + "z. B. /home/tls/fullchain.pem)",
                registry.getString("system/tls/certFile", ""), "set-tls-cert-file");
        var keyFile = Forms.field("Privater Schl\u00fcssel (Pfad)",
                registry.getString("system/tls/keyFile", ""), "set-tls-key-file");
        // The picker's callback writes the chosen path straight into the field through
        // certFile::value or keyFile::value. Nothing is stored until save.
        var pickCert = Button.of("folder-open", "Ausw\u00e4hlen \u2026").variant("text").testId("set-tls-cert-pick");
        var pickKey = Button.of("folder-open", "Ausw\u00e4hlen \u2026").variant("text").testId("set-tls-key-pick");
        pickCert.onClick(event -> de.dn.synapse.ui.VfsPicker.pick(context.shell(), context.vfs(),
                "Zertifikat w\u00e4hlen", certFile.value(), certFile::value));
        pickKey.onClick(event -> de.dn.synapse.ui.VfsPicker.pick(context.shell(), context.vfs(),
                "Schl\u00fcssel w\u00e4hlen", keyFile.value(), keyFile::value));
        // Both text areas always start empty; stored PEM content is never loaded back into the
        // form.
        var certText = Forms.area("Zertifikatskette (PEM, -----BEGIN CERTIFICATE----- \u2026)",
                "", 5, "set-tls-cert-text");
        var keyText = Forms.area("Privater Schl\u00fcssel (PEM) \u2013 leer lassen, "
                        + "um den gespeicherten zu behalten",
                "", 4, "set-tls-key-text");

        var domains = Forms.field("Domains (mit Komma, z. B. synapse.example.org)",
                registry.getString("system/tls/acme/domains", ""), "set-tls-domains");
        var email = Forms.field("E-Mail f\u00fcr Let's Encrypt (Hinweise vor Ablauf)",
                registry.getString("system/tls/acme/email", ""), "set-tls-email");
        var staging = Forms.checkbox("Testumgebung von Let's Encrypt (Zertifikat nicht vertraut, "
                        + "zum Ausprobieren)",
                registry.getBoolean("system/tls/acme/staging", false), "set-tls-staging");

        var state = new Label().variant("muted").testId("set-tls-state");
        // Builds one line: the active protocol first. Subject, issuer, expiry date (dd.MM.yyyy)
        // and names follow only when notAfter is set. Any problem text comes last.
        Runnable showState = () -> {
            if (tls == null) {
                state.text("HTTPS ist in dieser Umgebung nicht verf\u00fcgbar.");
                return;
            }
            var status = tls.status();
            state.text("Aktiv: " + (tls.enabled() ? "HTTPS auf Port " + tls.httpsPort() : "nur HTTP")
                    + (status.notAfter() == null ? "" : " \u00b7 Zertifikat " + status.subject()
                    + ", ausgestellt von " + status.issuer() + ", g\u00fcltig bis "
                    + new java.text.SimpleDateFormat("dd.MM.yyyy")
                    .format(java.util.Date.from(status.notAfter()))
                    + " \u00b7 Namen " + String.join(", ", status.names()))
                    + (status.problem().isEmpty() ? "" : " \u00b7 Hinweis: " + status.problem()));
        };

        // Je nach Quelle zeigt der Bereich nur seine Felder.
        var sourceBox = Box.vertical().gap(8).testId("set-tls-source-box");
        // Replaces the box content with only the fields the chosen source needs.
        Runnable showSource = () -> {
            switch (source.value()) {
                case "files" -> sourceBox.setContent(
                        Box.horizontal(certFile, pickCert).gap(8).align("end"),
                        Box.horizontal(keyFile, pickKey).gap(8).align("end"));
                case "text" -> sourceBox.setContent(certText, keyText);
                case "letsencrypt" -> sourceBox.setContent(domains, email, staging,
                        new Label("Let's Encrypt pr\u00fcft \u00fcber http://<domain>/.well-known/acme-challenge/ "
                                + "\u2013 Port 80 der Domain muss den HTTP-Port dieses Synapse erreichen "
                                + "(Weiterleitung im Router). Erneuert sich 30 Tage vor Ablauf selbst.")
                                .variant("muted"));
                // Covers selfsigned and any unrecognised stored value, showing only the names
                // field.
                default -> sourceBox.setContent(names);
            }
        };
        // Sets the new value on the select before re-rendering, because showSource reads
        // source.value().
        source.onChange(event -> {
            source.value(event.value());
            showSource.run();
        });

        var save = Button.of("save", "Sicherheit speichern").variant("primary").testId("set-tls-save");
        save.onClick(event -> {
            try {
                // Dateien werden geprüft, bevor sie gespeichert werden.
                if (tls != null && "files".equals(source.value()) && !"http".equals(mode.value())) {
                    tls.checkFiles(certFile.value().trim(), keyFile.value().trim());
                }
                // Eingefügtes Zertifikat sofort ablegen; das Schlüsselfeld wird danach geleert.
                if (tls != null && "text".equals(source.value()) && !certText.value().isBlank()) {
                    if (keyText.value().isBlank()) {
                        throw new IllegalArgumentException("Zum neuen Zertifikat geh\u00f6rt auch sein Schl\u00fcssel.");
                    }
                    tls.saveText(certText.value(), keyText.value());
                    keyText.value("");
                }
                // Protokoll oder Ports geändert? Dann wirkt es erst nach einem Neustart.
                boolean restartNeeded =
                        !mode.value().equals(registry.getString("system/tls/mode", "http"))
                        || seconds(httpPort.value(), OsServer.DEFAULT_PORT, 1, 65535)
                                != registry.getInt("system/desktop/port", OsServer.DEFAULT_PORT)
                        || seconds(httpsPort.value(), 8443, 1, 65535)
                                != registry.getInt("system/tls/httpsPort", 8443)
                        || seconds(localPort.value(), 8469, 0, 65535)
                                != registry.getInt("system/tls/localPort", 8469);
                // restartNeeded was computed above against the old stored values, so it must be
                // evaluated before these writes. Ports are compared after clamping: an HTTP port
                // typed as 99999 counts as 65535.
                registry.put("system/security/require2fa", require2fa.value());
                registry.put("system/tls/mode", mode.value());
                // Ports store the same clamped values used in the comparison: 1–65535 for HTTP and
                // HTTPS, 0–65535 for the local port. A garbled entry stores the default.
                registry.put("system/desktop/port", seconds(httpPort.value(), OsServer.DEFAULT_PORT, 1, 65535));
                registry.put("system/tls/httpsPort", seconds(httpsPort.value(), 8443, 1, 65535));
                registry.put("system/tls/localPort", seconds(localPort.value(), 8469, 0, 65535));
                registry.put("system/tls/source", source.value());
                registry.put("system/tls/names", names.value().trim());
                registry.put("system/tls/certFile", certFile.value().trim());
                registry.put("system/tls/keyFile", keyFile.value().trim());
                registry.put("system/tls/acme/domains", domains.value().trim());
                registry.put("system/tls/acme/email", email.value().trim());
                registry.put("system/tls/acme/staging", staging.isChecked());
                // Läuft TLS schon, das Zertifikat neu lesen.
                if (tls != null && tls.enabled()) {
                    // Reloads only while TLS is enabled. Mode and port changes still wait for a
                    // restart.
                    tls.reloadQuietly();
                }
                // Records protocol, certificate source and 2FA policy, and is skipped when no
                // Journal extension exists.
                context.kernel().extension(de.dn.synapse.security.Journal.class)
                        .ifPresent(journal -> journal.audit("einstellungen", context.user(),
                                "Sicherheitseinstellungen ge\u00e4ndert", "protokoll", mode.value(),
                                "zertifikat", source.value(), "zweiterFaktor", require2fa.value()));
                showState.run();
                context.shell().success(restartNeeded
                        ? "Gespeichert. Protokoll und Ports gelten nach \u201eSynapse neu starten\u201c "
                                + "(Programme-Men\u00fc \u2192 Sitzung)."
                        : "Gespeichert.");
            } catch (Exception e) {
                // Any exception, including the missing-key IllegalArgumentException, is shown with
                // its message in place of the success text.
                context.shell().warn("Nicht gespeichert: " + e.getMessage());
            }
        });

        var obtain = Button.of("download", "Zertifikat jetzt holen").variant("tonal").testId("set-tls-obtain");
        // Does nothing without TLS support. Progress steps from tls.obtain reach the state label
        // through context.access. When the call ends, in success or failure, the button is
        // re-enabled and the state refreshed.
        obtain.onClick(event -> {
            if (tls == null) {
                return;
            }
            obtain.enabled(false);
            state.text("Let's Encrypt wird gefragt \u2026");
            context.kernel().workers().execute(() -> {
                String result;
                try {
                    tls.obtain(step -> context.access(() -> state.text(step)));
                    result = "Zertifikat von Let's Encrypt geholt.";
                } catch (Exception e) {
                    result = "Fehlgeschlagen: " + e.getMessage();
                }
                String shown = result;
                context.access(() -> {
                    obtain.enabled(true);
                    showState.run();
                    context.shell().info(shown);
                });
            });
        });

        // Both run once at build time, so the source box and state label are filled before the
        // section is shown.
        showSource.run();
        showState.run();
        return Box.vertical(
                require2fa,
                new Label("HTTPS").variant("strong"), mode,
                Box.horizontal(httpPort, httpsPort, localPort).gap(8),
                source, sourceBox,
                Box.horizontal(save, obtain).gap(8),
                state).gap(8).testId("set-security");
    }

    /** Eine Ganzzahl aus dem Formular, begrenzt – leer oder kaputt nimmt den Vorgabewert. */
    static int seconds(String typed, int fallback, int min, int max) {
        // Parses the trimmed text and clamps it to [min, max]. Examples: ("700", 5, 1, 600) → 600
        // and (" 0 ", 5, 1, 600) → 1. ("abc", 5, 1, 600), an empty string or null return the
        // fallback 5 unclamped. It is also used for ports and token counts.
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(typed.trim())));
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    /** Der Laufwerk-Zustand in Klartext – auch mit dem Grund, falls es klemmt. */
    static String hostDriveState(AppContext context, String mountpoint) {
        // The drive counts as mounted only when a laufwerk service process exists and is alive.
        // Otherwise HostDriveService.obstacle supplies a reason, and null means none, so the
        // service is reported as stopped.
        de.dn.synapse.kernel.ProcessManager processes = context.kernel().processes();
        boolean running = processes.serviceProcess("laufwerk")
                .map(process -> process.state().alive()).orElse(false);
        if (running) {
            // The mountpoint shown is the argument, not a value read from the service.
            return "Eingebunden als " + mountpoint + " \u2013 im Explorer und in jedem Programm nutzbar.";
        }
        String obstacle = de.dn.synapse.vfs.hostdrive.HostDriveService.obstacle(mountpoint);
        return obstacle == null
                ? "Nicht eingebunden \u2013 Dienst \u201elaufwerk\u201c ist gestoppt."
                : "Nicht eingebunden: " + obstacle + ".";
    }

}
