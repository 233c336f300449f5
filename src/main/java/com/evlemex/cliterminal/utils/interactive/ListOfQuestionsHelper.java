/*
 * Collects questions with optional help text and suggestions; ask then puts them to the user in
 * the order added and returns the answers in that order. Each answer may be typed or picked by a
 * suggestion's number, may fall back to the first suggestion on an empty line, and is checked as
 * an integer for integer questions. A cancelled run still returns the answers given so far, so
 * callers must check isOk. ask resets ok first and sets it only after every question is answered
 * and, when setAddConfirmationInTheEnd is on, the summary is confirmed with yes.
 */
package com.evlemex.cliterminal.utils.interactive;

import com.evlemex.cli.Reader;
import com.evlemex.cliterminal.utils.ReadHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks a list of questions in order. A suggestion is taken by its number or typed; "cancel" or the
 * end of the input stops the questions.
 */
public class ListOfQuestionsHelper {
    private final PrintWriter out;
    private final Reader reader;
    private final List<Question> questions = new ArrayList<>();
    /**
     * When true, ask prints each question with its answer and needs a yes before ok is set.
     */
    private boolean addConfirmationInTheEnd;
    /**
     * Result of the last ask; false until an ask completes.
     */
    private boolean ok;

    public ListOfQuestionsHelper(PrintWriter out, Reader reader) {
        this.out = out;
        this.reader = reader;
    }

    public void addWithSuggestion(String question, String... suggestions) {
        questions.add(new Question(question, null, Arrays.asList(suggestions), false, false));
    }

    public void addWithSuggestion(String question, String help, List<String> suggestions) {
        questions.add(new Question(question, help, suggestions, false, false));
    }

    /**
     * With firstIsDefault, an empty line answers the first suggestion.
     */
    public void addWithSuggestion(String question, String help, boolean firstIsDefault, String... suggestions) {
        questions.add(new Question(question, help, Arrays.asList(suggestions), false, firstIsDefault));
    }

    public void addIntegerWithSuggestion(String question, Integer... suggestions) {
        // Integer suggestions are stored as text, and a null Integer becomes the text null.
        questions.add(new Question(question, null, toStrings(suggestions), true, false));
    }

    public void addIntegerWithSuggestion(String question, String help, boolean firstIsDefault, Integer... suggestions) {
        questions.add(new Question(question, help, toStrings(suggestions), true, firstIsDefault));
    }

    public void add(String question, boolean firstIsDefault, String help) {
        // No suggestions, so firstIsDefault has no effect here, and an empty line is a valid empty
        // answer.
        questions.add(new Question(question, help, List.of(), false, firstIsDefault));
    }

    public void setAddConfirmationInTheEnd(boolean addConfirmationInTheEnd) {
        this.addConfirmationInTheEnd = addConfirmationInTheEnd;
    }

    /**
     * The answers in the order of the questions; isOk tells whether all were answered and
     * confirmed.
     */
    public List<String> ask() {
        ok = false;
        List<String> answers = new ArrayList<>();
        out.println("(Type cancel to stop)");
        for (Question question : questions) {
            String answer = ask(question);
            // Cancel or the end of input: the partial answers are returned, and ok stays false.
            if (answer == null) {
                return answers;
            }
            answers.add(answer);
        }
        if (addConfirmationInTheEnd) {
            for (int i = 0; i < questions.size(); i++) {
                out.println(questions.get(i).text + " " + answers.get(i));
            }
            // No, cancel and the end of input all leave ok false.
            ok = new ReadHelper(reader, out).askForYesNoCancel("Is this correct?").orElse(false);
        } else {
            ok = true;
        }
        return answers;
    }

    private String ask(Question question) {
        while (true) {
            // Help and suggestions are printed again on every retry.
            if (question.help != null) {
                out.println(question.help);
            }
            for (int i = 0; i < question.suggestions.size(); i++) {
                out.println("  " + (i + 1) + ") " + question.suggestions.get(i));
            }
            out.print(question.text + ": ");
            out.flush();
            String line = reader.readLine();
            if (line == null || line.trim().equalsIgnoreCase("cancel")) {
                return null;
            }
            String answer = line.trim();
            if (answer.isEmpty() && question.firstIsDefault && !question.suggestions.isEmpty()) {
                answer = question.suggestions.get(0);
            }
            // Applied after the default, so a typed number in range turns into that suggestion.
            answer = suggestionByNumber(question, answer);
            if (!question.integer) {
                return answer;
            }
            try {
                // Re-formats the integer, so 007 becomes 7; a non-number asks the question again.
                return String.valueOf(Integer.parseInt(answer));
            } catch (NumberFormatException e) {
                out.println("Not a number: " + answer);
            }
        }
    }

    private String suggestionByNumber(Question question, String answer) {
        try {
            int number = Integer.parseInt(answer);
            // With suggestions 8080 and 9090, the answer 2 gives 9090, while 3 stays 3 because
            // there is no third suggestion.
            if (number >= 1 && number <= question.suggestions.size()) {
                return question.suggestions.get(number - 1);
            }
        } catch (NumberFormatException e) {
            // typed, not chosen
        }
        return answer;
    }

    private static List<String> toStrings(Integer... values) {
        List<String> list = new ArrayList<>();
        for (Integer value : values) {
            list.add(String.valueOf(value));
        }
        return list;
    }

    public boolean isOk() {
        return ok;
    }

    private static class Question {
        final String text;
        final String help;
        final List<String> suggestions;
        final boolean integer;
        final boolean firstIsDefault;

        Question(String text, String help, List<String> suggestions, boolean integer, boolean firstIsDefault) {
            this.text = text;
            this.help = help;
            this.suggestions = suggestions;
            this.integer = integer;
            this.firstIsDefault = firstIsDefault;
        }
    }
}
