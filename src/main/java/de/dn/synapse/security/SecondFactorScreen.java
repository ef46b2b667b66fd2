/*
 * Shows the second login step and decides whether it passed: a six-digit authenticator code, a
 * twelve-digit recovery code, or a passkey answered through the browser bridge. When the account
 * must have a second factor but has none, show offers the authenticator setup instead, and passed
 * is called only after the fresh recovery codes have been shown. Authenticator codes are computed
 * here with HMAC-SHA1 over 30-second steps, and the store keeps the last accepted step so that a
 * code cannot be used twice. Typed codes go through the shared login throttle, and failures are
 * reported as Auth events.
 */
package de.dn.synapse.security;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.auth.LoginThrottle;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.server.OsSessionResolver;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.PasskeyView;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Consumer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Der zweite Schritt der Anmeldung: ein Code aus der Authenticator-App
 * (TOTP, RFC 6238), ein Passkey oder ein Wiederherstellungscode. Verlangt
 * die Vorgabe einen zweiten Faktor und hat das Konto noch keinen, wird die
 * App hier eingerichtet.
 */
public final class SecondFactorScreen implements Auth.SecondFactor {

    /** Ein Zeitschritt der Einmalcodes. */
    private static final long STEP_MILLIS = 30_000;
    /** Wie viele Schritte ein Code vor oder nach der Uhr des Servers gilt. */
    private static final int WINDOW = 1;
    /**
     * One generator serves both the setup keys and the passkey challenges.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The RFC 4648 Base32 alphabet; a character's index is its 5-bit value, used by base32 and
     * unbase32.
     */
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final Accounts accounts;

    public SecondFactorScreen(Accounts accounts) {
        this.accounts = accounts;
    }

    @Override
    public boolean required(User user) {
        // True if a factor is already stored, or if one is demanded even though none is set up
        // yet; the second case is what makes show offer the setup.
        return accounts.store().hasSecondFactor(user.username())
                || accounts.secondFactorDemanded(user.username());
    }

