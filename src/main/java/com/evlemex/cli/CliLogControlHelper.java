/*
 * Builds a "log" command group for a CLI whose subcommands list logback loggers, set a level on
 * one named logger or on several picked interactively, and then show or undo those changes. Both
 * ways of setting a level go through one method, which records each logger's explicit and
 * effective level in a shared concurrent map the first time that logger is touched. Showing reads
 * that map. Reverting restores each recorded explicit level and empties the map, so a later change
 * records afresh. The list and choose commands work only when the SLF4J factory is a logback
 * LoggerContext.
 */
package com.evlemex.cli;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.evlemex.cliterminal.utils.CliHelper;
import com.evlemex.cliterminal.utils.interactive.CliInfoFormatter;
import com.evlemex.cliterminal.utils.interactive.InteractiveListChooser;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

/**
 * Helper to show and change logback log levels from the CLI.
 *
 */
public class CliLogControlHelper {
    /**
     * Maps each logger changed from the CLI to its levels as they were before its first change;
     * later changes keep that first entry, so a revert returns to the state before any CLI change.
     */
    private ConcurrentHashMap<Logger, LevelWrapper> setLogChanges = new ConcurrentHashMap<>();

    public CliHelper getDefaultLoggControl() {
        CliHelper log = new CliHelper("log");
        // handleLogger reads the level name first and the logger name second, so "packet debug
        // com.evlemex" sets DEBUG on com.evlemex.
        log.add("packet", 2, this::handleLogger,
                Arrays.asList("level", "packet", "Set log level on packet"));
        log.add("showChanged", this::showChanged, "Show changed packet logs!");
        log.add("revertChanged", this::revertCustomLogging, "Revert the change packet logs!");
        log.add("showLogbackLoggers", 0, this::showLoggerAndLevel,
                Collections.singletonList("Show all logback loggers and level"));
        log.add("choose", 0, this::chooseLogger,
                Collections.singletonList("Revert the change packet logs!"));

        return log;
    }

    private void showLoggerAndLevel(Reader reader, PrintWriter printWriter, List<String> command, List<String> args) {
        ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        if (iLoggerFactory instanceof LoggerContext) {
            List<Logger> loggerList = ((LoggerContext) iLoggerFactory).getLoggerList();
            CliInfoFormatter<Logger> loggerFormatter = getLoggerFormatter();

            printWriter.println(loggerFormatter.toString(loggerList, true, false));
        } else
            printWriter.println("Not a logback logger backend!");

    }

    /**
     * Asks for one or more loggers, then a level, and applies the first chosen level to each
     * picked logger; an empty choice at either step ends with nothing changed.
     */
    private void chooseLogger(Reader reader, PrintWriter printWriter, List<String> command, List<String> args) {
        ILoggerFactory iLoggerFactory = LoggerFactory.getILoggerFactory();
        if (iLoggerFactory instanceof LoggerContext) {
            List<Logger> loggerList = ((LoggerContext) iLoggerFactory).getLoggerList();
            CliInfoFormatter<Logger> loggerFormatter = getLoggerFormatter();
            InteractiveListChooser<Logger> listChooser = new InteractiveListChooser<>(loggerFormatter, reader, printWriter, loggerList);
            List<Logger> loggers = listChooser.askUserToChoose("Which loggers do you want to change?");
            if (!loggers.isEmpty()) {
                InteractiveListChooser<Level> levelChooser = new InteractiveListChooser<>(getLevelFormatter(), reader, printWriter, getAllLevels(), true);
                List<Level> levels = levelChooser.askUserToChoose("To which level do you want to set?");
                if (!levels.isEmpty()) {
                    Level chosenLevel = levels.get(0);
                    printWriter.println("Set " + chosenLevel + " on the following loggers ");
                    for (Logger logger : loggers) {
                        setLevelAndPreserveInitState(chosenLevel, logger);
                    }
                    // Prints the changed loggers with the same columns as showLogbackLoggers, so
                    // the new explicit and effective levels are visible.
                    printWriter.println(loggerFormatter.toString(loggers, true, false));
                }
            }
        } else
            printWriter.println("We only support logback to choose logger. ");
    }

    public CliInfoFormatter<Level> getLevelFormatter() {
        CliInfoFormatter<Level> formatter = new CliInfoFormatter<>();
        formatter.add("Level", Level::toString);
        return formatter;
    }

    /**
     * Offers the levels from most to least verbose; OFF and ALL are not offered here, though the
     * packet command accepts any name Level.toLevel knows.
     */
    protected List<Level> getAllLevels() {
        ArrayList<Level> levels = new ArrayList<>();
        levels.add(Level.TRACE);
        levels.add(Level.DEBUG);
        levels.add(Level.INFO);
        levels.add(Level.WARN);
        levels.add(Level.ERROR);
        return levels;
    }


