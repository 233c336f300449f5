package com.evlemex.cliterminal.interfaces;

import com.evlemex.cli.Reader;

import java.io.PrintWriter;
import java.util.List;

/**
 * A command that talks with the user: it reads from the reader and writes to the writer.
 */
public interface CliInteractive {
    void execute(Reader reader, PrintWriter printWriter, List<String> command, List<String> args);
}
