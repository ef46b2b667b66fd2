/*
 * Builds a German-language HTML download page from a signed targets snapshot. render wraps
 * per-channel cards in a fixed page shell with inline styles. For each channel, channel keeps only
 * targets of that channel whose version is valid, splits them into update packages and installers
 * grouped by version, drops revoked versions and shows the newest one. That version's installers
 * become buttons grouped by operating system in PLATFORMS order, followed by checksum and
 * older-version tables built through row. The lookup maps are built once, unmodifiable, and shared
 * read-only, and snapshot text reaches the HTML only through escape.
 */
package de.dn.synapse.store;

import de.dn.synapse.launcher.Versions;
import de.dn.synapse.update.tuf.Tuf;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Die öffentliche Download-Seite: gerenderte Übersicht über die
 * signierten Ziele eines {@link Tuf.Targets}-Snapshots. Alle Inhalte
 * aus dem Snapshot werden HTML-escaped.
 */
final class DownloadPage {

    /**
     * Dates are formatted in the Berlin time zone, so an instant late in the UTC evening can
     * already show the next calendar day.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.of("Europe/Berlin"));

    /** Reihenfolge der Einträge = Anzeigereihenfolge je System. */
    static final Map<String, String> PLATFORMS = platforms(
            "windows-x64-msi", "Installer (.msi)",
            "windows-x64", "Portabel (.zip)",
            "macos-arm64-pkg", "Apple Silicon – Installer (.pkg)",
            "macos-x64-pkg", "Intel – Installer (.pkg)",
            "macos-arm64", "Apple Silicon – portabel",
            "macos-x64", "Intel – portabel",
            "linux-x64-deb", "Debian, Ubuntu (.deb)",
            "linux-x64-rpm", "Fedora, RHEL, openSUSE (.rpm)",
            "linux-x64", "x64 – portabel (.tar.gz)",
            "linux-arm64", "ARM64 – portabel (.tar.gz)",
            "android", "App (.apk)");

    /**
     * The keys are the operating-system prefixes that system recognises; the values are headings
     * and label prefixes.
     */
    private static final Map<String, String> SYSTEMS = platforms("windows", "Windows", "macos", "macOS",
            "linux", "Linux", "android", "Android");

    /**
     * Used only for lookups, so its order does not matter; an unknown channel name is shown as it
     * stands.
     */
    private static final Map<String, String> CHANNELS =
            Map.of("stable", "Stabil", "beta", "Beta");

    /**
     * Only static members are used, so no instances are needed.
     */
    private DownloadPage() { }

    /**
     * Reads the arguments as alternating key and value, so an odd count fails at pairs[i + 1]. The
     * LinkedHashMap keeps insertion order, which rank and the button order depend on; a repeated
     * key keeps its first position but takes the later value.
     */
    private static Map<String, String> platforms(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }

    /** Betriebssystem einer {@code <os>-<cpu>-<paket>}-Plattform. */
    static String system(String platform) {
        // split with a limit of 2 keeps the text before the first hyphen, so "macos-arm64-pkg"
        // gives "macos", and "android", which has no hyphen, stays "android".
        String head = platform == null ? "" : platform.split("-", 2)[0];
        // An unknown prefix returns the whole platform string, so such an installer forms its own
        // group headed by its raw name; a null platform yields null.
        return SYSTEMS.containsKey(head) ? head : platform;
    }

    /** Installer/Pakete sind die Hauptempfehlung, Archive die zweite Reihe. */
    private static boolean packaged(String platform) {
        // Installers and packages get the primary button style, while archives like "linux-x64"
        // get the secondary style.
        return platform.endsWith("-msi") || platform.endsWith("-pkg")
                || platform.endsWith("-deb") || platform.endsWith("-rpm")
                || platform.equals("android");
    }

    private static String label(String platform) {
        // Combines system and platform names, for example "linux-x64-deb" becomes "Linux – Debian,
        // Ubuntu (.deb)"; a platform missing from PLATFORMS is returned unchanged.
        String system = SYSTEMS.getOrDefault(system(platform), "");
        String own = PLATFORMS.get(platform);
        return own == null ? platform : system.isEmpty() ? own : system + " – " + own;
    }

    private static int rank(String platform) {
        // The rank is the key's position in PLATFORMS order, for example 0 for "windows-x64-msi".
        // Unknown platforms get PLATFORMS.size(), so they sort after all known ones and keep their
        // relative order, since List.sort is stable.
        int index = new ArrayList<>(PLATFORMS.keySet()).indexOf(platform);
        return index < 0 ? PLATFORMS.size() : index;
    }

