/*
 * Fixes the plain-text format that AgentQuestions.parse reads. A question is one or more lines of
 * text, its options are the lines that follow starting with "- ", and a question ends at a blank
 * line or after its options. answer turns a list of questions and answers into Frage/Antwort
 * pairs.
 */
package de.dn.synapse.dev;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class AgentQuestionsTest {

    @Test
    void parsesQuestionsAndOptionsAsTheProtocolDescribes() {
        List<AgentQuestions.Question> questions = AgentQuestions.parse("""
                Welche Farbe soll der Hintergrund haben?
                - Blau
                - Grün

                Wie soll das Programm heißen?
                Kurz bitte.
                Soll es Töne machen?
                - ja
                - nein
                """);
        // The three unbroken lines of the second question are joined with newlines into one
        // question text, up to its first option line.
        assertEquals(List.of(
                new AgentQuestions.Question("Welche Farbe soll der Hintergrund haben?", List.of("Blau", "Grün")),
                new AgentQuestions.Question("Wie soll das Programm heißen?\nKurz bitte.\nSoll es Töne machen?",
                        List.of("ja", "nein"))), questions);
        // Input made only of whitespace yields no questions at all.
        assertEquals(List.of(), AgentQuestions.parse("  \n"));
    }

    @Test
    void optionsEndAQuestionEvenWithoutABlankLine() {
        List<AgentQuestions.Question> questions = AgentQuestions.parse("Eins?\n- a\nZwei?");
        assertEquals(2, questions.size());
        // The options of "Eins?" end that question, so "Zwei?" becomes a second question with an
        // empty option list.
        assertEquals(List.of(), questions.get(1).options());
    }

    @Test
    void answerPairsEachQuestionWithItsAnswer() {
        List<AgentQuestions.Question> questions = AgentQuestions.parse("Farbe?\n- Blau\n\nName?");
        // A blank answer is written as "(keine Antwort)", and the pairs are separated by an empty
        // line.
        assertEquals("Frage: Farbe?\nAntwort: Blau\n\nFrage: Name?\nAntwort: (keine Antwort)",
                AgentQuestions.answer(questions, List.of("Blau", "  ")));
    }
}
