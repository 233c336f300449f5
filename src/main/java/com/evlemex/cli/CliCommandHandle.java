/*
 * Holds the commands of every registered module and runs one input line against them. handle
 * splits the line with split and answers "help" from the registered list. Otherwise it narrows the
 * commands first by module and name, then by exact argument count, so a module may register one
 * name several times with different counts. Mistakes in the line are written to the session's
 * writer, and a failing action is logged and reported instead of ending the session. The list may
 * grow through addCommands while sessions are handling lines.
 */
package com.evlemex.cli;

import com.evlemex.cliterminal.utils.CliCommand;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a line "module command [args]" on the command with that module, name and number of args.
 */
public class CliCommandHandle {
    private static final Logger logger = LoggerFactory.getLogger(CliCommandHandle.class);

    /**
     * A copy-on-write list, so addCommands from one thread and iteration by handle or printHelp on
     * session threads do not interfere.
     */
    private final List<CliCommand> commands = new CopyOnWriteArrayList<>();

    public void addCommands(List<CliCommand> newCommands) {
        commands.addAll(newCommands);
    }

    public void handle(String line, Reader reader, PrintWriter out) {
        List<String> tokens = split(line);
        if (tokens.isEmpty()) {
            return;
        }
        // Only the first word decides help, so "help link" also prints the full list.
        if (tokens.get(0).equals("help")) {
            printHelp(out);
        } else if (tokens.size() < 2) {
            out.println("Unknown command " + line + ". Type help to list the commands.");
        } else {
            // Everything after module and name is an argument: "link remove x" gives args [x],
            // which matches no remove command because it takes 0, so the usage lines are printed.
            List<String> args = tokens.subList(2, tokens.size());
            List<CliCommand> named = commands.stream()
                    .filter(c -> c.getModule().equals(tokens.get(0)) && c.getName().equals(tokens.get(1)))
                    .collect(Collectors.toList());
            CliCommand command = named.stream().filter(c -> c.getArgs() == args.size()).findFirst().orElse(null);
            if (named.isEmpty()) {
                out.println("Unknown command " + tokens.get(0) + " " + tokens.get(1) + ". Type help to list the commands.");
            } else if (command == null) {
                out.println("Wrong number of arguments (" + args.size() + "). Usage:");
                named.forEach(c -> out.println(usage(c)));
            } else {
                try {
                    // The action gets a view of the first two tokens and its own copy of the
                    // arguments.
                    command.getAction().execute(reader, out, tokens.subList(0, 2), new ArrayList<>(args));
                } catch (Exception e) {
                    logger.warn("Command {} failed", line, e);
                    out.println("Command failed: " + e);
                }
            }
        }
        // Actions may write with print, so every branch ends with a flush and no output stays
        // buffered.
        out.flush();
    }

    private void printHelp(PrintWriter out) {
        for (CliCommand command : commands) {
            out.println(usage(command) + " : " + command.getHelp());
        }
    }

    private String usage(CliCommand command) {
        StringBuilder builder = new StringBuilder(command.getModule()).append(" ").append(command.getName());
        for (int i = 0; i < command.getArgs(); i++) {
            // Arguments beyond the given names are shown by position: two args with names [host]
            // give "<host> <arg1>".
            builder.append(" <").append(i < command.getArgNames().size() ? command.getArgNames().get(i) : "arg" + i).append(">");
        }
        return builder.toString();
    }

    /**
     * Splits on spaces; double quotes keep spaces inside one token.
     */
    static List<String> split(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inToken = false;
        // Example: a "b c" d gives [a, b c, d]. Quote marks are dropped, and "" yields one empty
        // token because a quote starts a token. An unclosed quote keeps the rest of the line,
        // spaces included, in the last token.
        for (char c : line.trim().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inToken = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inToken) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
