/*
 * Exercises the CLI layer: a CliTerminal reached over a socket, the log commands from
 * CliLogControlHelper run through CliCommandHandle, custom CliHelper commands, and
 * ListOfQuestionsHelper prompts. Most tests drive commands through TestSupport.cli with scripted
 * answers and compare the printed text exactly, so any change in a command's wording breaks these
 * assertions. The log tests change real logback levels and then revert them, so later tests see
 * the parent levels again.
 */
package com.evlemex.cli;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.evlemex.cliterminal.CliTerminal;
import com.evlemex.cliterminal.utils.CliHelper;
import com.evlemex.cliterminal.utils.interactive.ListOfQuestionsHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static com.evlemex.TestSupport.cli;
import static com.evlemex.TestSupport.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CliTest {

    /**
     * A handle with only the default log control commands registered.
     */
    private CliCommandHandle logHandle() {
        CliCommandHandle handle = new CliCommandHandle();
        handle.addCommands(new CliLogControlHelper().getDefaultLoggControl().getCommands());
        return handle;
    }

    @Test
    void terminalRunsCommandsOnTheNextFreePortUntilExit() throws Exception {
        int port = freePort();
        // Holding the chosen port open forces the terminal to move up; with three increases
        // allowed, the test expects it on port + 1.
        try (ServerSocket taken = new ServerSocket(port)) {
            CliTerminal terminal = new CliTerminal(port);
            terminal.setNumberOfPortIncreasesIfOccupied(3);
            terminal.getCliHandle().addCommands(new CliLogControlHelper().getDefaultLoggControl().getCommands());
            terminal.start();
            try (Socket socket = new Socket("localhost", port + 1)) {
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Skips the greeting line before sending help.
                in.readLine();
                out.println("help");
                // Only the first line of the help output is checked, so it must be the log packet
                // entry.
                assertTrue(in.readLine().contains("log packet <level> <packet> : Set log level on packet"));
                out.println("exit");
                // Reading until end of stream waits for exit to close the connection; if the
                // session never closed, the test would block here.
                while (in.readLine() != null) {
                    // the session ends
                }
            }
        }
    }

    @Test
    void logPacketSetsShowsAndRevertsALevel() {
        CliCommandHandle handle = logHandle();
        Logger logger = (Logger) LoggerFactory.getLogger("cli.test.packet");
        // The expected text shows that quotes and spaces around the level are stripped and the
        // level is upper-cased, and "from null" shows the logger had no level of its own before.
        assertEquals("Set level DEBUG for cli.test.packet from null\n", cli(handle, "log packet \" debug \" cli.test.packet"));
        assertEquals(Level.DEBUG, logger.getLevel());
        // showChanged is expected to list the new level next to the level the logger inherited
        // before the change, INFO here.
        assertTrue(cli(handle, "log showChanged").contains("cli.test.packet changed to DEBUG from effective INFO"));
        assertTrue(cli(handle, "log revertChanged").contains("cli.test.packet reverted to use parents log level!"));
        // After reverting, the level is null again, so the logger inherits from its parents.
        assertNull(logger.getLevel());
        assertEquals("No custom log levels set\n", cli(handle, "log showChanged"));
    }

    @Test
    void badLevelUnknownCommandAndWrongArgsAreReported() {
        CliCommandHandle handle = logHandle();
        // An unknown level name is rejected, and the logger keeps no level of its own.
        assertEquals("Invalid level args[2]\n", cli(handle, "log packet loud cli.test.bad"));
        assertNull(((Logger) LoggerFactory.getLogger("cli.test.bad")).getLevel());
        assertTrue(cli(handle, "log nothing").startsWith("Unknown command log nothing"));
        // Giving one argument where two are required prints the given count together with the
        // usage.
        assertTrue(cli(handle, "log packet debug").contains("Wrong number of arguments (1). Usage:\nlog packet <level> <packet>"));
    }

    @Test
    void chooseSetsTheChosenLevelAndABlankAnswerChangesNothing() {
        CliCommandHandle handle = logHandle();
        Logger logger = (Logger) LoggerFactory.getLogger("cli.test.choose");
        List<ch.qos.logback.classic.Logger> loggers = logger.getLoggerContext().getLoggerList();
        // The choose menu is expected to number loggers from 1 in the context's list order, hence
        // the index plus one.
        String number = String.valueOf(loggers.indexOf(logger) + 1);
        // The blank second answer leaves the level unchanged, as the next assertion checks.
        assertTrue(cli(handle, "log choose", number, "").contains("To which level"));
        assertNull(logger.getLevel());
        // Answer 2 in the level menu selects DEBUG.
        assertTrue(cli(handle, "log choose", number, "2").contains("Set DEBUG on the following loggers"));
        assertEquals(Level.DEBUG, logger.getLevel());
        assertTrue(cli(handle, "log choose", "x").contains("Not a valid choice: x"));
        // Reverting keeps this test's level from leaking into other tests.
        cli(handle, "log revertChanged");
    }

    @Test
    void aThrowingCommandIsReportedAndQuotesKeepSpaces() {
        CliHelper helper = new CliHelper("test");
        // echo takes exactly two arguments and joins them with |.
        helper.add("echo", 2, (Function<List, String>) args -> args.get(0) + "|" + args.get(1), Arrays.asList("a", "b", "Echo"));
        helper.add("fail", () -> {
            throw new IllegalStateException("broken");
        }, "Fails");
        CliCommandHandle handle = new CliCommandHandle();
        handle.addCommands(helper.getCommands());
        // The quoted My site arrives as one argument with its space kept.
        assertEquals("My site|x", cli(handle, "test echo \"My site\" x"));
        // An exception thrown by a command is printed as Command failed with its toString instead
        // of escaping from handle.
        assertEquals("Command failed: java.lang.IllegalStateException: broken\n", cli(handle, "test fail"));
    }

    @Test
    void questionsTakeSuggestionsDefaultsAndNumbersOnlyWhereAsked() {
        // Answers in order: 2 picks the second Host suggestion, blank takes Name's default first,
        // eighty is rejected for Port and asked again, 8080 is accepted, and y confirms.
        Deque<String> answers = new ArrayDeque<>(Arrays.asList("2", "", "eighty", "8080", "y"));
        ListOfQuestionsHelper questions = new ListOfQuestionsHelper(new PrintWriter(new StringWriter()), answers::poll);
        questions.addWithSuggestion("Host", "localhost", "127.0.0.1");
        questions.addWithSuggestion("Name", "help", true, "first");
        questions.addIntegerWithSuggestion("Port", 80);
        questions.setAddConfirmationInTheEnd(true);
        // Only the three answers are returned; the confirmation is not part of the list.
        assertEquals(Arrays.asList("127.0.0.1", "first", "8080"), questions.ask());
        assertTrue(questions.isOk());

        // The answer cancel at the Port question stops the questions, and ask then leaves isOk
        // false.
        Deque<String> cancelled = new ArrayDeque<>(Arrays.asList("localhost", "cancel"));
        ListOfQuestionsHelper cancelledQuestions = new ListOfQuestionsHelper(new PrintWriter(new StringWriter()), cancelled::poll);
        cancelledQuestions.addWithSuggestion("Host", "localhost");
        cancelledQuestions.addIntegerWithSuggestion("Port", 80);
        cancelledQuestions.ask();
        assertFalse(cancelledQuestions.isOk());
    }
}