    @Override
    public Component show(Desktop desktop, User user, Consumer<String> passed, Runnable cancel) {
        String name = user.username();
        SecurityStore store = accounts.store();
        Button back = Button.of("arrow-back", "Zurück").variant("text").testId("sf-cancel");
        back.onClick(e -> cancel.run());
        Box view = Box.vertical().gap(10).testId("sf-view");
        if (!store.hasSecondFactor(name)) {
            // Vorgeschrieben, aber noch nicht eingerichtet: erst die App einrichten.
            view.setContent(new Label("Zweiter Faktor einrichten").variant("heading"),
                    new Label("Für dieses Konto ist ein zweiter Faktor vorgeschrieben.").variant("muted"),
                    totpSetup(accounts, name, codes -> {
                        // passed is called only when the user clicks this button, so the recovery
                        // codes stay on screen until they are acknowledged.
                        Button next = new Button("Weiter").variant("primary").testId("sf-continue");
                        next.onClick(e -> passed.accept("Authenticator-App (neu eingerichtet)"));
                        // setContent replaces the whole view, including the back button, with the
                        // codes and the continue button.
                        view.setContent(new Label("Wiederherstellungscodes (je einmal gültig, jetzt "
                                        + "aufschreiben):").variant("muted"),
                                new Label(String.join("   ", codes)).variant("strong").testId("sf-codes"),
                                next);
                    }), back);
            return view;
        }
        Session session = desktop.session();
        TextField code = Forms.field("Code aus der App oder Wiederherstellungscode", "", "sf-code")
                .autofill("one-time-code");
        Label error = new Label("").variant("muted").testId("sf-error");
        Button submit = new Button("Bestätigen").variant("primary").testId("sf-submit");
        // Runs for both the button and Enter. The field is cleared first so that a rejected code
        // is not left in it, and the throttle is asked before any code is checked, so during a
        // wait even a correct code is not accepted.
        Runnable check = () -> {
            String entered = code.value().trim();
            code.value("");
            long wait = LoginThrottle.SHARED.secondsToWait(name);
            if (wait > 0) {
                error.text("Zu viele Versuche. Bitte in " + wait + " s erneut versuchen.");
                Auth.fire(Auth.EventType.LOGIN_THROTTLED, name, session, "zweiter Faktor");
                return;
            }
            // Spaces and dashes are dropped, so the length picks the method: "123 456" gives six
            // digits and is tried as an app code, "1234-5678-9012" gives twelve and is tried as a
            // recovery code; any other length fails without asking the store.
            String digits = entered.replaceAll("[^0-9]", "");
            Optional<String> method = digits.length() == 6 && totpAccepted(store, name, digits)
                    ? Optional.of("Authenticator-App")
                    : digits.length() == 12 && store.useRecoveryCode(name, digits)
                    ? Optional.of("Wiederherstellungscode") : Optional.empty();
            // A failure counts against the throttle for this user name and is reported as
            // LOGIN_FAILED.
            if (method.isEmpty()) {
                LoginThrottle.SHARED.failed(name);
                Auth.fire(Auth.EventType.LOGIN_FAILED, name, session, "zweiter Faktor");
                error.text("Der Code stimmt nicht.");
                return;
            }
            // The throttle hears of the success before the method label goes to passed.
            LoginThrottle.SHARED.succeeded(name);
            passed.accept(method.get());
        };
        submit.onClick(e -> check.run());
        // The submitted value is copied into the field first, because check reads it from there.
        code.onSubmit(e -> {
            code.value(e.value());
            check.run();
        });
        view.with(new Label("Zweiter Schritt").variant("heading"),
                new Label("Gib den Code aus deiner Authenticator-App ein – oder einen "
                        + "Wiederherstellungscode.").variant("muted"),
                code, error, submit);
        // The passkey button appears only when the account has at least one passkey.
        List<SecurityStore.Passkey> keys = store.passkeys(name);
        if (!keys.isEmpty()) {
            view.with(passkey(session, store, name, keys, error, passed));
        }
        view.with(back);
        return view;
    }

    /** Die Anmeldung mit einem Passkey über den Browser. */
    private static Component passkey(Session session, SecurityStore store, String name,
                                     List<SecurityStore.Passkey> keys, Label error, Consumer<String> passed) {
        PasskeyView bridge = new PasskeyView().testId("sf-passkey-bridge");
        // Die Herausforderung der offenen Anfrage; leer, wenn keine offen ist.
        String[] pending = {""};
        Button start = Button.of("key", "Mit Passkey bestätigen").variant("tonal").testId("sf-passkey");
        // Each click creates a new challenge and replaces any open one, so an answer to an earlier
        // click is then ignored. The challenge doubles as the request id, and allow lists this
        // user's passkey ids.
        start.onClick(e -> {
            pending[0] = challenge();
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("id", pending[0]);
            request.put("mode", "get");
            request.put("challenge", pending[0]);
            List<Object> allow = new ArrayList<>();
            keys.forEach(key -> allow.add(key.id()));
            request.put("allow", allow);
            bridge.request(Json.write(request));
        });
        bridge.onResult(e -> {
            Map<String, Object> answer = Json.parseObject(e.value());
            // Answers that arrive with no open request, or with another id, are dropped; the
            // pending challenge is cleared before checking, so each challenge is verified at most
            // once.
            if (pending[0].isEmpty() || !pending[0].equals(answer.get("id"))) return;
            String challenge = pending[0];
            pending[0] = "";
            if (answer.get("error") != null) {
                error.text(String.valueOf(answer.get("error")));
                return;
            }
            try {
                String rpId = String.valueOf(answer.get("rpId"));
                Object host = session.attributes().get(OsSessionResolver.HOST);
                // When the session knows the host it was reached on, the rpId in the answer must
                // equal it, ignoring case; without that attribute this check is skipped.
                if (host != null && !String.valueOf(host).equalsIgnoreCase(rpId)) {
                    throw new GeneralSecurityException("Adresse passt nicht");
                }
                // The credential must exist and belong to this user; a passkey of another account
                // is refused like an unknown one.
                SecurityStore.Passkey key = store.passkey(String.valueOf(answer.get("credentialId")))
                        .filter(found -> found.user().equals(name))
                        .orElseThrow(() -> new GeneralSecurityException("Unbekannter Passkey"));
                // WebAuthn.verify checks the answer against the stored credential and this
                // challenge and returns a count, which passkeyUsed records for the key.
                long count = WebAuthn.verify(key.credential(), rpId, challenge,
                        String.valueOf(answer.get("clientData")), String.valueOf(answer.get("authData")),
                        String.valueOf(answer.get("signature")));
                store.passkeyUsed(key.id(), count);
                passed.accept("Passkey");
            } catch (GeneralSecurityException | RuntimeException ex) {
                Auth.fire(Auth.EventType.LOGIN_FAILED, name, session, "Passkey");
                error.text("Passkey nicht angenommen: " + ex.getMessage());
            }
        });
        return Box.horizontal(start, bridge).gap(8).align("center");
    }