    /** Rendert die Seite für den aktuellen Snapshot. */
    static String render(Tuf.Targets targets, String role) {
        // Collects the cards that are inserted between header and footer.
        StringBuilder body = new StringBuilder();
        // With no snapshot or an empty target map, a single placeholder card is shown instead of
        // any channel.
        if (targets == null || targets.targets().isEmpty()) {
            body.append("<section class=\"card\"><h2>Noch nichts veröffentlicht</h2>")
                    .append("<p class=\"muted\">Sobald die erste Version erscheint, steht sie hier "
                            + "zum Herunterladen.</p></section>");
        } else {
            // Stable is always rendered before beta; targets of any other channel never appear on
            // the page.
            for (String channel : List.of("stable", "beta")) {
                channel(body, targets, channel);
            }
        }
        // The shell is fixed text; only role and body vary, and role is escaped here because it
        // goes into the footer text.
        return "<!doctype html>\n<html lang=\"de\">\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>Synapse herunterladen</title>\n"
                + "<meta name=\"description\" content=\"Synapse – ein Betriebssystem im Browser. "
                + "Herunterladen für Windows, Linux und macOS.\">\n"
                + "<style>\n"
                + ":root { --bg:#f6f5fb; --surface:#ffffff; --text:#1c1b22; --muted:#5f5d6b; "
                + "--primary:#4f46b8; --on-primary:#fff;\n        --border:#e2e0ec; --warn:#a33a1f; "
                + "--chip:#ecebf6; }\n"
                + "@media (prefers-color-scheme: dark) {\n  :root { --bg:#121118; --surface:#1d1c24; "
                + "--text:#ebe9f3; --muted:#a6a3b4; --primary:#b4adff; --on-primary:#1b1650;\n          "
                + "--border:#2e2c39; --warn:#ffb4a0; --chip:#2a2836; }\n}\n"
                + "* { box-sizing:border-box; }\n"
                + "body { margin:0; background:var(--bg); color:var(--text); "
                + "font:16px/1.55 \"Segoe UI\", system-ui, sans-serif; }\n"
                + "main { max-width:880px; margin:0 auto; padding:48px 16px 64px; }\n"
                + "header h1 { font-size:2.4rem; margin:0; letter-spacing:-0.02em; }\n"
                + "header p { color:var(--muted); margin:6px 0 32px; font-size:1.1rem; }\n"
                + ".card { background:var(--surface); border:1px solid var(--border); "
                + "border-radius:20px; padding:24px; margin-bottom:20px; }\n"
                + ".card h2 { margin:0 0 4px; font-size:1.35rem; }\n"
                + ".meta { color:var(--muted); font-size:.92rem; margin-bottom:16px; }\n"
                + ".chip { display:inline-block; background:var(--chip); border-radius:999px; "
                + "padding:2px 10px; font-size:.82rem; margin-left:6px; }\n"
                + ".chip.warn { color:var(--warn); }\n"
                + ".system h3 { margin:18px 0 0; font-size:1.02rem; }\n"
                + ".system:first-of-type h3 { margin-top:8px; }\n"
                + ".downloads { display:flex; flex-wrap:wrap; gap:12px; margin:8px 0 16px; }\n"
                + ".button { display:inline-flex; flex-direction:column; gap:2px; "
                + "background:var(--primary); color:var(--on-primary);\n          "
                + "text-decoration:none; padding:12px 20px; border-radius:14px; "
                + "font-weight:600; min-width:200px; }\n"
                + ".button small { font-weight:400; opacity:.85; }\n"
                + ".button.secondary { background:transparent; color:var(--primary); "
                + "border:1px solid var(--border); }\n"
                + ".notes { white-space:pre-line; margin:0 0 12px; }\n"
                + "details { color:var(--muted); font-size:.88rem; }\n"
                + "code { font-family:ui-monospace, Consolas, monospace; font-size:.82rem; "
                + "word-break:break-all; }\n"
                + "table { width:100%; border-collapse:collapse; font-size:.9rem; }\n"
                + "td, th { text-align:left; padding:6px 8px; border-top:1px solid var(--border); "
                + "vertical-align:top; }\n"
                + "footer { color:var(--muted); font-size:.85rem; margin-top:32px; }\n"
                + ".version { white-space:nowrap; }\n"
                + "@media (max-width:520px) { header h1 { font-size:2rem; } "
                + ".button { width:100%; } .card { padding:20px; } }\n"
                + "</style>\n</head>\n<body><main>\n"
                + "<header><h1>Synapse</h1><p>Ein Betriebssystem im Browser – auf deinem Rechner, "
                + "für alle deine Geräte.</p></header>\n"
                + body
                + "<footer>\n"
                + "<p>Alle Dateien sind signiert. Synapse prüft Updates selbst: nur was mit dem "
                + "Schlüssel des Herausgebers\nsigniert und vom Store bestätigt ist, wird "
                + "installiert. Prüfsummen (SHA-256) stehen bei jeder Datei.</p>\n"
                + "<p>Bereitgestellt von diesem Store (" + escape(role) + ").</p>\n"
                + "</footer>\n</main></body></html>\n";
    }

