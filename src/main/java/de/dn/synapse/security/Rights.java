/*
 * Computes who may do what from roles kept as data in the registry; each role carries rules that
 * pair a normalised right path with an effect and a strength. `of` hands out one instance per
 * registry, whose constructor seeds and upgrades the built-in roles before watching the roles
 * subtree. Reads go through a cached, sorted role list that both registry changes and local writes
 * invalidate. A check collects the user's roles, expands `~` in file rules to the login name,
 * scores every matching rule by specificity, and lets strength, then specificity, then deny
 * decide. Listeners registered with `onChange` hear about every change.
 */
package de.dn.synapse.security;

import de.dn.synapse.kernel.Registry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Rechte und Rollen. Wer etwas darf, errechnet sich aus Rollen, die Regeln
 * tragen. Ein Recht, das nirgends geregelt wird, ist verweigert.
 *
 * <h2>Rechte sind Pfade</h2>
 * <ul>
 *   <li>{@code apps/ide} – die Anwendung {@code ide}.</li>
 *   <li>{@code files/srv:read} – Lesen unter {@code /srv}.</li>
 * </ul>
 * <p>Eine Regel gilt für ihren Pfad und alles darunter; eine Aktion hinter dem
 * Doppelpunkt schränkt sie auf diese Aktion ein.</p>
 *
 * <h2>Stärke</h2>
 * <p>Jede Regel trägt eine Stärke von eins bis zehn. Die höhere Stärke gewinnt;
 * bei gleicher Stärke die spezifischere Regel, bei vollem Gleichstand
 * verweigert Deny.</p>
 *
 * <h2>Rollen</h2>
 * <p>Rollen sind Daten in der {@link de.dn.synapse.kernel.Registry}
 * ({@code security/roles/&lt;id&gt;/...}) und darum zur Laufzeit änderbar.
 * Drei Rollen kommen mit dem System:</p>
 * <ul>
 *   <li><b>Administratoren</b> – alles ({@code *} mit Stärke zehn). Bei der
 *       Einrichtung werden die Konten mit gesetztem Admin-Häkchen Mitglieder.</li>
 *   <li><b>Benutzer</b> – gilt für jedes Konto: Programme, Dateien, Terminal
 *       ohne Systemverwaltung, dazu die eigenen Sitzungen und der eigene Ordner
 *       {@code files/home/~} – {@code ~} wird beim Prüfen durch den
 *       Anmeldenamen ersetzt.</li>
 *   <li><b>Gäste</b> – nur ansehen: kein Terminal, Dateien nur lesen,
 *       {@code files/home/~:read}.</li>
 * </ul>
 */
public final class Rights {

    /**
     * Role ids double as folder names under the roles root; `save` and `delete` look the built-in
     * roles up by these ids.
     */
    public static final String ADMINS = "administratoren";
    public static final String USERS  = "benutzer";
    public static final String GUESTS = "gaeste";

    /**
     * Registry folder under which each role is stored as `<id>/name`, `description`, `everyone`,
     * `members`, `builtin` and `rules/<n>/...`.
     */
    private static final String ROOT = "security/roles";
    /**
     * One rule set per registry, created lazily by `of`; access is synchronised there because
     * `WeakHashMap` is not thread-safe.
     */
    private static final Map<Registry, Rights> INSTANCES = new WeakHashMap<>();

    /** Was eine Regel beschließt. */
    public enum Effect {
        /**
         * The German label is what `decide` writes into a decision's reason; `write` stores the
         * lower-cased enum name instead.
         */
        ALLOW("erlauben"), DENY("verweigern"), IGNORE("ignorieren");

        private final String label;
        Effect(String label) { this.label = label; }
        public String label() { return label; }

