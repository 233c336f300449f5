/*
 * Immutable description of one command. Module and name pick it, args is the exact argument count
 * it accepts, and argNames label those arguments in usage lines and may be shorter than args.
 * action runs the command with the session's reader and writer.
 */
package com.evlemex.cliterminal.utils;

import com.evlemex.cliterminal.interfaces.CliInteractive;

import java.util.List;

/**
 * One command of a module, picked by its name and number of args.
 */
public class CliCommand {
    private final String module;
    private final String name;
    private final int args;
    private final List<String> argNames;
    private final String help;
    private final CliInteractive action;

    public CliCommand(String module, String name, int args, List<String> argNames, String help, CliInteractive action) {
        this.module = module;
        this.name = name;
        this.args = args;
        this.argNames = argNames;
        this.help = help;
        this.action = action;
    }

    public String getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    public int getArgs() {
        return args;
    }

    public List<String> getArgNames() {
        return argNames;
    }

    public String getHelp() {
        return help;
    }

    public CliInteractive getAction() {
        return action;
    }
}