    /**
     * Das Einrichten der Authenticator-App: Schlüssel zeigen, einen Code
     * daraus prüfen, dann die Wiederherstellungscodes an {@code onDone}.
     * Der bisherige Stand gilt, bis der neue Code bestätigt ist.
     */
    public static Component totpSetup(Accounts accounts, String user, Consumer<List<String>> onDone) {
        // 20 random bytes give a 32-character Base32 secret with no leftover bits.
        byte[] key = new byte[20];
        RANDOM.nextBytes(key);
        String secret = base32(key);
        String issuer = "Synapse " + accounts.issuerName();
        // The URI carries the same parameters that code uses (SHA1, six digits, 30 seconds), with
        // issuer and user percent-encoded.
        String uri = "otpauth://totp/" + encode(issuer) + ":" + encode(user) + "?secret=" + secret
                + "&issuer=" + encode(issuer) + "&algorithm=SHA1&digits=6&period=30";
        TextField code = Forms.field("Code aus der App", "", "totp-code").autofill("one-time-code");
        Label error = new Label("").variant("muted").testId("totp-error");
        Button confirm = new Button("Bestätigen").variant("primary").testId("totp-confirm");
        Runnable check = () -> {
            // Long.MIN_VALUE lets any step in the window match, since no step has yet been used
            // with this new secret.
            OptionalLong step = matchingStep(secret, code.value().replaceAll("[^0-9]", ""), Long.MIN_VALUE);
            if (step.isPresent()) {
                SecurityStore store = accounts.store();
                // Nothing reaches the store until a code matches; the secret is then stored as
                // pending and confirmed with the matched step, after which new recovery codes are
                // made.
                store.totpPending(user, secret);
                store.totpConfirm(user, step.getAsLong());
                List<String> codes = store.newRecoveryCodes(user);
                accounts.audit(user, "Authenticator-App eingerichtet");
                onDone.accept(codes);
                return;
            }
            error.text("Der Code stimmt nicht. Uhrzeit des Telefons prüfen und den nächsten Code eingeben.");
        };
        confirm.onClick(e -> check.run());
        code.onSubmit(e -> {
            code.value(e.value());
            check.run();
        });
        // The secret is shown in groups of four characters, with no space after the last group.
        return Box.vertical(
                new Label("1. In der Authenticator-App ein Konto hinzufügen, mit diesem Schlüssel:")
                        .variant("muted"),
                new Label(secret.replaceAll("(.{4})(?!$)", "$1 ")).variant("strong").testId("totp-secret"),
                new Label(uri).variant("muted").testId("totp-uri"),
                new Label("2. Den Code eingeben, den die App dann zeigt:").variant("muted"),
                code, error, confirm).gap(8).testId("totp-setup");
    }

