/*
 * Builds CliCommand entries for one module name. Each add overload ends in a CliInteractive, and
 * getCommands hands back the live list for registration with the command handle.
 */
package com.evlemex.cliterminal.utils;

import com.evlemex.cliterminal.interfaces.CliInteractive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Collects the commands of one CLI module.
 */
public class CliHelper {
    private final String module;
    private final List<CliCommand> commands = new ArrayList<>();

    public CliHelper(String module) {
        this.module = module;
    }

    public void add(String name, Supplier<String> supplier, String help) {
        // Always zero arguments. The supplier's text is printed without a newline of its own.
        commands.add(new CliCommand(module, name, 0, Collections.emptyList(), help,
                (reader, writer, command, args) -> writer.print(supplier.get())));
    }

    /**
     * The last entry of argNamesThenHelp is the help text, the ones before it name the args.
     */
    public void add(String name, int args, Function<List, String> function, List<String> argNamesThenHelp) {
        add(name, args, (CliInteractive) (reader, writer, command, arguments) -> writer.print(function.apply(arguments)), argNamesThenHelp);
    }

    public void add(String name, int args, CliInteractive interactive, List<String> argNamesThenHelp) {
        // Example: [host, port, Connect] gives arg names [host, port] and help Connect. An empty
        // list gives no names and an empty help, since last is -1 and Math.max clamps the sublist
        // end to 0.
        int last = argNamesThenHelp.size() - 1;
        commands.add(new CliCommand(module, name, args, argNamesThenHelp.subList(0, Math.max(last, 0)),
                last >= 0 ? argNamesThenHelp.get(last) : "", interactive));
    }

    public List<CliCommand> getCommands() {
        return commands;
    }
}
