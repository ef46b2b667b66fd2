/*
 * Turns the body of an ask block into questions with optional answer choices, then formats the
 * user's answers into one reply text. The method answer pairs each question with the answer at the
 * same index of the list that parse produced.
 */
package de.dn.synapse.dev;

import java.util.ArrayList;
import java.util.List;

/**
 * Die Rückfragen eines Agenten ({@code <ask>} in {@link DevAgent}): mehrere Fragen durch eine
 * Leerzeile getrennt, eine Zeile mit "- " davor ist eine Antwortmöglichkeit der Frage davor.
 * Baut aus den Antworten des Benutzers die eine Nachricht an den Agenten.
 */
public final class AgentQuestions {

    /** Eine Frage mit ihren vorgeschlagenen Antworten (womöglich keinen). */
    public record Question(String text, List<String> options) {
    }

    private AgentQuestions() {
    }

    /** Zerlegt den Text zwischen {@code <ask>} und {@code </ask>}; leerer Text ergibt keine Frage. */
    public static List<Question> parse(String askBody) {
        List<Question> questions = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        List<String> options = new ArrayList<>();
        // Windows line endings are normalised, and null counts as empty text.
        String body = askBody == null ? "" : askBody.replace("\r\n", "\n");
        // Two extra line breaks guarantee a closing blank line, so the last question is flushed
        // inside the loop; the limit -1 keeps trailing empty pieces.
        for (String line : (body + "\n\n").split("\n", -1)) {
            String trimmed = line.strip();
            // Eine Leerzeile schließt die Frage ab, ebenso ein Fragetext nach Antwortmöglichkeiten.
            if (trimmed.isEmpty() || !trimmed.startsWith("- ") && !options.isEmpty()) {
                // Options with no question text before them still make a question, with empty
                // text.
                if (text.length() > 0 || !options.isEmpty()) {
                    questions.add(new Question(text.toString(), List.copyOf(options)));
                }
                text.setLength(0);
                options.clear();
            }
            if (trimmed.isEmpty()) {
                continue;
            } else if (trimmed.startsWith("- ")) {
                String option = trimmed.substring(2).strip();
                if (!option.isEmpty()) options.add(option);
            } else {
                // Mehrzeilige Fragetexte bleiben mehrzeilig.
                if (text.length() > 0) text.append('\n');
                text.append(trimmed);
            }
        }
        return questions;
    }

    /**
     * Die Antwort an den Agenten: jede Frage mit der Antwort an derselben Stelle; eine leere
     * oder fehlende Antwort wird als "(keine Antwort)" genannt.
     */
    public static String answer(List<Question> questions, List<String> answers) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < questions.size(); i++) {
            // A missing answer (the list is shorter than the questions), a null answer and a blank
            // answer all become "(keine Antwort)"; answers beyond the last question are ignored.
            String given = i < answers.size() && answers.get(i) != null ? answers.get(i).strip() : "";
            // A blank line separates question blocks, with none before the first; with no
            // questions the result is an empty string.
            if (out.length() > 0) out.append("\n\n");
            out.append("Frage: ").append(questions.get(i).text()).append('\n')
                    .append("Antwort: ").append(given.isEmpty() ? "(keine Antwort)" : given);
        }
        return out.toString();
    }
}