    /** Ein Code aus dem Fenster um jetzt, der noch nicht benutzt wurde. */
    private static boolean totpAccepted(SecurityStore store, String user, String entered) {
        // Only a confirmed state counts, so a secret still pending never signs in.
        Optional<SecurityStore.TotpState> state = store.totp(user).filter(SecurityStore.TotpState::confirmed);
        if (state.isEmpty()) return false;
        // Ein Schritt, der schon benutzt wurde, oder ein älterer gilt nicht mehr.
        OptionalLong step = matchingStep(state.get().secret(), entered, state.get().lastStep());
        // The matched step is recorded at once, before the caller acts on the result.
        step.ifPresent(s -> store.totpUsed(user, s));
        return step.isPresent();
    }

    /** Der Zeitschritt nach {@code after} im Fenster um jetzt, dessen Code {@code entered} ist. */
    private static OptionalLong matchingStep(String secret, String entered, long after) {
        // Example: at 95,000 ms now is 3, so steps 2, 3 and 4 are tried, about 30 s either side;
        // with after = 3 only step 4 can still match. The earliest matching step wins.
        long now = Math.floorDiv(System.currentTimeMillis(), STEP_MILLIS);
        for (long s = now - WINDOW; s <= now + WINDOW; s++) {
            if (s > after && code(secret, s).equals(entered)) {
                return OptionalLong.of(s);
            }
        }
        return OptionalLong.empty();
    }

    /** Der sechsstellige Code eines Zeitschritts (HMAC-SHA1, RFC 4226). */
    static String code(String secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(unbase32(secret), "HmacSHA1"));
            // The step is hashed as an 8-byte big-endian counter.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            // The low four bits of the last byte give an offset from 0 to 15, and the four bytes
            // there, with the top bit cleared, form a 31-bit number; with a 20-byte SHA1 hash,
            // offset + 3 stays in range.
            int offset = hash[hash.length - 1] & 0x0F;
            int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
                    | ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
            // Keeps the last six decimal digits, zero-padded: 1234 becomes "001234".
            return "%06d".formatted(binary % 1_000_000);
        } catch (GeneralSecurityException e) {
            // A missing HmacSHA1 or a rejected key ends as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Feeds 8 bits per byte into buffer and emits one character for every 5 bits, taken from the
     * top. Leftover bits are padded with zeros on the right into one last character, and no "=" is
     * added. Example: one byte gives one character for its first 5 bits; the remaining 3, shifted
     * left by 2, give the second.
     */
    private static String base32(byte[] data) {
        StringBuilder out = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                out.append(BASE32.charAt((buffer >> (bits - 5)) & 0x1F));
                bits -= 5;
            }
        }
        if (bits > 0) out.append(BASE32.charAt((buffer << (5 - bits)) & 0x1F));
        return out.toString();
    }

    /**
     * Reverses base32 after dropping whitespace and "=" and upper-casing. Each character adds 5
     * bits, and each full 8 bits becomes a byte. The output has length × 5 / 8 bytes, so 32
     * characters give 20, and trailing bits short of a byte are dropped. A character outside the
     * alphabet throws IllegalArgumentException.
     */
    private static byte[] unbase32(String text) {
        String clean = text.replaceAll("[\\s=]", "").toUpperCase();
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (char c : clean.toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) throw new IllegalArgumentException("Kein Base32: " + c);
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }

    private static String encode(String text) {
        // URLEncoder writes a space as "+"; it is turned into %20, so "Synapse Home" becomes
        // "Synapse%20Home".
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * 32 random bytes encoded with WebAuthn.b64u; the result serves as both the passkey request id
     * and the signed challenge.
     */
    private static String challenge() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return WebAuthn.b64u(bytes);
    }
}
