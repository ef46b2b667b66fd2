/*
 * Turns a theme and its "extends" ancestors into one compiled Theme. compile loads the requested
 * file through the Loader and follows "extends" upward. It then reverses the chain so the base
 * comes first and merges every section key by key, so later files override earlier ones. The
 * merged sections become custom-property tokens on one root rule, @font-face blocks, data URLs for
 * sounds and symbols, and an alias map, with each file's raw css appended afterwards. Every entry
 * carries its file and line in a Located, so helpers such as safe, dataUrl and cursor add problems
 * to a shared warnings list and return an empty Optional instead of throwing.
 */
package de.dn.synapse.theme;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Theme source → CSS plus sounds and symbol sets. Problems in single entries
 * are gathered as warnings instead of aborting the compilation.
 */
final class ThemeCompiler {

    /** Closed set of cursor names. */
    static final Set<String> CURSORS = Set.of(
            "default", "pointer", "text", "move", "grab", "grabbing", "wait",
            "progress", "not-allowed", "help", "crosshair", "ew-resize",
            "ns-resize", "nwse-resize", "nesw-resize", "context-menu", "cell",
            "copy");

    /**
     * Caps the inheritance walk: the loop runs while the chain holds at most this many files, so
     * at most nine files end up in the chain.
     */
    private static final int MAX_DEPTH = 8;

    /**
     * Names for tokens and sounds: a lowercase letter or digit first, then up to 63 more of a–z,
     * 0–9 or "-", so at most 64 characters.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9][a-z0-9-]{0,63}");
    /**
     * Symbol names must start with a letter and have at least two characters, so "x" is rejected
     * but "x1" passes.
     */
    private static final Pattern SYMBOL = Pattern.compile("[a-z][a-z0-9-]{1,63}");
    /**
     * Allows only SVG path command letters, digits, separators, signs and exponents, so "path:"
     * data cannot carry quotes or angle brackets into the generated SVG.
     */
    private static final Pattern PATH_DATA = Pattern.compile("[MmLlHhVvCcSsQqTtAaZz0-9.,\\s+eE-]+");
    /**
     * Matched against a whole value to decide whether it names an image file; it is
     * case-insensitive, so "Bg.PNG" counts.
     */
    private static final Pattern IMAGE = Pattern.compile("(?i)[\\w./ -]+\\.(svg|png|jpe?g|webp|gif|avif|ico|cur)");
    /**
     * The reluctant name group takes the shortest prefix that still lets the optional weight and
     * "italic" match, so "Inter 700 italic" yields name "Inter", weight "700" and style "italic".
     */
    private static final Pattern FONT_KEY = Pattern.compile("([\\p{L}\\p{N} _-]{1,60}?)"
            + "(?:\\s+(\\d{3}))?(?:\\s+(italic))?");
    /**
     * A file, then an optional hotspot pair: "hand.svg 4 12" gives the groups "hand.svg", "4" and
     * "12".
     */
    private static final Pattern CURSOR_VALUE = Pattern.compile("(\\S+)(?:\\s+(\\d{1,3})\\s+(\\d{1,3}))?");

    /**
     * Supplies theme files by id. The requester is null for the requested theme and is the
     * extending file when a parent is looked up; an empty result means the id is unknown.
     */
    interface Loader {
        Optional<ThemeFile> load(String id, ThemeFile requester) throws IOException;
    }

    /**
     * A merged value together with the file and line that defined it, kept so warnings point at
     * the right place and assets are read from that file's source.
     */
    private record Located(String value, ThemeFile file, int line) { }

    private ThemeCompiler() { }