    /**
     * Appends one card for the given channel, or nothing when the channel has no version left to
     * show.
     */
    private static void channel(StringBuilder out, Tuf.Targets targets, String channel) {
        List<Tuf.Target> updates = new ArrayList<>();
        Map<String, List<Tuf.Target>> installersByVersion = new LinkedHashMap<>();
        for (Tuf.Target target : targets.targets().values()) {
            // A target needs a matching channel and a version accepted by Versions.valid;
            // everything else is skipped before grouping.
            if (!channel.equals(target.custom("channel")) || !Versions.valid(target.custom("version"))) {
                continue;
            }
            // Targets whose kind is neither "update" nor "installer" are ignored.
            if ("update".equals(target.custom("kind"))) {
                updates.add(target);
            } else if ("installer".equals(target.custom("kind"))) {
                // Groups installers by version in snapshot order; one version usually has several
                // installers, one per platform.
                installersByVersion.computeIfAbsent(target.custom("version"), v -> new ArrayList<>())
                        .add(target);
            }
        }
        // Without any matching target, the channel produces no card at all.
        if (updates.isEmpty() && installersByVersion.isEmpty()) {
            return;
        }
        // Sorting updates newest first; for equal versions the stable sort keeps snapshot order,
        // so the later findFirst calls pick the first such update.
        Comparator<Tuf.Target> byVersion = (a, b) -> Versions.compare(a.custom("version"), b.custom("version"));
        updates.sort(byVersion.reversed());

        // Builds the union of installer and update versions without duplicates, so a version with
        // only an update or only installers is still listed.
        List<String> versions = new ArrayList<>(installersByVersion.keySet());
        updates.forEach(update -> {
            if (!versions.contains(update.custom("version"))) {
                versions.add(update.custom("version"));
            }
        });
        // Zurückgezogene Versionen werden nicht angeboten
        versions.removeIf(targets.revoked()::contains);
        // Neueste Version zuerst
        versions.sort(Versions.ORDER.reversed());
        // If every version was revoked, nothing is rendered for this channel even though targets
        // exist.
        if (versions.isEmpty()) {
            return;
        }
        // After the descending sort, index 0 is the newest non-revoked version.
        String newest = versions.get(0);
        // Stays null when the newest version has only installers; then the importance chip, date,
        // notes and update row are all left out.
        Tuf.Target newestUpdate = updates.stream().filter(u -> u.custom("version").equals(newest))
                .findFirst().orElse(null);

        out.append("<section class=\"card\"><h2>Synapse <span class=\"version\">")
                .append(escape(newest)).append("</span>")
                .append("<span class=\"chip\">").append(escape(CHANNELS.getOrDefault(channel, channel)))
                .append("</span>");
        // The importance chip appears only for a non-empty value.
        if (newestUpdate != null && !newestUpdate.custom("importance").isEmpty()) {
            // "kritisch" in any letter case adds the warn class, which uses the warning colour.
            boolean urgent = newestUpdate.custom("importance").equalsIgnoreCase("KRITISCH");
            out.append("<span class=\"chip").append(urgent ? " warn" : "").append("\">")
                    .append(escape(level(newestUpdate.custom("importance")))).append("</span>");
        }
        out.append("</h2>");
        // The release date comes from the update's "created" value, and date falls back to a dash
        // if it cannot be parsed.
        if (newestUpdate != null) {
            out.append("<div class=\"meta\">erschienen am ")
                    .append(date(newestUpdate.custom("created"))).append("</div>");
        }

        // Copies the list so the sort below leaves installersByVersion untouched; the copy is
        // empty when the newest version has no installer.
        List<Tuf.Target> installers = new ArrayList<>(installersByVersion.getOrDefault(newest, List.of()));
        // Sorting by rank first makes the LinkedHashMap below create groups in PLATFORMS order, so
        // systems appear as Windows, macOS, Linux, Android and unknown ones last.
        installers.sort(Comparator.comparingInt(t -> rank(t.custom("platform"))));
        Map<String, List<Tuf.Target>> bySystem = new LinkedHashMap<>();
        for (Tuf.Target installer : installers) {
            bySystem.computeIfAbsent(system(installer.custom("platform")), s -> new ArrayList<>())
                    .add(installer);
        }
        // Each system gets a heading and a row of buttons, one per installer, in rank order.
        for (Map.Entry<String, List<Tuf.Target>> group : bySystem.entrySet()) {
            out.append("<div class=\"system\"><h3>")
                    .append(escape(SYSTEMS.getOrDefault(group.getKey(), group.getKey())))
                    .append("</h3><div class=\"downloads\">");
            for (Tuf.Target installer : group.getValue()) {
                String platform = installer.custom("platform");
                String own = PLATFORMS.getOrDefault(platform, platform);
                // Links are relative paths under tuf/targets/ built from the escaped target name;
                // the button text shows the platform name and the file size.
                out.append("<a class=\"button").append(packaged(platform) ? "" : " secondary")
                        .append("\" href=\"tuf/targets/").append(escape(installer.name())).append("\">")
                        .append(escape(own)).append("<small>").append(size(installer.length()))
                        .append("</small></a>");
            }
            out.append("</div></div>");
        }
        // When the newest version has only an update package, a note replaces the buttons.
        if (installers.isEmpty()) {
            out.append("<div class=\"downloads\"><span class=\"meta\">Für diese Version gibt es "
                    + "noch kein Installationspaket – vorhandene Knoten aktualisieren sich selbst."
                    + "</span></div>");
        }

        // The notes paragraph uses white-space:pre-line, so line breaks in the notes are kept
        // after escaping.
        if (newestUpdate != null && !newestUpdate.custom("notes").isBlank()) {
            out.append("<p class=\"notes\">").append(escape(newestUpdate.custom("notes"))).append("</p>");
        }
        // Lists the newest version's installers first, then its update package, each with its
        // SHA-256 checksum.
        out.append("<details><summary>Dateien und Prüfsummen</summary><table>");
        for (Tuf.Target target : installers) {
            row(out, target);
        }
        if (newestUpdate != null) {
            row(out, newestUpdate);
        }
        out.append("</table></details>");

        // Shows at most ten older versions: subList(1, min(size, 11)) with 15 versions covers
        // indexes 1 to 10, and for each one its update row comes before its installer rows.
        if (versions.size() > 1) {
            out.append("<details><summary>Ältere Versionen</summary><table>");
            for (String version : versions.subList(1, Math.min(versions.size(), 11))) {
                updates.stream().filter(u -> u.custom("version").equals(version)).findFirst()
                        .ifPresent(u -> row(out, u));
                installersByVersion.getOrDefault(version, List.of()).forEach(i -> row(out, i));
            }
            out.append("</table></details>");
        }
        out.append("</section>");
    }

