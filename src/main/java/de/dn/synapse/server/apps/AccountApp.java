/*
 * Builds the account window for the signed-in user, covering password change, the second factor
 * (authenticator app, passkeys and recovery codes), the user's own sessions and remembered
 * devices. open() resolves the user, creates the widgets and wires click handlers to Accounts and
 * its SecurityStore. After each change a handler reruns one of two render closures, which reload
 * the factor label, the passkey table, or the session and device tables from the store. Passkey
 * registration is a round trip through a browser bridge: a random challenge waits in a one-element
 * array until the matching answer arrives. Security-relevant actions are written to the optional
 * Journal, and destructive actions first pass through the shared confirm dialog.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.auth.UserStore;
import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.security.Accounts;
import de.dn.synapse.security.Journal;
import de.dn.synapse.security.SecondFactorScreen;
import de.dn.synapse.security.SecurityStore;
import de.dn.synapse.security.WebAuthn;
import de.dn.synapse.server.OsSessionResolver;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.PasskeyView;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Das Konto des angemeldeten Benutzers: Passwort, zweiter Faktor (App und Passkeys), eigene Sitzungen und Geräte, die angemeldet bleiben. Die Dienste kommen aus dem Kernel.
 */
public final class AccountApp implements OsApp {

    /**
     * Formats timestamps for the table cells as day.month.year hours:minutes in the server's
     * default time zone; passkey and session times are epoch milliseconds that are wrapped in an
     * Instant first.
     */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());
    /**
     * Single shared random source, used only by challenge() for passkey registration.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public String id() {
        return "account";
    }

    @Override
    public String title() {
        return "Mein Konto";
    }

    @Override
    public String icon() {
        return "person";
    }

    /**
     * Reads all state from the context once, so every handler below closes over the same user
     * name, store, status label and tables.
     */
    @Override
    public Window open(AppContext context) {
        Accounts accounts = context.kernel().require(Accounts.class);
        UserStore users = context.services().users();
        String me = context.user();
        // A session without a matching account yields null here, and the window then shows only an
        // explanatory label, with no controls.
        User user = users.findByUsername(me).orElse(null);
        Window window = new Window(title()).icon(icon()).position(300, 70).size(760, 720)
                .testId("acc-window");
        if (user == null) {
            return window.content(new Component[]{new Label(
                    "Diese Sitzung gehört zu keinem Konto (Station oder automatische Anmeldung ohne Benutzer).")
                    .variant("muted")});
        }
        // All second-factor reads and writes below go through this one store, always keyed by the
        // user name held in me.
        SecurityStore store = accounts.store();
        Label status = new Label().variant("muted").testId("acc-status");

        // --- Passwort ------------------------------------------------------------------
        TextField old = Forms.field("Bisheriges Passwort", "", "acc-old")
                .type("password").autofill("current-password");
        TextField fresh = Forms.field("Neues Passwort", "", "acc-new")
                .type("password").autofill("new-password");
        TextField repeat = Forms.field("Wiederholen", "", "acc-repeat")
                .type("password").autofill("new-password");
        Button setPassword = Button.of("lock", "Passwort ändern").variant("tonal").testId("acc-password");
        setPassword.onClick(e -> {
            // The old password is checked first; on a mismatch the handler stops without changing
            // any field or the stored password.
            if (!users.verifyPassword(user, old.value().toCharArray())) {
                status.text("Das bisherige Passwort stimmt nicht.");
                return;
            }
            // Rejects new passwords that are too short or differ from the repetition; for example
            // "abc" fails the length rule even when repeated exactly.
            if (fresh.value().length() < 4 || !fresh.value().equals(repeat.value())) {
                status.text("Das neue Passwort braucht mindestens 4 Zeichen und muss zweimal gleich sein.");
                return;
            }
            // The char copy is wiped right after the change; the text fields are then emptied so
            // the typed values do not stay visible.
            char[] secret = fresh.value().toCharArray();
            users.changePassword(user.id(), secret);
            Arrays.fill(secret, '\0');
            old.value("");
            fresh.value("");
            repeat.value("");
            journal(context, "Eigenes Passwort geändert");
            status.text("Passwort geändert. Andere Geräte, die angemeldet blieben, "
                    + "müssen sich neu anmelden.");
        });

        // --- Zweiter Faktor --------------------------------------------------------------
        Label factorState = new Label().variant("strong").testId("acc-2fa-state");
        Box setupArea = Box.vertical().gap(8).testId("acc-2fa-setup-area");
        DataTable passkeys = new DataTable("Passkey", "Angelegt", "Zuletzt benutzt")
                .height(110).testId("acc-passkeys");
        // Handlers call renderFactor[0].run() after each change, so the status line and the
        // passkey table always show what the store now holds.
        Runnable[] renderFactor = new Runnable[1];
        renderFactor[0] = () -> {
            // The app counts as set up only when a TOTP state exists and is confirmed; a missing
            // state reads as false.
            boolean app = store.totp(me).map(SecurityStore.TotpState::confirmed)
                    .orElse(false);
            List<SecurityStore.Passkey> keys = store.passkeys(me);
            factorState.text("Authenticator-App: " + (app ? "eingerichtet" : "nicht eingerichtet")
                    + " · Passkeys: " + keys.size()
                    + " · Wiederherstellungscodes übrig: " + store.recoveryCodesLeft(me)
                    + (accounts.secondFactorDemanded(me)
                    ? " · für dieses Konto vorgeschrieben" : ""));
            List<DataTable.Row> rows = new ArrayList<>();
            for (SecurityStore.Passkey key : keys) {
                // The row key is the passkey id, which removeKey later reads through
                // passkeys.selected(); a lastUsed of 0 is shown as "noch nie".
                rows.add(DataTable.Row.of(key.id(), key.name(),
                        TIME.format(Instant.ofEpochMilli(key.created())),
                        key.lastUsed() == 0 ? "noch nie" : TIME.format(Instant.ofEpochMilli(key.lastUsed()))));
            }
            passkeys.rows(rows);
        };
        Button setupApp = Button.of("add", "App einrichten").variant("primary").testId("acc-2fa-setup");
        // The setup screen takes over the setup area; its callback receives the recovery codes,
        // shows them once in place of the screen and refreshes the status.
        setupApp.onClick(e -> setupArea.setContent(SecondFactorScreen.totpSetup(accounts, me, codes -> {
            setupArea.setContent(
                    new Component[]{new Label("Eingerichtet. Wiederherstellungscodes "
                                    + "(je einmal gültig, jetzt aufschreiben):")
                            .variant("muted"),
                            new Label(String.join("   ", codes)).variant("strong")
                                    .testId("acc-2fa-codes")});
            renderFactor[0].run();
        })));
        Button removeApp = Button.of("delete", "App entfernen").variant("text").testId("acc-2fa-remove");
        removeApp.onClick(e -> confirm(context, "Authenticator-App entfernen?",
                "Danach fragt die Anmeldung nicht mehr nach einem Code aus der App.",
                "acc-2fa-remove-confirm", () -> {
                    store.totpRemove(me);
                    // Recovery codes are dropped only when no passkey remains, so a user with
                    // passkeys keeps codes that still match a second factor.
                    if (store.passkeys(me).isEmpty()) store.recoveryRemove(me);
                    journal(context, "Authenticator-App entfernt");
                    setupArea.setContent();
                    renderFactor[0].run();
                }));
        Button newCodes = Button.of("restart", "Neue Wiederherstellungscodes").variant("text")
                .testId("acc-2fa-codes-new");
        newCodes.onClick(e -> {
            // Codes are issued only when an app or a passkey exists, so codes never stand without
            // a factor.
            if (!store.hasSecondFactor(me)) {
                status.text("Erst die App oder einen Passkey einrichten.");
                return;
            }
            List<String> codes = store.newRecoveryCodes(me);
            journal(context, "Neue Wiederherstellungscodes erzeugt");
            setupArea.setContent(new Component[]{
                    new Label("Neue Codes (die alten gelten nicht mehr):").variant("muted"),
                    new Label(String.join("   ", codes)).variant("strong")
                            .testId("acc-2fa-codes")});
            renderFactor[0].run();
        });

        // --- Passkeys (vom Browser über die Brücke) --------------------------------------
        PasskeyView bridge = new PasskeyView().testId("acc-passkey-bridge");
        TextField keyName = Forms.field("Name des Passkeys (z. B. Laptop, Telefon)", "", "acc-passkey-name");
        // Holds the challenge of the open browser request; an empty string means no request is
        // waiting.
        String[] pending = {""};
        Button addKey = Button.of("add", "Passkey hinzufügen").variant("tonal").testId("acc-passkey-add");
        addKey.onClick(e -> {
            pending[0] = challenge();
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("id", pending[0]);
            request.put("mode", "create");
            request.put("challenge", pending[0]);
            request.put("rpName", "Synapse " + accounts.issuerName());
            // The user handle sent to the browser is the base64url form of the account id's UTF-8
            // bytes, not the user name.
            request.put("userId", WebAuthn.b64u(user.id().getBytes(StandardCharsets.UTF_8)));
            request.put("userName", me);
            List<Object> exclude = new ArrayList<>();
            // Passes the ids of existing passkeys as the exclude list.
            store.passkeys(me).forEach(key -> exclude.add(key.id()));
            request.put("exclude", exclude);
            bridge.request(Json.write(request));
            status.text("Der Browser fragt jetzt nach dem Passkey …");
        });
        bridge.onResult(e -> {
            Map<String, Object> answer = Json.parseObject(e.value());
            // The request id equals the challenge; answers that arrive with nothing pending, or
            // with another id, are dropped without a message.
            if (pending[0].isEmpty() || !pending[0].equals(answer.get("id"))) return;
            String challenge = pending[0];
            // Pending is cleared before any check, so every answer is consumed once; after an
            // error the user must click add again.
            pending[0] = "";
            if (answer.get("error") != null) {
                status.text(String.valueOf(answer.get("error")));
                return;
            }
            try {
                // Wollte der Browser unter einer anderen Adresse speichern, als wir geöffnet sind, wäre es ein Phishing-Versuch.
                Object host = context.session().attributes().get(OsSessionResolver.HOST);
                String rpId = String.valueOf(answer.get("rpId"));
                // The host check runs only when the session carries a host attribute; if it is
                // absent, the rpId reported by the browser is used as it stands.
                if (host != null && !String.valueOf(host).equalsIgnoreCase(rpId)) {
                    throw new GeneralSecurityException("Adresse passt nicht");
                }
                WebAuthn.Credential credential = WebAuthn.register(rpId, challenge,
                        String.valueOf(answer.get("clientData")),
                        String.valueOf(answer.get("attestation")));
                // A blank name gets a number from the current count, so with two passkeys stored
                // the new one is called "Passkey 3".
                String name = keyName.value().isBlank() ? "Passkey " + (store.passkeys(me).size() + 1)
                        : keyName.value().trim();
                store.addPasskey(me, credential, name);
                // When no recovery codes are left, new codes are issued with the passkey and shown
                // once in the setup area.
                if (store.recoveryCodesLeft(me) == 0) {
                    List<String> codes = store.newRecoveryCodes(me);
                    setupArea.setContent(new Component[]{
                            new Label("Wiederherstellungscodes (je einmal gültig, jetzt aufschreiben):")
                                    .variant("muted"),
                            new Label(String.join("   ", codes)).variant("strong")
                                    .testId("acc-2fa-codes")});
                }
                keyName.value("");
                journal(context, "Passkey hinzugefügt: " + name);
                status.text("Passkey „" + name + "“ gespeichert.");
                renderFactor[0].run();
            } catch (GeneralSecurityException | RuntimeException ex) {
                status.text("Passkey nicht übernommen: " + ex.getMessage());
            }
        });
        Button removeKey = Button.of("delete", "Passkey entfernen").variant("text")
                .testId("acc-passkey-remove");
        removeKey.onClick(e -> {
            // An empty selected() value means no row is chosen.
            String id = passkeys.selected();
            if (id.isEmpty()) {
                status.text("Erst einen Passkey wählen.");
                return;
            }
            confirm(context, "Passkey entfernen?",
                    "Mit diesem Passkey kann man sich danach nicht mehr bestätigen.",
                    "acc-passkey-remove-confirm", () -> {
                        store.removePasskey(me, id);
                        journal(context, "Passkey entfernt");
                        renderFactor[0].run();
                    });
        });

        // --- Sitzungen und Geräte ----------------------------------------------------------
        DataTable sessions = new DataTable("Gerät", "Adresse", "Angemeldet", "Art", "Gemerkt")
                .height(120).testId("acc-sessions");
        DataTable devices = new DataTable("Gerät", "Adresse", "Zuerst", "Zuletzt", "Gültig bis", "Offen")
                .height(110).testId("acc-devices");
        Runnable renderSessions = () -> {
            List<DataTable.Row> rows = new ArrayList<>();
            for (Accounts.SessionInfo info : accounts.sessions(me)) {
                // The current session is found by comparing ids; its row is marked "(diese
                // Sitzung)" and shown in bold.
                boolean self = info.id().equals(context.session().id());
                rows.add(DataTable.Row.of(info.id(), info.device() + (self ? " (diese Sitzung)" : ""),
                        info.address(),
                        info.since() == 0 ? "–" : TIME.format(Instant.ofEpochMilli(info.since())),
                        info.method(), info.remembered() ? "ja" : "nein")
                        .style(self ? "strong" : ""));
            }
            sessions.rows(rows);
            List<DataTable.Row> deviceRows = new ArrayList<>();
            for (Accounts.DeviceInfo device : accounts.devices(me)) {
                // Device rows are keyed by keyHash, which forget passes on to forgetDevice.
                deviceRows.add(DataTable.Row.of(device.keyHash(), device.device(), device.address(),
                        device.firstSeen() == 0 ? "–" : TIME.format(Instant.ofEpochMilli(device.firstSeen())),
                        device.lastSeen() == 0 ? "–" : TIME.format(Instant.ofEpochMilli(device.lastSeen())),
                        TIME.format(device.expires()),
                        Integer.toString(device.openSessions())));
            }
            devices.rows(deviceRows);
        };
        Button endSession = Button.of("logout", "Sitzung abmelden").variant("tonal")
                .testId("acc-session-logout");
        endSession.onClick(e -> {
            String id = sessions.selected();
            if (id.isEmpty()) {
                status.text("Erst eine Sitzung wählen.");
            } else if (id.equals(context.session().id())) {
                status.text("Die eigene Sitzung beendet „Abmelden“ im Programme-Menü.");
            } else {
                // Ends the selected foreign session, then reloads both tables so the device counts
                // of open sessions match.
                accounts.logout(id, false, me);
                renderSessions.run();
            }
        });
        Button forget = Button.of("delete", "Gerät vergessen").variant("text").testId("acc-device-forget");
        forget.onClick(e -> {
            String hash = devices.selected();
            if (hash.isEmpty()) {
                status.text("Erst ein Gerät wählen.");
                return;
            }
            confirm(context, "Gerät vergessen?",
                    "Es bleibt nicht mehr angemeldet; seine offenen Sitzungen enden.",
                    "acc-device-forget-confirm", () -> {
                        // The current user is passed both as the owner and as the actor;
                        // afterwards the reload drops the device and the sessions it ended.
                        accounts.forgetDevice(me, hash, me);
                        renderSessions.run();
                    });
        });

        // Both renderers run once before the window is returned, so it opens already filled in.
        renderFactor[0].run();
        renderSessions.run();

        // One vertical column in reading order, from password through second factor and passkeys
        // to sessions and devices; the shared status label sits at the bottom.
        return window.content(new Component[]{Box.vertical(
                new Label("Angemeldet als " + me).variant("heading"),
                new Label("Passwort").variant("strong"),
                Box.horizontal(old, fresh, repeat).gap(8),
                setPassword,
                new Label("Zweiter Faktor").variant("strong"),
                factorState,
                Toolbar.of(setupApp, removeApp).separator().with(newCodes),
                setupArea,
                passkeys,
                Box.horizontal(keyName, addKey, removeKey, bridge).gap(8).align("end"),
                new Label("Sitzungen").variant("strong"),
                sessions,
                Toolbar.of(endSession),
                new Label("Geräte, die angemeldet bleiben").variant("strong"),
                devices,
                Toolbar.of(forget),
                status).gap(8)});
    }

    /**
     * Writes an audit entry in the "sicherheit" category under the context user; without a Journal
     * extension nothing is written and no error is raised.
     */
    static void journal(AppContext context, String message) {
        context.kernel().extension(Journal.class)
                .ifPresent(j -> j.audit("sicherheit", context.user(), message));
    }

    /**
     * The dialog id derives from testId with "-dialog"; the confirm button uses testId itself.
     */
    static void confirm(AppContext context, String title, String text, String testId, Runnable action) {
        Dialog dialog = new Dialog(title).size(460, 0).testId(testId + "-dialog");
        Button ok = Button.of("delete", "Ja").variant("danger").testId(testId);
        // onClickOnce runs the action at most once even on a double click, and the dialog closes
        // before the action starts.
        ok.onClickOnce(e -> {
            dialog.close();
            action.run();
        });
        Button cancel = new Button("Abbrechen").variant("text");
        cancel.onClick(e -> dialog.close());
        context.shell().open(dialog.content(new Component[]{new Label(text)})
                .actions(new Component[]{cancel, ok}));
    }

    /**
     * Returns 32 random bytes in base64url form; the same value serves as the request id and as
     * the challenge that WebAuthn.register verifies.
     */
    private static String challenge() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return WebAuthn.b64u(bytes);
    }
}