    /**
     * Only a missing top-level theme throws; a missing parent, a cycle and every bad entry become
     * warnings in the returned Theme.
     */
    static Theme compile(String id, Loader loader) throws IOException {
        List<String> warnings = new ArrayList<>();
        List<ThemeFile> chain = new ArrayList<>();
        ThemeFile file = loader.load(id, null)
                .orElseThrow(() -> new IOException("Kein Theme „" + id + "“"));
        chain.add(file);
        while (chain.size() <= MAX_DEPTH) {
            String parent = file.value("theme", "extends", "").strip();
            if (parent.isEmpty()) break;
            ThemeFile child = file;
            Optional<ThemeFile> found = loader.load(parent, child);
            if (found.isEmpty()) {
                warnings.add(child.id() + ".theme: Eltern-Theme „" + parent + "“ nicht gefunden");
                break;
            }
            file = found.get();
            // Identity is the id plus the source origin, so themes with the same id from different
            // origins can extend one another without counting as a cycle.
            if (chain.stream().anyMatch(known -> known.id().equals(found.get().id())
                    && known.source().origin().equals(found.get().source().origin()))) {
                warnings.add(child.id() + ".theme: „extends“ läuft im Kreis");
                break;
            }
            chain.add(file);
        }
        // After the reversal the leaf is last, so the merge below lets a child override its
        // parents.
        Collections.reverse(chain); // base → child

        Map<String, Map<String, Located>> merged = new LinkedHashMap<>();
        StringBuilder ownCss = new StringBuilder();
        for (ThemeFile each : chain) {
            warnings.addAll(each.warnings());
            each.sectionsInOrder().forEach(sectionName -> {
                // A key that is put again keeps the position it first got in the LinkedHashMap, so
                // overriding a base value changes the value but not the output order.
                Map<String, Located> target = merged.computeIfAbsent(sectionName, key -> new LinkedHashMap<>());
                for (ThemeFile.Entry item : each.section(sectionName)) {
                    // A "*" key with an off value (none, aus, off or empty) drops every key
                    // gathered so far in this section, from earlier files and earlier lines, so a
                    // child can start that section from scratch.
                    if (item.key().equals("*") && isOff(item.value())) {
                        target.clear();
                    } else {
                        target.put(item.key(), new Located(item.value(), each, item.line()));
                    }
                }
            });
            // Raw css is appended per file in chain order, base first, each under a marker comment
            // naming its file.
            if (!each.css().isBlank()) {
                ownCss.append("/* ---- ").append(each.id()).append(".theme */\n").append(each.css()).append('\n');
            }
        }

        ThemeFile leaf = chain.get(chain.size() - 1);
        Map<String, Located> meta = merged.getOrDefault("theme", Map.of());
        // Name and scheme come from the merged sections and so can be inherited, while
        // description, author and hidden below are read from the leaf file only.
        String name = meta.containsKey("name") ? meta.get("name").value() : id;
        // The English key is read first, with the German key as fallback; if both are given,
        // "description" wins.
        String description = leaf.value("theme", "description", leaf.value("theme", "beschreibung", ""));
        String author = leaf.value("theme", "author", leaf.value("theme", "autor", ""));
        boolean hidden = leaf.value("theme", "hidden", "false").equalsIgnoreCase("true");
        String scheme = meta.containsKey("scheme")
                ? meta.get("scheme").value().toLowerCase(Locale.ROOT) : "light";
        // Any scheme other than "dark", in any case, becomes "light": "Dark" gives dark and "dim"
        // gives light.
        if (!scheme.equals("dark")) scheme = "light";

        StringBuilder tokens = new StringBuilder();
        tokens.append("  color-scheme: ").append(scheme).append(";\n");
        // Each token section becomes "--syn-<key>" lines in section order; when keys in different
        // sections share a name, both lines are written.
        for (String section : TOKEN_SECTIONS) {
            merged.getOrDefault(section, Map.of())
                    .forEach((key, located) -> token(tokens, key, located, warnings));
        }

        Map<String, Located> background = merged.getOrDefault("background", Map.of());
        // fit and color only shape image backgrounds; color must pass safe and is dropped with a
        // warning otherwise.
        String fit = background.containsKey("fit") ? background.get("fit").value() : "cover";
        String color = background.containsKey("color")
                ? safe(background.get("color"), warnings).orElse("") : "";
        Optional<String> wallpaper = Optional.empty();
        if (background.containsKey("wallpaper")) {
            wallpaper = backgroundValue(background.get("wallpaper"), fit, color, warnings);
            wallpaper.ifPresent(value -> tokens.append("  --syn-wallpaper: ").append(value).append(";\n"));
        }
        // Without its own login entry, the login background reuses the wallpaper variable, but
        // only if the wallpaper produced a value.
        if (background.containsKey("login")) {
            backgroundValue(background.get("login"), fit, color, warnings)
                    .ifPresent(value -> tokens.append("  --syn-login-background: ").append(value).append(";\n"));
        } else if (wallpaper.isPresent()) {
            tokens.append("  --syn-login-background: var(--syn-wallpaper);\n");
        }
        // All other background keys are treated as ordinary tokens.
        background.forEach((key, located) -> {
            if (!Set.of("wallpaper", "login", "fit", "color").contains(key)) {
                token(tokens, key, located, warnings);
            }
        });

        merged.getOrDefault("cursors", Map.of()).forEach((key, located) -> {
            if (!CURSORS.contains(key)) {
                warnings.add(where(located) + ": unbekannter Mauszeiger „" + key + "“");
                return;
            }
            cursor(key, located, warnings).ifPresent(value ->
                    tokens.append("  --syn-cursor-").append(key).append(": ").append(value).append(";\n"));
        });

        StringBuilder faces = new StringBuilder();
        merged.getOrDefault("fonts", Map.of()).forEach((key, located) ->
                fontFace(key, located, warnings).ifPresent(faces::append));

        Map<String, String> sounds = new LinkedHashMap<>();
        // This default is used when no volume key is given or it fails to parse.
        double volume = 0.5;
        for (Map.Entry<String, Located> entry : merged.getOrDefault("sounds", Map.of()).entrySet()) {
            String key = entry.getKey();
            Located located = entry.getValue();
            if (key.equals("volume") || key.equals("lautstaerke") || key.equals("lautstärke")) {
                try {
                    // Comma decimals are accepted and the result is clamped: "0,8" gives 0.8,
                    // "1,5" gives 1.0 and "-2" gives 0.0.
                    volume = Math.max(0.0, Math.min(1.0, Double.parseDouble(located.value().replace(',', '.'))));
                } catch (NumberFormatException e) {
                    warnings.add(where(located) + ": Lautstärke ist eine Zahl von 0 bis 1");
                }
                continue;
            }
            if (!KEY.matcher(key).matches()) {
                warnings.add(where(located) + ": ungültiger Name „" + key + "“");
                continue;
            }
            // An off value leaves that key without a sound.
            if (isOff(located.value())) {
                sounds.remove(key);
                continue;
            }
            dataUrl(located, warnings).ifPresent(url -> sounds.put(key, url));
        }

        Map<String, String> symbols = new LinkedHashMap<>();
        merged.getOrDefault("symbols", Map.of()).forEach((key, located) -> {
            if (!SYMBOL.matcher(key).matches()) {
                warnings.add(where(located) + ": Symbolnamen bestehen aus a–z, 0–9 und „-“");
                return;
            }
            if (isOff(located.value())) {
                symbols.remove(key);
                return;
            }
            symbol(located, warnings).ifPresent(url -> symbols.put(key, url));
        });

        Map<String, String> aliases = new LinkedHashMap<>();
        // Alias keys are glyphs kept in their written case; the target must be a symbol name, so
        // "→ = arrow-right" maps the glyph to "arrow-right".
        merged.getOrDefault("aliases", Map.of()).forEach((glyph, located) -> {
            String target = located.value().strip();
            if (isOff(target)) {
                aliases.remove(glyph);
            } else if (SYMBOL.matcher(target).matches()) {
                aliases.put(glyph, target);
            } else {
                warnings.add(where(located) + ": „" + target + "“ ist kein Symbolname");
            }
        });

        List<String> ids = new ArrayList<>();
        // ids lists the leaf first and the base last, matching the "←" order in the header
        // comment.
        for (int i = chain.size() - 1; i >= 0; i--) ids.add(chain.get(i).id());
        // @font-face rules come before the token rule, and the files' own css comes last so it can
        // use the tokens.
        String css = "/* Synapse-Theme " + String.join(" ← ", ids) + " */\n"
                + faces
                + "html:root[data-syn-ui] {\n" + tokens + "}\n"
                + ownCss;

        // Sounds are copied, while symbols and aliases are handed out as read-only views over
        // these maps.
        return new Theme(id, leaf.source().origin(), name, description, author, scheme,
                hidden, css, Map.copyOf(sounds), volume,
                Collections.unmodifiableMap(symbols), Collections.unmodifiableMap(aliases),
                List.copyOf(ids), List.copyOf(warnings));
    }

