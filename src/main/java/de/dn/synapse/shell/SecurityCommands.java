/*
 * Implements the shell commands `journal` and `rights`, bound to one kernel, the acting user and a
 * predicate that answers whether that user holds a right. `journal` turns its arguments into a
 * `Journal.Filter` and prints the matching entries. `rights` dispatches on its first argument to
 * list, show or check roles, or to change them through `Rights`. Each changing subcommand tests
 * `rights/manage` before it checks the argument count, then saves and then writes an audit entry.
 */
package de.dn.synapse.shell;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.security.Journal;
import de.dn.synapse.security.Rights;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Die Sicherheitsbefehle {@code journal} und {@code rights}.
 *
 * <p>{@code journal} verlangt das Recht {@code journal/read}, Änderungen an
 * Rollen verlangen {@code rights/manage}.
 */
final class SecurityCommands {

    static final String JOURNAL_USAGE = "journal [anzahl] [kategorie=…] [benutzer=…] [stufe=warn|audit|error] [text=…]";
    static final String RIGHTS_USAGE = "rights [roles|show <rolle>|check <benutzer> <recht>|set <rolle> <recht> allow|deny|ignore [stärke]|unset <rolle> <recht>|member <rolle> <benutzer> on|off|new <id> <name>|del <rolle>]";

    private final Kernel kernel;
    private final String user;
    /**
     * The only rights tested here are `journal/read` and `rights/manage`; the `roles`, `show` and
     * `check` subcommands test neither.
     */
    private final Predicate<String> may;

    SecurityCommands(Kernel kernel, String user, Predicate<String> may) {
        this.kernel = kernel;
        this.user = user;
        this.may = may;
    }

    int journal(List<String> args, CommandShell.Output out) {
        // Tested before the journal is required, so a user without the right never reaches the
        // journal lookup.
        if (!may.test("journal/read")) {
            throw new IllegalStateException("Keine Berechtigung: journal (Recht journal/read)");
        }
        Journal journal = kernel.require(Journal.class);
        // A bare number replaces this default, and later arguments override earlier ones; for
        // example `k=net 50` gives category `net` and limit 50.
        int limit = 30;
        String category = null;
        String who = null;
        String text = null;
        EnumSet<Journal.Level> levels = null;
        for (String arg : args) {
            int equal = arg.indexOf('=');
            // The digit test comes first, so `30` is a limit; `equal > 0` makes an argument
            // starting with `=` fall through to the bare-category branch.
            if (arg.matches("\\d+")) {
                limit = Integer.parseInt(arg);
            } else if (equal > 0) {
                String key = arg.substring(0, equal).toLowerCase(Locale.ROOT);
                String value = arg.substring(equal + 1);
                switch (key) {
                    case "stufe", "level" -> levels = switch (value.toLowerCase(Locale.ROOT)) {
                        // `warn` also matches errors; any other value goes to
                        // `Journal.Level.parse` as a single level.
                        case "warn", "warnung" -> EnumSet.of(Journal.Level.WARN, Journal.Level.ERROR);
                        case "fehler", "error" -> EnumSet.of(Journal.Level.ERROR);
                        case "audit" -> EnumSet.of(Journal.Level.AUDIT);
                        default -> EnumSet.of(Journal.Level.parse(value));
                    };
                    case "kategorie", "category", "k" -> category = value;
                    case "benutzer", "user", "u" -> who = value;
                    case "text", "t" -> text = value;
                    default -> throw new IllegalArgumentException("Aufruf: " + JOURNAL_USAGE);
                }
            } else {
                // A bare word is shorthand for `kategorie=…`.
                category = arg;
            }
        }
        List<Journal.Entry> entries = new ArrayList<>(
                journal.query(new Journal.Filter(null, null, levels, category, who, text, null, limit)));
        // Reversed so entries print in the opposite order to the one `query` returns.
        Collections.reverse(entries);
        // A fresh formatter per call, with no year in the pattern.
        SimpleDateFormat time = new SimpleDateFormat("dd.MM. HH:mm:ss");
        for (Journal.Entry entry : entries) {
            // An empty user prints as `-`, and the bracketed source appears only when it is
            // non-empty.
            out.line(String.format("%s %-11s %-12s %-10s %s%s",
                    time.format(new Date(entry.time())), entry.level().label(), entry.category(),
                    entry.user().isEmpty() ? "-" : entry.user(),
                    entry.source().isEmpty() ? "" : "[" + entry.source() + "] ", entry.message()));
        }
        if (entries.isEmpty()) {
            out.line("Keine Einträge.");
        }
        return 0;
    }