        /**
         * Accepts English and German spellings and ja/nein, in any case and with surrounding
         * blanks. Null and blank both yield IGNORE, so a missing effect makes a rule inert rather
         * than failing.
         */
        public static Effect parse(String text) {
            String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
            return switch (t) {
                case "allow", "erlauben", "erlaubt", "ja" -> ALLOW;
                case "deny", "verweigern", "verweigert", "nein" -> DENY;
                case "ignore", "ignorieren", "ignoriert", "" -> IGNORE;
                default -> throw new IllegalArgumentException("Wirkung allow|deny|ignore: " + text);
            };
        }
    }

    /** Eine eingetragene Regel: ein Rechtepfad mit Wirkung und Stärke. */
    public record Rule(String right, Effect effect, int strength) {
        /**
         * Every rule is normalised on construction, so rules read from the registry and rules
         * built in code compare equal by their right string.
         */
        public Rule {
            right = normalise(right);
            // Strength is clamped rather than rejected: 0 becomes 1 and 12 becomes 10.
            strength = Math.max(1, Math.min(10, strength));
        }
    }

    /**
     * Eine Rolle. {@code everyone} lässt sie für jedes Konto gelten;
     * {@code members} nennt die Konten, die sie ausdrücklich tragen.
     */
    public record Role(String id, String name, String description,
                       boolean everyone, List<String> members, List<Rule> rules,
                       boolean builtin) {
        /**
         * Null lists become empty and the others are copied immutably, so a role never changes
         * after construction.
         */
        public Role {
            members = members == null ? List.of() : List.copyOf(members);
            rules = rules == null ? List.of() : List.copyOf(rules);
        }
    }

    /** Das Ergebnis einer Prüfung – mit der Regel, die entschied, und ihrem Grund. */
    public record Decision(String right, boolean allowed, Rule rule, String role, String reason) {}

    /**
     * Backing store for all roles; every read and write goes through it.
     */
    private final Registry registry;
    /**
     * Copy-on-write because listeners run from the registry watch callback while callers may add
     * or remove listeners.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Sorted snapshot of all roles, or null when it must be rebuilt; volatile so a reset made by
     * the watch thread is seen by readers.
     */
    private volatile List<Role> cache;
    /** Advanced on every change under the rights root, so a reload that overlaps one is not kept. */
    private final AtomicLong cacheGeneration = new AtomicLong();

    /**
     * The order is required: defaults must exist before `upgradeDefaults` can add to them. The
     * watch is attached last, so the setup writes do not notify listeners.
     */
    private Rights(Registry registry) {
        this.registry = registry;
        // On a fresh registry both steps run: the defaults are written at version 1, then
        // immediately raised to version 2.
        installDefaults();
        upgradeDefaults();
        // Any change under the roles root bumps the generation before dropping the cache, so a
        // reload already running detects the change in `roles()`.
        registry.watch(ROOT, (path, value) -> { cacheGeneration.incrementAndGet(); cache = null; listeners.forEach(Runnable::run); });
    }

