package de.dn.synapse.update;

import de.dn.synapse.kernel.Registry;

import java.time.Duration;
import java.time.LocalTime;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Was Synapse mit einem Update tut – je Wichtigkeit voreingestellt, vom Anwender änderbar. Alles
 * liegt im zentralen Register unter {@code system/update/…}.
 */
public final class UpdatePolicy {

    public static final String PREFIX = "system/update/";

    /** Was bei einem neuen Update zu tun ist. */
    public enum Mode {
        AUTOMATISCH("Automatisch installieren"),
        HERUNTERLADEN("Herunterladen, Installation von Hand"),
        MELDEN("Nur melden"),
        AUS("Ignorieren");

        private final String label;

        Mode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Wann automatisch installiert werden darf. */
    public enum Timing {
        SOFORT("Sofort"),
        LEERLAUF("Im Leerlauf"),
        ZEITFENSTER("Im Zeitfenster");

        private final String label;

        Timing(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Ein Satz Regeln für eine Wichtigkeitsstufe. */
    public record Rule(Mode mode, Timing timing, int maxDelayHours) {
    }

    /** Voreinstellung je Wichtigkeit. */
    static final Map<Importance, Rule> DEFAULTS = new EnumMap<>(Map.of(
            Importance.KRITISCH, new Rule(Mode.AUTOMATISCH, Timing.LEERLAUF, 24),
            Importance.WICHTIG, new Rule(Mode.AUTOMATISCH, Timing.LEERLAUF, 72),
            Importance.NORMAL, new Rule(Mode.AUTOMATISCH, Timing.ZEITFENSTER, 0),
            Importance.OPTIONAL, new Rule(Mode.MELDEN, Timing.ZEITFENSTER, 0)));

    private final Registry registry;

    public UpdatePolicy(Registry registry) {
        this.registry = registry;
    }

    public Rule rule(Importance importance) {
        Rule fallback = DEFAULTS.get(importance);
        String base = PREFIX + "policy/" + importance.key() + "/";
        // Each field falls back separately to DEFAULTS for this importance, so one unreadable
        // registry value does not discard the others.
        Mode mode = parse(Mode.class, registry.getString(base + "mode", ""), fallback.mode());
        Timing timing = parse(Timing.class, registry.getString(base + "timing", ""), fallback.timing());
        // Negative delays become 0, which means no deadline.
        int maxDelay = Math.max(0, registry.getInt(base + "maxDelayHours", fallback.maxDelayHours()));
        return new Rule(mode, timing, maxDelay);
    }

    public void rule(Importance importance, Rule rule) {
        String base = PREFIX + "policy/" + importance.key() + "/";
        registry.put(base + "mode", rule.mode().key());
        registry.put(base + "timing", rule.timing().key());
        registry.put(base + "maxDelayHours", rule.maxDelayHours());
    }

    /** Wie oft die Quelle geprüft wird, in Stunden. */
    public int checkHours() {
        return Math.max(0, registry.getInt(PREFIX + "checkHours", 6));
    }

    /** Der gewählte Kanal; Unsinn fällt zurück auf {@code stable}. */
    public String channel() {
        String raw = registry.getString(PREFIX + "channel", "stable").strip();
        // Only 1–32 lowercase letters, digits or hyphens pass, so the channel stays one path or
        // URL segment. Anything else means "stable".
        return raw.matches("[a-z0-9-]{1,32}") ? raw : "stable";
    }

    public int windowFrom() {
        return clampHour(registry.getInt(PREFIX + "windowFrom", 3));
    }

    public int windowTo() {
        return clampHour(registry.getInt(PREFIX + "windowTo", 5));
    }

    public Duration idleAfter() {
        // At least one minute.
        return Duration.ofMinutes(Math.max(1, registry.getInt(PREFIX + "idleMinutes", 15)));
    }

    /**
     * Liegt {@code time} im Zeitfenster? Über Mitternacht erlaubt (23–6 Uhr); gleiches Ab=Bis
     * bedeutet den ganzen Tag.
     */
    public boolean inWindow(LocalTime time) {
        int from = windowFrom();
        int to = windowTo();
        int now = time.getHour();
        if (from == to) return true;
        // Only the hour counts, and the end hour is excluded. Example: 3–5 allows 03:00–04:59;
        // 23–6 allows 23:00–05:59.
        return from < to ? now >= from && now < to : now >= from || now < to;
    }

    /**
     * Darf ein bekanntes Update jetzt automatisch übernommen werden? Ein aufgeschobener Fund darf
     * nur nicht länger als {@code maxDelay} bleiben – danach darf er unabhängig von Zeit und
     * Leerlauf installiert werden.
     */
    public boolean mayInstallNow(Importance importance, Duration deferredFor, LocalTime now, boolean idle) {
        Rule rule = rule(importance);
        if (rule.mode() != Mode.AUTOMATISCH) return false; // nur melden / herunterladen
        // The deadline check comes before timing, so an overdue update skips both the window and
        // the idle condition. A maxDelayHours of 0 never forces an install.
        if (rule.maxDelayHours() > 0 && deferredFor.compareTo(Duration.ofHours(rule.maxDelayHours())) >= 0) {
            return true; // zu lang zurückgestellt
        }
        return switch (rule.timing()) {
            case SOFORT -> true;
            case LEERLAUF -> idle;
            // Being inside the window is not enough; the machine must also be idle.
            case ZEITFENSTER -> inWindow(now) && idle;
        };
    }

    private static int clampHour(int hour) {
        return Math.max(0, Math.min(23, hour));
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String text, E fallback) {
        if (text == null || text.isBlank()) return fallback;
        try {
            return Enum.valueOf(type, text.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback; // unlesbares fällt zurück auf den Vorschlag, nicht auf «Sofort»
        }
    }
}