    int rights(List<String> args, CommandShell.Output out) {
        Rights rights = Rights.of(kernel.registry());
        // With no arguments, `rights` behaves like `rights roles`.
        String sub = args.isEmpty() ? "roles" : args.get(0).toLowerCase(Locale.ROOT);
        switch (sub) {
            case "roles", "list", "ls" -> {
                for (Rights.Role role : rights.roles()) {
                    out.line(String.format("%-16s %-18s %s", role.id(), role.name(),
                            role.everyone() ? "alle Benutzer" : String.join(", ", role.members())));
                }
            }
            case "show" -> {
                need(args, 2);
                Rights.Role role = role(rights, args.get(1));
                out.line(role.name() + " – " + role.description());
                out.line("Mitglieder: " + (role.everyone() ? "alle Benutzer" : String.join(", ", role.members())));
                for (Rights.Rule rule : role.rules()) {
                    out.line(String.format("  %-40s %-10s Stärke %d", rule.right(), rule.effect().label(),
                            rule.strength()));
                }
            }
            case "check" -> {
                need(args, 3);
                var decision = rights.decide(args.get(1), args.get(2));
                out.line((decision.allowed() ? "ERLAUBT" : "VERWEIGERT") + ": " + decision.right() + " – "
                        + decision.reason());
                // `check` is the only subcommand with a non-zero exit code (1 when denied); the
                // others reach `return 0`.
                return decision.allowed() ? 0 : 1;
            }
            case "set", "unset" -> {
                // Tested before `need`, so a user without the right gets the permission error even
                // for incomplete arguments.
                manage();
                // `set` needs role, right and effect (4 arguments); `unset` needs role and right
                // (3).
                need(args, sub.equals("set") ? 4 : 3);
                Rights.Role role = role(rights, args.get(1));
                List<Rights.Rule> rules = new ArrayList<>(role.rules());
                String right = Rights.normalise(args.get(2));
                // Any rule for the same normalised right is dropped first, so after `set` the role
                // holds exactly one rule for it; `unset` stops here.
                rules.removeIf(rule -> rule.right().equals(right));
                if (sub.equals("set")) {
                    Rights.Rule rule = new Rights.Rule(right, Rights.Effect.parse(args.get(3)),
                            args.size() > 4 ? Integer.parseInt(args.get(4)) : 5);
                    rules.add(rule);
                }
                // The role is rebuilt with every field unchanged except the rule list.
                rights.save(new Rights.Role(role.id(), role.name(), role.description(), role.everyone(),
                        role.members(), rules, role.builtin()));
                // Audits everything from the right onward; for example `set ops net/x allow 7`
                // records `net/x allow 7`.
                audit("Rolle " + role.name() + ": " + String.join(" ", args.subList(2, args.size())));
                out.line("Rolle " + role.name() + " geändert.");
            }
            case "member" -> {
                manage();
                need(args, 4);
                // Any word outside this list, such as `off`, removes the membership.
                boolean on = List.of("on", "an", "ja", "true", "1").contains(args.get(3).toLowerCase(Locale.ROOT));
                rights.member(role(rights, args.get(1)).id(), args.get(2), on);
                audit(args.get(2) + (on ? " in Rolle " : " aus Rolle ") + args.get(1));
                out.line(args.get(2) + (on ? " ist jetzt Mitglied von " : " ist nicht mehr Mitglied von ")
                        + args.get(1));
            }
            case "new" -> {
                manage();
                need(args, 3);
                // The name joins all remaining words; `new ops Betrieb Team` creates id `ops` with
                // name `Betrieb Team`, no members, no rules, and not builtin.
                rights.save(new Rights.Role(args.get(1), String.join(" ", args.subList(2, args.size())), "", false,
                        List.of(), List.of(), false));
                audit("Rolle angelegt: " + args.get(1));
                out.line("Rolle " + args.get(1) + " angelegt.");
            }
            case "del", "delete" -> {
                manage();
                need(args, 2);
                // The id goes to `delete` as typed, without the `role(...)` lookup the other
                // subcommands use.
                rights.delete(args.get(1));
                audit("Rolle gelöscht: " + args.get(1));
                out.line("Rolle " + args.get(1) + " gelöscht.");
            }
            default -> throw new IllegalArgumentException("Aufruf: " + RIGHTS_USAGE);
        }
        return 0;
    }

    private void manage() {
        if (!may.test("rights/manage")) {
            throw new IllegalStateException("Keine Berechtigung: Rollen ändern (Recht rights/manage)");
        }
    }

    private void audit(String message) {
        // Unlike `journal()`, which requires the journal, auditing is skipped silently when no
        // Journal extension is present.
        kernel.extension(Journal.class).ifPresent(journal -> journal.audit("rechte", user, message));
    }

    private static Rights.Role role(Rights rights, String id) {
        return rights.role(id).orElseThrow(() -> new IllegalArgumentException("Keine Rolle " + id + " (rights roles)"));
    }

    private static void need(List<String> args, int count) {
        // A short argument list reports the full `rights` usage, not the usage of the subcommand.
        if (args.size() < count) {
            throw new IllegalArgumentException("Aufruf: " + RIGHTS_USAGE);
        }
    }
}
