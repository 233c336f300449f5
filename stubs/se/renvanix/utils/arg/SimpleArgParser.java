// Stand-in for the se.renvanix argument parser, written from its callers here.
package se.renvanix.utils.arg;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles key=value options and bare flags, in the order they are given.
 */
public class SimpleArgParser {
    private static final Logger logger = LoggerFactory.getLogger(SimpleArgParser.class);

    private final String separator;
    private final Map<String, BiConsumer<String, String>> valueHandlers = new HashMap<>();
    private final Map<String, Consumer<String>> flagHandlers = new HashMap<>();

    public SimpleArgParser(String separator) {
        this.separator = separator;
    }

    public void add(String key, BiConsumer<String, String> handler) {
        valueHandlers.put(key, handler);
    }

    public void add(String key, Consumer<String> handler) {
        flagHandlers.put(key, handler);
    }

    public void handleArgument(String[] args) {
        for (String arg : args) {
            int index = arg.indexOf(separator);
            if (index > 0 && valueHandlers.containsKey(arg.substring(0, index))) {
                valueHandlers.get(arg.substring(0, index)).accept(arg.substring(0, index), arg.substring(index + separator.length()));
            } else if (index < 0 && flagHandlers.containsKey(arg)) {
                flagHandlers.get(arg).accept(arg);
            } else {
                logger.warn("Unknown argument {}", arg);
            }
        }
    }
}