    /** Sections whose entries become plain {@code --syn-*} tokens. */
    private static final java.util.List<String> TOKEN_SECTIONS = java.util.List.of(
            "colors", "typography", "shape", "spacing", "elevation", "motion", "tokens");

    /**
     * Invalid names and values are dropped with a warning instead of being written.
     */
    private static void token(StringBuilder out, String key, Located located, List<String> warnings) {
        if (!KEY.matcher(key).matches()) {
            warnings.add(where(located) + ": ungültiger Name „" + key + "“ (a–z, 0–9, „-“)");
            return;
        }
        safe(located, warnings).ifPresent(value ->
                out.append("  --syn-").append(key).append(": ").append(value).append(";\n"));
    }

    /** Shared value check: von Hand geschriebene CSS darf nicht ausbrechen. */
    private static Optional<String> safe(Located located, List<String> warnings) {
        String value = located.value().strip();
        String lower = value.toLowerCase(Locale.ROOT);
        // Rejects empty values and any value that contains ";", braces, angle brackets or a
        // backslash, or that contains url(, @import or expression( in any case; "red; color: blue"
        // is refused.
        if (value.isEmpty() || value.matches(".*[;{}<>\\\\].*")
                || lower.contains("url(") || lower.contains("@import") || lower.contains("expression(")) {
            warnings.add(where(located) + ": Wert nicht erlaubt: " + value);
            return Optional.empty();
        }
        return Optional.of(value);
    }