    /**
     * Installers are labelled with label, and every other target is labelled "Update-Paket".
     */
    private static void row(StringBuilder out, Tuf.Target target) {
        String label = "installer".equals(target.custom("kind"))
                ? label(target.custom("platform")) : "Update-Paket";
        // The link text is the part after the last '/', so "1.2/synapse.zip" shows "synapse.zip";
        // a name without '/' gives -1 + 1 = 0 and is shown whole.
        out.append("<tr><td><a href=\"tuf/targets/").append(escape(target.name())).append("\">")
                .append(escape(target.name().substring(target.name().lastIndexOf('/') + 1)))
                .append("</a><br>").append(escape(label)).append(" · ").append(size(target.length()))
                .append("</td><td><code>").append(escape(target.sha256())).append("</code></td></tr>");
    }

    /**
     * Matching is case-insensitive through toUpperCase, and any unknown value is displayed as
     * "Normal".
     */
    private static String level(String importance) {
        return switch (importance.toUpperCase()) {
            case "KRITISCH" -> "Kritisch";
            case "WICHTIG" -> "Wichtig";
            case "OPTIONAL" -> "Optional";
            default -> "Normal";
        };
    }

    /**
     * Instant.parse expects an ISO-8601 instant such as one ending in "Z".
     */
    private static String date(String instant) {
        try {
            return DATE.format(Instant.parse(instant));
        } catch (RuntimeException e) {
            return "–";
        }
    }

    /**
     * From 1 MiB upward the size is rounded to whole MB, so 5,767,168 bytes (5.5 MB) gives "6 MB".
     * Below that, whole KB are rounded down with a minimum of 1, so 500 bytes gives "1 KB" and
     * 1,048,575 bytes gives "1023 KB".
     */
    private static String size(long bytes) {
        return bytes >= 1024 * 1024
                ? String.format("%.0f MB", bytes / 1024.0 / 1024.0)
                : Math.max(1, bytes / 1024) + " KB";
    }

    /**
     * Also used by other code in the package; null becomes the empty string.
     */
    static String escape(String text) {
        if (text == null) {
            return "";
        }
        // '&' is replaced first so that the entities added afterwards are not escaped a second
        // time. Quotes are covered too, so the result can go into attribute values like href.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
