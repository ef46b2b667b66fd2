package de.dn.synapse.search;

import de.dn.jsd.api.session.Screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The desktop-wide search. Providers answer a query with results; the shell merely renders
 * whatever comes back, so third parties contribute sources without the UI knowing them.
 *
 * <p>Matching is fold-aware: accents and case are folded away ({@code Rosé} is found by
 * {@code rose}) and {@code ß} folds to {@code ss}. Ranking is exact over prefix over contains at
 * a word start over all query words over contains mid-word over loose subsequence, and matches in
 * the first text (the title) outrank those in later ones (paths, details). Matching and ranking
 * live here, not in the providers - every provider gets the scoring for free.
 */
public final class Search {

    /** One thing that can be opened: whatever a provider found for the query. */
    public record Result(String id, String title, String subtitle, String icon, String group, int score,
            Consumer<Screen> action) {
    }

    /**
     * A source of results. Implementations should stay cheap; a provider that throws is skipped,
     * not fatal.
     */
    public interface Provider {

        /** The group header, for example {@code Apps} or {@code Code}. */
        String group();

        void search(Query query, Consumer<Result> results);
    }

    /** The search term in both the shown and the folded shape. */
    public static final class Query {

        private final String text;
        private final String folded;

        public Query(String text) {
            // A null query behaves like the empty one.
            this.text = text == null ? "" : text.strip();
            this.folded = fold(this.text);
        }

        /** The term as typed. */
        public String text() {
            return text;
        }

        /** True for the empty query, which calls for listing rather than matching. */
        public boolean isBlank() {
            return text.isEmpty();
        }

        /** The score of the best match among {@code texts} - 0 when nothing matches at all. */
        public int score(String... texts) {
            if (folded.isEmpty()) {
                return 1; // browse mode: everything is in, the configured order ranks
            }
            int best = 0;
            for (int position = 0; position < texts.length; position++) {
                if (texts[position] == null || texts[position].isEmpty()) {
                    continue;
                }
                int score = scoreOne(fold(texts[position]));
                if (position > 0) {
                    // Integer arithmetic: 120 becomes 80, 100 becomes 66, 75 becomes 50.
                    score = score * 2 / 3; // a match in the second line is worth a look, not a title
                }
                best = Math.max(best, score);
            }
            return best;
        }

        private int scoreOne(String candidate) {
            if (candidate.equals(folded)) {
                return 120;
            }
            if (candidate.startsWith(folded)) {
                // Range 80 to 99: ros against rose gives 99, against a candidate 20 or more
                // letters longer gives 80. A prefix hit always lands between exact and word-start
                // hits.
                return 100 - Math.min(20, candidate.length() - folded.length());
            }
            int at = candidate.indexOf(folded);
            // A hit at index 0 was already caught as a prefix; a negative index means no
            // contiguous hit.
            if (at > 0) {
                // A hit at a word start reads better than one in the middle of a word
                char before = candidate.charAt(at - 1);
                return Character.isLetterOrDigit(before) ? 45 : 75;
            }
            // Every query word starts some word of the candidate, in any order: "canvas acc" hits
            // "Canvas account"
            String[] words = folded.split("\\s+");
            if (words.length > 1) {
                boolean all = true;
                for (String word : words) {
                    // A word counts when it starts the candidate or follows a space or a hyphen.
                    if (!candidate.startsWith(word) && !candidate.contains(" " + word)
                            && !candidate.contains("-" + word)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    return 60;
                }
            }
            // The loosest net - only for real words, everything shorter drowns in random hits
            if (folded.length() >= 3) {
                int position = 0;
                for (char letter : folded.toCharArray()) {
                    // Letters must appear in order, gaps allowed: cnv scores 20 against canvas.
                    position = candidate.indexOf(letter, position);
                    if (position < 0) {
                        return 0;
                    }
                    position++;
                }
                return 20;
            }
            return 0;
        }
    }

    /** Accents off, lowercase, ß as ss. */
    public static String fold(String text) {
        // Lowercasing uses the root locale so the fold does not depend on the machine language.
        // NFD splits é into e plus a combining mark, which the next line removes.
        String decomposed = java.text.Normalizer
                .normalize(text.toLowerCase(java.util.Locale.ROOT), java.text.Normalizer.Form.NFD);
        // Straße folds to strasse, Rosé to rose.
        return decomposed.replaceAll("\\p{M}+", "").replace("ß", "ss");
    }

    private final List<Provider> providers = new ArrayList<>();

    public Search add(Provider provider) {
        providers.add(provider);
        return this;
    }

    /**
     * Runs all providers and returns grouped results, best match first per group (empty query:
     * providers in registration order). At most {@code perGroup} survive per provider and
     * {@code limit} in total - the renderer lays out what it gets.
     */
    public List<Result> run(String text, int perGroup, int limit) {
        Query query = new Query(text);
        Map<String, List<Result>> groups = new LinkedHashMap<>();
        for (Provider provider : providers) {
            List<Result> found = new ArrayList<>();
            try {
                provider.search(query, result -> {
                    if (result.score() > 0) {
                        // Rebuilt with the provider's own group, so a result cannot place itself
                        // in another group. Results scoring 0 or less are dropped.
                        found.add(new Result(result.id(), result.title(), result.subtitle(), result.icon(),
                                provider.group(), result.score(), result.action()));
                    }
                });
            } catch (RuntimeException problem) {
                // Only RuntimeException is caught, and whatever the provider emitted before
                // throwing is discarded along with it.
                continue; // one broken source must not darken the whole search
            }
            // List.sort is stable: equal scores keep the order the provider emitted them in.
            found.sort(Comparator.comparingInt(Result::score).reversed());
            if (!found.isEmpty()) {
                // Providers sharing a group name merge into one list in registration order, each
                // adding up to perGroup. The merged list is not re-sorted.
                groups.computeIfAbsent(provider.group(), key -> new ArrayList<>())
                        .addAll(found.subList(0, Math.min(perGroup, found.size())));
            }
        }
        // With a search, the strongest group leads: precise results sit on top, not behind ten
        // weak hits. Without one, the registration order is the right one
        List<List<Result>> ordered = new ArrayList<>(groups.values());
        if (!query.isBlank()) {
            // get(0) cannot fail, since only non-empty lists enter groups. The sort is stable, so
            // tied groups keep registration order.
            ordered.sort(Comparator.comparingInt((List<Result> list) -> list.get(0).score()).reversed());
        }
        List<Result> all = new ArrayList<>();
        for (List<Result> list : ordered) {
            for (Result result : list) {
                // The limit may cut a group partway.
                if (all.size() < limit) {
                    all.add(result);
                }
            }
        }
        return all;
    }
}
