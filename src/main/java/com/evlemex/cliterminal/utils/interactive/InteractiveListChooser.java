/*
 * Lets the user pick items from a list by their row numbers. askUserToChoose prints the list
 * through the formatter in numbered mode, which keeps the list's order so row numbers index the
 * list directly, then parses the answer. With single set, an answer with more than one
 * comma-separated part is refused.
 */
package com.evlemex.cliterminal.utils.interactive;

import com.evlemex.cli.Reader;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows a numbered table and lets the user pick rows by their numbers.
 */
public class InteractiveListChooser<T> {
    private final CliInfoFormatter<T> formatter;
    private final Reader reader;
    private final PrintWriter out;
    private final List<T> list;
    private final boolean single;

    public InteractiveListChooser(CliInfoFormatter<T> formatter, Reader reader, PrintWriter out, List<T> list) {
        this(formatter, reader, out, list, false);
    }

    public InteractiveListChooser(CliInfoFormatter<T> formatter, Reader reader, PrintWriter out, List<T> list, boolean single) {
        this.formatter = formatter;
        this.reader = reader;
        this.out = out;
        this.list = list;
        this.single = single;
    }

    /**
     * The chosen items; empty on a blank or bad answer.
     */
    public List<T> askUserToChoose(String question) {
        if (list.isEmpty()) {
            out.println("Nothing to choose from!");
            return Collections.emptyList();
        }
        out.print(formatter.toString(list, true, true));
        out.print(question + (single ? " (a number): " : " (numbers, comma separated): "));
        out.flush();
        String line = reader.readLine();
        if (line == null || line.isBlank()) {
            return Collections.emptyList();
        }
        // Example with three items: "1, 3" gives the first and third, "1,1" gives the first twice,
        // and one bad part such as "4" discards the whole answer. split ignores a trailing comma,
        // while a leading one yields an empty part that fails.
        String[] parts = line.split(",");
        if (single && parts.length > 1) {
            out.println("Choose only one!");
            return Collections.emptyList();
        }
        List<T> chosen = new ArrayList<>();
        for (String part : parts) {
            try {
                chosen.add(list.get(Integer.parseInt(part.trim()) - 1));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                out.println("Not a valid choice: " + part.trim());
                return Collections.emptyList();
            }
        }
        return chosen;
    }
}
