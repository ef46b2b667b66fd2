/*
 * Gives the build's revision, dirty flag and build time, plus a release label built from the
 * project version. `load` reads the bundled `build-info.properties` resource and falls back to the
 * `.git` folder for the revision. `current` caches the result of `load` in a static field. Missing
 * or placeholder values are filtered by `known`, and the display methods turn an empty value into
 * "unbekannt".
 */
package de.dn.synapse.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.Properties;

/**
 * Woraus dieses Synapse gebaut ist.
 *
 * <p>Revision und Zeitpunkt stehen in der Ressource {@code build-info.properties}; fehlt die
 * Revision dort, wird sie aus {@code .git/HEAD} gelesen. Ist beides nicht zu finden, lautet
 * die Antwort "unbekannt".
 */
public record BuildInfo(String commit, boolean dirty, Optional<Instant> time)
{
    /**
     * The display form uses the machine's default time zone, while `releaseVersion` always formats
     * in UTC.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter
            .ofPattern("dd.MM.yyyy 'um' HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * This field is set lazily by `current()`, and `volatile` makes a finished `BuildInfo` visible
     * to other threads.
     */
    private static volatile BuildInfo current;

    /** Revision und Zeitpunkt – gelesen, sobald gebraucht. */
    public static BuildInfo current()
    {
        // There is no lock, so two threads arriving together may both run `load`. Each assigns its
        // own result, and later reads keep whichever was written last.
        BuildInfo info = current;
        if (info == null)
        {
            info = load();
            current = info;
        }
        return info;
    }

    static BuildInfo load()
    {
        // A missing resource leaves `properties` empty rather than failing, so every value below
        // falls back to its default.
        Properties properties = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream("/de/dn/synapse/build-info.properties"))
        {
            if (in != null)
            {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        catch (IOException ignored)
        {
        }
        // The first known value wins: `commit`, then `ciCommit`, then the git folder lookup. If
        // none is found, the revision is the empty string.
        String commit = known(properties.getProperty("commit"))
                .or(() -> known(properties.getProperty("ciCommit")))
                .or(BuildInfo::fromGitFolder)
                .orElse("");
        // Any known value except "0" or a case-insensitive "false" counts as dirty. For example
        // "1", "true" and "yes" all give true, and an absent value gives false.
        boolean dirty = known(properties.getProperty("dirty"))
                .map(value -> !value.equals("0") && !value.equalsIgnoreCase("false"))
                .orElse(false);
        // The time must be an ISO-8601 instant that `Instant.parse` accepts. Text that does not
        // parse yields no time instead of an exception.
        Optional<Instant> time = known(properties.getProperty("time"))
                .flatMap(value ->
                {
                    try
                    {
                        return Optional.of(Instant.parse(value));
                    }
                    catch (DateTimeParseException e)
                    {
                        return Optional.empty();
                    }
                });
        return new BuildInfo(commit, dirty, time);
    }

    /**
     * Die Release-Kennung aus Projektversion und Bauzeitpunkt (UTC) in der Form
     * {@code <version>-yyyyMMdd.HHmmss}; leer, wenn eines davon fehlt.
     */
    public static String releaseVersion()
    {
        // This reads the resource again instead of using the cached `BuildInfo`, because the
        // version is not one of the record's fields.
        Properties properties = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream("/de/dn/synapse/build-info.properties"))
        {
            if (in != null)
            {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        }
        catch (IOException e)
        {
            // Unlike `load`, a read error here gives up at once with an empty label.
            return "";
        }
        return releaseVersion(properties.getProperty("version"), properties.getProperty("time"));
    }

    static String releaseVersion(String version, String time)
    {
        // A trailing "-SNAPSHOT" is removed, so "2.1-SNAPSHOT" becomes "2.1". A version such as
        // "2.1-SNAPSHOT-rc" stays as it is.
        Optional<String> base = known(version).map(v -> v.replaceFirst("-SNAPSHOT$", ""));
        Optional<Instant> built = known(time).flatMap(value ->
        {
            try
            {
                return Optional.of(Instant.parse(value));
            }
            catch (DateTimeParseException e)
            {
                return Optional.empty();
            }
        });
        if (base.isEmpty() || built.isEmpty())
        {
            return "";
        }
        // The result is the base, a dash, and the build time in UTC as yyyyMMdd.HHmmss. For
        // example, a build made at 14:05:09 UTC ends in ".140509".
        return base.get() + "-"
                + DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss").withZone(ZoneId.of("UTC")).format(built.get());
    }

    /** Die gewohnte Kurzform, wenn es eine Revision gibt. */
    public String shortCommit()
    {
        // Only the first ten characters are kept. A shorter revision is shown whole, and an empty
        // one is shown as "unbekannt".
        return commit.isEmpty() ? "unbekannt" : commit.substring(0, Math.min(10, commit.length()));
    }

    /** Wann gebaut wurde, fertig zum Anzeigen. */
    public String shownTime()
    {
        return time.map(SHOWN::format).orElse("unbekannt");
    }

    private static Optional<String> known(String value)
    {
        // Unsubstituted placeholders such as "${commit}" are treated as absent, the same as null
        // or blank. Surviving values are stripped of surrounding whitespace.
        return value == null || value.isBlank() || value.startsWith("${") ? Optional.empty()
                : Optional.of(value.strip());
    }

    /**
     * Liest .git/HEAD samt der Branch-Datei, auf die es zeigt. Gesucht wird im
     * Arbeitsverzeichnis und bis zu drei Ordnern darüber.
     */
    private static Optional<String> fromGitFolder()
    {
        Path dir = Path.of("").toAbsolutePath();
        // This checks the working directory and at most three parents, four folders in total. It
        // stops earlier when `getParent()` returns null at the filesystem root.
        for (int i = 0; i < 4 && dir != null; i++, dir = dir.getParent())
        {
            Path head = dir.resolve(".git").resolve("HEAD");
            if(Files.isRegularFile(head))
            {
                try
                {
                    String ref = Files.readString(head).strip();
                    // A HEAD without the "ref: " prefix holds the revision itself, so it is
                    // returned directly.
                    if (!ref.startsWith("ref: "))
                    {
                        return Optional.of(ref);
                    }
                    // The ref is resolved inside `.git`, so "ref: refs/heads/main" reads
                    // `.git/refs/heads/main`.
                    Path target = dir.resolve(".git").resolve(ref.substring("ref: ".length()));
                    if (!Files.isRegularFile(target))
                    {
                        // If the branch file is missing, the search moves on to the next parent
                        // folder instead of ending.
                        continue;
                    }
                    return Optional.of(Files.readString(target).strip());
                }
                catch (IOException e)
                {
                    // A read error ends the whole lookup, and no higher folder is tried.
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }
}