    private static Optional<String> backgroundValue(Located located, String fit, String color, List<String> warnings) {
        String value = located.value().strip();
        // Image paths are embedded as data URLs, and url( is built here because safe would reject
        // it in a value.
        if (IMAGE.matcher(value).matches()) {
            return dataUrl(located, warnings).map(url -> {
                // Unknown fit values fall back to cover.
                String layout = switch (fit) {
                    case "contain" -> "center / contain no-repeat";
                    case "stretch" -> "center / 100% 100% no-repeat";
                    case "center" -> "center no-repeat";
                    case "tile" -> "left top repeat";
                    default -> "center / cover no-repeat";
                };
                // For example, "bg.jpg" with fit tile and color "#222" gives
                // url("data:image/jpeg;base64,…") left top repeat #222.
                return "url(\"" + url + "\") " + layout + (color.isEmpty() ? "" : " " + color);
            });
        }
        return safe(located, warnings); // gradients, plain colour and other CSS values
    }

    /** Mauszeiger: Bild ("datei x y") oder CSS-Begriff, immer mit benanntem Rückfall. */
    private static Optional<String> cursor(String key, Located located, List<String> warnings) {
        String value = located.value().strip();
        // Bare keywords such as "pointer" are passed through unchanged.
        if (value.matches("[a-z-]+") && !IMAGE.matcher(value).matches()) {
            return Optional.of(value);
        }
        Matcher matcher = CURSOR_VALUE.matcher(value);
        if (!matcher.matches() || !IMAGE.matcher(matcher.group(1)).matches()) {
            warnings.add(where(located) + ": erwartet „datei.svg x y“");
            return Optional.empty();
        }
        // Wraps only the file part, so dataUrl resolves it against the same source and reports the
        // same line.
        Located file = new Located(matcher.group(1), located.file(), located.line());
        String hotspot = matcher.group(2) == null ? "" : " " + matcher.group(2) + " " + matcher.group(3);
        // The cursor key is appended as the named fallback: "hand.svg 4 12" for pointer gives
        // url("…") 4 12, pointer.
        return dataUrl(file, warnings).map(url -> "url(\"" + url + "\")" + hotspot + ", " + key);
    }

