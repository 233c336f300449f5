/*
 * Prints the added labels as a 1-based menu, reads one answer and runs the matching action, whose
 * Boolean becomes the result. Labels and actions share indices because add appends to both.
 */
package com.evlemex.cliterminal.utils.interactive;

import com.evlemex.cli.Reader;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Lets the user pick one of several actions and runs it.
 */
public class InteractiveChooser {
    private final Reader reader;
    private final PrintWriter out;
    private final List<String> labels = new ArrayList<>();
    private final List<Supplier<Boolean>> actions = new ArrayList<>();

    public InteractiveChooser(Reader reader, PrintWriter out) {
        this.reader = reader;
        this.out = out;
    }

    public void add(String label, Supplier<Boolean> action) {
        labels.add(label);
        actions.add(action);
    }

    /**
     * The action's result; false when nothing valid was chosen.
     */
    public boolean chooseAndExecute(String question) {
        for (int i = 0; i < labels.size(); i++) {
            out.println((i + 1) + ") " + labels.get(i));
        }
        out.print(question + " ");
        out.flush();
        String line = reader.readLine();
        try {
            // Answer 2 runs the second action; 0, a number past the end, text or the end of input
            // fall into the catch.
            return actions.get(Integer.parseInt(line == null ? "" : line.trim()) - 1).get();
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            out.println("Nothing chosen!");
            return false;
        }
    }
}
