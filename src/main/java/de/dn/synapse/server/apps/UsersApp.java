package de.dn.synapse.server.apps;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.auth.UserStore;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.security.Accounts;
import de.dn.synapse.security.Journal;
import de.dn.synapse.security.Rights;
import de.dn.synapse.security.Security;
import de.dn.synapse.server.Admins;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Forms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Die Benutzer und ihre Rechte: Konten anlegen, Passwörter setzen, löschen,
 * Administratoren kennzeichnen, dazu die Rollen mit ihren Regeln. Verlangt
 * das Recht {@code users/manage}; Rollen ändern verlangt {@code rights/manage}.
 */
public final class UsersApp implements OsApp {

    @Override
    public String id() {
        return "users";
    }

    @Override
    public String title() {
        return "Benutzer";
    }

    @Override
    public String icon() {
        return "group";
    }

    @Override
    public Window open(AppContext context) {
        Registry registry = context.kernel().registry();
        String me = context.user();
        Window window = new Window(title()).icon(icon()).position(260, 60).size(900, 760)
                .testId("usr-window");
        if (!Admins.may(registry, me, "users/manage")) {
            return window.content(new Label("Benutzer verwalten dürfen nur Administratoren "
                    + "(Recht users/manage). Das eigene Passwort ändert „Mein Konto“.")
                    .variant("muted").testId("usr-denied"));
        }
        UserStore users = context.services().users();
        Rights rights = Rights.of(registry);
        Label status = new Label().variant("muted").testId("usr-status");

        // --- Konten --------------------------------------------------------------------
        DataTable accounts = new DataTable("Benutzer", "Rollen", "Administrator", "Zweiter Faktor")
                .height(200).empty("Noch keine Benutzer.").testId("usr-table");
        Runnable renderUsers = () -> {
            List<String> admins = Admins.marked(registry);
            Optional<Accounts> security = context.kernel().extension(Accounts.class);
            List<DataTable.Row> rows = new ArrayList<>();
            for (User user : users.list()) {
                String name = user.username();
                rows.add(DataTable.Row.of(name, name,
                        String.join(", ", rights.rolesOf(name).stream().map(Rights.Role::name).toList()),
                        admins.contains(name) ? "ja" : "nein",
                        security.map(a -> a.store().hasSecondFactor(name) ? "eingerichtet" : "–").orElse("–"))
                        .style(name.equals(me) ? "strong" : ""));
            }
            accounts.rows(rows);
        };

        TextField name = Forms.field("Benutzername", "", "usr-name").autofill("off");
        TextField password = Forms.field("Passwort", "", "usr-password")
                .type("password").autofill("new-password");
        Checkbox admin = Forms.checkbox("Administrator", false, "usr-admin");
        Button create = Button.of("person-add", "Anlegen").variant("primary").testId("usr-create");
        create.onClick(e -> {
            char[] secret = password.value().toCharArray();
            try {
                User user = users.create(name.value(), secret);
                Security.newAccount(context.kernel(), user.username(), admin.isChecked());
                AccountApp.journal(context, "Benutzer angelegt: " + user.username()
                        + (admin.isChecked() ? " (Administrator)" : ""));
                status.text("Benutzer „" + user.username() + "“ angelegt.");
                name.value("");
                password.value("");
                admin.checked(false);
                renderUsers.run();
            } catch (IllegalArgumentException refused) {
                status.text(refused.getMessage());
            } finally {
                Arrays.fill(secret, '\0');
            }
        });

        TextField fresh = Forms.field("Neues Passwort", "", "usr-new-password")
                .type("password").autofill("new-password");
        Button setPassword = Button.of("lock", "Passwort setzen").variant("tonal").testId("usr-set-password");
        setPassword.onClick(e -> selected(users, accounts, status).ifPresent(user -> {
            char[] secret = fresh.value().toCharArray();
            try {
                users.changePassword(user.id(), secret);
                fresh.value("");
                AccountApp.journal(context, "Passwort gesetzt für " + user.username());
                status.text("Neues Passwort für „" + user.username() + "“ gesetzt; gemerkte Anmeldungen "
                        + "enden damit.");
            } catch (IllegalArgumentException refused) {
                status.text(refused.getMessage());
            } finally {
                Arrays.fill(secret, '\0');
            }
        }));
        Button toggleAdmin = Button.of("shield", "Administrator an/aus").variant("text")
                .testId("usr-admin-toggle");
        toggleAdmin.onClick(e -> selected(users, accounts, status).ifPresent(user -> {
            List<String> admins = Admins.marked(registry);
            boolean now = !admins.contains(user.username());
            // Ohne Mitglieder gälte die Rolle der Administratoren für jeden.
            if (!now && admins.size() == 1) {
                status.text("Mindestens ein Administrator muss bleiben.");
                return;
            }
            Admins.mark(registry, user.username(), now);
            AccountApp.journal(context, (now ? "Als Administrator gekennzeichnet: " : "Nicht mehr Administrator: ")
                    + user.username());
            status.text("„" + user.username() + "“ ist " + (now ? "jetzt" : "nicht mehr") + " Administrator.");
            renderUsers.run();
        }));
        Button resetFactor = Button.of("phonelink-erase", "Zweiten Faktor zurücksetzen").variant("text")
                .testId("usr-reset-2fa");
        resetFactor.onClick(e -> selected(users, accounts, status).ifPresent(user ->
                context.kernel().extension(Accounts.class).ifPresent(security -> {
                    security.store().resetSecondFactors(user.username());
                    AccountApp.journal(context, "Zweiten Faktor zurückgesetzt für " + user.username());
                    status.text("Der zweite Faktor von „" + user.username() + "“ ist entfernt.");
                    renderUsers.run();
                })));
        Button delete = Button.of("delete", "Löschen").variant("danger").testId("usr-delete");
        delete.onClick(e -> selected(users, accounts, status).ifPresent(user -> {
            String victim = user.username();
            if (victim.equals(me)) {
                status.text("Das eigene Konto lässt sich hier nicht löschen.");
                return;
            }
            if (Admins.marked(registry).equals(List.of(victim))) {
                status.text("Mindestens ein Administrator muss bleiben.");
                return;
            }
            AccountApp.confirm(context, "Benutzer „" + victim + "“ löschen?",
                    "Das Konto, seine Rollen und Einstellungen werden entfernt; seine Dateien bleiben.",
                    "usr-delete-confirm", () -> {
                        context.kernel().extension(Accounts.class).ifPresent(security -> {
                            try {
                                security.sessions(victim).forEach(s -> security.logout(s.id(), true, me));
                            } catch (IllegalStateException notAllowed) {
                                // Ohne sessions/manage bleiben sie offen; anmelden kann sich das Konto danach nicht mehr.
                            }
                            security.store().resetSecondFactors(victim);
                        });
                        users.delete(user.id());
                        rights.forget(victim);
                        registry.delete("users/" + victim);
                        AccountApp.journal(context, "Benutzer gelöscht: " + victim);
                        status.text("Benutzer „" + victim + "“ gelöscht.");
                        renderUsers.run();
                    });
        }));

        // --- Rollen und Rechte -----------------------------------------------------------
        boolean mayRights = Admins.may(registry, me, "rights/manage");
        DataTable roles = new DataTable("Rolle", "Gilt für", "Beschreibung")
                .height(140).testId("usr-roles");
        DataTable rules = new DataTable("Recht", "Wirkung", "Stärke").height(150).testId("usr-rules");
        DataTable effective = new DataTable("Recht", "Bedeutung", "Ergebnis", "Grund")
                .height(180).testId("usr-effective");
        Runnable renderRoles = () -> {
            List<DataTable.Row> rows = new ArrayList<>();
            for (Rights.Role role : rights.roles()) {
                rows.add(DataTable.Row.of(role.id(), role.name(),
                        role.everyone() ? "jeden" : String.join(", ", role.members()), role.description()));
            }
            roles.rows(rows);
            List<DataTable.Row> ruleRows = new ArrayList<>();
            rights.role(roles.selected()).ifPresent(role -> {
                for (Rights.Rule rule : role.rules()) {
                    ruleRows.add(DataTable.Row.of(rule.right(), rule.right(), rule.effect().label(),
                            Integer.toString(rule.strength())));
                }
            });
            rules.rows(ruleRows);
            List<DataTable.Row> decided = new ArrayList<>();
            String user = accounts.selected();
            if (!user.isEmpty()) {
                List<Rights.Known> known = Rights.catalog();
                Map<String, Rights.Decision> decisions =
                        rights.effective(user, known.stream().map(Rights.Known::right).toList());
                for (Rights.Known right : known) {
                    Rights.Decision decision = decisions.get(right.right());
                    decided.add(DataTable.Row.of(right.right(), right.right(), right.label(),
                            decision.allowed() ? "erlaubt" : "verweigert", decision.reason())
                            .style(decision.allowed() ? "" : "muted"));
                }
            }
            effective.rows(decided);
        };
        accounts.onSelect(e -> renderRoles.run());
        roles.onSelect(e -> renderRoles.run());

        List<Select.Entry> catalog = new ArrayList<>();
        for (Rights.Known known : Rights.catalog()) {
            catalog.add(new Select.Entry(known.right(), known.group() + ": " + known.label()));
        }
        Select right = Forms.select("Recht", "*", "usr-rule-right", catalog.toArray(Select.Entry[]::new));
        TextField ownRight = Forms.field("… oder eigener Rechtepfad (z. B. files/srv:read)", "", "usr-rule-path");
        Select effect = Forms.select("Wirkung", "ALLOW", "usr-rule-effect",
                new Select.Entry("ALLOW", Rights.Effect.ALLOW.label()),
                new Select.Entry("DENY", Rights.Effect.DENY.label()));
        TextField strength = Forms.field("Stärke (1–10)", "5", "usr-rule-strength");
        Button saveRule = Button.of("save", "Regel setzen").variant("tonal").testId("usr-rule-save");
        saveRule.onClick(e -> editRole(context, rights, roles, status, mayRights, role -> {
            String wanted = Rights.normalise(ownRight.value().isBlank() ? right.value() : ownRight.value());
            int power;
            try {
                power = Integer.parseInt(strength.value().trim());
            } catch (NumberFormatException bad) {
                power = 5;
            }
            List<Rights.Rule> list = new ArrayList<>(role.rules());
            // Eine Regel je Recht: eine vorhandene wird ersetzt.
            list.removeIf(rule -> rule.right().equals(wanted));
            list.add(new Rights.Rule(wanted, Rights.Effect.valueOf(effect.value()), power));
            ownRight.value("");
            return new Rights.Role(role.id(), role.name(), role.description(), role.everyone(),
                    role.members(), list, role.builtin());
        }, "Regel gesetzt", renderRoles));
        Button removeRule = Button.of("remove", "Regel entfernen").variant("text").testId("usr-rule-remove");
        removeRule.onClick(e -> editRole(context, rights, roles, status, mayRights, role -> {
            List<Rights.Rule> list = new ArrayList<>(role.rules());
            list.removeIf(rule -> rule.right().equals(rules.selected()));
            return new Rights.Role(role.id(), role.name(), role.description(), role.everyone(),
                    role.members(), list, role.builtin());
        }, "Regel entfernt", renderRoles));
        Button member = Button.of("group-add", "Benutzer in Rolle an/aus").variant("text")
                .testId("usr-role-member");
        member.onClick(e -> {
            String user = accounts.selected();
            if (user.isEmpty()) {
                status.text("Erst einen Benutzer wählen.");
                return;
            }
            editRole(context, rights, roles, status, mayRights, role -> {
                List<String> members = new ArrayList<>(role.members());
                if (!members.remove(user)) members.add(user);
                if (role.id().equals(Rights.ADMINS) && members.isEmpty()) {
                    throw new IllegalArgumentException("Mindestens ein Administrator muss bleiben.");
                }
                return new Rights.Role(role.id(), role.name(), role.description(), role.everyone(),
                        members, role.rules(), role.builtin());
            }, "Mitglieder geändert", () -> {
                renderRoles.run();
                renderUsers.run();
            });
        });
        TextField roleId = Forms.field("Neue Rolle: Kennung (a–z, 0–9, -, _)", "", "usr-role-id");
        TextField roleName = Forms.field("Name", "", "usr-role-name");
        Button createRole = Button.of("add", "Rolle anlegen").variant("tonal").testId("usr-role-create");
        createRole.onClick(e -> {
            if (!mayEditRoles(mayRights, status)) {
                return;
            }
            try {
                String id = roleId.value().trim();
                if (rights.role(id).isPresent()) throw new IllegalArgumentException("Die Rolle " + id + " gibt es schon.");
                rights.save(new Rights.Role(id, roleName.value().isBlank() ? id : roleName.value().trim(), "",
                        false, List.of(), List.of(), false));
                roleId.value("");
                roleName.value("");
                rightsAudit(context, "Rolle angelegt: " + id);
                roles.selected(id);
                renderRoles.run();
            } catch (IllegalArgumentException refused) {
                status.text(refused.getMessage());
            }
        });
        Button deleteRole = Button.of("delete", "Rolle löschen").variant("text").testId("usr-role-delete");
        deleteRole.onClick(e -> {
            if (!mayEditRoles(mayRights, status)) {
                return;
            }
            try {
                String id = roles.selected();
                rights.delete(id);
                rightsAudit(context, "Rolle gelöscht: " + id);
                renderRoles.run();
            } catch (IllegalArgumentException refused) {
                status.text(refused.getMessage());
            }
        });

        renderUsers.run();
        renderRoles.run();
        return window.content(Box.vertical(
                new Label("Benutzer").variant("heading"),
                accounts,
                Box.horizontal(name, password, admin, create).gap(8).align("end"),
                Box.horizontal(fresh, setPassword).gap(8).align("end"),
                Toolbar.of(toggleAdmin, resetFactor).separator().with(delete),
                new Label("Rollen & Rechte").variant("heading"),
                roles,
                Toolbar.of(member, deleteRole),
                Box.horizontal(roleId, roleName, createRole).gap(8).align("end"),
                new Label("Regeln der gewählten Rolle").variant("strong"),
                rules,
                Box.horizontal(right, ownRight, effect, strength).gap(8).align("end"),
                Toolbar.of(saveRule, removeRule),
                new Label("Was der gewählte Benutzer darf").variant("strong"),
                effective,
                status).gap(8));
    }

