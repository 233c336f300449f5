package com.evlemex.cliterminal.utils;

import com.evlemex.cli.Reader;

import java.io.PrintWriter;
import java.util.Optional;

/**
 * Asks the user simple questions.
 */
public class ReadHelper {
    private final Reader reader;
    private final PrintWriter out;

    public ReadHelper(Reader reader, PrintWriter out) {
        this.reader = reader;
        this.out = out;
    }

    /**
     * True for yes, false for no, empty for cancel or the end of the input.
     */
    public Optional<Boolean> askForYesNoCancel(String question) {
        while (true) {
            out.print(question + " (y)es/(n)o/(c)ancel: ");
            out.flush();
            String line = reader.readLine();
            if (line == null) {
                return Optional.empty();
            }
            switch (line.trim().toLowerCase()) {
                case "y":
                case "yes":
                    return Optional.of(true);
                case "n":
                case "no":
                    return Optional.of(false);
                case "c":
                case "cancel":
                    return Optional.empty();
                default:
                    out.println("Answer y, n or c!");
            }
        }
    }

    /**
     * The typed text once the user confirmed it; empty on a blank line, a no or a cancel.
     */
    public Optional<String> getStringWithConfirmation(String question) {
        out.print(question + " ");
        out.flush();
        String line = reader.readLine();
        if (line == null || line.isBlank()) {
            return Optional.empty();
        }
        if (askForYesNoCancel("Use '" + line + "'?").orElse(false)) {
            return Optional.of(line);
        }
        return Optional.empty();
    }
}
