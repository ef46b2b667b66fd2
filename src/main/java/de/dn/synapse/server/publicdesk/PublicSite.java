package de.dn.synapse.server.publicdesk;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.ui.MarkdownHtml;
import de.dn.synapse.vfs.Vfs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The public face of a personal desk: a title, an "about me", legal pages and a portfolio, the
 * part that ordinary visitors see.
 *
 * <p>Everything lives in one folder of the virtual file system, {@value #FOLDER}: "über-mich.md",
 * "portfolio.json", the legal pages and the pictures. Visitors read it as the user "Besucher";
 * starter content and imports are written as "Einstellungen".
 */
public final class PublicSite {

    public static final String FOLDER = "/srv/www/public";
    public static final String ABOUT = "über-mich.md";
    public static final String PORTFOLIO = "portfolio.json";
    /** Upper bound for one served image: the page embeds it as a data URL, so it has to stay small. */
    static final long MAX_PICTURE = 3 << 20;

    private final Registry registry;
    private final Vfs vfs;

    public PublicSite(Registry registry, Vfs vfs) {
        this.registry = registry;
        // All reads go out as the visitor user; only starter content and imports switch to
        // "Einstellungen".
        this.vfs = vfs.as("Besucher");
    }

    /** Whether the public face is on at all. */
    public boolean enabled() {
        return registry.getBoolean("public/enabled", false);
    }

    /** The name to greet visitors with. */
    public String title() {
        return registry.getString("public/title", "Willkommen").trim();
    }

    /**
     * A link for visitors to reach you. Empty if unset or not a web address, so a stray typo
     * never becomes a dead button.
     */
    public Optional<String> website() {
        String raw = registry.getString("public/website", "").trim();
        return raw.matches("(?i)https?://[^\\s\"'<>]+") ? Optional.of(raw) : Optional.empty();
    }

    /** Which background to show on the public page, "synapse" unless set otherwise. */
    public String background() {
        return registry.getString("public/background", "synapse");
    }

    /**
     * The text a search engine shows under the title: the stored setting, or the opening
     * paragraphs of the "about me" page, cut to about 160 characters.
     */
    public String description() {
        String set = registry.getString("public/description", "").trim();
        if (!set.isEmpty()) {
            return set.replaceAll("\\s+", " ");
        }
        String about = about();
        // Normalised first so that files with Windows line ends still split into paragraphs below.
        about = about.replace("\r\n", "\n");
        StringBuilder text = new StringBuilder();
        // Paragraphs are separated by an empty line, and a line holding only spaces counts as
        // empty.
        for (String block : about.split("\n\\s*\n")) {
            if (block.isBlank() || block.trim().startsWith("#")) {
                continue; // headlines are not part of the description
            }
            text.append(MarkdownHtml.plain(block)).append(' ');
            // Stops collecting once 160 characters are reached, so a long page is not converted in
            // full.
            if (text.length() >= 160) {
                break;
            }
        }
        String plain = text.toString().trim();
        if (plain.length() <= 160) {
            // An "about me" page made only of headlines yields the title instead of an empty
            // description.
            return plain.isEmpty() ? title() : plain;
        }
        // Cuts at the last space at or before index 157, leaving room for " …". If that space sits
        // at index 80 or earlier, or there is none (-1), it cuts hard at 157. Example: with the
        // last such space at 150, the result is 150 characters plus " …".
        int cut = plain.lastIndexOf(' ', 157);
        return plain.substring(0, cut > 80 ? cut : 157) + " …";
    }

    /** The "about me" page as written in the file. A friendly placeholder if there is none yet. */
    public String about() {
        try {
            return vfs.readText(FOLDER + "/" + ABOUT, 256 * 1024);
        } catch (IOException e) {
            // Any read failure, not only a missing file, shows this placeholder.
            return "# " + title() + "\n\nHier steht bald mehr.";
        }
    }

    /** A legal page from the folder by file name, or empty if it is missing or blank. */
    public Optional<String> legal(String name) {
        try {
            String text = vfs.readText(FOLDER + "/" + name, 256 * 1024);
            if (text.isBlank()) {
                return Optional.empty();
            }
            // Named holes filled from the settings, so the retention periods stated on the page
            // stay true.
            return Optional.of(text.replace("{{kontaktanfragen.frist}}", ContactInbox.keepText(registry))
                    .replace("{{kontaktanfragen.ip-tage}}", ContactInbox.keepIpText(registry)));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** The file name of the imprint page. */
    public static final String IMPRINT = "impressum.md";

    /** The file name of the privacy policy page. */
    public static final String PRIVACY = "datenschutz.md";

    /** The bundled template for a legal page, or an empty text if there is none. */
    public static String template(String name) {
        // Every ".md" in the name is replaced, so "impressum.md" looks for
        // "/de/dn/synapse/publicdesk/impressum-vorlage.md".
        String resource = "/de/dn/synapse/publicdesk/" + name.replace(".md", "-vorlage.md");
        try (InputStream in = PublicSite.class.getResourceAsStream(resource)) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The passages still to be filled in, for the checklist in settings: text in square brackets
     * (3 to 80 characters, on one line) that is not followed by a link target.
     */
    public static List<String> placeholders(String text) {
        List<String> found = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\[([^\\]\\n]{3,80})\\](?!\\()").matcher(text);
        while (matcher.find()) {
            found.add(matcher.group(1));
        }
        return found;
    }

    /**
     * The owner's photo as a data URL, picked up by name: "foto.jpg", "foto.jpeg", "foto.png" or
     * "foto.webp" in this folder. Empty if there is none.
     */
    public Optional<String> photo() {
        // The first name that can be read wins, so a JPEG shadows a PNG of the same name.
        for (String candidate : List.of("foto.jpg", "foto.jpeg", "foto.png", "foto.webp")) {
            Optional<String> picture = picture(candidate);
            if (picture.isPresent()) {
                return picture;
            }
        }
        return Optional.empty();
    }

    /** A picture by name from this folder (portfolio pictures live in portfolio/), as a data URL. */
    public Optional<String> picture(String name) {
        // Allows at most one "portfolio/" prefix and then 1 to 120 characters without a slash or
        // backslash. ".." is refused anywhere in the name, so a read never leaves this folder.
        if (name == null || !name.matches("(portfolio/)?[^/\\\\]{1,120}") || name.contains("..")) {
            return Optional.empty();
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // The type comes only from the extension. Any other ending returns empty before the file
        // is read.
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".webp") ? "image/webp"
                : lower.endsWith(".gif") ? "image/gif"
                : lower.matches(".*\\.jpe?g") ? "image/jpeg" : null;
        if (type == null) {
            return Optional.empty();
        }
        try {
            // Capped at 3 MiB; Base64 grows that by 4/3, to about 4 MiB of text in the page.
            byte[] bytes = vfs.readBytes(FOLDER + "/" + name, MAX_PICTURE);
            return Optional.of("data:" + type + ";base64," + Base64.getEncoder().encodeToString(bytes));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** One portfolio entry. */
    public record Project(String name, String client, String description,
                          List<String> skills, int year, int months, List<String> images) {
    }

    /** The portfolio, newest first. Entries without a name are skipped; no file means an empty list. */
    public List<Project> projects() {
        String text;
        try {
            text = vfs.readText(FOLDER + "/" + PORTFOLIO, 4 << 20);
        } catch (IOException e) {
            return List.of();
        }
        return parseProjects(text);
    }

    static List<Project> parseProjects(String json) {
        List<Project> result = new ArrayList<>();
        Object parsed;
        try {
            // Malformed JSON gives an empty list, not an error; importPortfolio relies on that to
            // refuse a list it cannot read.
            parsed = Json.parse(json);
        } catch (RuntimeException e) {
            return result;
        }
        if (!(parsed instanceof List<?> list)) {
            return result;
        }
        for (Object entry : list) {
            // Entries that are not objects, or that lack a name, are dropped without a trace.
            if (!(entry instanceof Map<?, ?> map) || map.get("name") == null) {
                continue;
            }
            result.add(new Project(text(map.get("name")), text(map.get("client")),
                    text(map.get("description")), strings(map.get("skills")),
                    number(map.get("startedYear")), number(map.get("durationMonths")),
                    strings(map.get("images"))));
        }
        // List.sort is stable, so projects of the same year keep their file order. A missing year
        // counts as 0 and sorts last.
        result.sort((a, b) -> Integer.compare(b.year(), a.year()));
        return result;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).strip();
    }

    private static int number(Object value) {
        // A value that is not a JSON number, including a numeric string, gives 0. Fractions are
        // cut by intValue.
        return value instanceof Number n ? n.intValue() : 0;
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object entry : list) {
                // Accepts both ["Java"] and [{"name": "Java"}]; blank entries are dropped.
                Object name = entry instanceof Map<?, ?> map ? map.get("name") : entry;
                if (name != null && !String.valueOf(name).isBlank()) {
                    result.add(String.valueOf(name).strip());
                }
            }
        }
        return result;
    }

    /** Creates the folder with a page and an empty portfolio, as far as they do not exist yet. */
    public void createStarterContent() throws IOException {
        Vfs admin = vfs.as("Einstellungen");
        // Each piece is created only when missing; existing files are never overwritten.
        if (admin.stat(FOLDER).isEmpty()) {
            admin.mkdirs(FOLDER);
        }
        if (admin.stat(FOLDER + "/" + ABOUT).isEmpty()) {
            admin.writeText(FOLDER + "/" + ABOUT,
                    "# " + title() + "\n\n"
                            + "Ein paar Sätze über dich: wer du bist, was du machst, wofür man dich ansprechen kann.\n\n"
                            + "## Was ich anbiete\n\n- Erstens\n- Zweitens\n- Drittens\n\n"
                            + "Ein Foto dazu: foto.jpg in diesen Ordner legen.\n");
        }
        if (admin.stat(FOLDER + "/" + PORTFOLIO).isEmpty()) {
            admin.writeText(FOLDER + "/" + PORTFOLIO, "[]\n");
        }
    }

    /**
     * Pulls a portfolio from a web page: the {@code window.projects} list embedded in the page is
     * written as it is to {@value #PORTFOLIO}.
     *
     * @return how many projects were imported
     */
    public int importPortfolio(String url) throws IOException, InterruptedException {
        // The messages are German because they are shown to the user as they are.
        if (url == null || !url.trim().matches("(?i)https?://\\S+")) {
            throw new IOException("Eine Adresse mit http:// oder https:// angeben.");
        }
        HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(15)).build();
        var response = http.send(HttpRequest.newBuilder(URI.create(url.trim()))
                .timeout(Duration.ofSeconds(30)).header("User-Agent", "Synapse").GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // Redirects have already been followed here, so this is the status of the final page.
        if (response.statusCode() != 200) {
            throw new IOException("Die Seite antwortet mit HTTP " + response.statusCode() + ".");
        }
        String json = embeddedArray(response.body(), "window.projects")
                .orElseThrow(() -> new IOException("Auf der Seite steht keine Projektliste (window.projects = [...])."));
        // Parsed only to check the list. If it is empty or unreadable, the existing portfolio
        // stays untouched.
        List<Project> projects = parseProjects(json);
        if (projects.isEmpty()) {
            throw new IOException("Die Projektliste der Seite ist leer oder nicht lesbar.");
        }
        Vfs admin = vfs.as("Einstellungen");
        if (admin.stat(FOLDER).isEmpty()) {
            admin.mkdirs(FOLDER);
        }
        // The cut-out text is stored unchanged, so fields that Project does not read are kept in
        // the file.
        admin.writeText(FOLDER + "/" + PORTFOLIO, json + "\n");
        return projects.size();
    }

    /**
     * Cuts one JSON array out of a page: from the first bracket after the name to the matching
     * closing bracket, with brackets inside strings ignored. Json.parse does the actual reading.
     */
    static Optional<String> embeddedArray(String page, String name) {
        // Only the first occurrence of the name counts; the array is the first '[' after it.
        int at = page.indexOf(name);
        if (at < 0) {
            return Optional.empty();
        }
        int start = page.indexOf('[', at);
        if (start < 0) {
            return Optional.empty();
        }
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < page.length(); i++) {
            char c = page.charAt(i);
            if (inString) {
                // Skips the escaped character, so \" does not end the string and \\ is not read as
                // an escape.
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                if (--depth == 0) {
                    return Optional.of(page.substring(start, i + 1));
                }
            }
        }
        // A page that ends before the brackets balance gives empty.
        return Optional.empty();
    }
}