    /** Der in der Tabelle gewählte Benutzer. */
    private static Optional<User> selected(UserStore users, DataTable table, Label status) {
        Optional<User> user = users.findByUsername(table.selected());
        if (user.isEmpty()) status.text("Erst einen Benutzer wählen.");
        return user;
    }

    /** Ob Rollen geändert werden dürfen (Recht rights/manage); sonst sagt der Status, warum nicht. */
    private static boolean mayEditRoles(boolean allowed, Label status) {
        if (!allowed) {
            status.text("Rollen ändern dürfen nur Benutzer mit dem Recht rights/manage.");
        }
        return allowed;
    }

    /** Ändert die gewählte Rolle, wenn das Recht rights/manage vorliegt. */
    private static void editRole(AppContext context, Rights rights, DataTable roles, Label status,
                                 boolean allowed, UnaryOperator<Rights.Role> change,
                                 String what, Runnable render) {
        if (!mayEditRoles(allowed, status)) {
            return;
        }
        Optional<Rights.Role> role = rights.role(roles.selected());
        if (role.isEmpty()) {
            status.text("Erst eine Rolle wählen.");
            return;
        }
        try {
            rights.save(change.apply(role.get()));
            rightsAudit(context, what + ": " + role.get().id());
            status.text(what + ".");
            render.run();
        } catch (IllegalArgumentException refused) {
            status.text(refused.getMessage());
        }
    }

    private static void rightsAudit(AppContext context, String message) {
        context.kernel().extension(Journal.class)
                .ifPresent(j -> j.audit("rechte", context.user(), message));
    }
}