    /** {@code Name [Gewicht] [italic] = datei.woff2} → {@code @font-face}. */
    private static Optional<String> fontFace(String key, Located located, List<String> warnings) {
        // Font keys keep their case from parsing, so the family name appears as written.
        Matcher matcher = FONT_KEY.matcher(key.strip());
        if (!matcher.matches()) {
            warnings.add(where(located) + ": erwartet „Schriftname [Gewicht] [italic] = datei.woff2“");
            return Optional.empty();
        }
        // The format comes from the value's extension, so "Inter.TTF" gives truetype; other file
        // types are refused before any bytes are read.
        String format = switch (extension(located.value())) {
            case "woff2" -> "woff2";
            case "woff" -> "woff";
            case "ttf" -> "truetype";
            case "otf" -> "opentype";
            default -> "";
        };
        if (format.isEmpty()) {
            warnings.add(where(located) + ": Schriften als .woff2, .woff, .ttf oder .otf");
            return Optional.empty();
        }
        return dataUrl(located, warnings).map(url ->
                "@font-face {\n"
                        + "  font-family: \"" + matcher.group(1).strip() + "\";\n"
                        + "  src: url(\"" + url + "\") format(\"" + format + "\");\n"
                        + (matcher.group(2) == null ? "" : "  font-weight: " + matcher.group(2) + ";\n")
                        + (matcher.group(3) == null ? "" : "  font-style: italic;\n")
                        + "  font-display: swap;\n"
                        + "}\n");
    }

    /** {@code path:…} or an SVG literal becomes a data URL; anything else is a file. */
    private static Optional<String> symbol(Located located, List<String> warnings) {
        String value = located.value().strip();
        final String svg;
        if (value.startsWith("path:")) {
            // substring(5) drops the "path:" prefix.
            String data = value.substring(5).strip();
            if (!PATH_DATA.matcher(data).matches()) {
                warnings.add(where(located) + ": ungültige Pfaddaten");
                return Optional.empty();
            }
            // Path data is wrapped in a fixed 24 by 24 viewBox.
            svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\"><path d=\""
                    + data + "\"/></svg>";
        } else if (value.startsWith("<svg")) {
            // SVG literals are embedded verbatim.
            svg = value;
        } else {
            return dataUrl(located, warnings);
        }
        // Both inline forms are base64-encoded from UTF-8, so quotes and brackets in the markup
        // survive inside the data URL.
        return Optional.of("data:image/svg+xml;base64,"
                + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The MIME type is decided from the extension before any bytes are read; the asset comes from
     * the source of the file that defined the entry.
     */
    private static Optional<String> dataUrl(Located located, List<String> warnings) {
        String path = located.value().strip();
        String mime = mime(extension(path));
        if (mime == null) {
            warnings.add(where(located) + ": Dateityp nicht unterstützt: " + path);
            return Optional.empty();
        }
        try {
            byte[] bytes = located.file().source().asset(path);
            return Optional.of("data:" + mime + ";base64," + Base64.getEncoder().encodeToString(bytes));
        } catch (IOException e) {
            warnings.add(where(located) + ": " + path + " nicht lesbar (" + e.getMessage() + ")");
            return Optional.empty();
        }
    }

    /**
     * Treats empty, "none", "aus" and "off" as off, ignoring case and surrounding whitespace.
     */
    private static boolean isOff(String value) {
        String lower = value.strip().toLowerCase(Locale.ROOT);
        return lower.isEmpty() || lower.equals("none") || lower.equals("aus") || lower.equals("off");
    }

    /**
     * Returns the text after the last dot, trimmed and lowercased: "Song.MP3 " gives "mp3". A path
     * with no dot gives "", which mime maps to null.
     */
    private static String extension(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1).strip().toLowerCase(Locale.ROOT);
    }

    /** MIME type of an image, sound or font file, or {@code null} for anything else. */
    static String mime(String extension) {
        // dataUrl relies on this for images, sounds and fonts; ico and cur both map to
        // image/x-icon.
        return switch (extension) {
            case "svg" -> "image/svg+xml";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "webp" -> "image/webp";
            case "gif" -> "image/gif";
            case "avif" -> "image/avif";
            case "ico", "cur" -> "image/x-icon";
            case "wav" -> "audio/wav";
            case "mp3" -> "audio/mpeg";
            case "ogg", "oga" -> "audio/ogg";
            case "m4a" -> "audio/mp4";
            case "webm" -> "audio/webm";
            case "woff2" -> "font/woff2";
            case "woff" -> "font/woff";
            case "ttf" -> "font/ttf";
            case "otf" -> "font/otf";
            default -> null;
        };
    }

    /**
     * Builds a warning prefix such as "dark.theme:12".
     */
    private static String where(Located located) {
        return located.file().id() + ".theme:" + located.line();
    }
}