    /** Der Regelsatz zu einer Registry – je eine Registry, ein Regelsatz. */
    public static Rights of(Registry registry) {
        // Two callers racing for the same registry still get a single instance, and so a single
        // watch.
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(registry, Rights::new);
        }
    }

    // ---------- Grundausstattung ----------

    private void installDefaults() {
        // The presence of the version key alone marks the defaults as installed, so roles an admin
        // has since deleted or edited are never recreated.
        if (registry.get("security/version").isPresent()) return;

        // Every account whose `admin` flag is true becomes an explicit member of the
        // administrators role.
        List<String> admins = new ArrayList<>();
        for (String user : registry.folders("users")) {
            if (registry.getBoolean("users/" + user + "/admin", false)) admins.add(user);
        }
        // The administrators role holds one rule, `*` at strength 10; `specificity` scores `*` as
        // 0, so it matches every right and a strength-10 allow cannot be outweighed.
        write(new Role(ADMINS, "Administratoren",
                "Dürfen alles: Benutzer, Rechte, Einstellungen, Dienste, Netzwerk.",
                false, admins, List.of(new Rule("*", Effect.ALLOW, 10)), true));

        // Applies to every account via `everyone`. At equal strength 5 the deeper deny
        // `shell/exec` (specificity 5) beats the allow `shell` (specificity 3).
        write(new Role(USERS, "Benutzer",
                "Jedes Konto: Programme, Dateien, Terminal – ohne Systemverwaltung.",
                true, List.of(), List.of(
                new Rule("apps",            Effect.ALLOW, 5),
                new Rule("files",           Effect.ALLOW, 5),
                new Rule("shell",           Effect.ALLOW, 5),
                new Rule("shell/system",    Effect.DENY,  5),
                new Rule("shell/service",   Effect.DENY,  5),
                new Rule("shell/module",    Effect.DENY,  5),
                new Rule("shell/connect",   Effect.DENY,  5),
                new Rule("shell/exec",      Effect.DENY,  5),
                new Rule("shell/install",   Effect.DENY,  5),
                new Rule("sessions/own",    Effect.ALLOW, 5)), true));

        // Guests are not `everyone`, yet a guest who is not a member of the benutzer role still
        // receives only these rules. Strength 8 outweighs the strength-5 user rules wherever both
        // roles apply.
        write(new Role(GUESTS, "Gäste",
                "Eingeschränkt: nur ansehen – kein Terminal, keine Änderungen an Dateien.",
                false, List.of(), List.of(
                new Rule("shell",           Effect.DENY,  8),
                new Rule("files",           Effect.DENY,  8),
                new Rule("files:read",      Effect.ALLOW, 8),
                new Rule("apps/terminal",   Effect.DENY,  8),
                new Rule("apps/ide",        Effect.DENY,  8),
                new Rule("apps/registry",   Effect.DENY,  8)), true));

        // Recorded only after all three roles are written.
        registry.put("security/version", 1);
    }

    /**
     * Ergänzt die mitgelieferten Rollen um die Regeln der Version 2. Regeln,
     * deren Recht eine Rolle schon trägt, bleiben unberührt.
     */
    private void upgradeDefaults() {
        // Version 2 or higher skips the upgrade; a missing version reads as 0.
        if (registry.getInt("security/version", 0) >= 2) return;
        // Worked case for user u1 asking for `files/home/u1/a:write`: `files/home` DENY 6 scores
        // 5, while `files/home/~` becomes `files/home/u1` ALLOW 6 and scores 7. The deeper allow
        // wins, so u1 may write in the own home but not in another user's.
        addRules(USERS, List.of(
                // Jedes Konto hat ein Zuhause, fremde bleiben gesperrt.
                new Rule("files/home",      Effect.DENY,  6),
                new Rule("files/home/~",    Effect.ALLOW, 6),
                new Rule("files/system",    Effect.DENY,  6),
                new Rule("files/srv",       Effect.DENY,  6),
                new Rule("files/srv:read",  Effect.ALLOW, 6)));
        addRules(GUESTS, List.of(
                // Gäste lesen nur das eigene Zuhause.
                new Rule("files/home",          Effect.DENY,  9),
                new Rule("files/home/~:read",   Effect.ALLOW, 9),
                new Rule("files/system", Effect.DENY, 9),
                new Rule("files/srv",    Effect.DENY, 9)));
        // Raises the version even when a role was missing and `addRules` skipped it.
        registry.put("security/version", 2);
        // `write` already cleared the cache; this also covers the case where both roles were
        // missing and nothing was written.
        cache = null;
    }

    /**
     * A missing role is silently skipped. Otherwise the role is rewritten in full with the new
     * rules appended after the existing ones.
     */
    private void addRules(String roleId, List<Rule> extra) {
        Optional<Role> found = role(roleId);
        if (found.isEmpty()) return;
        Role role = found.get();
        List<Rule> rules = new ArrayList<>(role.rules());
        for (Rule rule : extra) {
            // The match is on the exact normalised right only, regardless of effect or strength,
            // so an edited rule with the same right is kept as the admin left it.
            if (rules.stream().noneMatch(r -> r.right().equals(rule.right()))) rules.add(rule);
        }
        write(new Role(role.id(), role.name(), role.description(), role.everyone(),
                role.members(), rules, role.builtin()));
    }

    // ---------- Auslesen ----------

    public List<Role> roles() {
        // The generation is read before the cache, so any change that lands after this point is
        // noticed once the reload finishes.
        long generation = cacheGeneration.get();
        List<Role> current = cache;
        if (current == null) {
            List<Role> loaded = new ArrayList<>();
            // Reads every role folder afresh from the registry on a cache miss.
            for (String id : registry.folders(ROOT)) loaded.add(read(id));
            // `!builtin` is false for built-in roles and false sorts first, so built-in roles come
            // first, then the rest by name ignoring case.
            loaded.sort(Comparator.comparing((Role r) -> !r.builtin())
                    .thenComparing(Role::name, String.CASE_INSENSITIVE_ORDER));
            current = List.copyOf(loaded);
            // The fresh list is returned to this caller even if it is discarded again just below.
            cache = current;
            // A change during the reload may have been missed; the next call reads again.
            if (cacheGeneration.get() != generation) {
                cache = null;
            }
        }
        return current;
    }

    /**
     * A linear search through the cached list; empty when no role has this exact id.
     */
    public Optional<Role> role(String id) {
        return roles().stream().filter(r -> r.id().equals(id)).findFirst();
    }

    /**
     * Rebuilds a role from its registry folder, using defaults for any missing key: name falls
     * back to the id, description to empty, and both flags to false.
     */
    private Role read(String id) {
        String base = ROOT + "/" + id + "/";
        List<Rule> rules = new ArrayList<>();
        // Rule folders are numbered from 1 by `write`; they are sorted numerically so that `10`
        // follows `9` and not `1`.
        List<String> numbers = new ArrayList<>(registry.folders(base + "rules"));
        // Folder names that are not numbers sort after all numbered ones.
        numbers.sort(Comparator.comparingInt(n -> { try { return Integer.parseInt(n); } catch (NumberFormatException ex) { return Integer.MAX_VALUE; } }));
        for (String n : numbers) {
            // A rule lacking `right` gets an empty right, a missing effect means ignore, and a
            // non-numeric or missing strength falls back to 5.
            Map<String, Object> values = registry.values(base + "rules/" + n);
            try {
                // An unknown effect word makes `Effect.parse` throw; the catch drops just that
                // rule.
                rules.add(new Rule(
                        String.valueOf(values.getOrDefault("right", "")),
                        Effect.parse(String.valueOf(values.getOrDefault("effect", "ignore"))),
                        values.get("strength") instanceof Number s ? s.intValue() : 5));
            } catch (IllegalArgumentException ignored) {
                // eine kaputte Zeile reißt die Rolle nicht mit
            }
        }
        List<String> members = new ArrayList<>();
        // Members are stored as one comma-separated string; blank entries are dropped and names
        // trimmed, so `a, ,b` yields `[a, b]`.
        for (String m : registry.getString(base + "members", "").split(",")) if (!m.isBlank()) members.add(m.trim());
        return new Role(id,
                registry.getString(base + "name", id),
                registry.getString(base + "description", ""),
                registry.getBoolean(base + "everyone", false),
                members, rules,
                registry.getBoolean(base + "builtin", false));
    }

    /**
     * Rewrites the role completely under its id.
     */
    private void write(Role role) {
        String base = ROOT + "/" + role.id() + "/";
        // Deleting the whole folder first removes rule numbers beyond the new count, so a role
        // that shrinks from 5 to 3 rules does not keep rules 4 and 5.
        registry.delete(ROOT + "/" + role.id());
        registry.put(base + "name", role.name());
        registry.put(base + "description", role.description());
        registry.put(base + "everyone", role.everyone());
        // The `LinkedHashSet` drops duplicate members but keeps their first-seen order.
        registry.put(base + "members", String.join(",", new LinkedHashSet<>(role.members())));
        registry.put(base + "builtin", role.builtin());
        // Rules are numbered from 1 in list order, matching the numeric sort in `read`.
        int n = 1;
        for (Rule rule : role.rules()) {
            registry.put(base + "rules/" + n + "/right", rule.right());
            registry.put(base + "rules/" + n + "/effect", rule.effect().name().toLowerCase(Locale.ROOT));
            registry.put(base + "rules/" + n + "/strength", rule.strength());
            n++;
        }
        cache = null;
    }

    // ---------- Pflegen ----------

    public Role save(Role role) {
        // Ids are 1 to 41 characters, starting with a lower-case letter or digit; this keeps them
        // usable as a single registry folder name.
        if (role.id() == null || !role.id().matches("[a-z0-9][a-z0-9_-]{0,40}")) {
            throw new IllegalArgumentException("Rollen-Id aus a–z, 0–9, - und _: " + role.id());
        }
        for (Rule rule : role.rules()) {
            if (rule.right().isEmpty()) throw new IllegalArgumentException("Leeres Recht in der Rolle " + role.name());
        }
        // The builtin flag comes from the stored role, never from the caller, so a new role is
        // never built-in and an existing built-in role stays built-in.
        boolean builtin = role(role.id()).map(Role::builtin).orElse(false);
        Role stored = new Role(role.id(), role.name(), role.description(),
                role.everyone(), role.members(), role.rules(), builtin);
        write(stored);
        // Listeners are also called here directly, in addition to the registry watch.
        listeners.forEach(Runnable::run);
        return stored;
    }

    /**
     * Throws for unknown ids and for built-in roles; only user-created roles can be removed.
     */
    public void delete(String id) {
        Role role = role(id).orElseThrow(() -> new IllegalArgumentException("Keine Rolle " + id));
        // Built-in roles can still be edited through `save`; only deletion is refused.
        if (role.builtin()) throw new IllegalArgumentException("Die mitgelieferte Rolle „" + role.name() + "“ kann nicht gelöscht werden");
        registry.delete(ROOT + "/" + id);
        cache = null;
        listeners.forEach(Runnable::run);
    }

    /**
     * Adds or removes one account and saves the role through `save`, so listeners are notified.
     */
    public void member(String roleId, String user, boolean member) {
        Role role = role(roleId).orElseThrow(() -> new IllegalArgumentException("Keine Rolle " + roleId));
        List<String> members = new ArrayList<>(role.members());
        // `remove` drops only the first occurrence; removing before adding moves an existing
        // member to the end instead of duplicating it.
        members.remove(user);
        if (member) members.add(user);
        save(new Role(role.id(), role.name(), role.description(), role.everyone(),
                members, role.rules(), role.builtin()));
    }

    /** Entfernt den Benutzer aus allen Rollen (beim Löschen des Kontos). */
    public void forget(String user) {
        // Iterates the snapshot taken before the loop; each `member` call rewrites one role
        // without affecting this list.
        for (Role role : roles())
            if (role.members().contains(user)) member(role.id(), user, false);
    }

    /**
     * Die Rollen, die für {@code user} gelten: solche für jeden und die, in
     * denen er Mitglied ist. Solange die Administratoren keine Mitglieder haben,
     * gilt deren Rolle für jeden.
     */
    public List<Role> rolesOf(String user) {
        List<Role> result = new ArrayList<>();
        // A null or blank user has no roles, so `decide` denies everything for it.
        if (user == null || user.isBlank()) return result;
        // A missing administrators role also counts as having no members, so the fallback also
        // applies while the roles are still absent.
        boolean noAdmins = role("administratoren").map(r -> r.members().isEmpty()).orElse(true);
        for (Role role : roles()) {
            // With the default roles, a user named in the administrators members gets both the `*`
            // rule and the benutzer rules; strength 10 decides.
            if (role.everyone() || role.members().contains(user)
                    || (noAdmins && role.id().equals(ADMINS))) {
                result.add(role);
            }
        }
        return result;
    }

    // ---------- Prüfen ----------

    public boolean allowed(String user, String right) {
        // Das Konto system darf immer alles.
        if ("system".equals(user)) return true;
        // Every other user, including null, goes through the full rule evaluation.
        return decide(user, right).allowed();
    }

    /**
     * Entscheidet anhand der Rollen des Benutzers: unter allen passenden Regeln
     * gewinnt die stärkste, bei gleicher Stärke die spezifischere, bei vollem
     * Gleichstand Verweigern. Regelt keine Rolle das Recht, ist es verweigert.
     */
    public Decision decide(String user, String right) {
        // The request is normalised the same way as the rules, so `/Apps//IDE` is checked as
        // `apps/ide`.
        String wanted = normalise(right);
        Rule best = null;
        String bestRole = null;
        // Starts below 0, the lowest score a matching rule can have (`*`), so the first matching
        // rule always replaces it.
        int bestSpecificity = -1;
        for (Role role : rolesOf(user)) {
            for (Rule rule : role.rules()) {
                // IGNORE rules are skipped completely, so they never win and never block another
                // rule.
                if (rule.effect() == Effect.IGNORE) continue;
                // `~` is replaced before matching, so the same stored rule covers a different home
                // folder for each user.
                int specificity = specificity(own(rule.right(), user), wanted);
                if (specificity < 0) continue; // gilt für ein anderes Recht
                // Stärke entscheidet, Spezifität bricht das Unentschieden, bei vollem Gleichstand gewinnt Verweigern.
                if (best == null
                        || rule.strength() > best.strength()
                        || (rule.strength() == best.strength() && specificity > bestSpecificity)
                        || (rule.strength() == best.strength() && specificity == bestSpecificity
                            && rule.effect() == Effect.DENY && best.effect() == Effect.ALLOW)) {
                    best = rule;
                    bestRole = role.name();
                    bestSpecificity = specificity;
                }
            }
        }
        // With no matching rule the answer is deny, with no rule and no role recorded.
        if (best == null) {
            return new Decision(wanted, false, null, null, "keine Rolle regelt dieses Recht → verweigert");
        }
        // Worked case for a guest reading `files/srv/x`: `files:read` ALLOW 8 scores 4, but
        // `files/srv` DENY 9 scores 5 and is stronger, so the answer is deny.
        return new Decision(wanted, best.effect() == Effect.ALLOW, best, bestRole,
                "Rolle „" + bestRole + "“: " + best.right() + " " + best.effect().label()
                        + " (Stärke " + best.strength() + ")");
    }

    /** Ersetzt in Dateirechten jedes Pfadglied {@code ~} durch den Benutzernamen. */
    static String own(String rule, String user) {
        // Only file rules that contain `~` are rewritten, and only for a non-blank user; anything
        // else is returned unchanged.
        if (!rule.startsWith("files/") || !rule.contains("~") || user == null || user.isBlank()) return rule;
        String[] left = splitAction(rule);
        String[] parts = left[0].split("/");
        // Only whole path segments equal to `~` are replaced, so a segment like `a~b` stays.
        // `files/home/~:read` for user u1 becomes `files/home/u1:read`.
        for (int i = 0; i < parts.length; i++) if (parts[i].equals("~")) parts[i] = user;
        return String.join("/", parts) + (left[1].isEmpty() ? "" : ":" + left[1]);
    }

    /**
     * Wie genau eine Regel auf die Prüfung passt: -1 nicht, sonst um so mehr,
     * je genauer sie Fläche und Aktion trifft – {@code shell/exec/ls} vor
     * {@code shell/exec}, beide vor {@code *}.
     */
    static int specificity(String rule, String right) {
        // `*` matches everything with the lowest score, so any other matching rule of equal
        // strength beats it.
        if (rule.equals("*")) return 0;
        String[] r = splitAction(rule);
        String[] q = splitAction(right);
        // A rule with an action matches only requests with the same action; a rule without an
        // action matches any action.
        if (!r[1].isEmpty() && !r[1].equals(q[1])) return -1;
        String rulePath = r[0];
        String wantedPath = q[0];
        // Matching is by whole segment: `files/srv` covers `files/srv` and `files/srv/x` but not
        // `files/srvx`. An empty rule path matches every path.
        if (!rulePath.isEmpty() && !wantedPath.equals(rulePath) && !wantedPath.startsWith(rulePath + "/")) return -1;
        // Depth is the number of path segments, so `shell/exec` has depth 2.
        int depth = rulePath.isEmpty() ? 0 : rulePath.split("/").length;
        // Each segment is worth 2 and an action 1, so one more segment always outranks adding an
        // action. Examples: `files` scores 3, `files:read` 4, `files/srv` 5, and `files/srv:read`
        // against `files/srv/x:read` scores 6.
        return 1 + depth * 2 + (r[1].isEmpty() ? 0 : 1);
    }

    /** Fläche und Aktion werden am letzten Doppelpunkt getrennt. */
    private static String[] splitAction(String right) {
        // Splitting at the last colon keeps a colon inside a file path as part of the path;
        // without a colon the action is empty.
        int colon = right.lastIndexOf(':');
        return colon < 0 ? new String[] {right, ""} : new String[] {right.substring(0, colon), right.substring(colon + 1)};
    }

    /**
     * Bringt ein Recht in seine kanonische Form: Schrägstriche vereinheitlicht,
     * ohne führenden und abschließenden Schrägstrich, die Aktion klein und der
     * Pfad klein – außer bei Dateirechten, deren Pfad unverändert bleibt.
     */
    public static String normalise(String right) {
        // Backslashes become slashes before doubled slashes are collapsed, so `a\\b` and `a//b`
        // both end up as `a/b`.
        String r = right == null ? "" : right.trim().replace('\\', '/');
        while (r.contains("//")) r = r.replace("//", "/");
        // The length check keeps a lone `/` whole; it is then removed by the leading-slash step,
        // so `/` normalises to an empty string.
        if (r.endsWith("/") && r.length() > 1) r = r.substring(0, r.length() - 1);
        if (r.startsWith("/")) r = r.substring(1);
        int colon = r.lastIndexOf(':');
        String path = colon < 0 ? r : r.substring(0, colon);
        // The action keeps its colon, so the result can be joined back by plain concatenation.
        String action = colon < 0 ? "" : r.substring(colon).toLowerCase(Locale.ROOT);
        // File paths keep their case; everything else is lower-cased, so `Apps/IDE` and `apps/ide`
        // are the same right, but `files/Srv` and `files/srv` are not.
        if (!path.startsWith("files/")) path = path.toLowerCase(Locale.ROOT);
        return path + action;
    }

    /** Rechtename für das virtuelle Dateisystem, z. B. {@code files/srv:read}. */
    public static String file(String vfsPath, String action) {
        // Leading slashes are stripped so that `/srv/a.txt` does not produce a doubled slash;
        // `/srv/a.txt` with `read` becomes `files/srv/a.txt:read`.
        String p = vfsPath == null ? "" : vfsPath.replace('\\', '/');
        while (p.startsWith("/")) p = p.substring(1);
        // The action is appended unconditionally, so it must not be empty if the result is meant
        // to carry an action.
        return normalise("files/" + p + ":" + action);
    }

    /**
     * Was die Oberfläche als Regel anbietet – nicht alles, was sich nennen ließe,
     * sondern was für eine Rolle einen Sinn hat.
     */
    public static List<Known> catalog() {
        // A new list is built on each call, so callers may change it freely.
        List<Known> list = new ArrayList<>();
        list.add(new Known("*", "Alles", "Allgemein"));
        list.add(new Known("system/admin",              "Verwaltung (gilt als Administrator)", "System"));
        list.add(new Known("system/restart",            "Synapse neu starten", "System"));
        list.add(new Known("system/host-shell",         "Shell des Hostsystems (Befehl system)", "System"));
        list.add(new Known("system/host-processes",     "Prozesse des Hostsystems sehen (Systeminfo, sysmon)", "System"));
        list.add(new Known("settings/manage",           "Einstellungen ändern", "System"));
        list.add(new Known("registry/write",            "Registry schreiben und löschen", "System"));
        list.add(new Known("services/manage",           "Dienste starten, stoppen, einstellen", "System"));
        list.add(new Known("processes/kill-others",     "Prozesse anderer beenden", "System"));
        list.add(new Known("modules/manage",            "Module austauschen und neu starten", "System"));
        list.add(new Known("users/manage",              "Benutzer anlegen, ändern, löschen", "Sicherheit"));
        list.add(new Known("rights/manage",             "Rollen und Rechte ändern", "Sicherheit"));
        list.add(new Known("sessions/manage",           "Sitzungen anderer sehen und abmelden", "Sicherheit"));
        list.add(new Known("sessions/own",              "Eigene Sitzungen und Geräte verwalten", "Sicherheit"));
        list.add(new Known("journal/read",              "Ereignisprotokoll lesen", "Sicherheit"));
        list.add(new Known("security/tls",              "HTTPS und Zertifikate einrichten", "Sicherheit"));
        list.add(new Known("network/manage",            "Netzwerkkarten einstellen", "Netzwerk"));
        list.add(new Known("firewall/manage",           "Firewall-Regeln ändern", "Netzwerk"));
        list.add(new Known("dns/manage",                "DNS-Namen eintragen, Autorität wählen", "Netzwerk"));
        list.add(new Known("stations/manage",           "Stationen anlegen und ändern", "Stationen"));
        list.add(new Known("apps",                      "Alle Programme starten", "Programme"));
        list.add(new Known("shell",                     "Alle Terminal-Befehle", "Terminal"));
        list.add(new Known("files",                     "Alle Laufwerke (lesen, schreiben, löschen)", "Dateien"));
        list.add(new Known("files:read",                "Alle Laufwerke lesen", "Dateien"));
        list.add(new Known("files:write",               "Alle Laufwerke schreiben", "Dateien"));
        list.add(new Known("files:delete",              "Auf allen Laufwerken löschen", "Dateien"));
        return list;
    }

    /** Ein oft gebrauchtes Recht, mit Namen statt Pfad. */
    public record Known(String right, String label, String group) {}

    /**
     * The returned `Runnable` unregisters this listener; after that it is no longer called.
     */
    public Runnable onChange(Runnable listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    /** Alle Konten, die in irgendeiner Rolle als Mitglied eingetragen sind. */
    public Set<String> members() {
        // Each account appears once, in the order of the sorted role list and then of the members
        // within each role.
        Set<String> result = new LinkedHashSet<>();
        roles().forEach(role -> result.addAll(role.members()));
        return result;
    }

    /** Die Entscheidungen für mehrere Rechte auf einmal – für die Rechteansicht. */
    public Map<String, Decision> effective(String user, List<String> rights) {
        // Keys are the rights exactly as passed in and keep their request order; each decision
        // carries the normalised form in `right`.
        Map<String, Decision> result = new LinkedHashMap<>();
        for (String right : rights) result.put(right, decide(user, right));
        return result;
    }
}