    public CliInfoFormatter<Logger> getLoggerFormatter() {
        CliInfoFormatter<Logger> formatter = new CliInfoFormatter<>();
        formatter.add("Name", Logger::getName);
        formatter.add("Effective level", logger -> logger.getEffectiveLevel().toString());
        // A null explicit level means the logger takes its level from its parent, so this column
        // shows that text instead of null.
        formatter.add("Level", logger -> (logger.getLevel() != null) ? logger.getLevel().toString() : "(inherited from parent)");
        return formatter;
    }


    private String handleLogger(List<String> args) {
        StringBuilder sb = new StringBuilder();
        try {
            // Trimming and upper-casing lets " warn " match WARN.
            String newLevel = args.get(0).trim().toUpperCase();
            // toLevel gives null for an unknown name (valueOf would fall back to DEBUG).
            Level level = Objects.requireNonNull(Level.toLevel(newLevel, null));
            String name = args.get(1);
            setLogLevel(name, level, sb);
        } catch (NullPointerException | IllegalArgumentException e) {
            sb.append("Invalid level args[2]\n");
        }
        return sb.toString();
    }

    public void setLogLevel(String name, Level level, StringBuilder sb) {
        // Maps the literal ROOT to the constant logback uses for the root logger.
        if ("ROOT".equals(name))
            name = Logger.ROOT_LOGGER_NAME;


        // The cast requires logback as the SLF4J backend; logback creates a logger for a name it
        // has not seen, so a new name is set rather than reported as not found.
        Logger l = (Logger) LoggerFactory.getLogger(name);
        if (l != null) {
            // This is the explicit level and may be null for an inheriting logger, in which case
            // the message shows "from null".
            Level oldLevel = l.getLevel();
            setLevelAndPreserveInitState(level, l);
            sb.append("Set level ").append(level).append(" for ").append(name).append(" from ").append(oldLevel).append("\n");
        } else
            sb.append("Could not find logger for ").append(name).append("\n");
    }

    private void setLevelAndPreserveInitState(Level level, Logger l) {
        // Only the first change records a snapshot, e.g. INFO then DEBUG then TRACE still keeps
        // INFO as the original.
        setLogChanges.computeIfAbsent(l, (s) -> new LevelWrapper(l.getLevel(), l.getEffectiveLevel()));
        l.setLevel(level);
    }

    private String revertCustomLogging() {
        if (setLogChanges.isEmpty())
            return "No custom log levels set\n";

        StringBuilder builder = new StringBuilder("Resetting the following:\n");
        setLogChanges.forEach((key, value) -> {
            if (value.getOriginalLevel() == null)
                builder.append(key.getName()).append(" reverted to use parents log level!").append("\n");
            else
                builder.append(key.getName()).append(" to ").append(value.getOriginalLevel()).append("\n");
            // Restoring a null level makes the logger inherit from its parent again.
            key.setLevel(value.getOriginalLevel());
        });
        // Clearing after the revert makes showChanged report no custom levels until the next
        // change.
        setLogChanges.clear();
        return builder.toString();
    }

    private String showChanged() {
        if (setLogChanges.isEmpty())
            return "No custom log levels set\n";

        StringBuilder builder = new StringBuilder("The following been changed:\n");
        setLogChanges.forEach((key, value) -> {
            // Skips loggers whose current level again equals the recorded one, e.g. one set back
            // by hand to its original level.
            if (!key.getLevel().equals(value.getOriginalLevel()))
                builder.append(key.getName()).append(" changed to ").append(key.getLevel())
                        .append(" from effective ").append(value.getEffectiveOriginal())
                        .append(" (").append(value.getOriginalLevelAsString()).append(")\n");
        });

        return builder.toString();
    }


    /**
     * Snapshot taken at a logger's first CLI change: its explicit level, which is null when
     * inherited, and the effective level it had then.
     */
    private static class LevelWrapper {
        Level originalLevel;
        Level effectiveOriginal;

        public LevelWrapper(Level originalLevel, Level effectiveOriginal) {
            this.originalLevel = originalLevel;
            this.effectiveOriginal = effectiveOriginal;
        }

        public Level getOriginalLevel() {
            return originalLevel;
        }

        public String getOriginalLevelAsString() {
            if (originalLevel == null)
                return "(inherited from parent)";
            return originalLevel.toString();
        }

        public Level getEffectiveOriginal() {
            return effectiveOriginal;
        }
    }

}
